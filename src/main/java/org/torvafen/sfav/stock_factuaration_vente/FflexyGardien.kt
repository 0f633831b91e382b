package org.torvafen.sfav.stock_factuaration_vente

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

/**
 * Service premier plan léger qui reste actif pendant les impressions.
 * Les demandeurs l'enregistrent via requestStart/releaseGuard ; le service s'arrête
 * de lui-même une fois toutes les demandes closes, après un court délai.
 */
class FflexyGardien : Service() {

    companion object {
        private const val CHANNEL_ID = "fflexy_impression"
        private const val NOTIF_ID = 5801
        private const val ANCRAGE_MS = 8000L

        private val handler = Handler(Looper.getMainLooper())

        /** Motifs des demandes en cours. */
        private val demandes = mutableSetOf<String>()

        /** Arrêt différé en attente. */
        private var pendingStop: Runnable? = null

        /** Peut être appelé depuis n'importe quel thread : on repasse sur le thread principal. */
        fun requestStart(ctx: Context, pourquoi: String) {
            // All changes to the set and to pendingStop run on the main looper, so they need no
            // locking.
            handler.post { startGuardNow(pourquoi, ctx) }
        }

        fun releaseGuard(ctx: Context, pourquoi: String) {
            handler.post { releaseGuardNow(pourquoi, ctx) }
        }

        /** Sur le thread principal uniquement. */
        fun startGuardNow(pourquoi: String, ctx: Context) {
            // Cancelling a pending stop lets a request arriving within the delay keep the running
            // service instead of stopping and restarting it.
            pendingStop?.let { handler.removeCallbacks(it) }
            pendingStop = null
            // The service is started only when the set goes from empty to non-empty. A reason
            // already present is not counted twice, so one release clears it.
            val etaitVide = demandes.isEmpty()
            demandes.add(pourquoi)
            if (etaitVide) {
                val appCtx = ctx.applicationContext
                try {
                    val intent = Intent(appCtx, FflexyGardien::class.java)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // From Android O, a background start must use startForegroundService, and
                        // onStartCommand must then call startForeground promptly.
                        appCtx.startForegroundService(intent)
                    } else {
                        appCtx.startService(intent)
                    }
                } catch (e: Exception) {
                    Log.w("FflexyGardien", "Gardien non démarré : ${e.message}")
                    // Forgotten, so that the next request tries to start the service again.
                    demandes.remove(pourquoi)
                }
            }
        }

        /** Sur le thread principal uniquement. */
        fun releaseGuardNow(pourquoi: String, ctx: Context) {
            // Releasing an unknown reason is harmless. If the set is then empty, a stop is still
            // scheduled.
            demandes.remove(pourquoi)
            if (demandes.isNotEmpty()) return
            val appCtx = ctx.applicationContext
            val stop = Runnable { stopGuardIfIdle(appCtx) }
            pendingStop = stop
            // The stop waits 8000 ms so back-to-back print jobs reuse the same service.
            handler.postDelayed(stop, ANCRAGE_MS)
        }

        private fun stopGuardIfIdle(ctx: Context) {
            // This re-checks at run time, in case a request came in after the stop was scheduled.
            if (demandes.isNotEmpty()) return
            try {
                ctx.stopService(Intent(ctx, FflexyGardien::class.java))
            } catch (_: Exception) {}
        }

        private fun buildNotification(ctx: Context): Notification {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Canal sans badge, créé une seule fois.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    "Impression FflexyPrinter",
                    NotificationManager.IMPORTANCE_LOW
                )
                channel.setShowBadge(false)
                nm.createNotificationChannel(channel)
            }

            return NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(app.printer.R.drawable.ic_stat_notification)
                .setContentTitle("FflexyPrinter")
                .setContentText("Impression en cours…")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setSilent(true)
                .build()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val notification = buildNotification(this)
        // The connected-device type exists only from Q. Older versions get 0.
        val foregroundType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
            0
        }
        try {
            ServiceCompat.startForeground(this, NOTIF_ID, notification, foregroundType)
        } catch (e: Exception) {
            // Premier plan refusé par le système : on arrête proprement le
            // service au lieu de planter.
            Log.w("FflexyGardien", "Premier plan refusé : ${e.message}")
            stopSelf()
            // NOT_STICKY keeps the system from recreating the service after it is killed.
            return START_NOT_STICKY
        }
        return START_NOT_STICKY
    }
}
