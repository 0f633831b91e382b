/*
 * Runs an Android print service that lists the printers saved by PrinterManager and prints
 * system-supplied PDFs on them. A discovery session publishes one PrinterInfo per saved printer,
 * whose local id is its "nom", and onPrintJobQueued matches that id back to the saved entry,
 * copies the PDF to a cache file and starts a background thread. printDocument rasterizes and
 * sends the bytes off the main thread, then posts finishJob to the main looper to complete or fail
 * the job. Each FflexyGardien.requestStart key ("travail-" plus the job id, or "recherche" for
 * discovery) is released on the paths that end that work.
 */
package org.torvafen.sfav.stock_factuaration_vente;

import androidx.core.content.ContextCompat;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.Manifest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;

import printer.PdfRasterizer;
import app.printer.PrinterManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;

/**
 * Service d'impression Android exposant les imprimantes Bluetooth configurées
 * dans SFAV comme « FflexyPrinter (SFAV) » : le système fournit un PDF, ce
 * service le convertit et l'envoie à l'imprimante configurée.
 */
public final class FflexyPrintService extends PrintService {

    @Override
    public PrinterDiscoverySession onCreatePrinterDiscoverySession() {
        return new FflexyDiscoverySession();
    }

    @Override
    public void onPrintJobQueued(final PrintJob job) {
        Intrinsics.checkNotNullParameter(job, "job");
        // The local id is the name given to generatePrinterId in publishPrinters, so the loop
        // finds the saved entry with the same "nom"; the first match wins when names repeat.
        PrinterId printerId = job.getInfo().getPrinterId();
        String localId = printerId != null ? printerId.getLocalId() : null;
        if (localId == null) {
            job.fail("Imprimante inconnue.");
            return;
        }
        JSONObject found = null;
        for (JSONObject candidate : PrinterManager.INSTANCE.loadPrinters(this)) {
            if (Intrinsics.areEqual(candidate.optString("nom"), localId)) {
                found = candidate;
                break;
            }
        }
        final JSONObject printer = found;
        // A printer removed from the saved list after it was published ends up here and fails the
        // job with its name.
        if (printer == null) {
            job.fail(localId + " n'est plus configurée dans SFAV.");
            return;
        }
        // From API level S the Bluetooth connect permission must already be granted to the app;
        // the job fails with instructions instead of requesting it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != 0) {
            job.fail("Ouvrez SFAV > Profil > Imprimantes et autorisez « Appareils à proximité ».");
            return;
        }
        ParcelFileDescriptor fd = job.getDocument().getData();
        if (fd == null) {
            job.fail("Document vide.");
            return;
        }
        // The key includes the job id, so concurrent jobs hold separate guards and each finishJob
        // releases only its own.
        final String travail = "travail-" + job.getId();
        FflexyGardien.Companion.requestStart(this, travail);
        job.start();
        // The name uses the current millisecond so successive jobs get separate cache files;
        // printDocument deletes the file whatever the outcome.
        final File tmp = new File(getCacheDir(), "fflexy_" + System.currentTimeMillis() + ".pdf");
        // Copie du document fourni par le système dans un fichier temporaire
        try {
            // The nested closeFinally calls close the output and then the input stream whether or
            // not the 8192-byte-buffered copy throws; closing the AutoCloseInputStream also closes
            // the descriptor from the system.
            ParcelFileDescriptor.AutoCloseInputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
            try {
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    kotlin.io.ByteStreamsKt.copyTo(in, out, 8192);
                } catch (Throwable th) {
                    kotlin.io.CloseableKt.closeFinally(out, th);
                    throw th;
                }
                kotlin.io.CloseableKt.closeFinally(out, null);
            } catch (Throwable th) {
                kotlin.io.CloseableKt.closeFinally(in, th);
                throw th;
            }
            kotlin.io.CloseableKt.closeFinally(in, null);
        } catch (Exception th2) {
            // A failed copy releases the job's guard here, because finishJob never runs on this
            // path.
            FflexyGardien.Companion.releaseGuard(this, travail);
            job.fail("Lecture du document impossible : " + th2.getMessage());
            return;
        }
        final FflexyPrintService svc = this;
        // Rasterizing and Bluetooth sending run on a new thread so the service's main thread stays
        // free while the job is started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                FflexyPrintService.printDocument(tmp, printer, svc, job, travail);
            }
        }).start();
    }

    /**
     * Converts the PDF with the saved "modele", "capteur" flag and "ecartMm" gap, then sends the
     * bytes to the saved "adresse". Any Throwable becomes the error text, its message or else its
     * toString, and a null error means success. Example: ecartMm 3 is passed as 24 points.
     */
    public static final void printDocument(final File pdf, final JSONObject printer, final FflexyPrintService service, final PrintJob job, final String travail) {
        String err = null;
        try {
            PdfRasterizer rasterizer = PdfRasterizer.INSTANCE;
            String modele = printer.optString("modele");
            Intrinsics.checkNotNullExpressionValue(modele, "optString(...)");
            // Écart entre étiquettes converti de mm en points (8 points par mm)
            final byte[] octets = rasterizer.rasterize(pdf, modele, printer.optBoolean("capteur", false), printer.optInt("ecartMm", 0) * 8);
            String adresse = printer.optString("adresse");
            Intrinsics.checkNotNullExpressionValue(adresse, "optString(...)");
            PrinterManager.INSTANCE.sendBytes(service, adresse, octets);
        } catch (Throwable e) {
            String message = e.getMessage();
            err = message;
            if (message == null) {
                err = e.toString();
            }
        } finally {
            // Runs on success and failure alike, before the result is posted.
            pdf.delete();
        }
        final String it = err;
        // PrintJob methods must be called on the main thread, so the outcome goes back through a
        // main-looper Handler.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                FflexyPrintService.finishJob(it, job, service, travail);
            }
        });
    }

    /**
     * Exceptions from complete or fail are ignored so the guard release below always runs.
     */
    public static final void finishJob(String erreur, PrintJob job, FflexyPrintService service, String travail) {
        try {
            if (erreur == null) {
                job.complete();
            } else {
                job.fail(erreur);
            }
        } catch (Exception e) {
        }
        FflexyGardien.Companion.releaseGuard(service, travail);
    }

    @Override
    public void onRequestCancelPrintJob(PrintJob job) {
        Intrinsics.checkNotNullParameter(job, "job");
        // Only marks the job cancelled; a printDocument thread already running is not interrupted.
        job.cancel();
    }

    /**
     * Publishes the saved printers as PrinterInfo entries and holds the "recherche" guard while
     * discovery runs.
     */
    private final class FflexyDiscoverySession extends PrinterDiscoverySession {
        // Points à 203 dpi vers millièmes de pouce
        private int convert(int dots) {
            // Example: 384 dots give 384000 / 203 = 1891 thousandths after integer division; the
            // multiplication overflows int only above 2,147,483 dots.
            return (dots * 1000) / 203;
        }

        @Override
        public void onStartPrinterDiscovery(List<PrinterId> priorityList) {
            Intrinsics.checkNotNullParameter(priorityList, "priorityList");
            FflexyGardien.Companion.requestStart(FflexyPrintService.this, "recherche");
            publishPrinters();
        }

        @Override
        public void onStopPrinterDiscovery() {
            FflexyGardien.Companion.releaseGuard(FflexyPrintService.this, "recherche");
        }

        @Override
        public void onDestroy() {
            // Releases the same key as onStopPrinterDiscovery, so the guard is let go on either
            // end path of the session.
            FflexyGardien.Companion.releaseGuard(FflexyPrintService.this, "recherche");
        }

        @Override
        public void onValidatePrinters(List<PrinterId> printerIds) {
            Intrinsics.checkNotNullParameter(printerIds, "printerIds");
            // Validation and state tracking republish the whole saved list rather than only the
            // requested ids, which also picks up printers edited since discovery began.
            publishPrinters();
        }

        @Override
        public void onStartPrinterStateTracking(PrinterId printerId) {
            Intrinsics.checkNotNullParameter(printerId, "printerId");
            publishPrinters();
        }

        @Override
        public void onStopPrinterStateTracking(PrinterId printerId) {
            Intrinsics.checkNotNullParameter(printerId, "printerId");
        }

        private void publishPrinters() {
            Iterable<JSONObject> imprimantes = PrinterManager.INSTANCE.loadPrinters(FflexyPrintService.this);
            PrintService printService = FflexyPrintService.this;
            // Initial capacity is the list size when loadPrinters returns a Collection, otherwise
            // 10.
            List<PrinterInfo> printers = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(imprimantes, 10));
            for (JSONObject printer : imprimantes) {
                String nom = printer.optString("nom");
                String modele = printer.optString("modele");
                PrinterId id = printService.generatePrinterId(nom);
                Intrinsics.checkNotNullExpressionValue(id, "generatePrinterId(...)");
                PrinterManager printerManager = PrinterManager.INSTANCE;
                Intrinsics.checkNotNull(modele);
                Pair<Integer, Integer> paperSize = printerManager.getPaperSize(modele);
                int largeurDots = paperSize.component1().intValue();
                int hauteurDots = paperSize.component2().intValue();
                // Hauteur nulle : rouleau de tickets, longueur fixée à 11693 millièmes de pouce
                boolean estTicket = hauteurDots == 0;
                String libelle;
                // removePrefix strips only a matching leading prefix, so a model without it keeps
                // its full text in the label.
                if (estTicket) {
                    libelle = "Ticket " + StringsKt.removePrefix(modele, "R-");
                } else if (printerManager.isDSeries(modele)) {
                    libelle = StringsKt.removePrefix(modele, "D-");
                } else {
                    libelle = "Étiquette " + StringsKt.removePrefix(modele, "E-");
                }
                // The media size id is the model string; the ticket case replaces the zero height
                // with a fixed length, while width always goes through convert.
                PrintAttributes.MediaSize size = new PrintAttributes.MediaSize(modele, libelle, convert(largeurDots), estTicket ? 11693 : convert(hauteurDots));
                // Each printer advertises exactly one media size and one 203 dpi resolution, both
                // marked default, with no minimum margins.
                PrinterCapabilitiesInfo capacites = new PrinterCapabilitiesInfo.Builder(id).addMediaSize(size, true).addResolution(new PrintAttributes.Resolution("203", "203 dpi", 203, 203), true).setColorModes(1, 1).setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
                Intrinsics.checkNotNullExpressionValue(capacites, "build(...)");
                PrinterInfo printerInfo = new PrinterInfo.Builder(id, nom, 1).setDescription("FflexyPrinter (SFAV) · Bluetooth " + printer.optString("appareil")).setCapabilities(capacites).build();
                printers.add(printerInfo);
            }
            // Called once per publish with the whole list, including an empty list when nothing is
            // saved.
            addPrinters(printers);
        }
    }
}
