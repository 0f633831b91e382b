/*
 * Drives MainActivity's two method channels, sfav/app_update and sfav/fflexy, through Hote. Hote
 * plays the Dart side and logs to sortie each answer it gets and each call sent toward Dart. The
 * tests cover the launch link handed out once, later VIEW intents forwarded to Dart, a link kept
 * before any channel exists, install permission and settings, the install source, and opening the
 * package installer on a FileProvider URI with its argument errors.
 */
package org.torvafen.sfav.stock_factuaration_vente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final List<String> sortie = new ArrayList<>();

    @Test
    public void bothChannelsAnswer() {
        // sortie collects, in order, the lines Hote logs for answered calls and for calls sent to
        // Dart.
        Hote hote = new Hote(null, sortie::add);
        // lienDemarrage is answered even with no link, etat on sfav/fflexy answers with a map, and
        // an unknown method gets the not implemented code.
        assertTrue(hote.appeler("sfav/app_update", "lienDemarrage", null).recue);
        assertTrue(hote.appeler("sfav/fflexy", "etat", null).valeur instanceof Map);
        assertEquals("not implemented", hote.appeler("sfav/app_update", "inconnu", null).code);
    }

    @Test
    public void launchLinkIsHandedOutOnceAndNewLinksGoToDart() {
        Hote hote = new Hote("https://sfav.example/a", sortie::add);
        assertEquals("https://sfav.example/a", hote.appeler("sfav/app_update", "lienDemarrage", null).valeur);
        // The launch link is handed out once; the second read gives null.
        assertNull(hote.appeler("sfav/app_update", "lienDemarrage", null).valeur);

        // A later VIEW intent with a link reaches Dart as lienRecu. The one without data sends
        // nothing, so the log ends with link b.
        hote.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sfav.example/b")));
        hote.controller.newIntent(new Intent(Intent.ACTION_VIEW));
        assertEquals(List.of("sfav/app_update lienDemarrage -> https://sfav.example/a", "sfav/app_update lienDemarrage -> null",
                "dart sfav/app_update lienRecu https://sfav.example/b"), sortie);
    }

    @Test
    public void linkBeforeTheChannelIsStored() {
        // get() without create() leaves onCreate unrun, so no channel exists and the link must
        // wait in pendingLink.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://sfav.example/c")));
        assertEquals("https://sfav.example/c", activity.pendingLink);
    }

    @Test
    public void installSettingsAndSource() {
        Hote hote = new Hote(null, sortie::add);
        String pkg = hote.activity.getPackageName();
        shadowOf(hote.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // With the shadow allowing this package to request installs, peutInstaller answers true.
        assertEquals(Boolean.TRUE, hote.appeler("sfav/app_update", "peutInstaller", null).valeur);

        assertEquals(Boolean.TRUE, hote.appeler("sfav/app_update", "ouvrirReglageSourcesInconnues", null).valeur);
        // The settings screen opened is the unknown-sources page for this very package, named by a
        // package: URI.
        Intent reglages = shadowOf(hote.activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", reglages.getAction());
        assertEquals("package:" + pkg, reglages.getDataString());

        // With no install source recorded the answer is null; once the shadow records one, that
        // package name is returned.
        assertNull(hote.appeler("sfav/app_update", "sourceInstallation", null).valeur);
        shadowOf(hote.activity.getPackageManager()).setInstallSourceInfo(pkg, "com.android.vending", "com.android.vending");
        assertEquals("com.android.vending", hote.appeler("sfav/app_update", "sourceInstallation", null).valeur);
    }

    @Test
    public void installerApkStartsThePackageInstallerThroughTheFileProvider() throws Exception {
        Hote hote = new Hote(null, sortie::add);
        File apk = new File(hote.activity.getCacheDir(), "maj.apk");
        // The APK must exist, but an empty file in the cache directory is enough for the intent to
        // be sent.
        assertTrue(apk.createNewFile());
        assertEquals(Boolean.TRUE, hote.appeler("sfav/app_update", "installerApk", Map.of("chemin", apk.getPath())).valeur);
        Intent intent = shadowOf(hote.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        // The file is shared through a content URI whose authority is the package name plus
        // .sfav.update, with the cache directory mapped to cache/.
        assertEquals("content://org.torvafen.sfav.stock_factuaration_vente.sfav.update/cache/maj.apk", intent.getDataString());
        // Exactly these two flags: a new task for the installer, and read access to the URI.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());

        // An empty or missing chemin fails with ARG. A path to no file fails with INSTALL, and the
        // message names the path.
        assertEquals("ARG", hote.appeler("sfav/app_update", "installerApk", Map.of("chemin", "")).code);
        assertEquals("ARG", hote.appeler("sfav/app_update", "installerApk", null).code);
        Hote.Reponse absent = hote.appeler("sfav/app_update", "installerApk", Map.of("chemin", "/nulle/part.apk"));
        assertEquals("INSTALL", absent.code);
        assertEquals("Fichier introuvable : /nulle/part.apk", absent.message);
    }
}
