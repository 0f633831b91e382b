/*
 * Checks that TextureVideoPlayer, built through Hote from a file under the test resources, reports
 * a clip's shown size, duration and rotation once. It also checks that the player detaches and
 * reattaches ExoPlayer's surface as its surface producer loses and regains it, and releases both
 * on dispose. Each report is stored in evenements as "width x height duration rotation" so that
 * whole lists can be compared.
 */
package app.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torvafen.sfav.stock_factuaration_vente.Hote;

@RunWith(RobolectricTestRunner.class)
public class TextureVideoPlayerTest {
    private final List<String> evenements = new ArrayList<>();
    private Hote hote;

    @Before
    public void demarrer() {
        // MediaCodecUtil keeps decoder lookups in a static cache. Clearing it before
        // Hote.decodeurH264 stops one test's lookups from hiding the decoder set up for the next.
        MediaCodecUtil.clearDecoderInfoCache();
        Hote.decodeurH264();
        hote = new Hote(null, ligne -> { });
    }

    private TextureVideoPlayer jouer(String clip, boolean producteurGereRotation) {
        return hote.video("src/test/resources/video/" + clip, producteurGereRotation,
                (largeur, hauteur, duree, rotation) -> evenements.add(largeur + "x" + hauteur + " " + duree + " " + rotation));
    }

    @Test
    public void clipIsInitializedWithItsSizeStretchedByThePixelRatio() {
        // Only the width is stretched, 64 × 3 / 2 = 96, while the height stays 48 and the rotation
        // is 0.
        jouer("clip.mp4", false);
        // 64x48 with a 3:2 pixel aspect ratio.
        assertEquals(List.of("96x48 1000 0"), evenements);
    }

    @Test
    public void rotationIsReportedOnlyWhenTheProducerDoesNotHandleIt() {
        jouer("tourne.mp4", false);
        jouer("tourne.mp4", true);
        // The same 32x64 size comes both times. Only the rotation changes: 270 when the player
        // must apply it, and 0 when the producer does.
        assertEquals(List.of("32x64 1000 270", "32x64 1000 0"), evenements);
    }

    @Test
    public void surfaceLostBackAndDispose() {
        TextureVideoPlayer player = jouer("clip.mp4", true);
        // The cast holds because Hote gives the player a Hote.Producteur, which keeps the callback
        // the player registered on it.
        Hote.Producteur producteur = (Hote.Producteur) player.surfaceProducer;
        assertSame(player, producteur.callback);
        producteur.callback.onSurfaceCleanup();
        // ExoPlayer reports a zero size once its surface is cleared.
        assertEquals(0, player.exoPlayer.getSurfaceSize().getWidth());
        producteur.callback.onSurfaceAvailable();
        // A surface of unknown size is attached again.
        assertEquals(-1, player.exoPlayer.getSurfaceSize().getWidth());
        player.dispose();
        // dispose releases the producer as well as stopping the player, which is left idle.
        assertTrue(producteur.libere);
        assertEquals(androidx.media3.common.Player.STATE_IDLE, player.exoPlayer.getPlaybackState());
    }
}
