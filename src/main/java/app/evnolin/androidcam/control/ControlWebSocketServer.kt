/*
 * Runs a WebSocket control channel for a camera stream. Each new client first receives a hello
 * message with device details and then a capabilities message. After that, onMessage parses JSON
 * commands, forwards them to the ControlCommandHandler, and replies with an ack or an error. Once
 * the server starts, one daemon thread pushes a telemetry snapshot to all clients every 200 ms; it
 * combines stream stats, camera readback and battery state, and it calls the thermal guard when
 * the battery temperature reaches the throttle limit. shutdown stops that thread before stopping
 * the server.
 */
package app.evnolin.androidcam.control

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.util.Log
import app.evnolin.androidcam.BuildConfig
import app.evnolin.androidcam.camera.CameraCapabilitiesDiscovery
import app.evnolin.androidcam.camera.StreamConfig
import java.net.InetSocketAddress
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

/**
 * bindAddress defaults to loopback, so only clients on the device can connect unless another
 * address is passed.
 */
class ControlWebSocketServer(
    private val context: Context,
    private val commandHandler: ControlCommandHandler,
    bindAddress: String = "127.0.0.1",
    port: Int = DEFAULT_CONTROL_PORT
) : WebSocketServer(InetSocketAddress(bindAddress, port)) {

    companion object {
        private const val TAG = "ControlWebSocketServer"
        const val DEFAULT_CONTROL_PORT = 27190

        /**
         * Telemetry sets thermalWarning at 43 °C or above. At 45 °C or above every tick also calls
         * onThermalGuardTriggered, so the handler is called every 200 ms while the temperature
         * stays that high.
         */
        const val THERMAL_WARNING_C = 43.0
        const val THERMAL_THROTTLE_C = 45.0
    }

    /**
     * Created in onStart and cleared in shutdown, so it is null before the server starts and after
     * it stops.
     */
    @Volatile private var telemetryScheduler: ScheduledExecutorService? = null

    init {
        // Lets a restarted server bind the port again while the previous socket is still in
        // TIME_WAIT.
        isReuseAddr = true
        // Turns off Nagle's algorithm so small replies and telemetry frames go out without waiting
        // to be batched.
        isTcpNoDelay = true
    }

    override fun onStart() {
        Log.i(TAG, "ControlWebSocketServer listening on $address")

        // The thread is a daemon, so the telemetry timer alone never keeps the process alive.
        val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "TelemetryThread").apply { isDaemon = true }
        }
        // Runs first after 200 ms and then every 200 ms. scheduleAtFixedRate cancels later runs if
        // a task throws, which is why broadcastTelemetry catches every exception.
        scheduler.scheduleAtFixedRate({
            broadcastTelemetry()
        }, 200, 200, TimeUnit.MILLISECONDS)
        telemetryScheduler = scheduler
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake?) {
        Log.i(TAG, "Control client connected: ${conn.remoteSocketAddress}")
        try {
            // Hello goes out before capabilities. If either send fails, the remaining send is
            // skipped, only a warning is logged, and the connection stays open.
            val helloJson = buildHelloMessage()
            conn.send(helloJson.toString())

            val capsMessage = CameraCapabilitiesDiscovery.buildCapabilitiesMessage(context)
            conn.send(capsMessage.toString())

        } catch (e: Exception) {
            Log.w(TAG, "Failed to send handshake messages: ${e.message}")
        }
    }

    override fun onMessage(conn: WebSocket, message: String) {
        try {
            // Malformed JSON throws here, and the catch below answers with an error that carries
            // no id.
            val json = JSONObject(message)
            val type = json.optString("type")
            // An empty id means the client asked for no correlation, and replies then leave out
            // the id field.
            val id = json.optString("id", "")

            when (type) {
                "ping" -> {
                    val pong = JSONObject().apply {
                        put("type", "pong")
                        // Echoes the client's ts so it can measure the round trip; when ts is
                        // missing, the server's current time is sent instead.
                        put("ts", json.optLong("ts", System.currentTimeMillis()))
                    }
                    conn.send(pong.toString())
                }
                "set_params" -> {
                    val params = json.optJSONObject("params")
                    // A set_params message without a params object is still acknowledged, and
                    // nothing is applied.
                    if (params != null) {
                        commandHandler.onSetParams(params)
                    }
                    sendAck(conn, id)
                }
                "trigger_focus" -> {
                    // Missing coordinates default to 0.5 each, and AE metering defaults to on.
                    val x = json.optDouble("x", 0.5).toFloat()
                    val y = json.optDouble("y", 0.5).toFloat()
                    val meterAe = json.optBoolean("meterAe", true)
                    commandHandler.onTriggerFocus(x, y, meterAe)
                    sendAck(conn, id)
                }
                "request_keyframe" -> {
                    commandHandler.onRequestKeyFrame()
                    // Unlike the other commands, a keyframe request is acknowledged only when it
                    // carries an id.
                    if (id.isNotEmpty()) {
                        sendAck(conn, id)
                    }
                }
                "configure_stream" -> {
                    // Every missing field falls back to a default. For example, an empty message
                    // gives 1920x1080 at 60 fps, h264, 18,000,000 bps and a keyframe every 2 s. An
                    // empty cameraId becomes null.
                    val config = StreamConfig(
                        cameraId = json.optString("cameraId").takeIf { it.isNotEmpty() },
                        width = json.optInt("width", 1920),
                        height = json.optInt("height", 1080),
                        fps = json.optInt("fps", 60),
                        codec = json.optString("codec", "h264"),
                        bitrateBps = json.optInt("bitrateBps", 18_000_000),
                        keyframeIntervalSec = json.optInt("keyframeIntervalSec", 2)
                    )
                    commandHandler.onConfigureStream(config)
                    sendAck(conn, id)
                }
                else -> {
                    // The error echoes the id and the type string; a message with no type produces
                    // an empty type name.
                    sendError(conn, id, "Unknown message type: $type")
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Error handling control message: ${e.message}")
            // No id is sent back, because parsing may have failed before the id was read.
            sendError(conn, "", e.message ?: "Invalid control message")
        }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String?, remote: Boolean) {
        Log.i(TAG, "Control client disconnected ($code): $reason")
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        Log.w(TAG, "ControlWebSocketServer error: ${ex.message}")
    }

    fun shutdown() {
        // Telemetry stops first, so no broadcast runs while the server is closing.
        telemetryScheduler?.shutdownNow()
        telemetryScheduler = null
        try {
            // Waits up to 500 ms for connections to close; any exception is only logged.
            stop(500)
        } catch (e: Exception) {
            Log.w(TAG, "Error stopping ControlWebSocketServer: ${e.message}")
        }
    }

    private fun buildHelloMessage(): JSONObject {
        return JSONObject().apply {
            put("type", "hello")
            put("protocolVersion", 1)
            put("device", JSONObject().apply {
                put("manufacturer", Build.MANUFACTURER)
                put("model", Build.MODEL)
                put("androidVersion", Build.VERSION.RELEASE)
                put("sdkInt", Build.VERSION.SDK_INT)
                put("appVersion", BuildConfig.VERSION_NAME)
            })
        }
    }

    private fun broadcastTelemetry() {
        // Returns early when no client is connected, so stats and battery are not read and the
        // thermal guard is not checked.
        if (connections.isEmpty()) return

        try {
            val stats = commandHandler.getStreamStats()
            val readback = commandHandler.getCameraReadback()
            // The Triple is destructured in the order percent, charging, temperature.
            val (batteryPercent, charging, temperatureC) = readBatteryInfo()

            val telemetryJson = JSONObject().apply {
                put("type", "telemetry")
                put("stream", JSONObject().apply {
                    put("active", commandHandler.isStreamActive())
                    put("actualFps", stats?.actualFps ?: 0.0)
                    // Converts kbps to bps. With no stats, the stream reports 0 fps and 0 bps.
                    put("actualBitrateBps", (stats?.actualBitrateKbps ?: 0) * 1000)
                    put("droppedFrames", 0)
                })
                put("camera", JSONObject().apply {
                    // Unknown optional readback values are left out instead of being written as
                    // null.
                    readback.iso?.let { put("iso", it) }
                    readback.exposureTimeNs?.let { put("exposureTimeNs", it) }
                    readback.focusDistance?.let { put("focusDistance", it) }
                    put("afState", readback.afState)
                    put("aeState", readback.aeState)
                    put("awbState", readback.awbState)
                })
                put("device", JSONObject().apply {
                    put("batteryPercent", batteryPercent)
                    put("charging", charging)
                    put("temperatureC", temperatureC)
                    put("thermalWarning", temperatureC >= THERMAL_WARNING_C)
                })
            }

            if (temperatureC >= THERMAL_THROTTLE_C) {
                commandHandler.onThermalGuardTriggered(temperatureC)
            }

            broadcast(telemetryJson.toString())
        } catch (e: Exception) {
            Log.w(TAG, "Failed to broadcast telemetry: ${e.message}")
        }
    }

    private fun readBatteryInfo(): Triple<Int, Boolean, Double> {
        // Passing a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent without
        // registering anything, so nothing needs to be unregistered.
        val batteryStatus: Intent? = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        // With no battery intent, telemetry reports 0%, not charging and 0 °C, which never reaches
        // the thermal limits.
        if (batteryStatus == null) return Triple(0, false, 0.0)

        val level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
        val scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100)
        // Scales the level to a percentage; for example, level 37 with scale 50 gives 74.
        // coerceAtLeast keeps a zero scale from dividing by zero.
        val batteryPercent = (level * 100) / scale.coerceAtLeast(1)

        val status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // A full battery still on power counts as charging.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL

        // Battery temperature is reported in tenths of a degree Celsius
        val temp = batteryStatus.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0

        return Triple(batteryPercent, charging, temp)
    }

    /**
     * Acks always carry status ok, and the id is echoed only when the client sent one.
     */
    private fun sendAck(conn: WebSocket, id: String) {
        val ack = JSONObject().apply {
            put("type", "ack")
            if (id.isNotEmpty()) put("id", id)
            put("status", "ok")
        }
        conn.send(ack.toString())
    }

    /**
     * Follows the same shape as sendAck, with a message field in place of status.
     */
    private fun sendError(conn: WebSocket, id: String, message: String) {
        val error = JSONObject().apply {
            put("type", "error")
            if (id.isNotEmpty()) put("id", id)
            put("message", message)
        }
        conn.send(error.toString())
    }
}
