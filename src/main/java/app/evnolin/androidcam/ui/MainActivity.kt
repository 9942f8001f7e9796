/*
 * Starts and stops CameraStreamService through intents and mirrors the service's shared state on
 * screen. While the activity is at least STARTED, every state emission goes through renderState,
 * which updates the labels and telemetry, keeps the screen on while streaming, and drives blackout
 * mode. Blackout can be entered by button, by a change in the remote request carried in the state,
 * or by a 15-second timer, and a double-tap on the overlay leaves it. Starting always passes
 * through the permission check, so the camera permission is held before the start intent is sent.
 */
package app.evnolin.androidcam.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.evnolin.androidcam.R
import app.evnolin.androidcam.databinding.ActivityMainBinding
import app.evnolin.androidcam.service.CameraStreamService
import app.evnolin.androidcam.service.StreamServiceState
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    /**
     * Whether the overlay is shown; only setBlackoutMode writes it.
     */
    private var isBlackoutActive = false
    /**
     * Last blackoutRequested value seen from the service; it is null only before the first
     * emission, so that emission records a baseline without acting on it.
     */
    private var lastRemoteBlackout: Boolean? = null
    /**
     * Pending auto-blackout timer; null or finished when none is pending.
     */
    private var autoBlackoutJob: Job? = null
    /**
     * Set by double-tap so auto-blackout does not re-arm for the rest of the current stream;
     * cleared when the service stops.
     */
    private var autoBlackoutDismissed = false

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { grants ->
        val cameraGranted = grants[Manifest.permission.CAMERA] == true || hasCameraPermission()
        if (!cameraGranted) {
            Toast.makeText(this, R.string.permission_camera_required, Toast.LENGTH_LONG).show()
            return@registerForActivityResult
        }
        startStreamService()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toggleStreamButton.setOnClickListener {
            // Reads the current service value rather than the last rendered state, so the button
            // acts on the latest state.
            if (CameraStreamService.state.value.isRunning) {
                stopStreamService()
            } else {
                requestPermissionsAndStart()
            }
        }
        binding.blackoutButton.setOnClickListener { setBlackoutMode(true) }

        // Double-tap on the blackout overlay leaves blackout and stops it from re-arming automatically.
        val blackoutGestureDetector = GestureDetector(
            this,
            object : GestureDetector.SimpleOnGestureListener() {
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    autoBlackoutDismissed = true
                    setBlackoutMode(false)
                    return true
                }
            },
        )
        binding.blackoutOverlay.setOnTouchListener { _, event ->
            blackoutGestureDetector.onTouchEvent(event)
            // Consuming every touch keeps taps from reaching views beneath the overlay.
            true
        }

        // repeatOnLifecycle stops collection below STARTED and restarts it on the next start, so
        // views are not updated while the activity is stopped.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                CameraStreamService.state.collect { state ->
                    renderState(state)
                }
            }
        }
    }

    private fun renderState(state: StreamServiceState) {
        binding.statusText.text = when {
            !state.isRunning -> getString(R.string.status_idle)
            state.clientConnected -> getString(R.string.status_connected)
            else -> getString(R.string.status_waiting)
        }
        binding.toggleStreamButton.text = if (state.isRunning) {
            getString(R.string.action_stop)
        } else {
            getString(R.string.action_start)
        }

        if (state.isRunning) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            // Runs on every emission while streaming; a timer that is already pending makes repeat
            // calls return early.
            scheduleAutoBlackoutIfNeeded()
        } else {
            // Stopping resets the per-stream blackout state, meaning the timer and the double-tap
            // dismissal, so the next start begins fresh.
            autoBlackoutJob?.cancel()
            autoBlackoutJob = null
            autoBlackoutDismissed = false
            lastRemoteBlackout = null
            if (isBlackoutActive) {
                setBlackoutMode(false)
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // Follow blackout requests from the remote side only when they change.
        if (state.isRunning && lastRemoteBlackout != null && state.blackoutRequested != lastRemoteBlackout) {
            setBlackoutMode(state.blackoutRequested)
        }
        lastRemoteBlackout = state.blackoutRequested

        val stats = state.stats
        binding.telemetryText.text = buildString {
            appendLine("Mode     : ${if (state.wifiEnabled) "Wi-Fi + USB" else "USB/ADB only"}")
            val host = if (state.wifiEnabled) state.wifiIp ?: "0.0.0.0" else "127.0.0.1"
            appendLine("Control  : $host:${state.controlPort} (WS)")
            appendLine("Video    : $host:${state.videoPort} (TCP)")
            appendLine("Client   : ${if (state.clientConnected) "Connected" else "Waiting"}")
            if (stats != null) {
                // For example, 1280x720 at an actual 29.97 of a 30 target prints "1280x720 @ 30.0
                // / 30 fps". Locale.US keeps a dot as the decimal separator.
                appendLine("Video    : ${stats.width}x${stats.height} @ ${"%.1f".format(Locale.US, stats.actualFps)} / ${stats.targetFps} fps")
                // Dividing kbps by 1000 gives Mbps, so 4500 shows as 4.50 Mbps.
                appendLine("Bitrate  : ${"%.2f".format(Locale.US, stats.actualBitrateKbps / 1000.0)} Mbps")
            } else {
                appendLine("Video    : --")
                appendLine("Bitrate  : --")
            }
            state.lastError?.let { error ->
                appendLine("Error    : $error")
            }
        }.trimEnd()
    }

    /**
     * Starts at most one timer. It is skipped when the switch is off, when blackout was dismissed
     * by double-tap, or when blackout is already on.
     */
    private fun scheduleAutoBlackoutIfNeeded() {
        if (!binding.autoBlackoutSwitch.isChecked || autoBlackoutDismissed || isBlackoutActive) {
            return
        }
        if (autoBlackoutJob?.isActive == true) {
            return
        }

        autoBlackoutJob = lifecycleScope.launch {
            // The conditions are checked again after the wait, since the stream may have stopped
            // or the switch been turned off meanwhile. Because the timer runs in lifecycleScope,
            // it also ends when the activity is destroyed.
            delay(AUTO_BLACKOUT_DELAY_MS)
            val stillRunning = CameraStreamService.state.value.isRunning
            if (stillRunning && binding.autoBlackoutSwitch.isChecked && !isBlackoutActive) {
                setBlackoutMode(true)
            }
        }
    }

    private fun setBlackoutMode(enabled: Boolean) {
        if (!enabled) {
            // Leaving blackout cancels a pending timer so it cannot switch blackout back on right
            // away.
            autoBlackoutJob?.cancel()
            autoBlackoutJob = null
        }
        isBlackoutActive = enabled
        binding.blackoutOverlay.visibility = if (enabled) View.VISIBLE else View.GONE

        val lp = window.attributes
        // A brightness of 0.01 dims the panel almost to off while the window stays on.
        // BRIGHTNESS_OVERRIDE_NONE hands brightness back to the system setting.
        lp.screenBrightness = if (enabled) 0.01f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        // The attributes must be reassigned for the window to apply the change.
        window.attributes = lp

        val insetsController = WindowCompat.getInsetsController(window, window.decorView)
        if (enabled) {
            // Hidden bars reappear briefly on a swipe instead of staying hidden.
            insetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * Only missing permissions are requested, and with none missing the service starts without a
     * dialog. Notification permission is requested only from Android 13 (TIRAMISU) on.
     */
    private fun requestPermissionsAndStart() {
        val perms = mutableListOf<String>()
        if (!hasCameraPermission()) {
            perms += Manifest.permission.CAMERA
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            perms += Manifest.permission.POST_NOTIFICATIONS
        }

        if (perms.isEmpty()) {
            startStreamService()
            return
        }
        permissionLauncher.launch(perms.toTypedArray())
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
    }

    private fun startStreamService() {
        val intent = Intent(this, CameraStreamService::class.java).apply {
            action = CameraStreamService.ACTION_START
            // The Wi-Fi switch is read only here, so toggling it during a stream takes effect on
            // the next start.
            putExtra(CameraStreamService.EXTRA_WIFI_ENABLED, binding.wifiModeSwitch.isChecked)
        }
        // On API 26 and above this uses startForegroundService, which requires the service to call
        // startForeground promptly.
        ContextCompat.startForegroundService(this, intent)
    }

    private fun stopStreamService() {
        val intent = Intent(this, CameraStreamService::class.java).apply {
            action = CameraStreamService.ACTION_STOP
        }
        // Stopping sends the STOP action to the service instead of calling stopService.
        startService(intent)
    }

    companion object {
        private const val AUTO_BLACKOUT_DELAY_MS = 15_000L
    }
}
