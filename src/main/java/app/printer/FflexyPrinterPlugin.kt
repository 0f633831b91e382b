/*
 * Bridges a Flutter method channel to Android Bluetooth printing, permission checks and system
 * settings screens. The init block routes each call by name to a handler that answers the
 * MethodChannel.Result it was given. Discovery and pairing register broadcast receivers and rely
 * on delayed callbacks on the main-looper handler to stop and answer. Sending, PDF printing and
 * label feeding run on plain threads and post their answers back through the same handler. A
 * permission request parks its result in pendingResult until the host activity forwards the answer
 * through onPermissionResult.
 */
package app.printer

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

import java.io.File

import org.torvafen.sfav.stock_factuaration_vente.FflexyPrintService

/**
 * Canal Flutter « sfav/fflexy » : imprimantes Bluetooth (recherche,
 * appairage, envoi), permissions et raccourcis vers les réglages Android.
 */
class FflexyPrinterPlugin(private val activity: Activity, messenger: BinaryMessenger) {

    /**
     * The channel name must match the one used on the Dart side, or no call reaches this handler.
     */
    private val channel = MethodChannel(messenger, "sfav/fflexy")
    /**
     * Main-looper handler: discovery and pairing timeouts run here, and worker threads post their
     * answers through it because a channel result must be answered on the platform thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds the single result waiting on a runtime permission dialog; it is null when no request
     * is in flight.
     */
    private var pendingResult: MethodChannel.Result? = null

