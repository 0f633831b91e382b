// Stand-in for a page of Android's PDF renderer on Robolectric (see ShadowPdfRenderer): PDFBox
// draws the page, stretched to the bitmap as Android does without a transform, over its pixels.
package stubs;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfPage {
    private ShadowPdfRenderer renderer;
    private int index;

    @Implementation
    protected void __constructor__(PdfRenderer pdfRenderer, int index) {
        this.renderer = Shadow.extract(pdfRenderer);
        this.index = index;
    }

    private PDRectangle box() {
        return renderer.document.getPage(index).getMediaBox();
    }

    @Implementation
    protected int getWidth() {
        return (int) box().getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) box().getHeight();
    }

    /**
     * destClip, transform and renderMode are ignored in this stub, unlike Android, which applies
     * the clip and transform and picks screen or print output by the mode.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
        int w = destination.getWidth();
        int h = destination.getHeight();
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setBackground(new java.awt.Color(0, 0, 0, 0)); // PDFBox clears the page with it
        new PDFRenderer(renderer.document).renderPageToGraphics(index, g, w / box().getWidth(), h / box().getHeight());
        g.dispose();
        int[] pixels = new int[w * h];
        destination.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            int src = image.getRGB(i % w, i / w);
            int a = Color.alpha(src);
            int dst = pixels[i];
            pixels[i] = Color.argb(Math.max(a, Color.alpha(dst)),
                    (Color.red(src) * a + Color.red(dst) * (255 - a)) / 255,
                    (Color.green(src) * a + Color.green(dst) * (255 - a)) / 255,
                    (Color.blue(src) * a + Color.blue(dst) * (255 - a)) / 255);
        }
        destination.setPixels(pixels, 0, w, 0, 0, w, h);
    }

    /**
     * Does nothing in this stub, whereas Android releases the page here.
     */
    @Implementation
    protected void close() {
    }
}
