/*
 * Turns every page of a PDF into a 1-bit raster sent with GS v 0. The page is drawn at the model's
 * dot width from PrinterManager.getPaperSize, a height of 0 (a roll) sizes the page by its
 * proportions, and each page is followed by the label feed that PrinterCommands builds. All output
 * goes into one byte array, so the whole job exists in memory before anything is sent.
 */
package printer

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import app.printer.PrinterCommands
import app.printer.PrinterManager

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Convertit un PDF en images ESC/POS (GS v 0) à la largeur imprimable du modèle.
 */
object PdfRasterizer {

    /** Chaque page rendue sur fond blanc, puis avance à l'étiquette suivante ou de l'écart en points. */
    fun rasterize(pdf: File, modele: String, capteur: Boolean, ecartDots: Int): ByteArray {
        val (largeur, hauteur) = PrinterManager.getPaperSize(modele)
        // Rows round up to whole bytes, and the unused low bits stay zero (white). For example,
        // 385 dots gives 49 bytes.
        val octetsParLigne = (largeur + 7) / 8
        val out = ByteArrayOutputStream()
        // The printer reset is written once, before all pages, not once per page.
        out.write(byteArrayOf(0x1B, 0x40)) // ESC @
        PdfRenderer(ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY)).use { renderer ->
            for (i in 0 until renderer.pageCount) {
                renderer.openPage(i).use { page ->
                    // Rouleau (hauteur 0) : la hauteur suit les proportions de la page.
                    val h = if (hauteur == 0) page.height * largeur / page.width else hauteur
                    // As an example, a roll 384 dots wide and a 192 × 96 point page give h = 96 ×
                    // 384 / 192 = 192 rows. The integer division truncates.
                    val bitmap = Bitmap.createBitmap(largeur, h, Bitmap.Config.ARGB_8888)
                    // Without the white fill, transparent parts would read as colour 0, whose
                    // channels all sum to 0 and would therefore print black.
                    bitmap.eraseColor(Color.WHITE)
                    page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT)
                    val pixels = IntArray(largeur * h)
                    bitmap.getPixels(pixels, 0, largeur, 0, 0, largeur, h)
                    // The bitmap is freed as soon as its pixels are copied, so at most one page
                    // bitmap is alive at a time.
                    bitmap.recycle()
                    val image = ByteArray(octetsParLigne * h)
                    for (y in 0 until h) {
                        for (x in 0 until largeur) {
                            // The weights 299, 587 and 114 sum to 1000, so the test below marks a
                            // dot when the weighted brightness is under 128 of 255. Pure white
                            // never prints.
                            val p = pixels[y * largeur + x]
                            // Points sombres en noir, le reste en blanc.
                            if (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114 < 128000) {
                                val idx = y * octetsParLigne + x / 8
                                // The leftmost dot is the high bit. For example, x = 10 lands in
                                // byte 1 with mask 0x80 shr 2 = 0x20.
                                image[idx] = (image[idx].toInt() or (0x80 shr (x % 8))).toByte()
                            }
                        }
                    }
                    // GS v 0 m xL xH yL yH
                    out.write(byteArrayOf(0x1D, 0x76, 0x30, 0, octetsParLigne.toByte(), (octetsParLigne shr 8).toByte(), h.toByte(), (h shr 8).toByte()))
                    // The header before this splits width and height into low and high bytes, so
                    // 48 and 192 become 48, 0 and 192, 0. The packed rows then follow from top to
                    // bottom.
                    out.write(image)
                }
                // The feed follows every page, including the last. The sensor takes precedence
                // over the gap, and a gap of 0 without a sensor adds nothing.
                if (capteur) {
                    out.write(PrinterCommands.feedToNextLabel())
                } else if (ecartDots > 0) {
                    out.write(PrinterCommands.feedDots(ecartDots))
                }
            }
        }
        return out.toByteArray()
    }
}
