/*
 * Exercises FflexyPrintService through Hote on the following paths: discovery of the printers
 * saved with PrinterManager; a print job going from a PDF to raster bytes on a shadowed Bluetooth
 * printer; the message each failing job gives; cancellation; and FflexyGardien's foreground guard
 * with its delayed stop. Setup saves three printers whose paper codes decide the media sizes that
 * discovery offers. BLUETOOTH_CONNECT is granted in setup and denied inside one test, which shows
 * how each failure surfaces.
 */
package org.torvafen.sfav.stock_factuaration_vente;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.printservice.PrintJob;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import app.printer.PrinterManager;
import stubs.ShadowPrinterDevice;

@RunWith(RobolectricTestRunner.class)
public class FflexyPrintServiceTest {
    /**
     * Address of the Caisse printer. ShadowPrinterDevice.printers keeps the bytes sent to it under
     * this key.
     */
    private static final String IMPRIMANTE = "00:11:22:33:44:55";
    private Hote hote;
    private FflexyPrintService service;
    private ShadowApplication application;

    @Before
    public void demarrer() throws Exception {
        hote = new Hote(null, ligne -> { });
        // setupService creates the service and runs onCreate, so it serves as the Context for
        // PrinterManager and for each Hote call.
        service = Robolectric.setupService(FflexyPrintService.class);
        application = shadowOf((Application) RuntimeEnvironment.getApplication());
        application.grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // The fourth argument picks the paper: the roll, label and A4 codes here decide the media
        // sizes below. The fifth argument shows up in the printer's description.
        PrinterManager.INSTANCE.savePrinter(service, "Caisse", IMPRIMANTE, "R-58mm", "XP-58");
        PrinterManager.INSTANCE.savePrinter(service, "Stock", "AA:AA:AA:AA:AA:01", "E-50x30mm", "Etiq");
        PrinterManager.INSTANCE.savePrinter(service, "Bureau", "AA:AA:AA:AA:AA:02", "D-A4", "Laser");
    }

