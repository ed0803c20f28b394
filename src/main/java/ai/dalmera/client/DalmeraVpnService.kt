/*
 * Runs full-device mode. A start intent asks the native core for an interface config and builds a
 * VPN interface that routes all IPv4 traffic. It then picks which apps that interface captures and
 * passes the descriptor to the core. Every failure, stop intent and revoke ends in stop. Stop
 * shuts the core down before closing the descriptor, and unregisters the network callback that
 * start registered to make the core rebind on network changes.
 */
package ai.dalmera.client

import android.content.Intent
import android.net.ConnectivityManager
import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.json.JSONObject
import java.net.InetAddress

/** Full-device mode: hands the VPN interface's descriptor to the native core. */
class DalmeraVpnService : VpnService() {
    private var tun: ParcelFileDescriptor? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Any other action, or a null intent, stops the service.
        if (intent?.action == "ai.dalmera.client.VPN_START") start(intent) else stop(null)
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        // The core answers with JSON: an error key means failure, otherwise address, prefix and
        // mtu describe the interface.
        val config = JSONObject(Native.vpnPrepare(intent.getStringExtra("dir").orEmpty(), intent.getStringExtra("hub").orEmpty()))
        if (config.has("error")) return stop(R.string.tunnel_failed)
        // InetAddress overloads: the String ones parse through a hidden platform method.
        val builder = Builder().setSession(getString(R.string.app_name))
            .addAddress(InetAddress.getByName(config.getString("address")), config.getInt("prefix"))
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .setMtu(config.getInt("mtu"))
        val allowed = intent.getStringArrayListExtra("allowed").orEmpty()
        // No choice captures every app but this one, whose own traffic goes to the hub.
        if (allowed.isEmpty()) builder.addDisallowedApplication(packageName) else allowed.forEach { builder.addAllowedApplication(it) }
        tun = builder.establish() ?: return stop(R.string.tunnel_failed)
        Native.vpnStart(tun!!.fd)
        // Checked after vpnStart so a core that did not come up ends in the failed notice, not a
        // running one.
        if (!Native.vpnAlive()) return stop(R.string.tunnel_failed)
        show(R.string.tunnel_running)
        callback = follow { Native.vpnRebind() }
    }

    // The user or another VPN app took the VPN.
    override fun onRevoke() = stop(null)

    // Shows text, or with null removes the notification.
    private fun stop(text: Int?) {
        Native.vpnStop()
        tun?.close()
        tun = null
        callback?.let(connectivity::unregisterNetworkCallback)
        callback = null
        if (text == null) notifications.cancel(ID) else show(text)
        stopSelf()
    }

    // Started by startService, so the status is posted, not made foreground.
    private fun show(text: Int) =
        notifications.notify(ID, notification(text, Intent(this, DalmeraVpnService::class.java).setAction("ai.dalmera.client.VPN_STOP")))

    companion object { const val ID = 2 }
}
