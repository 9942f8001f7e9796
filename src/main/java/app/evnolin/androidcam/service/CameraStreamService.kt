/*
 * Foreground service that owns one streaming session. START goes to the foreground, binds the
 * video and control servers on loopback (or, in Wi-Fi mode, on all interfaces with the control
 * port advertised over mDNS) and starts the camera pipeline, whose packets go to the video server.
 * The service is the control server's command handler, and it publishes what the screen shows
 * through the shared state flow. STOP tears the session down, leaves the foreground and stops the
 * service.
 */
package app.evnolin.androidcam.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import app.evnolin.androidcam.R
import app.evnolin.androidcam.camera.CameraEncoderPipeline
import app.evnolin.androidcam.camera.CameraParams
import app.evnolin.androidcam.camera.CameraReadback
import app.evnolin.androidcam.camera.PipelineStats
import app.evnolin.androidcam.camera.StreamConfig
import app.evnolin.androidcam.control.ControlCommandHandler
import app.evnolin.androidcam.control.ControlWebSocketServer
import app.evnolin.androidcam.stream.VideoStreamServer
import app.evnolin.androidcam.stream.WifiDiscoveryAdvertiser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONObject

class CameraStreamService : Service(), ControlCommandHandler {

    companion object {
        const val ACTION_START = "app.evnolin.androidcam.action.START"
        const val ACTION_STOP = "app.evnolin.androidcam.action.STOP"
        const val EXTRA_WIFI_ENABLED = "wifi_enabled"
        private const val CHANNEL_ID = "camera_stream"
        private const val NOTIFICATION_ID = 1
        private const val THERMAL_MAX_FPS = 30

        private val mutableState = MutableStateFlow(StreamServiceState())
        val state: StateFlow<StreamServiceState> = mutableState.asStateFlow()
    }

    // The control server's socket and telemetry threads read these, so they are volatile.
    @Volatile private var pipeline: CameraEncoderPipeline? = null
    @Volatile private var videoServer: VideoStreamServer? = null
    @Volatile private var controlServer: ControlWebSocketServer? = null
    @Volatile private var advertiser: WifiDiscoveryAdvertiser? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> startStreaming(intent.getBooleanExtra(EXTRA_WIFI_ENABLED, false))
            ACTION_STOP -> {
                teardown()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        teardown()
        super.onDestroy()
    }

    private fun startStreaming(wifiEnabled: Boolean) {
        // A START while a session runs keeps that session.
        if (pipeline != null) return
        startForeground(NOTIFICATION_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)

        val bindAddress = if (wifiEnabled) "0.0.0.0" else "127.0.0.1"
        mutableState.value = StreamServiceState(
            isRunning = true,
            wifiEnabled = wifiEnabled,
            wifiIp = if (wifiEnabled) WifiDiscoveryAdvertiser.getLocalIpv4Address() else null,
        )

        val video = VideoStreamServer(
            bindAddress = bindAddress,
            onClientConnectionChanged = { connected -> updateRunningState { it.copy(clientConnected = connected) } },
            onClientConnected = { pipeline?.requestKeyFrame() },
        )
        videoServer = video
        video.start()

        controlServer = ControlWebSocketServer(this, this, bindAddress).also { it.start() }

        val camera = CameraEncoderPipeline(
            context = this,
            onEncodedPacket = video::enqueuePacket,
            onStatsUpdated = { stats -> updateRunningState { it.copy(stats = stats) } },
            onError = { message -> updateRunningState { it.copy(lastError = message) } },
        )
        pipeline = camera
        camera.start()

        if (wifiEnabled) {
            advertiser = WifiDiscoveryAdvertiser(this).also {
                it.start(ControlWebSocketServer.DEFAULT_CONTROL_PORT)
            }
        }
    }

    private fun teardown() {
        pipeline?.stop()
        pipeline = null
        advertiser?.stop()
        advertiser = null
        controlServer?.shutdown()
        controlServer = null
        videoServer?.stop()
        videoServer = null
        mutableState.value = StreamServiceState()
    }

    // Callbacks from the servers' and the pipeline's threads can land after teardown; they must not
    // bring stale values into the idle state.
    private fun updateRunningState(change: (StreamServiceState) -> StreamServiceState) {
        mutableState.update { if (it.isRunning) change(it) else it }
    }

    private fun buildNotification(): Notification {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        )
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(channel)
        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
    }

    // ──────────────────── ControlCommandHandler ────────────────────

    override fun onSetParams(partialParams: JSONObject) {
        val camera = pipeline ?: return
        val params = camera.getActiveParams().mergeFromJson(partialParams)
        camera.applyParams(params)
        updateRunningState { it.copy(blackoutRequested = params.blackoutScreen) }
    }

    override fun onTriggerFocus(x: Float, y: Float, meterAe: Boolean) {
        pipeline?.triggerFocus(x, y, meterAe)
    }

    override fun onRequestKeyFrame() {
        pipeline?.requestKeyFrame()
    }

    override fun onConfigureStream(config: StreamConfig) {
        pipeline?.reconfigure(config)
    }

    // Called every 200 ms while the battery is hot, so it acts only while the stream runs above the
    // limit.
    override fun onThermalGuardTriggered(temperatureC: Double) {
        val camera = pipeline ?: return
        val config = camera.getActiveConfig()
        if (config.fps > THERMAL_MAX_FPS) {
            camera.reconfigure(config.copy(fps = THERMAL_MAX_FPS))
        }
    }

    override fun isStreamActive(): Boolean = pipeline != null

    override fun getStreamStats(): PipelineStats? = pipeline?.getStats()

    override fun getCameraReadback(): CameraReadback = pipeline?.getReadback() ?: CameraReadback()

    override fun getActiveParams(): CameraParams = pipeline?.getActiveParams() ?: CameraParams()
}
