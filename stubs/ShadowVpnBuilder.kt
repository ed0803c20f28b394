package ai.dalmera.client

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.File

/** Stand-in for the device's VPN, which Robolectric lacks: the interface is a temporary file. */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject private lateinit var builder: VpnService.Builder
    // Allowed packages, and disallowed ones after a "-", unchecked against the device.
    val captured = mutableListOf<String>()

    @Implementation fun addAllowedApplication(pkg: String) = builder.also { captured += pkg; last = this }

    @Implementation fun addDisallowedApplication(pkg: String) = builder.also { captured += "-$pkg"; last = this }

    /**
     * Never null here; the platform's establish returns null if the app is unprepared or revoked.
     */
    @Implementation fun establish(): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    companion object { var last: ShadowVpnBuilder? = null }
}
