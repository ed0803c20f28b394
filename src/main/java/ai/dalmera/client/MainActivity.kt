/*
 * Builds a settings screen in code where the user enrolls with a token, chooses between a SOCKS5
 * tunnel and a full-device VPN, and starts or stops them. Start and stop send action intents to
 * TunnelService and DalmeraVpnService, and starting one mode first sends a stop to the other so
 * the two never run together. The set of captured packages is loaded from shared preferences in
 * onCreate and written back when the picker saves or the VPN launches. Enrollment runs on one
 * background thread and posts back to the main thread; refresh replaces the status text with
 * native JSON, and append adds log lines under it.
 */
package ai.dalmera.client

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import java.util.concurrent.Executors

/** Minimal client UI plus explicit per-app full-device mode selection. */
class MainActivity : Activity() {
    /**
     * Opened on first use, which happens in onCreate, once the Activity has a usable Context.
     */
    private val vpnPrefs by lazy { getSharedPreferences("dalmera_vpn", MODE_PRIVATE) }
    private lateinit var modes: RadioGroup
    private lateinit var hub: EditText
    private lateinit var socks: EditText
    private lateinit var token: EditText
    private lateinit var status: TextView
    private lateinit var allowedLabel: TextView
    /**
     * Runs native enrollment calls one at a time off the main thread.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Matched in onActivityResult to recognise the result of the VPN consent screen.
     */
    private val VPN_REQUEST = 2
    // Empty = all apps (except this one). Otherwise only these packages are captured.
    private val allowed = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The set is stored as one newline-joined string, so "a.b\n\n c.d" yields {a.b, c.d}, and
        // an empty or missing value yields an empty set, meaning all apps.
        allowed.addAll((vpnPrefs.getString("allowed", "") ?: "")
            .split('\n').map { it.trim() }.filter { it.isNotEmpty() })
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        root.addView(TextView(this).apply { text = "DALMERA passport client (C1)" })
        modes = RadioGroup(this).apply { orientation = LinearLayout.HORIZONTAL }
        // Ids 1 and 2 are what startSelected checks: 2 means VPN, and any other id means SOCKS5.
        modes.addView(RadioButton(this).apply { id = 1; text = "Stealth (SOCKS5)"; isChecked = true })
        modes.addView(RadioButton(this).apply { id = 2; text = "Full device (VPN)" })
        root.addView(modes)
        hub = field(root, "Hub relay (ip:port, from enrollment)", "")
        socks = field(root, "Local SOCKS5", "127.0.0.1:1080")
        token = field(root, "Enrollment token (QR text or file path)", "").apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2
        }
        allowedLabel = TextView(this).apply { textSize = 13f }
        root.addView(allowedLabel)
        root.addView(button("Choose apps captured by VPN") { chooseApps() })
        // Must run after allowedLabel is assigned, because touching an unset lateinit field
        // throws.
        refreshAllowedLabel()
        root.addView(button("Enroll") { enroll() })
        root.addView(button("Start") { startSelected() })
        root.addView(button("Stop") { stopAll() })
        root.addView(button("Refresh status") { refresh() })
        status = TextView(this).apply {
            typeface = Typeface.MONOSPACE
            textSize = 12f
        }
        root.addView(ScrollView(this).apply { addView(status) })
        setContentView(ScrollView(this).apply { addView(root) })
        // Safe only after status has been assigned above.
        refresh()
        askNotificationPermission()
    }

    private fun startSelected() {
        if (modes.checkedRadioButtonId == 2) requestVpn() else startSocks()
    }

    private fun startSocks() {
        // Stops the VPN service first so that only the SOCKS5 mode is active.
        startService(Intent(this, DalmeraVpnService::class.java).setAction("ai.dalmera.client.VPN_STOP"))
        val intent = Intent(this, TunnelService::class.java)
            .setAction("ai.dalmera.client.START")
            .putExtra("dir", filesDir.absolutePath)
            .putExtra("hub", hub.text.toString())
            .putExtra("socks", socks.text.toString())
        startForegroundService(intent)
        append("start: SOCKS5 service requested")
        // Status is read again after a short delay, giving the service time to update what
        // statusJson reports.
        ui.postDelayed({ refresh() }, 1200)
    }

    private fun requestVpn() {
        // Returns null when consent is already granted, so the VPN can launch without asking.
        val consent = VpnService.prepare(this)
        if (consent != null) {
            startActivityForResult(consent, VPN_REQUEST)
            append("vpn: waiting for system consent")
        } else {
            launchVpn()
        }
    }

    private fun launchVpn() {
        // Saved before launch so the stored list matches the one sent to the service.
        saveAllowed()
        // Stops the SOCKS5 service so that only the VPN mode is active.
        startService(Intent(this, TunnelService::class.java).setAction("ai.dalmera.client.STOP"))
        startService(
            Intent(this, DalmeraVpnService::class.java)
                .setAction("ai.dalmera.client.VPN_START")
                .putExtra("dir", filesDir.absolutePath)
                .putExtra("hub", hub.text.toString())
                .putStringArrayListExtra("allowed", ArrayList(allowed))
        )
        append("vpn: service requested (consent granted, ${allowedDescription()})")
        ui.postDelayed({ refresh() }, 1500)
    }

    private fun stopAll() {
        startService(Intent(this, TunnelService::class.java).setAction("ai.dalmera.client.STOP"))
        startService(Intent(this, DalmeraVpnService::class.java).setAction("ai.dalmera.client.VPN_STOP"))
        append("stop: services requested")
        ui.postDelayed({ refresh() }, 800)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == VPN_REQUEST) {
            // Only RESULT_OK launches the VPN; cancelling the system dialog just logs a denial.
            if (resultCode == RESULT_OK) launchVpn() else append("vpn: consent denied")
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun askNotificationPermission() {
        // POST_NOTIFICATIONS became a runtime permission at API level 33, so older versions skip
        // the request.
        if (Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        }
    }

    private fun field(parent: LinearLayout, hint: String, value: String) =
        EditText(this).apply {
            this.hint = hint
            setText(value)
            inputType = InputType.TYPE_CLASS_TEXT
            parent.addView(this)
        }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply {
            text = label
            gravity = Gravity.START
            setOnClickListener { onClick() }
        }

    private fun chooseApps() {
        val pm = packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Lists launcher activities, drops this app, keeps one entry per package (an app with two
        // launcher icons appears once), and sorts by lower-cased label.
        val launchable = pm.queryIntentActivities(intent, 0)
            .filter { it.activityInfo.packageName != packageName }
            .distinctBy { it.activityInfo.packageName }
            .sortedBy { it.loadLabel(pm).toString().lowercase() }
        if (launchable.isEmpty()) {
            append("apps: launcher query returned no packages")
            return
        }
        val labels = launchable.map { it.loadLabel(pm).toString() }.toTypedArray()
        val packages = launchable.map { it.activityInfo.packageName }
        // Pre-ticks the apps already in the allowed set.
        val checked = BooleanArray(packages.size) { packages[it] in allowed }
        AlertDialog.Builder(this)
            .setTitle("Apps captured by the VPN")
            .setMultiChoiceItems(labels, checked) { _, which, value -> checked[which] = value }
            .setPositiveButton("Save") { _, _ ->
                allowed.clear()
                // If nothing is ticked, allowed ends up empty, which means all apps are captured.
                packages.forEachIndexed { index, pkg -> if (checked[index]) allowed.add(pkg) }
                saveAllowed()
                refreshAllowedLabel()
                append("apps: ${allowedDescription()}")
            }
            .setNeutralButton("All apps") { _, _ ->
                allowed.clear()
                saveAllowed()
                refreshAllowedLabel()
                append("apps: all (Dalmera excluded)")
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun saveAllowed() {
        // apply() writes asynchronously; the in-memory set is already current.
        vpnPrefs.edit().putString("allowed", allowed.joinToString("\n")).apply()
    }

    private fun refreshAllowedLabel() {
        allowedLabel.text = "VPN capture: ${allowedDescription()}"
    }

    private fun allowedDescription(): String =
        if (allowed.isEmpty()) "all apps (Dalmera excluded)" else "${allowed.size} selected app(s)"

    private fun enroll() {
        val dir = filesDir.absolutePath
        val value = token.text.toString().trim()
        if (value.isEmpty()) {
            append("enroll: token is required")
            return
        }
        append("enroll: working…")
        worker.execute {
            // A blocking native call, kept off the main thread; null is passed as hubApi.
            val result = Native.enroll(dir, value, null)
            // Status first: refresh() replaces the text, which would drop the result line.
            ui.post { refresh(); append("enroll: $result") }
        }
    }

    private fun refresh() {
        // Replaces the whole text, so lines added earlier with append are dropped.
        status.text = Native.statusJson(filesDir.absolutePath)
    }

    private fun append(line: String) {
        status.append("\n$line")
    }

    override fun onDestroy() {
        // Interrupts a running enrollment and discards queued ones.
        worker.shutdownNow()
        super.onDestroy()
    }
}
