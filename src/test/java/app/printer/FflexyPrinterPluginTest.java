/*
 * Tests the sfav/fflexy channel end to end through Hote. Calls go to the running activity,
 * permissions are granted directly or answered through repondre, devices are declared on the
 * shadow radio, and printed bytes are read back from ShadowPrinterDevice. Timed behaviour, such as
 * the search window and the pairing limit, is checked by advancing looper time with attendre.
 */
package app.printer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.torvafen.sfav.stock_factuaration_vente.Hote;

import stubs.ShadowPrinterDevice;

@RunWith(RobolectricTestRunner.class)
public class FflexyPrinterPluginTest {
    /**
     * Printer bytes are stored under this address, so recu needs it declared as a printer first.
     */
    static final String IMPRIMANTE = "00:11:22:33:44:55";
    private Hote hote;

    @Before
    public void demarrer() {
        // Output is discarded, and the tests read Reponse fields and printer buffers instead.
        hote = new Hote(null, ligne -> { });
        hote.bluetooth(true);
    }

    private void autoriser() {
        // Grants the Bluetooth permissions straight away, without going through a dialog.
        shadowOf(hote.activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
    }

    /**
     * The arguments are key and value pairs. For example, fflexy("appairer", "adresse", X) sends
     * {adresse: X}.
     */
    private Hote.Reponse fflexy(String methode, Object... cleValeurs) {
        Map<String, Object> arguments = new java.util.HashMap<>();
        for (int i = 0; i < cleValeurs.length; i += 2) {
            arguments.put((String) cleValeurs[i], cleValeurs[i + 1]);
        }
        return hote.appeler("sfav/fflexy", methode, arguments);
    }

    private byte[] recu() {
        return ShadowPrinterDevice.printers.get(IMPRIMANTE).toByteArray();
    }

    /** A PDF page of w x h points, black in its top-left quarter, white elsewhere. */
    public static byte[] pdf(float w, float h) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            PDPage page = new PDPage(new PDRectangle(w, h));
            doc.addPage(page);
            try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                // PDF coordinates start at the bottom left, so a rectangle from y = h/2 with
                // height h/2 covers the top half, and width w/2 keeps it to the left.
                cs.addRect(0, h / 2, w / 2, h / 2);
                cs.fill();
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    @Test
    public void permissionsAskAndAnswerWhenTheActivityForwardsTheResult() {
        Hote.Reponse reponse = fflexy("permissions");
        // The reply waits until the person answers the dialog.
        assertFalse(reponse.recue);
        assertEquals(FflexyPrinterPlugin.PERMS_REQUEST, shadowOf(hote.activity).getLastRequestedPermission().requestCode);
        hote.repondre(false);
        assertEquals(Boolean.FALSE, reponse.valeur);

        fflexy("permissions");
        hote.repondre(true);
        // Once granted, a new call answers true without another dialog.
        assertEquals(Boolean.TRUE, fflexy("permissions").valeur);
    }

    @Test
    public void etatReportsBluetoothAndPermission() {
        Map<?, ?> etat = (Map<?, ?>) fflexy("etat").valeur;
        assertEquals(true, etat.get("allume"));
        assertEquals(false, etat.get("permission"));
        assertEquals(35, etat.get("android"));
        assertEquals(false, etat.get("localisationRequise"));
        hote.bluetooth(false);
        autoriser();
        etat = (Map<?, ?>) fflexy("etat").valeur;
        assertEquals(false, etat.get("allume"));
        assertEquals(true, etat.get("permission"));
    }

    @Test
    public void pairedDevicesPrintersFirstAndNoneWithoutPermission() {
        hote.appareil("AA:AA:AA:AA:AA:01", "Casque", true, false);
        hote.appareil(IMPRIMANTE, "Etiqueteuse", true, true);
        hote.appareil("AA:AA:AA:AA:AA:02", "MPT-II", true, false);
        // Without permission the list comes back empty rather than as an error.
        assertEquals(List.of(), fflexy("appaires").valeur);
        autoriser();
        List<?> appaires = (List<?>) fflexy("appaires").valeur;
        // Printers come first, in the order they were paired. MPT-II counts as a printer even
        // though it was declared with the PHONE class, so more than the class decides.
        assertEquals(List.of(Map.of("nom", "Etiqueteuse", "adresse", IMPRIMANTE, "imprimante", true),
                Map.of("nom", "MPT-II", "adresse", "AA:AA:AA:AA:AA:02", "imprimante", true),
                Map.of("nom", "Casque", "adresse", "AA:AA:AA:AA:AA:01", "imprimante", false)), appaires);
    }

    @Test
    public void searchFindsUnpairedDevicesAfterTwelveSeconds() {
        hote.appareil("AA:AA:AA:AA:AA:01", "Casque", false, false);
        hote.appareil(IMPRIMANTE, "Etiqueteuse", false, true);
        hote.appareil("AA:AA:AA:AA:AA:03", "Deja", true, true);
        // The search is refused with code PERMISSION until the permissions are granted.
        assertEquals("PERMISSION", fflexy("rechercher").code);
        autoriser();
        Hote.Reponse reponse = fflexy("rechercher");
        // The search lasts 12 s, so at 11.9 s there is still no answer, and after 0.2 s more the
        // answer has come.
        hote.attendre(11.9);
        assertFalse(reponse.recue);
        hote.attendre(0.2);
        // Only the nearby devices appear, printers first. The already paired "Deja" is left out.
        assertEquals(List.of(Map.of("nom", "Etiqueteuse", "adresse", IMPRIMANTE, "imprimante", true),
                Map.of("nom", "Casque", "adresse", "AA:AA:AA:AA:AA:01", "imprimante", false)), reponse.valeur);
        assertFalse(hote.adaptateur().isDiscovering());
        hote.bluetooth(false);
        // With Bluetooth off the search fails with code BT.
        assertEquals("BT", fflexy("rechercher").code);
    }

    @Test
    public void pairingEndsBondedNoneOrAtTheLimit() {
        // Without permission pairing answers false rather than an error.
        assertEquals(Boolean.FALSE, fflexy("appairer", "adresse", IMPRIMANTE).valeur);
        autoriser();
        hote.appareil(IMPRIMANTE, "Etiqueteuse", false, true);
        assertEquals(Boolean.TRUE, fflexy("appairer", "adresse", IMPRIMANTE).valeur);
        // createBond refused: a device that the radio does not know.
        assertEquals(Boolean.FALSE, fflexy("appairer", "adresse", "AA:AA:AA:AA:AA:09").valeur);

        BluetoothDevice casque = hote.adaptateur().getRemoteDevice("AA:AA:AA:AA:AA:01");
        shadowOf(casque).setCreatedBond(true);
        Hote.Reponse refus = fflexy("appairer", "adresse", "AA:AA:AA:AA:AA:01");
        shadowOf(casque).setBondState(BluetoothDevice.BOND_NONE);
        // A broadcast that the bond ended in NONE answers false.
        hote.activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, casque)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE));
        hote.laisserFaire();
        assertEquals(Boolean.FALSE, refus.valeur);

        Hote.Reponse delai = fflexy("appairer", "adresse", "AA:AA:AA:AA:AA:01");
        // With no broadcast, the answer comes only at the 60 s limit.
        hote.attendre(59.9);
        assertFalse(delai.recue);
        hote.attendre(0.2);
        assertEquals(Boolean.TRUE, delai.valeur);
    }

    @Test
    public void savedPrintersAndLabelSettings() {
        fflexy("enregistrer", "nom", "Caisse", "adresse", IMPRIMANTE, "modele", "R-58mm", "appareil", "XP-58");
        fflexy("enregistrer", "nom", "Stock", "adresse", "AA:AA:AA:AA:AA:01", "modele", "E-50x30mm", "appareil", "Etiq");
        fflexy("reglerEtiquette", "nom", "Stock", "capteur", true, "ecartMm", 3);
        assertTrue(PrinterManager.INSTANCE.hasSensor(hote.activity, "Stock"));
        // A 3 mm gap is stored as 3 × 8 = 24 dots.
        assertEquals(24, PrinterManager.INSTANCE.getGapDots(hote.activity, "Stock"));
        fflexy("retirer", "nom", "Caisse");
        assertEquals(List.of(Map.of("nom", "Stock", "adresse", "AA:AA:AA:AA:AA:01", "modele", "E-50x30mm", "appareil", "Etiq")),
                fflexy("configurees").valeur);
        // Saving again under the same name starts the settings anew.
        fflexy("enregistrer", "nom", "Stock", "adresse", "AA:AA:AA:AA:AA:01", "modele", "E-50x30mm", "appareil", "Etiq");
        assertFalse(PrinterManager.INSTANCE.hasSensor(hote.activity, "Stock"));
    }

    @Test
    public void bytesReachThePrinterOrTheErrorIsTold() {
        // The permission check comes before anything else, so even one byte is refused.
        assertEquals("PERMISSION", fflexy("envoyer", "adresse", IMPRIMANTE, "octets", new byte[] {1}).code);
        autoriser();
        hote.appareil(IMPRIMANTE, "XP-58", true, true);
        byte[] octets = new byte[2500];
        Arrays.fill(octets, (byte) 7);
        assertEquals(Boolean.TRUE, fflexy("envoyer", "adresse", IMPRIMANTE, "octets", octets).valeur);
        // All 2500 bytes arrive whole and in order.
        assertArrayEquals(octets, recu());

        // An address that is not declared as a printer fails with code ENVOI and a message naming
        // it.
        Hote.Reponse injoignable = fflexy("envoyer", "adresse", "AA:AA:AA:AA:AA:01", "octets", octets);
        assertEquals("ENVOI", injoignable.code);
        assertTrue(injoignable.message, injoignable.message.startsWith("Impossible de joindre l'imprimante AA:AA:AA:AA:AA:01"));
        assertEquals("Adresse Bluetooth invalide : zz", fflexy("envoyer", "adresse", "zz", "octets", octets).message);
        hote.bluetooth(false);
        assertEquals("Le Bluetooth est éteint : allumez-le.", fflexy("envoyer", "adresse", IMPRIMANTE, "octets", octets).message);
    }

    @Test
    public void pdfIsRasterizedForTheModelAndSent() throws Exception {
        autoriser();
        hote.appareil(IMPRIMANTE, "XP-58", true, true);
        assertEquals(Boolean.TRUE, fflexy("imprimerPdf", "adresse", IMPRIMANTE, "modele", "R-58mm", "nom", "Caisse",
                "pdf", pdf(192, 96)).valeur);
        byte[] b = recu();
        // ESC @, then GS v 0 with 48 bytes a row (384 dots) and 192 rows (the page's proportions).
        assertArrayEquals(new byte[] {0x1B, 0x40, 0x1D, 0x76, 0x30, 0, 48, 0, (byte) 192, 0}, Arrays.copyOf(b, 10));
        assertEquals(10 + 48 * 192, b.length);
        for (int y = 0; y < 192; y += 5) {
            for (int x = 0; x < 48; x += 3) {
                // The black quarter fills rows 0 to 95 and bytes 0 to 23, and the edge rows and
                // bytes marked −1 go unchecked. For example, row 10 at byte 21 expects 0xFF, and
                // row 100 at byte 3 expects 0.
                int attendu = y < 95 && x < 23 ? 0xFF : y > 96 || x > 24 ? 0 : -1;
                if (attendu >= 0) {
                    assertEquals("ligne " + y + " octet " + x, attendu, b[10 + y * 48 + x] & 0xFF);
                }
            }
        }
        // The temporary PDF has been removed from the cache.
        assertEquals(0, new File(hote.activity.getCacheDir().getPath()).list((d, n) -> n.endsWith(".pdf")).length);

        // A label with the saved gap and no sensor: a feed of 3 mm after the page.
        fflexy("enregistrer", "nom", "Stock", "adresse", IMPRIMANTE, "modele", "E-50x30mm", "appareil", "XP-58");
        fflexy("reglerEtiquette", "nom", "Stock", "capteur", false, "ecartMm", 3);
        ShadowPrinterDevice.printers.get(IMPRIMANTE).reset();
        fflexy("imprimerPdf", "adresse", IMPRIMANTE, "modele", "E-50x30mm", "nom", "Stock", "pdf", pdf(50, 30));
        b = recu();
        // The total is 2 bytes of reset, 8 bytes of header, 50 bytes × 240 rows (30 mm × 8) and 3
        // bytes of gap feed.
        assertEquals(2 + 8 + 50 * 240 + 3, b.length);
        assertArrayEquals(new byte[] {0x1B, 0x4A, 24}, Arrays.copyOfRange(b, b.length - 3, b.length));

        // Bytes that are not a PDF fail with code ENVOI, and no temporary file is left behind.
        Hote.Reponse illisible = fflexy("imprimerPdf", "adresse", IMPRIMANTE, "modele", "R-58mm", "nom", "Caisse", "pdf", new byte[] {1, 2});
        assertEquals("ENVOI", illisible.code);
        assertEquals(0, new File(hote.activity.getCacheDir().getPath()).list((d, n) -> n.endsWith(".pdf")).length);
    }

    @Test
    public void labelFeedWithAndWithoutSensor() {
        autoriser();
        hote.appareil(IMPRIMANTE, "XP-58", true, true);
        fflexy("enregistrer", "nom", "Stock", "adresse", IMPRIMANTE, "modele", "E-50x30mm", "appareil", "XP-58");
        fflexy("reglerEtiquette", "nom", "Stock", "capteur", false, "ecartMm", 3);
        // Without a sensor the feed covers the label height plus the gap.
        fflexy("avancerEtiquette", "adresse", IMPRIMANTE, "nom", "Stock", "modele", "E-50x30mm");
        // 30 mm + 3 mm = 33 mm = 264 dots: ESC J 255, ESC J 9.
        assertArrayEquals(new byte[] {0x1B, 0x4A, (byte) 255, 0x1B, 0x4A, 9}, recu());

        fflexy("reglerEtiquette", "nom", "Stock", "capteur", true, "ecartMm", 3);
        ShadowPrinterDevice.printers.get(IMPRIMANTE).reset();
        fflexy("avancerEtiquette", "adresse", IMPRIMANTE, "nom", "Stock", "modele", "E-50x30mm");
        // With the sensor on, only GS FF is sent.
        assertArrayEquals(new byte[] {0x1D, 0x0C}, recu());
    }

    @Test
    public void settingsScreensOpenOrAnswerFalse() {
        assertEquals(Boolean.TRUE, fflexy("reglagesBluetooth").valeur);
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(hote.activity).getNextStartedActivity().getAction());
        assertEquals(Boolean.TRUE, fflexy("reglagesApplication").valeur);
        assertEquals("package:" + hote.activity.getPackageName(), shadowOf(hote.activity).getNextStartedActivity().getDataString());
        // From here on, starting an activity that nothing handles fails, so the print settings
        // answer false.
        shadowOf(hote.activity.getApplication()).checkActivities(true);
        assertEquals(Boolean.FALSE, fflexy("reglagesImpression").valeur);
        assertNull(shadowOf(hote.activity).getNextStartedActivity());
    }
}
