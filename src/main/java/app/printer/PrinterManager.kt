/*
 * Keeps the app's Bluetooth Classic printers: it lists bonded devices with a guess of which ones
 * are printers, stores the chosen printers as a JSON array in shared preferences, and sends raw
 * bytes to a printer over an RFCOMM serial link. Each stored-printer method reads the whole array
 * through loadPrinters, works on that list, and writes it back with commit, matching entries by
 * their "nom" field. getPaperSize and the gap helpers turn a model string or a stored gap in
 * millimetres into dot counts. sendBytes blocks the calling thread while it connects, writes and
 * waits.
 */
package app.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.SharedPreferences
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gestion des imprimantes Bluetooth (Classic / SPP).
 */
object PrinterManager {

    // SPP = Serial Port Profile.
    val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Every read and write of the saved printer list goes through this "fflexy" file, under the
     * key "imprimantes".
     */
    @Suppress("DEPRECATION")
    fun getPrefs(ctx: Context): SharedPreferences =
        ctx.getSharedPreferences("fflexy", Context.MODE_MULTI_PROCESS)

    /**
     * Orders maps whose "imprimante" value is true before those where it is false. Every map
     * compared must hold a non-null Boolean under that key, or the cast throws.
     */
    class PrinterOrder : Comparator<Map<String, Any>> {
        override fun compare(a: Map<String, Any>, b: Map<String, Any>): Int =
            compareValues(b["imprimante"] as Boolean, a["imprimante"] as Boolean)
    }

    /**
     * Returns null when the system gives no BluetoothManager or the manager has no adapter.
     * Callers treat that as a phone without Bluetooth.
     */
    fun getBluetoothAdapter(ctx: Context): BluetoothAdapter? {
        val manager = ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
        return manager?.adapter
    }

    // =========================================================================
    // Appareils appairés
    // =========================================================================

    /** Tous les appareils déjà appairés dans les réglages Bluetooth du téléphone, imprimantes en tête. */
    fun listPairedPrinters(ctx: Context): List<Map<String, Any>> {
        // With no adapter, the result is an empty list rather than an error. The name falls back
        // to the MAC address when the device reports none.
        val adapter = getBluetoothAdapter(ctx) ?: return emptyList()
        return (adapter.bondedDevices ?: emptySet()).map { d ->
            mapOf(
                "nom" to (d.name ?: d.address),
                "adresse" to d.address,
                "imprimante" to isPrinterDevice(d),
            )
        }.sortedWith(PrinterOrder())
    }

    /** Indique si l'appareil ressemble à une imprimante. */
    fun isPrinterDevice(d: BluetoothDevice): Boolean {
        // A device with no class is never counted as a printer, even if its name would match
        // below.
        val cls = d.bluetoothClass ?: return false
        if (cls.majorDeviceClass == 0x0600) return true // catégorie "imagerie" (imprimantes)
        val name = d.name ?: ""
        // This is a case-insensitive substring test, so any name that contains "58" or "80"
        // anywhere also counts as a printer.
        return name.contains(Regex("(?i)print|pos|58|80|thermal|mpt|xp-|rpp|r58|fflexy"))
    }

    // =========================================================================
    // Imprimantes enregistrées
    // =========================================================================

