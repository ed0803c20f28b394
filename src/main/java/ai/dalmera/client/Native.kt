/*
 * Loads the dalmera_ffi native library when the object is first used and exposes its functions:
 * enrollment, SOCKS5 tunnel start, stop and status, and VPN descriptor handoff and control.
 */
package ai.dalmera.client

/** JNI boundary to the dalmera_ffi library. */
object Native {
    init {
        System.loadLibrary("dalmera_ffi")
    }

    external fun enroll(dir: String, token: String, hubApi: String?): String
    external fun start(dir: String, hub: String, socks: String): Boolean
    external fun stop(): Boolean
    external fun statusJson(dir: String): String

    // Full-device mode: VpnService descriptor handoff.
    external fun vpnPrepare(dir: String, hub: String): String
    external fun vpnStart(fd: Int): Boolean
    external fun vpnStop(): Boolean
    external fun vpnAlive(): Boolean
    external fun vpnRebind(): Boolean
    external fun rebind(): Boolean
}
