/*
 * Runs MainActivity under Robolectric while standing in for the Dart side, the person at the
 * screen and the Android services it uses. Script lines or tests call into the app through
 * appeler, and Reponse objects record the replies. Each action ends with laisserFaire, which pumps
 * the main looper and a simulated Bluetooth radio until the app's worker and printer threads are
 * done. Paired and nearby devices live in appaires and proches alongside the shadow adapter.
 * Printer bytes go through ShadowPrinterDevice's shared static map. The video lines that touch the
 * surface or dispose need an earlier line that plays a file, because only that sets producteur and
 * video.
 */
package org.torvafen.sfav.stock_factuaration_vente;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterInfo;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintJob;
import android.printservice.PrinterDiscoverySession;
import android.view.Surface;

import app.permission.MicrophonePermission;
import app.video.TextureVideoPlayer;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import io.flutter.plugins.videoplayer.VideoAsset;
import io.flutter.plugins.videoplayer.VideoPlayerCallbacks;
import io.flutter.plugins.videoplayer.VideoPlayerOptions;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.ShadowPrinterDevice;

/**
 * The host around the app on Robolectric: plays the Dart side of both channels, the person and
 * what Android's system does (Bluetooth radio, print spooler, texture), one line at a time.
 */
public class Hote {
    /**
     * Built with setup(), so the activity is already resumed, and later link lines reach it
     * through newIntent.
     */
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final DartExecutor dart;
    private final Consumer<String> sortie;
    /**
     * Insertion-ordered, so the bonded set handed to the shadow adapter lists devices in the order
     * they were paired.
     */
    private final Set<BluetoothDevice> appaires = new LinkedHashSet<>();
    /**
     * Unpaired devices that the next search announces. A device leaves this list once its bond
     * state turns BONDED.
     */
    private final List<BluetoothDevice> proches = new ArrayList<>();
    /**
     * True once the current search has broadcast its finds. It keeps the repeated radio() calls
     * from announcing the same devices on every pump.
     */
    private boolean annonces;
    /**
     * The last request already answered, so a second allow or deny does not answer that request
     * twice.
     */
    private ShadowActivity.PermissionsRequest repondue;
    /**
     * Created on the first micro line and kept, so later lines share its pending request and the
     * permission results reach it too.
     */
    private MicrophonePermission micro;
    private TextureVideoPlayer video;
    private Producteur producteur;

    /** A Dart reply, printed when it comes. */
    public final class Reponse implements MethodChannel.Result {
        /**
         * The label "channel method" that starts every printed reply line.
         */
        private final String appel;
        /**
         * Stays false while the app still holds the result, for example while a permission dialog
         * or a search is pending. Tests read it to check that nothing has been answered yet.
         */
        public boolean recue;
        public Object valeur;
        public String code;
        public String message;

        Reponse(String appel) {
            this.appel = appel;
        }

        @Override
        public void success(Object result) {
            recue = true;
            valeur = result;
            sortie.accept(appel + " -> " + texte(result));
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            recue = true;
            code = errorCode;
            message = errorMessage;
            sortie.accept(appel + " -> error " + errorCode + " " + errorMessage);
        }

        @Override
        public void notImplemented() {
            recue = true;
            code = "not implemented";
            sortie.accept(appel + " -> not implemented");
        }
    }

