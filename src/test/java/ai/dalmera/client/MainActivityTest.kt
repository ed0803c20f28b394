/*
 * Drives MainActivity under Robolectric as a user would, finding views by text or hint, and checks
 * the status text, saved preferences, notifications and the JSON shown on refresh. Services the
 * activity starts are only recorded by its shadow. So each test takes their intents in the order
 * sent and runs the service it needs by hand. ShadowVpnBuilder records which packages a VPN run
 * captured.
 */
package ai.dalmera.client

import android.app.*
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.*
import android.os.Looper
import android.view.*
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.File

/** The screen as a user drives it (views found by text or hint) and the services run as it starts them. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Each test begins with a fresh activity; choosesAppsToCaptureOrAll replaces it to check that
     * a reopened screen reads the saved choice.
     */
    private var activity = open()
    private val started get() = shadowOf(activity)
    private val status get() = texts().last().text.toString()

    /**
     * Depth-first walk keeping only TextViews; buttons and edit fields extend TextView, so they
     * too can be found by text or hint.
     */
    private fun texts(view: View = activity.findViewById<View>(android.R.id.content)!!): List<TextView> =
        (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: listOfNotNull(view as? TextView)

    private fun find(text: String) = texts().first { it.text.toString() == text || it.hint?.toString() == text }
    private fun click(text: String) = find(text).performClick().also { idle() }
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun said(line: String) = assertTrue(status, status.endsWith("\n$line"))
    private fun refreshed() = click("Refresh status").let { JSONObject(status) }
    private fun note(id: Int) = shadowOf(activity.notifications).getNotification(id)?.extras?.getCharSequence("android.text")?.toString()

    private fun enroll(token: String) {
        find("Enrollment token (QR text or file path)").text = token
        click("Enroll")
        // Sleeps so work outside the main looper can progress, and idles the looper so the
        // enrollment result reaches the status.
        while (status.endsWith("working…")) Thread.sleep(10).also { idle() }
    }

    /** Installs launchable [apps], ticks [rows] of them in the chooser and presses [button]. */
    private fun choose(button: Int, vararg rows: Int, apps: List<String> = listOf()) {
        // Rows follow alphabetical order, not install order: installing com.c, com.a, com.b and
        // ticking rows 0 and 2 saves com.a and com.c.
        for (app in apps) shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app }; nonLocalizedLabel = app })
        click("Choose apps captured by VPN")
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        rows.forEach { dialog.listView.performItemClick(null, it, 0) }
        dialog.getButton(button).performClick().also { idle() }
    }

    /** Presses Start, consent given before or now, and runs the service with what that sent. */
    private fun <T : Service> start(type: Class<T>, mode: String, enrolled: Boolean = true, consent: Int? = null): T {
        // With no consent code, prepare returns null, meaning consent was given earlier, so Start
        // reaches the services directly.
        if (consent == null) ShadowVpnService.setPrepareResult(null)
        if (enrolled) enroll("qr-token")
        find("Hub relay (ip:port, from enrollment)").text = "hub.test:7000"
        click(mode)
        click("Start")
        if (consent != null) started.receiveResult(started.nextStartedActivityForResult.intent, consent, null)
        // Start first sends a stop to the other mode's service; taking it here leaves this mode's
        // start intent next.
        started.nextStartedService // the other mode's stop
        return Robolectric.buildService(type, started.nextStartedService).create().startCommand(0, 1).get()
    }

    private fun followsNetworkAndStops(service: Service, id: Int, key: String) {
        val rebinds = refreshed().getInt("rebinds")
        // Network 42 differs from the one follow recorded, so the callback rebinds once; only one
        // callback is registered, so rebinds grows by exactly one.
        shadowOf(activity.connectivity).networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(42)) }
        assertEquals(rebinds + 1, refreshed()["rebinds"])
        click("Stop")
        // Stop sends STOP then VPN_STOP whichever mode runs; only the one for this service's class
        // is delivered.
        val stops = listOf(started.nextStartedService, started.nextStartedService)
        assertEquals(listOf("ai.dalmera.client.STOP", "ai.dalmera.client.VPN_STOP"), stops.map { it.action })
        service.onStartCommand(stops.first { it.component!!.className == service.javaClass.name }, 0, 2)
        val callbacks = shadowOf(activity.connectivity).networkCallbacks.size
        // Expected: the service stopped itself, its notice is gone, the core reports the mode off
        // and no network callback is left.
        assertEquals("true null false 0", "${shadowOf(service).isStoppedBySelf} ${note(id)} ${refreshed()[key]} $callbacks")
    }

    @Test fun opensWithTitleModesFieldsAndStatus() {
        listOf("DALMERA passport client (C1)", "Stealth (SOCKS5)", "Full device (VPN)", "127.0.0.1:1080").map(::find)
        assertTrue(status.startsWith("{\"enrolled\":false"))
    }

    @Test fun enrollNeedsATokenAndTakesTextOrAFile() {
        click("Enroll")
        said("enroll: token is required")
        enroll("qr-token")
        // Sizes are bytes: qr-token is 8, and file-token is 10 because the file's trailing newline
        // is dropped.
        said("enroll: enrolled: stored a 8-byte token from text")
        assertTrue(status.startsWith("{\"enrolled\":true"))
        enroll(File.createTempFile("token", "").apply { writeText("file-token\n") }.path)
        said("enroll: enrolled: stored a 10-byte token from file")
    }

    @Test fun choosesAppsToCaptureOrAll() {
        click("Choose apps captured by VPN")
        said("apps: launcher query returned no packages")
        choose(BUTTON_POSITIVE, 0, 2, apps = listOf("com.c", "com.a", "com.b"))
        val prefs = activity.getSharedPreferences("dalmera_vpn", 0)
        assertEquals("com.a\ncom.c", prefs.getString("allowed", null))
        activity = open()
        find("VPN capture: 2 selected app(s)")
        // The neutral button clears the choice, saved as an empty string that means all apps.
        choose(BUTTON_NEUTRAL)
        find("VPN capture: all apps (Dalmera excluded)")
        assertEquals("", prefs.getString("allowed", null))
    }

    @Test fun stealthRunsFollowsTheNetworkAndStops() {
        val service = start(TunnelService::class.java, "Stealth (SOCKS5)")
        val status = refreshed()
        assertEquals("Tunnel running true hub.test:7000 127.0.0.1:1080", "${note(TunnelService.ID)} ${status["socks"]} ${status["hub"]} ${status["socks_addr"]}")
        followsNetworkAndStops(service, TunnelService.ID, "socks")
    }

    @Test fun fullDeviceCapturesTheChosenAppsFollowsTheNetworkAndStops() {
        choose(BUTTON_POSITIVE, 0, 1, apps = listOf("com.a", "com.b", "com.c"))
        val service = start(DalmeraVpnService::class.java, "Full device (VPN)")
        assertEquals(listOf("com.a", "com.b"), ShadowVpnBuilder.last!!.captured)
        assertEquals("Tunnel running true", "${note(DalmeraVpnService.ID)} ${refreshed()["vpn"]}")
        followsNetworkAndStops(service, DalmeraVpnService.ID, "vpn")
    }

    @Test fun fullDeviceAsksConsentThenCapturesAllAppsButThisOneUntilRevoked() {
        click("Full device (VPN)")
        click("Start")
        // Here prepare returns an intent, so Start opens the consent activity, which the test
        // cancels.
        started.receiveResult(started.nextStartedActivityForResult.intent, RESULT_CANCELED, null)
        said("vpn: consent denied")
        val service = start(DalmeraVpnService::class.java, "Full device (VPN)", consent = RESULT_OK)
        // No apps were saved, so the service excludes only its own package, recorded with a
        // leading minus.
        assertEquals(listOf("-ai.dalmera.client"), ShadowVpnBuilder.last!!.captured)
        service.onRevoke()
        assertEquals("null false", "${note(DalmeraVpnService.ID)} ${refreshed()["vpn"]}")
    }

    @Test fun eitherModeFailsWithoutEnrollment() {
        start(TunnelService::class.java, "Stealth (SOCKS5)", enrolled = false)
        start(DalmeraVpnService::class.java, "Full device (VPN)", enrolled = false)
        assertEquals("Tunnel failed Tunnel failed false", "${note(TunnelService.ID)} ${note(DalmeraVpnService.ID)} ${refreshed()["vpn"]}")
    }
}