    fun loadPrinters(ctx: Context): List<JSONObject> {
        // A missing value reads as an empty array. Any parse error also gives an empty list, so
        // the next savePrinter writes a list holding only the new entry.
        val raw = getPrefs(ctx).getString("imprimantes", "[]") ?: "[]"
        return try {
            val arr = JSONArray(raw)
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Retourne (largeur_en_points, hauteur_en_points) de la zone imprimable selon le modèle. */
    fun getPaperSize(modele: String): Pair<Int, Int> = when {
        // The D sizes are fixed pairs; for everything else the result is computed from the model
        // string.
        modele == "D-A4" -> Pair(1680, 2376)
        modele == "D-A5" -> Pair(1184, 1680)
        else -> {
            val rMatch = Regex("R-(\\d+)mm").find(modele)
            if (rMatch != null) {
                // Roll widths of 80 mm and above give 576 dots, and narrower ones give 384, so
                // "R-58mm" gives (384, 0). The height is always zero in this branch.
                val width = if (rMatch.groupValues[1].toInt() >= 80) 576 else 384
                Pair(width, 0)
            } else {
                val eMatch = Regex("E-(\\d+)x(\\d+)mm").find(modele)
                if (eMatch != null) {
                    // Both sizes use 8 dots per mm, so "E-50x30mm" gives (400, 240).
                    Pair(eMatch.groupValues[1].toInt() * 8, eMatch.groupValues[2].toInt() * 8)
                } else {
                    // A string that matches none of the patterns is treated like a narrow roll.
                    Pair(384, 0)
                }
            }
        }
    }

    fun isDSeries(modele: String): Boolean = modele.startsWith("D-")

    @Throws(org.json.JSONException::class)
    fun savePrinter(ctx: Context, nom: String, adresse: String, modele: String, appareil: String) {
        // Removing any entry with the same name first means that saving under an existing name
        // replaces it. The new entry goes to the end of the list and has no capteur or ecartMm
        // fields until updatePrinterSettings adds them.
        val list = loadPrinters(ctx).filter { it.optString("nom") != nom }.toMutableList()
        val p = JSONObject().put("nom", nom).put("adresse", adresse).put("modele", modele).put("appareil", appareil)
        list.add(p)
        getPrefs(ctx).edit().putString("imprimantes", JSONArray(list).toString()).commit()
    }

    @Throws(org.json.JSONException::class)
    fun updatePrinterSettings(ctx: Context, nom: String, capteur: Boolean, ecartMm: Int) {
        val list = loadPrinters(ctx).toMutableList()
        // If no printer has this name, nothing is written.
        val idx = list.indexOfFirst { it.optString("nom") == nom }
        if (idx < 0) return
        list[idx].put("capteur", capteur).put("ecartMm", ecartMm)
        getPrefs(ctx).edit().putString("imprimantes", JSONArray(list).toString()).commit()
    }

    fun removePrinter(ctx: Context, nom: String) {
        val list = loadPrinters(ctx).filter { it.optString("nom") != nom }
        getPrefs(ctx).edit().putString("imprimantes", JSONArray(list).toString()).commit()
    }

    fun getGapMm(ctx: Context, nom: String): Int {
        val p = loadPrinters(ctx).firstOrNull { it.optString("nom") == nom }
        // A printer that is unknown, or was never given a gap, reads as 0 mm.
        return p?.optInt("ecartMm", 0) ?: 0
    }

    fun getGapDots(ctx: Context, nom: String): Int {
        val mm = getGapMm(ctx, nom)
        // For example, a 3 mm gap gives 24 dots.
        return mm * 8 // 8 points par mm (203 DPI)
    }

    fun hasSensor(ctx: Context, nom: String): Boolean {
        val p = loadPrinters(ctx).firstOrNull { it.optString("nom") == nom }
        return p?.optBoolean("capteur", false) ?: false
    }

    // =========================================================================
    // Envoi des données
    // =========================================================================

    /**
     * Ouvre une connexion Bluetooth vers l'imprimante, envoie les octets, ferme.
     * Lève une exception pour signaler l'échec.
     */
    fun sendBytes(ctx: Context, adresse: String, octets: ByteArray) {
        // Each failure is raised as an IOException with a message meant for the user.
        val adapter = getBluetoothAdapter(ctx)
            ?: throw java.io.IOException("Ce téléphone n'a pas de Bluetooth.")
        if (!adapter.isEnabled)
            throw java.io.IOException("Le Bluetooth est éteint : allumez-le.")

        // getRemoteDevice rejects a malformed MAC address with IllegalArgumentException, which is
        // turned into an IOException here.
        val device: BluetoothDevice = try {
            adapter.getRemoteDevice(adresse)
        } catch (e: IllegalArgumentException) {
            throw java.io.IOException("Adresse Bluetooth invalide : $adresse")
        }

        // On arrête toute recherche en cours avant de se connecter.
        try { adapter.cancelDiscovery() } catch (_: Exception) {}

        // This holds the reason for failure. It is set when both connect attempts fail or when a
        // write fails, and it is checked once the sending is done.
        var lastError: java.io.IOException? = null
        // The socket being connected, closed here when its connect throws.
        var essai: BluetoothSocket? = null
        // D'abord la liaison sécurisée ; en cas d'échec, on retente sans chiffrement.
        var socket: BluetoothSocket? = try {
            try {
                // The socket is recorded in essai before connect, so the catch blocks can close it
                // if connect throws.
                device.createRfcommSocketToServiceRecord(SPP_UUID).also { essai = it; it.connect() }
            } catch (e: java.io.IOException) {
                // The failed secure socket is closed before the insecure attempt opens a new one.
                try { essai?.close() } catch (_: Exception) {}
                device.createInsecureRfcommSocketToServiceRecord(SPP_UUID).also { essai = it; it.connect() }
            }
        } catch (e: java.io.IOException) {
            // Reached only when the insecure attempt also fails; socket then stays null and
            // nothing is written.
            try { essai?.close() } catch (_: Exception) {}
            lastError = e
            null
        }

        try {
            // After the last chunk, the code waits 400 ms plus 1 ms per 25 bytes, capped at 4000
            // ms. For example, 10 000 bytes wait 800 ms and 90 000 bytes wait 4000 ms.
            if (socket != null) {
                try {
                    val out = socket.outputStream
                    // Envoi par paquets de 1024 octets, avec une courte pause entre chacun.
                    var offset = 0
                    while (offset < octets.size) {
                        // The last chunk may be shorter: 2500 bytes go out as 1024, 1024 and 452.
                        val end = (offset + 1024).coerceAtMost(octets.size)
                        out.write(octets, offset, end - offset)
                        out.flush()
                        offset = end
                        Thread.sleep(15)
                    }
                    // On laisse le temps à l'imprimante de finir avant de fermer la liaison.
                    Thread.sleep((400 + octets.size / 25L).coerceAtMost(4000))
                } catch (e: java.io.IOException) {
                    lastError = e
                }
            }

            // Connect and write failures both surface as one IOException. It names the device, or
            // its address, and keeps the original message.
            lastError?.let {
                throw java.io.IOException(
                    "Impossible de joindre l'imprimante ${device.name ?: adresse} : " +
                        "allumée, appairée, à moins de 10 mètres ? (${it.message})"
                )
            }
        } finally {
            // This runs even when the exception above is thrown, so a connected socket is always
            // closed.
            try { socket?.close() } catch (_: Exception) {}
        }
    }
}
