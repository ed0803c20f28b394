/*
 * Runs stealth mode as a foreground service and holds helpers both modes share. START makes the
 * service foreground with a connecting notice and starts the native core's SOCKS5 tunnel. It then
 * swaps the notice for running or failed and, on success, registers a callback that makes the core
 * rebind. Any other intent undoes these and stops the service. The helpers build the status
 * notification with its Stop action and watch the default network.
 */
package ai.dalmera.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network

/** Stealth mode: the foreground service that runs the native core's local SOCKS5 tunnel. */
class TunnelService : Service() {
    private var callback: ConnectivityManager.NetworkCallback? = null

    override fun onBind(intent: Intent?) = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "ai.dalmera.client.START") {
            val stop = Intent(this, TunnelService::class.java).setAction("ai.dalmera.client.STOP")
            // Foreground at once: startForegroundService allows only a few seconds.
            startForeground(ID, notification(R.string.tunnel_connecting, stop))
            val ok = Native.start(intent.getStringExtra("dir").orEmpty(), intent.getStringExtra("hub").orEmpty(),
                intent.getStringExtra("socks").orEmpty())
            // Same ID as the foreground notice, so this replaces its text in place.
            notifications.notify(ID, notification(if (ok) R.string.tunnel_running else R.string.tunnel_failed, stop))
            if (ok) callback = follow { Native.rebind() }
        } else {
            // STOP also comes when nothing runs; then only the service stops.
            Native.stop()
            callback?.let(connectivity::unregisterNetworkCallback)
            callback = null
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
        return START_NOT_STICKY
    }

    companion object {
        const val ID = 1
    }
}

/** The status notification of both modes; its Stop action sends [stop]. */
fun Context.notification(text: Int, stop: Intent): Notification {
    notifications.createNotificationChannel(NotificationChannel("tunnel", getString(R.string.channel_tunnel),
        NotificationManager.IMPORTANCE_LOW).apply { description = getString(R.string.channel_tunnel_desc) })
    // Request code 0 in both modes; their Stop intents name different services, so Android keeps
    // the two PendingIntents apart.
    val onStop = PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_IMMUTABLE)
    return Notification.Builder(this, "tunnel").setSmallIcon(android.R.drawable.stat_sys_upload)
        .setContentTitle(getString(R.string.app_name)).setContentText(getString(text)).setOngoing(true)
        .addAction(Notification.Action.Builder(null, getString(R.string.stop), onStop).build()).build()
}

val Context.notifications get() = getSystemService(NotificationManager::class.java)!!
val Context.connectivity get() = getSystemService(ConnectivityManager::class.java)!!

/** Calls [rebind] when the default network changes; the one current at the start is no change. */
fun Context.follow(rebind: () -> Unit): ConnectivityManager.NetworkCallback {
    // registerDefaultNetworkCallback reports the current default at once; recording it first means
    // that report causes no rebind, while a later switch from network A to B causes exactly one.
    var last = connectivity.activeNetwork
    return object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            if (network != last) rebind()
            last = network
        }
    }.also { connectivity.registerDefaultNetworkCallback(it) }
}