    @Test
    public void discoveryPublishesEverySavedPrinter() {
        Map<String, PrinterInfo> imprimantes = new HashMap<>();
        // Keyed by name, since the order of discovery is not asserted.
        for (PrinterInfo p : hote.decouvrir(service)) {
            imprimantes.put(p.getName(), p);
        }
        assertEquals(3, imprimantes.size());
        // Discovery holds the guard.
        assertEquals(FflexyGardien.class.getName(), application.getNextStartedService().getComponent().getClassName());
        PrinterInfo caisse = imprimantes.get("Caisse");
        assertEquals("Caisse", caisse.getName());
        assertEquals("Caisse", caisse.getId().getLocalId());
        assertEquals("FflexyPrinter (SFAV) · Bluetooth XP-58", caisse.getDescription());
        PrintAttributes.MediaSize ticket = caisse.getCapabilities().getMediaSizes().get(0);
        // 1891 mils is about 48 mm and 11693 mils is 297 mm, so the 58 mm roll is offered as a 48
        // mm wide page as tall as A4.
        assertEquals(1891, ticket.getWidthMils());
        assertEquals(11693, ticket.getHeightMils());
        assertEquals(List.of(new PrintAttributes.Resolution("203", "203 dpi", 203, 203)), caisse.getCapabilities().getResolutions());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, caisse.getCapabilities().getColorModes());
        PrintAttributes.MediaSize etiquette = imprimantes.get("Stock").getCapabilities().getMediaSizes().get(0);
        // 1970 × 1182 mils is about 50 × 30 mm, the size the E-50x30mm code names.
        assertEquals(1970, etiquette.getWidthMils());
        assertEquals(1182, etiquette.getHeightMils());
        // The D-A4 code maps to the standard A4 size, checked here by its label.
        assertEquals("A4", imprimantes.get("Bureau").getCapabilities().getMediaSizes().get(0).getLabel(service.getPackageManager()));
    }

    @Test
    public void printJobReachesThePrinterAndCompletes() throws Exception {
        hote.bluetooth(true);
        hote.appareil(IMPRIMANTE, "XP-58", true, true);
        Hote.Spouleur job = hote.imprimer(service, "Caisse", app.printer.FflexyPrinterPluginTest.pdf(192, 96));
        // imprimer returns only once the job has ended, so its state can be read at once.
        assertEquals(PrintJobInfo.STATE_COMPLETED, job.info.getState());
        byte[] recu = ShadowPrinterDevice.printers.get(IMPRIMANTE).toByteArray();
        // ESC @ resets the printer. GS v 0 in mode 0 then starts a raster of 48 bytes per row (384
        // dots) by 192 rows, which is twice each argument given to pdf.
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, (byte) 192, 0}, Arrays.copyOf(recu, 10));
        // The PDF spooled into the cache directory is deleted once the job ends.
        assertEquals(0, service.getCacheDir().list((d, n) -> n.endsWith(".pdf")).length);
    }

    @Test
    public void printJobFailsWithTheCodesMessages() throws Exception {
        // The printer is checked first: an empty document sent to a null or unsaved printer still
        // gets the printer's message.
        assertEquals("Imprimante inconnue.", hote.imprimer(service, null, new byte[0]).erreur);
        assertEquals("Parti n'est plus configurée dans SFAV.", hote.imprimer(service, "Parti", new byte[0]).erreur);
        assertEquals("Document vide.", hote.imprimer(service, "Caisse", null).erreur);
        hote.bluetooth(false);
        assertEquals("Le Bluetooth est éteint : allumez-le.",
                hote.imprimer(service, "Caisse", app.printer.FflexyPrinterPluginTest.pdf(192, 96)).erreur);
        hote.bluetooth(true);
        // Three bytes that are no PDF leave the job in STATE_FAILED.
        assertEquals(PrintJobInfo.STATE_FAILED, hote.imprimer(service, "Caisse", new byte[] {1, 2, 3}).info.getState());
        // With the permission denied, even an empty document gets the permission message.
        application.denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        assertEquals("Ouvrez SFAV > Profil > Imprimantes et autorisez « Appareils à proximité ».",
                hote.imprimer(service, "Caisse", new byte[0]).erreur);
    }

    @Test
    public void cancelRequestCancelsTheJob() {
        // A job spooled with no document is wrapped as a PrintJob, so the service's cancel
        // callback can be called on it directly.
        Hote.Spouleur spouleur = hote.spouleur(service, "Caisse", null);
        PrintJob job = Hote.travail(service, spouleur);
        service.onRequestCancelPrintJob(job);
        // The cancel request alone moves the job's info to STATE_CANCELED.
        assertEquals(PrintJobInfo.STATE_CANCELED, spouleur.info.getState());
    }

    @Test
    public void guardStartsInTheForegroundAndStopsEightSecondsAfterTheLastRelease() {
        FflexyGardien.Companion.requestStart(service, "recherche");
        // Idling the main looper lets any posted start run before the started service is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FflexyGardien.class.getName(), application.getNextStartedService().getComponent().getClassName());
        // Robolectric records started services without running them. A separate instance is
        // therefore built and started to read the foreground notification it posts.
        FflexyGardien gardien = Robolectric.buildService(FflexyGardien.class).create().startCommand(0, 1).get();
        Notification notification = shadowOf(gardien).getLastForegroundNotification();
        assertEquals("fflexy_impression", notification.getChannelId());
        assertEquals(app.printer.R.drawable.ic_stat_notification, notification.getSmallIcon().getResId());
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("fflexy_impression").getImportance());

        // The guard is held per tag and stays up while any requested tag is not yet released.
        FflexyGardien.Companion.requestStart(service, "travail-1");
        FflexyGardien.Companion.releaseGuard(service, "recherche");
        FflexyGardien.Companion.releaseGuard(service, "travail-1");
        // Both tags are now released, so the 8 s countdown starts; only 5 s of it pass here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A new request within the 8 s keeps the service running.
        FflexyGardien.Companion.requestStart(service, "travail-2");
        // 10 s pass, well beyond where the first countdown would have ended, and no stop comes
        // because travail-2 is still held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(application.getNextStoppedService());
        FflexyGardien.Companion.releaseGuard(service, "travail-2");
        // After the last release, 7.9 s falls just short of the 8 s delay. The next 0.2 s, 8.1 s
        // in all, passes it and the stop is recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(7900));
        assertNull(application.getNextStoppedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(FflexyGardien.class.getName(), application.getNextStoppedService().getComponent().getClassName());
    }
}