    init {
        channel.setMethodCallHandler { call, result ->
            try {
                // Missing arguments fall back to empty strings, false, 0 or an empty byte array,
                // so a call that omits a key reaches the handler instead of throwing here.
                when (call.method) {
                    "permissions" -> requestPermissions(result)

                    "etat" -> result.success(getState())

                    "appairer" -> pairDevice(call.argument<String>("adresse") ?: "", result)

                    "appaires" ->
                        result.success(
                            if (hasBluetoothPermission()) PrinterManager.listPairedPrinters(activity)
                            else listOf<Map<String, Any>>(),
                        )

                    "rechercher" -> searchDevices(result)

                    "enregistrer" ->
                        PrinterManager.savePrinter(
                            activity,
                            call.argument<String>("nom") ?: "",
                            call.argument<String>("adresse") ?: "",
                            call.argument<String>("modele") ?: "",
                            call.argument<String>("appareil") ?: "",
                        ).let { result.success(true) }

                    "reglerEtiquette" -> {
                        // The printer name is the key for the stored sensor flag and gap in
                        // millimetres, which printPdfFile and advanceLabel read back later.
                        PrinterManager.updatePrinterSettings(
                            activity,
                            call.argument<String>("nom") ?: "",
                            call.argument<Boolean>("capteur") ?: false,
                            call.argument<Int>("ecartMm") ?: 0,
                        )
                        result.success(true)
                    }

                    "avancerEtiquette" -> {
                        // Arguments are read on the platform thread before the worker thread
                        // starts, so the thread only captures plain values.
                        val adresse = call.argument<String>("adresse") ?: ""
                        val nom = call.argument<String>("nom") ?: ""
                        val modele = call.argument<String>("modele") ?: ""
                        // The permission check happens here, synchronously, so a refusal is
                        // answered at once without starting a thread.
                        if (!hasBluetoothPermission()) {
                            result.error("PERMISSION", "Autorisez le Bluetooth pour SFAV.", null)
                        } else {
                            // Feeding talks to the printer, so it runs off the platform thread;
                            // advanceLabel posts its own answer back.
                            Thread { advanceLabel(adresse, nom, modele, result) }.start()
                        }
                    }

                    "configurees" ->
                        result.success(
                            PrinterManager.loadPrinters(activity).map { p ->
                                mapOf(
                                    "nom" to p.optString("nom"),
                                    "adresse" to p.optString("adresse"),
                                    "modele" to p.optString("modele"),
                                    "appareil" to p.optString("appareil"),
                                )
                            },
                        )

                    "retirer" -> {
                        // Answers true even when no printer has that name, since nothing is
                        // checked after removal.
                        PrinterManager.removePrinter(activity, call.argument<String>("nom") ?: "")
                        result.success(true)
                    }

                    "envoyer" ->
                        sendBytes(
                            call.argument<String>("adresse") ?: "",
                            call.argument<ByteArray>("octets") ?: ByteArray(0),
                            result,
                        )

                    "imprimerPdf" -> {
                        // The address chooses where the bytes go, the model chooses the
                        // conversion, and the name only selects the stored label settings.
                        val adresse = call.argument<String>("adresse") ?: ""
                        val modele = call.argument<String>("modele") ?: ""
                        val nom = call.argument<String>("nom") ?: ""
                        val pdf = call.argument<ByteArray>("pdf") ?: ByteArray(0)
                        if (!hasBluetoothPermission()) {
                            result.error("PERMISSION", "Autorisez le Bluetooth pour SFAV.", null)
                        } else {
                            Thread { printPdfFile(adresse, modele, nom, pdf, result) }.start()
                        }
                    }

                    "reglagesApplication" -> {
                        // Opens this app's own details page, identified by a package URI built
                        // from the package name.
                        val intent =
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", activity.packageName, null),
                            )
                        startSettings(intent, result)
                    }

                    "reglagesImpression" ->
                        startSettings(Intent(Settings.ACTION_PRINT_SETTINGS), result)

                    "reglagesBluetooth" ->
                        startSettings(Intent(Settings.ACTION_BLUETOOTH_SETTINGS), result)

                    "reglagesLocalisation" ->
                        startSettings(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), result)

                    "activerBluetooth" ->
                        startSettings(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), result)

                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                // Only exceptions thrown synchronously by a branch land here; failures inside
                // worker threads are reported by those threads as ENVOI errors.
                result.error("FFLEXY", e.message ?: e.toString(), null)
            }
        }
    }

    // --- Discovery -----------------------------------------------------

    private fun searchDevices(result: MethodChannel.Result) {
        // Checks run in order: Bluetooth on, then scan permission, then location, so the Dart side
        // gets the first blocking reason as the error code.
        val adapter = PrinterManager.getBluetoothAdapter(activity)
        if (adapter == null || !adapter.isEnabled) {
            result.error("BT", "Le Bluetooth est éteint : allumez-le.", null)
            return
        }
        if (!hasScanPermission()) {
            result.error(
                "PERMISSION",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    "Autorisez « Appareils à proximité » pour SFAV."
                } else {
                    "Autorisez la localisation pour SFAV : Android l'exige pour chercher des appareils Bluetooth."
                },
                null,
            )
            return
        }
        if (!isLocationOn()) {
            result.error(
                "LOCALISATION",
                "Activez la localisation du téléphone : jusqu'à Android 11, la recherche Bluetooth ne trouve rien sans elle.",
                null,
            )
            return
        }
        // Keyed by address: a device reported several times during one scan replaces its earlier
        // entry, while insertion order keeps first-seen order.
        val found = LinkedHashMap<String, Map<String, Any>>()
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Devices already bonded are skipped, because the paired list comes from the
                    // separate appaires call.
                    if (intent.action == BluetoothDevice.ACTION_FOUND) {
                        val d =
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                intent.getParcelableExtra(
                                    BluetoothDevice.EXTRA_DEVICE,
                                    BluetoothDevice::class.java,
                                )
                            } else {
                                @Suppress("DEPRECATION")
                                intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                            } ?: return
                        if (d.bondState != BluetoothDevice.BOND_BONDED) {
                            found[d.address] =
                                mapOf(
                                    "nom" to (d.name ?: d.address),
                                    "adresse" to d.address,
                                    "imprimante" to PrinterManager.isPrinterDevice(d),
                                )
                        }
                    }
                }
            }
        // The receiver is registered before discovery starts so no early ACTION_FOUND broadcast is
        // missed.
        ContextCompat.registerReceiver(
            activity,
            receiver,
            IntentFilter(BluetoothDevice.ACTION_FOUND),
            ContextCompat.RECEIVER_EXPORTED,
        )
        try {
            // Stops any scan already running so startDiscovery begins a fresh one; a failure here
            // is ignored.
            adapter.cancelDiscovery()
        } catch (_: Exception) {
        }
        // When Android refuses to start, the receiver is removed at once because the delayed
        // cleanup below is never scheduled.
        if (!adapter.startDiscovery()) {
            try {
                activity.unregisterReceiver(receiver)
            } catch (_: Exception) {
            }
            result.error("RECHERCHE", "Android a refusé de lancer la recherche Bluetooth.", null)
            return
        }
        // After 12 seconds the scan is stopped and the collected devices are returned. Sorting by
        // the imprimante flag puts false before true, and reversed() puts printers first; the sort
        // is stable, so each group keeps discovery order.
        handler.postDelayed(
            {
                try {
                    adapter.cancelDiscovery()
                } catch (_: Exception) {
                }
                try {
                    activity.unregisterReceiver(receiver)
                } catch (_: Exception) {
                }
                // Imprimantes en tête de liste
                result.success(found.values.sortedWith(compareBy<Map<String, Any>> { it["imprimante"] as Boolean }.reversed()))
            },
            12000,
        )
    }

    // --- Pairing -------------------------------------------------------

    private fun pairDevice(address: String, result: MethodChannel.Result) {
        // Missing adapter or permission answers false rather than an error, the same value as a
        // refused bond.
        val adapter = PrinterManager.getBluetoothAdapter(activity)
        if (adapter == null || !hasBluetoothPermission()) {
            result.success(false)
            return
        }
        val device = adapter.getRemoteDevice(address)
        // An already bonded device answers true without starting a new bond.
        if (device.bondState == BluetoothDevice.BOND_BONDED) {
            result.success(true)
            return
        }
        // The receiver, the createBond failure path and the timeout all run on the main thread, so
        // this flag needs no locking and guarantees only the first of them answers.
        var done = false
        val receiver =
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    val state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1)
                    if (done) return
                    // Bond changes of other devices are ignored.
                    val appareil =
                        IntentCompat.getParcelableExtra(
                            intent,
                            BluetoothDevice.EXTRA_DEVICE,
                            BluetoothDevice::class.java,
                        )
                    // BluetoothDevice equality compares addresses, so only broadcasts about the
                    // requested device are considered.
                    if (appareil != device) return
                    // BOND_BONDING is an intermediate state and is ignored; only the final bonded
                    // or none state ends the wait.
                    if (state == BluetoothDevice.BOND_BONDED || state == BluetoothDevice.BOND_NONE) {
                        done = true
                        try {
                            activity.unregisterReceiver(this)
                        } catch (_: Exception) {
                        }
                        result.success(state == BluetoothDevice.BOND_BONDED)
                    }
                }
            }
        ContextCompat.registerReceiver(
            activity,
            receiver,
            IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED,
        )
        try {
            adapter.cancelDiscovery()
        } catch (_: Exception) {
        }
        // Discovery was cancelled just before bonding. If Android rejects the bond request,
        // everything is undone here and false is returned.
        if (!device.createBond()) {
            done = true
            try {
                activity.unregisterReceiver(receiver)
            } catch (_: Exception) {
            }
            result.success(false)
            return
        }
        // If no final state arrives within 60 seconds, the wait ends with the bond state at that
        // moment, so a bond completed without a broadcast still answers true.
        handler.postDelayed(
            {
                if (!done) {
                    done = true
                    try {
                        activity.unregisterReceiver(receiver)
                    } catch (_: Exception) {
                    }
                    result.success(device.bondState == BluetoothDevice.BOND_BONDED)
                }
            },
            60000,
        )
    }

    // --- Send ----------------------------------------------------------

    private fun sendBytes(address: String, bytes: ByteArray, result: MethodChannel.Result) {
        // Permission is checked on the platform thread; the transfer itself runs on a new thread
        // and every outcome is posted back through the main handler.
        if (!hasBluetoothPermission()) {
            result.error("PERMISSION", "Autorisez le Bluetooth pour SFAV.", null)
            return
        }
        Thread {
            try {
                PrinterManager.sendBytes(activity, address, bytes)
                handler.post { result.success(true) }
            } catch (e: Exception) {
                handler.post { result.error("ENVOI", e.message ?: e.toString(), null) }
            }
        }.start()
    }

    /**
     * Écrit le PDF reçu dans le cacheDir de l'appli, le convertit pour le
     * modèle et les réglages d'étiquette de l'imprimante mémorisée, puis
     * l'envoie à l'adresse donnée. Le fichier temporaire est toujours supprimé.
     */
    private fun printPdfFile(
        address: String,
        model: String,
        name: String,
        pdfBytes: ByteArray,
        result: MethodChannel.Result,
    ) {
        // System.nanoTime in the name keeps two prints running at once from writing the same
        // temporary file.
        val file = File(activity.cacheDir, "fflexy_sfav_${System.nanoTime()}.pdf")
        try {
            // The converter works from a file, so the received bytes are written out first; any
            // failure in writing, converting or sending becomes an ENVOI error.
            file.writeBytes(pdfBytes)
            PrinterManager.sendBytes(
                activity,
                address,
                PrinterCommands.fromPdf(
                    file,
                    model,
                    PrinterManager.hasSensor(activity, name),
                    PrinterManager.getGapMm(activity, name),
                ),
            )
            handler.post { result.success(true) }
        } catch (e: Exception) {
            handler.post { result.error("ENVOI", e.message ?: e.toString(), null) }
        } finally {
            file.delete()
        }
    }

    /**
     * Fait avancer l'imprimante d'une étiquette : avec capteur, jusqu'à la
     * suivante ; sinon, de la longueur du modèle plus l'écart mémorisé.
     */
    private fun advanceLabel(
        address: String,
        name: String,
        model: String,
        result: MethodChannel.Result,
    ) {
        // Runs on a worker thread, so the success or error is posted to the main handler.
        try {
            // The second value of the paper size is the label length in dots, 8 per mm.
            val labelLengthMm = PrinterManager.getPaperSize(model).second / 8
            // With a sensor the printer finds the next label itself, so the computed length is
            // only used without one.
            val feed = if (PrinterManager.hasSensor(activity, name)) {
                PrinterCommands.feedToNextLabel()
            } else {
                PrinterCommands.feed(labelLengthMm + PrinterManager.getGapMm(activity, name))
            }
            PrinterManager.sendBytes(activity, address, feed)
            handler.post { result.success(true) }
        } catch (e: Exception) {
            handler.post { result.error("ENVOI", e.message ?: e.toString(), null) }
        }
    }

    // --- Permissions and status ------------------------------------------

    private fun bluetoothConnectPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            emptyArray()
        }

    /**
     * Before Android 12, Bluetooth scanning is gated by fine location; from Android 12 on by
     * BLUETOOTH_SCAN.
     */
    private fun scanPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /**
     * On Android 12 and later this asks for connect and scan; before that, only fine location.
     */
    private fun requiredPermissions(): Array<String> =
        bluetoothConnectPermissions() + scanPermissions()

    private fun hasBluetoothPermission(): Boolean =
        hasPermissions(bluetoothConnectPermissions())

    private fun hasScanPermission(): Boolean = hasPermissions(scanPermissions())

    private fun hasPermissions(p: Array<String>): Boolean =
        p.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }

    /**
     * The host activity must call this from its permission callback. Other request codes are
     * ignored, and the answer is the re-checked permission state rather than the dialog's raw
     * grant results.
     */
    fun onPermissionResult(requestCode: Int) {
        if (requestCode != PERMS_REQUEST) return
        val result = pendingResult
        // Cleared before answering so a later permissions call can start a new request.
        pendingResult = null
        result?.success(hasBluetoothPermission() && hasScanPermission())
    }

    private fun requestPermissions(result: MethodChannel.Result) {
        if (hasBluetoothPermission() && hasScanPermission()) {
            result.success(true)
            return
        }
        // Android shows one request at a time: while one awaits its answer, a new call gets the
        // current state (false) and the first is still answered by onPermissionResult.
        if (pendingResult != null) {
            result.success(false)
            return
        }
        pendingResult = result
        // The result stays in pendingResult until onPermissionResult runs with PERMS_REQUEST.
        ActivityCompat.requestPermissions(activity, requiredPermissions(), PERMS_REQUEST)
    }

    /**
     * True only means the screen was launched; when no activity handles the intent, false is
     * returned instead of an error.
     */
    private fun startSettings(intent: Intent, result: MethodChannel.Result) {
        try {
            activity.startActivity(intent)
            result.success(true)
        } catch (_: Exception) {
            result.success(false)
        }
    }

    private fun isLocationOn(): Boolean {
        // From Android 12, scanning with BLUETOOTH_SCAN does not require location, so the check
        // passes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return true
        return try {
            val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Android 9 added a single location switch; older versions count location as on if
            // either the GPS or the network provider is enabled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lm.isLocationEnabled
            } else {
                lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                    lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            }
        } catch (_: Exception) {
            // If the check fails, location is treated as on so the search is not blocked by the
            // check itself.
            true
        }
    }

    /**
     * Reports whether battery optimisation is disabled for this app; a failed check counts as
     * unrestricted.
     */
    private fun isBatteryUnrestricted(): Boolean {
        return try {
            val pm = activity.getSystemService(Context.POWER_SERVICE) as android.os.PowerManager
            pm.isIgnoringBatteryOptimizations(activity.packageName)
        } catch (_: Exception) {
            true
        }
    }

    private fun isPrintServiceEnabled(): Boolean {
        return try {
            // A missing secure setting becomes an empty string, which matches nothing and yields
            // false.
            val enabled =
                android.provider.Settings.Secure.getString(
                    activity.contentResolver,
                    "enabled_print_services",
                ) ?: ""
            val mine = android.content.ComponentName(activity, FflexyPrintService::class.java)
            // The setting may hold the full or the short flattened component name, so both forms
            // are tried.
            enabled.contains(mine.flattenToString()) || enabled.contains(mine.flattenToShortString())
        } catch (_: Exception) {
            false
        }
    }

    /**
     * A status snapshot for the Dart side; permission is true only when both the connect and scan
     * sets are granted, and localisationRequise is true below Android 12.
     */
    private fun getState(): Map<String, Any> {
        val adapter = PrinterManager.getBluetoothAdapter(activity)
        return mapOf(
            "bluetooth" to (adapter != null),
            "allume" to (adapter != null && adapter.isEnabled),
            "permission" to (hasBluetoothPermission() && hasScanPermission()),
            "localisationRequise" to (Build.VERSION.SDK_INT < Build.VERSION_CODES.S),
            "localisationActive" to isLocationOn(),
            "arrierePlanLibre" to isBatteryUnrestricted(),
            "android" to Build.VERSION.SDK_INT,
            "serviceActif" to isPrintServiceEnabled(),
            "modeleTelephone" to "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
        )
    }

    companion object {
        /**
         * The host activity passes this code back to onPermissionResult, which ignores any other
         * code.
         */
        const val PERMS_REQUEST = 7431
    }
}