    public Hote(String lien, Consumer<String> sortie) {
        this.sortie = sortie;
        // With no link the activity starts as from the launcher. Otherwise it starts with an
        // ACTION_VIEW intent carrying the link.
        Intent intent = lien == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(lien));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        dart = activity.getFlutterEngine().getDartExecutor();
        // Every call handed to this hook is printed with its channel, method and arguments, with
        // byte arrays shown in hex.
        dart.setDart((canal, call) -> sortie.accept("dart " + canal + " " + call.method + " " + texte(call.arguments)));
        // The printers map is static and so is shared by every Hote in the JVM. Clearing it keeps
        // bytes from an earlier run out of this one.
        ShadowPrinterDevice.printers.clear();
        ShadowPrinterDevice.onReceived = (adresse, octets) -> sortie.accept("imprimante " + adresse + " a reçu " + octets.length
                + " octets : " + hex(octets, 16));
    }

    /** A call from Dart; its reply is printed when it comes. */
    public Reponse appeler(String canal, String methode, Object arguments) {
        // The label is fixed before the call, so replies that come later are still printed under
        // the right name.
        Reponse reponse = new Reponse(canal + " " + methode);
        dart.call(canal, methode, arguments, reponse);
        // Replies that come straight away or from a worker thread arrive before this returns. One
        // that waits for a person or a timer leaves recue false.
        laisserFaire();
        return reponse;
    }

    /** Lets the app's worker threads and the main looper run until they have nothing left to do. */
    public void laisserFaire() {
        // The loop runs at most 2000 rounds with 10 ms sleeps, about 20 s of real time. After that
        // it returns quietly even if work remains.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            // The radio runs once per round, so discoveries and bonds started by the app are
            // answered during the same pump.
            radio();
            if (!travailEnCours()) {
                // One more idle round delivers whatever the last finished worker posted to the
                // main thread.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether a worker thread of the app's own, or a printer, is still at work. */
    private static boolean travailEnCours() {
        // Java names unnamed threads "Thread-N", so only non-daemon threads of that form count as
        // the app's workers. Any thread named "imprimante …" counts whether it is a daemon or not,
        // since && binds tighter than ||.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && (!t.isDaemon() && t.getName().matches("Thread-\\d+") || t.getName().startsWith("imprimante "))) {
                return true;
            }
        }
        return false;
    }

    /** That much time passes on the main looper. */
    public void attendre(double secondes) {
        // Time advances in steps of at most 100 ms, with a full pump after each step, so work
        // started by a timer finishes before the next step. For example, 0.25 s gives steps of
        // 100, 100 and 50 ms, and zero or a negative value does nothing.
        for (long ms = (long) (secondes * 1000); ms > 0; ms -= 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms)));
            laisserFaire();
        }
    }

    public BluetoothAdapter adaptateur() {
        // The adapter is looked up from the system service on each call, so every caller sees the
        // same shadowed adapter.
        return ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public void bluetooth(boolean allume) {
        shadowOf(adaptateur()).setEnabled(allume);
    }

    /** A device on the phone: paired, or found by the next search; a printer takes bytes. */
    public BluetoothDevice appareil(String adresse, String nom, boolean appaire, boolean imprimante) {
        BluetoothDevice device = adaptateur().getRemoteDevice(adresse);
        shadowOf(device).setName(nom);
        // BluetoothClass has no public constructor here, so reflection builds one with the IMAGING
        // major class for printers and PHONE otherwise.
        shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, imprimante ? BluetoothClass.Device.Major.IMAGING : BluetoothClass.Device.Major.PHONE)));
        // Lets a later createBond on this device succeed.
        shadowOf(device).setCreatedBond(true);
        if (imprimante) {
            // An existing buffer is kept, so declaring the same printer again does not lose bytes
            // it has already received.
            ShadowPrinterDevice.printers.putIfAbsent(adresse, new java.io.ByteArrayOutputStream());
        }
        if (appaire) {
            shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
            appaire(device);
        } else {
            // The device stays unknown to the app until a search announces it.
            proches.add(device);
        }
        return device;
    }

    private void appaire(BluetoothDevice device) {
        appaires.add(device);
        // A copy is handed over, so later additions to appaires reach the shadow only through this
        // method.
        shadowOf(adaptateur()).setBondedDevices(new LinkedHashSet<>(appaires));
    }

    /** The radio: a running search finds the nearby devices, a bond asked of one is made. */
    private void radio() {
        BluetoothAdapter adapter = adaptateur();
        if (adapter.isDiscovering() && !annonces) {
            annonces = true;
            for (BluetoothDevice d : proches) {
                activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
            }
        }
        annonces &= adapter.isDiscovering();
        // The iterator is used so bonded devices can be removed while looping. Each one moves to
        // the paired set and is announced the way Android reports a finished bond.
        for (Iterator<BluetoothDevice> it = proches.iterator(); it.hasNext(); ) {
            BluetoothDevice d = it.next();
            if (d.getBondState() == BluetoothDevice.BOND_BONDED) {
                it.remove();
                appaire(d);
                activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, d)
                        .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
            }
        }
    }

    /** The person's answer to the pending permission request, delivered as Android does. */
    public void repondre(boolean accorde) {
        ShadowActivity.PermissionsRequest demande = shadowOf(activity).getLastRequestedPermission();
        // Nothing is sent when no request has been made, or when the latest one was already
        // answered.
        if (demande == null || demande == repondue) {
            sortie.accept("aucune demande de permission");
            return;
        }
        int[] resultats = new int[demande.requestedPermissions.length];
        for (int i = 0; i < resultats.length; i++) {
            if (accorde) {
                // Granting on the application's shadow makes later permission checks agree with
                // the answer. A denial leaves any earlier grants in place.
                shadowOf(activity.getApplication()).grantPermissions(demande.requestedPermissions[i]);
            }
            resultats[i] = accorde ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        // The request is marked answered before dispatch, so a new request made while the result
        // is handled is not mistaken for this one.
        repondue = demande;
        activity.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, resultats);
        // Flutter's plug-in binding hands the same result to the plug-ins' listeners.
        if (micro != null) {
            micro.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, resultats);
        }
        laisserFaire();
    }

    /** The microphone helper, as a plug-in uses it for this activity. */
    public void micro(boolean demander) {
        // The helper is created and bound to the activity only once, so "micro" then "allow"
        // answer the same pending request.
        if (micro == null) {
            micro = new MicrophonePermission();
            micro.setActivity(activity);
        }
        // The callback prints "micro -> true" or "micro -> false" whenever the helper answers,
        // which may be at once or only after allow or deny.
        micro.requestPermission(demander, accorde -> sortie.accept("micro -> " + accorde));
    }

    // --- Android's print spooler ----------------------------------------

    /** Starts discovery on a session of the print service and prints the printers it publishes. */
    public List<PrinterInfo> decouvrir(FflexyPrintService service) {
        PrinterDiscoverySession session = service.onCreatePrinterDiscoverySession();
        // The list of printers to prioritise is empty, so the session publishes whatever it finds
        // by itself.
        session.onStartPrinterDiscovery(new ArrayList<>());
        List<PrinterInfo> imprimantes = session.getPrinters();
        for (PrinterInfo p : imprimantes) {
            // Only the first media size of each printer is printed.
            android.print.PrintAttributes.MediaSize m = p.getCapabilities().getMediaSizes().get(0);
            sortie.accept("imprimante publiée : " + p.getName() + " (" + p.getDescription() + ") " + m.getId() + " "
                    + m.getWidthMils() + "x" + m.getHeightMils() + " mils");
        }
        // The list was read before the session stops, and each call uses a new session that is
        // destroyed here.
        session.onStopPrinterDiscovery();
        session.onDestroy();
        laisserFaire();
        return imprimantes;
    }

    /** The spooler's side of a print job: the document's data and the job's states. */
    public static final class Spouleur implements IPrintServiceClient {
        /**
         * Replaced by a fresh copy on every state change, so imprimer reads the final state from
         * this field.
         */
        public PrintJobInfo info;
        public final byte[] document;
        /**
         * The error text given with the last state change, possibly null.
         */
        public String erreur;

        Spouleur(PrintJobInfo info, byte[] document) {
            this.info = info;
            this.document = document;
        }

        @Override
        public PrintJobInfo getPrintJobInfo(PrintJobId id) {
            return info;
        }

        @Override
        public boolean setPrintJobState(PrintJobId id, int state, String error) {
            // The info is copied before the state is set, so an info object already handed to the
            // service keeps its old state.
            info = new PrintJobInfo(info);
            info.setState(state);
            erreur = error;
            return true;
        }

        @Override
        public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) throws RemoteException {
            // A null document makes reading the job data fail, as a spooler without data would.
            if (document == null) {
                throw new RemoteException("aucune donnée");
            }
            // The whole document is written before the service reads it.
            try {
                new FileOutputStream(fd.getFileDescriptor()).write(document);
            } catch (IOException e) {
                // Write failures are rethrown as RemoteException, carrying only the message.
                throw new RemoteException(e.getMessage());
            }
        }

        @Override
        public List<PrintJobInfo> getPrintJobInfos() {
            // Exactly one job is ever known to this spooler.
            return List.of(info);
        }

        @Override
        public boolean setPrintJobTag(PrintJobId id, String tag) {
            return true;
        }

        @Override
        public void setProgress(PrintJobId id, float progress) {
        }

        @Override
        public void setStatus(PrintJobId id, CharSequence status) {
        }

        @Override
        public void setStatusRes(PrintJobId id, int res, CharSequence pkg) {
        }

        @Override
        public void onPrintersAdded(android.content.pm.ParceledListSlice printers) {
        }

        @Override
        public void onPrintersRemoved(android.content.pm.ParceledListSlice printerIds) {
        }

        @Override
        public void onCustomPrinterIconLoaded(android.print.PrinterId printerId, android.graphics.drawable.Icon icon) {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    /** The spooler's side of a print job of that document (null: no data) for the named printer. */
    public Spouleur spouleur(FflexyPrintService service, String nomImprimante, byte[] document) {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel("document");
        info.setState(PrintJobInfo.STATE_QUEUED);
        if (nomImprimante != null) {
            // Without a name the job has no printer id, which lets a test exercise a job sent to
            // no printer.
            info.setPrinterId(service.generatePrinterId(nomImprimante));
        }
        return new Spouleur(info, document);
    }

    /** The print job as the service gets it from the spooler. */
    public static PrintJob travail(FflexyPrintService service, Spouleur spouleur) {
        // The job is built through reflection with the service as context, the spooler's current
        // info and the spooler as the client the job reports to.
        return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(Context.class, service),
                ClassParameter.from(PrintJobInfo.class, spouleur.info), ClassParameter.from(IPrintServiceClient.class, spouleur));
    }

    /** Queues a print job of that document for the named printer; prints how it ended. */
    public Spouleur imprimer(FflexyPrintService service, String nomImprimante, byte[] document) {
        Spouleur spouleur = spouleur(service, nomImprimante, document);
        // The job is queued on the calling thread, and the pump then lets any worker it started
        // run to the end.
        service.onPrintJobQueued(travail(service, spouleur));
        laisserFaire();
        // States other than completed and failed are printed as their number, for example a job
        // still queued or started.
        int etat = spouleur.info.getState();
        sortie.accept("travail d'impression : " + (etat == PrintJobInfo.STATE_COMPLETED ? "terminé"
                : etat == PrintJobInfo.STATE_FAILED ? "échec : " + spouleur.erreur : "état " + etat));
        return spouleur;
    }

    // --- Flutter's texture and the video player ----------------------------

    /** A texture's surface producer, as Flutter's engine hands one out. */
    public static final class Producteur implements TextureRegistry.SurfaceProducer {
        /**
         * Returned as is by handlesCropAndRotation, so a test can choose which path the player
         * takes.
         */
        private final boolean gereRotation;
        private Surface surface = new Surface(new SurfaceTexture(0));
        /**
         * Kept so the surface-lost and surface-back lines can call onSurfaceCleanup and
         * onSurfaceAvailable on whoever registered.
         */
        public TextureRegistry.SurfaceProducer.Callback callback;
        /**
         * Set by release and printed after dispose, to show whether disposing the player also
         * released the texture.
         */
        public boolean libere;

        public Producteur(boolean gereRotation) {
            this.gereRotation = gereRotation;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public void setCallback(TextureRegistry.SurfaceProducer.Callback callback) {
            this.callback = callback;
        }

        @Override
        public boolean handlesCropAndRotation() {
            return gereRotation;
        }

        @Override
        public void release() {
            libere = true;
            surface.release();
        }
    }

    /** Android's H.264 decoder: passes the samples on as they are. */
    public static void decodeurH264() {
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        MediaCodecInfo.CodecProfileLevel niveau = new MediaCodecInfo.CodecProfileLevel();
        niveau.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        niveau.level = MediaCodecInfo.CodecProfileLevel.AVCLevel62;
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("passe.avc").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(false).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[] {niveau})
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build())
                .build());
        // Input and output buffers are 1 << 16 = 65536 bytes, and each input buffer is copied
        // unchanged to the output.
        ShadowMediaCodec.addDecoder("passe.avc", new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in)));
    }

    /** Plays a video file into a texture and waits for it to be ready. */
    public TextureVideoPlayer video(String fichier, boolean producteurGereRotation, VideoPlayerCallbacks evenements) {
        // Each call makes a new producer, so the surface lines act on the most recent video.
        producteur = new Producteur(producteurGereRotation);
        video = TextureVideoPlayer.create(activity, evenements, producteur,
                new VideoAsset(Uri.fromFile(new File(fichier)).toString()), new VideoPlayerOptions());
        // The wait is fixed: 300 rounds give 3 s of looper time and about 1.5 s of real time,
        // whether or not the player is ready sooner.
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return video;
    }

    // --- Lines -------------------------------------------------------------

    /** Carries out one line of the start's file. */
    public void executer(String ligne) throws Exception {
        // A "#" at the start of a line or after a space begins a comment. For example, "wait 2 #
        // pause" becomes "wait 2", while "a#b" is kept.
        ligne = ligne.replaceAll("(^|\\s)#.*$", "").trim();
        if (ligne.isEmpty()) {
            return;
        }
        // The line splits into at most three parts, so the JSON after the method name keeps its
        // spaces.
        String[] mots = ligne.split("\\s+", 3);
        String reste = mots.length > 2 ? mots[2] : null;
        switch (mots[0]) {
            case "app_update":
            case "fflexy":
                // Arguments are optional. For example, "fflexy appairer {"adresse":"AA:…"}" sends
                // a map on sfav/fflexy, and a "@file" string inside the JSON becomes that file's
                // bytes.
                appeler(mots[0].equals("fflexy") ? "sfav/fflexy" : "sfav/app_update", mots[1],
                        reste == null ? null : dart(new JSONTokener(reste).nextValue()));
                break;
            case "lien":
                // The link reaches the running activity as a new intent rather than through a
                // fresh launch.
                controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(mots[1])));
                laisserFaire();
                break;
            case "bluetooth":
                bluetooth(mots[1].equals("on"));
                break;
            case "appareil": {
                // The line is split again without a limit, so "appareil ADDRESS NAME paired
                // printer" needs a one-word name. Any word other than "paired" means nearby, and a
                // missing fifth word means not a printer.
                String[] a = ligne.split("\\s+");
                appareil(a[1], a[2], a[3].equals("paired"), a.length > 4 && a[4].equals("printer"));
                break;
            }
            case "allow":
            case "deny":
                repondre(mots[0].equals("allow"));
                break;
            case "wait":
                attendre(Double.parseDouble(mots[1]));
                break;
            case "micro":
                // "micro ask" requests the permission, while a bare "micro" only checks it.
                micro(mots.length > 1 && mots[1].equals("ask"));
                break;
            case "print": {
                // The format is "print NAME FILE". The name runs from after "print " (6
                // characters) to the last space, so it may contain spaces but the file path may
                // not.
                int fin = ligne.lastIndexOf(' ');
                // A new service is set up for every print line, and discovery runs before the job.
                FflexyPrintService service = Robolectric.setupService(FflexyPrintService.class);
                decouvrir(service);
                imprimer(service, ligne.substring(6, fin).trim(), Files.readAllBytes(new File(ligne.substring(fin + 1)).toPath()));
                break;
            }
            case "video":
                // The surface and dispose forms need a prior "video FILE" line. Any other word is
                // taken as the path of a file to play.
                if (mots[1].equals("surface-lost")) {
                    producteur.callback.onSurfaceCleanup();
                    sortie.accept("video surface perdue");
                } else if (mots[1].equals("surface-back")) {
                    producteur.callback.onSurfaceAvailable();
                    sortie.accept("video surface retrouvée");
                } else if (mots[1].equals("dispose")) {
                    video.dispose();
                    sortie.accept("video libérée, texture libérée : " + producteur.libere);
                } else {
                    decodeurH264();
                    video(mots[1], false, (largeur, hauteur, duree, rotation) -> sortie.accept(
                            "video initialisée : " + largeur + "x" + hauteur + ", " + duree + " ms, rotation " + rotation));
                }
                break;
            default:
                sortie.accept("ligne inconnue : " + ligne);
        }
    }

    /** JSON as Dart's codec hands it to Android; "@path" strings become that file's bytes. */
    private static Object dart(Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject o = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            // Keys keep the order the JSON object yields them, and nested values convert
            // recursively.
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, dart(o.get(k)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(dart(((JSONArray) json).get(i)));
            }
            return list;
        }
        // A string starting with "@" becomes the bytes of the file named after it, which reach the
        // app as a byte array.
        if (json instanceof String && ((String) json).startsWith("@")) {
            return Files.readAllBytes(new File(((String) json).substring(1)).toPath());
        }
        // JSON null becomes Java null. Numbers, booleans and other strings pass through as the
        // tokener produced them.
        return json == JSONObject.NULL ? null : json;
    }

    private static String texte(Object valeur) {
        // Byte arrays show as the hex of their first 16 bytes. Anything else uses String.valueOf,
        // so null prints as "null".
        return valeur instanceof byte[] ? hex((byte[]) valeur, 16) : String.valueOf(valeur);
    }

    public static String hex(byte[] octets, int max) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < Math.min(max, octets.length); i++) {
            // Negative bytes still print as two digits, so (byte) 0xFF prints "ff".
            sb.append(String.format("%02x ", octets[i]));
        }
        // The result is trimmed and marked with " …" when bytes were cut. For example, 20 bytes
        // with max 16 show 16 pairs and the mark.
        return sb.toString().trim() + (octets.length > max ? " …" : "");
    }
}
