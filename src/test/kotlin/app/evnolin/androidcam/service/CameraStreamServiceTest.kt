/*
 * Drives CameraStreamService end to end through the hosted activity, using real sockets on this
 * machine. setUp grants the permissions and registers the back camera and a 30 °C battery before
 * HostedApp launches the activity. Each test sets the Wi-Fi switch, taps Start, and checks the
 * screen, the open ports, the replies on the control WebSocket and the pipeline's stream config.
 * tearDown closes every control client and then the hosted app, which destroys the service. That
 * releases the fixed ports 27190 and 27191 before the next test binds them again.
 */
package app.evnolin.androidcam.service

import android.Manifest
import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import app.evnolin.androidcam.R
import app.evnolin.androidcam.camera.CameraEncoderPipeline
import app.evnolin.androidcam.control.ControlWebSocketServer
import app.evnolin.androidcam.host.DeviceStandIn
import app.evnolin.androidcam.host.HostedApp
import app.evnolin.androidcam.stream.VideoStreamServer
import app.evnolin.androidcam.stream.WifiDiscoveryAdvertiser
import com.google.android.material.materialswitch.MaterialSwitch
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.IOException
import java.net.Socket
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CameraStreamServiceTest {
    private lateinit var hosted: HostedApp
    /**
     * Every client connected here is kept so that tearDown can close it, whether the test passed
     * or failed.
     */
    private val clients = mutableListOf<ControlClient>()

    /** A PC-side control client on this machine. */
    private class ControlClient(host: String) :
        WebSocketClient(URI("ws://$host:${ControlWebSocketServer.DEFAULT_CONTROL_PORT}")) {
        // Messages arrive on the WebSocket client's own thread. This queue hands them, parsed, to
        // the test thread in the order they came.
        val messages = LinkedBlockingQueue<JSONObject>()
        override fun onOpen(handshake: ServerHandshake?) = Unit
        override fun onMessage(message: String) { messages.add(JSONObject(message)) }
        override fun onClose(code: Int, reason: String?, remote: Boolean) = Unit
        override fun onError(ex: Exception?) = Unit

        /** The next message of this type; telemetry in between is passed over. */
        fun next(type: String): JSONObject {
            while (true) {
                // The 5 s limit applies to each poll. The call therefore fails only after 5 s pass
                // with no message of any type.
                val message = messages.poll(5, TimeUnit.SECONDS) ?: throw AssertionError("no $type message")
                if (message.getString("type") == type) return message
            }
        }

        // Replies are matched by type only, so callers check the echoed id themselves.
        fun request(json: String, replyType: String): JSONObject { send(json); return next(replyType) }
    }

    @Before
    fun setUp() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        DeviceStandIn.registerBackCamera(app)
        DeviceStandIn.setBattery(app, 30.0)
        hosted = HostedApp()
    }

    @After
    fun tearDown() {
        clients.forEach { it.closeBlocking() }
        hosted.close()
    }

    /**
     * The switch is set before the tap so that the start request carries the chosen mode. The tap
     * also hands the intent to the service, so hosted.service is set when this returns.
     */
    private fun start(wifi: Boolean = false): CameraStreamService {
        hosted.activity.requireViewById<MaterialSwitch>(R.id.wifiModeSwitch).isChecked = wifi
        hosted.tap(R.id.toggleStreamButton)
        return hosted.service!!
    }

    /**
     * The client makes at most 50 attempts, each waiting up to 1 s to connect and then 100 ms
     * more. Only a connected client is added to clients.
     */
    private fun connectControl(host: String = "127.0.0.1"): ControlClient {
        // The control server binds on its own thread.
        repeat(50) {
            val client = ControlClient(host)
            if (client.connectBlocking(1, TimeUnit.SECONDS)) return client.also { clients += it }
            Thread.sleep(100)
        }
        throw AssertionError("control port not listening")
    }

    /**
     * The service exposes the camera params but not the stream config, so the private pipeline
     * field is read by reflection. This works only while a stream is running.
     */
    private fun activeConfig(service: CameraStreamService) =
        ReflectionHelpers.getField<CameraEncoderPipeline>(service, "pipeline").getActiveConfig()

    private fun string(id: Int) = hosted.app.getString(id)

    /**
     * A connection that opens is closed at once. A refused connection raises an IOException and
     * reads as not listening.
     */
    private fun isListening(host: String, port: Int) = try {
        Socket(host, port).close(); true
    } catch (e: IOException) {
        false
    }

    @Test
    fun startServesBothPortsAndStopClosesThem() {
        val service = start()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals(string(R.string.notification_title), notification.extras.getString("android.title"))
        assertEquals(string(R.string.status_waiting), hosted.text(R.id.statusText))
        assertEquals(string(R.string.action_stop), hosted.text(R.id.toggleStreamButton))
        // In USB mode the panel lists the video port on loopback.
        assertTrue(hosted.text(R.id.telemetryText).contains("Video    : 127.0.0.1:27191 (TCP)"))

        // A bare TCP connection is enough to flip the status to connected. The update comes from
        // the server's thread through the state flow, so waitUntil keeps servicing the main looper
        // until the screen shows it.
        Socket("127.0.0.1", VideoStreamServer.DEFAULT_VIDEO_PORT).use {
            assertTrue(hosted.waitUntil { hosted.text(R.id.statusText) == string(R.string.status_connected) })
        }
        // With a live control client, Stop must also close a port that has a peer attached.
        connectControl()

        // This second tap delivers the STOP intent, after which HostedApp destroys the service
        // because it stopped itself.
        hosted.tap(R.id.toggleStreamButton)
        assertEquals(string(R.string.status_idle), hosted.text(R.id.statusText))
        assertEquals(string(R.string.action_start), hosted.text(R.id.toggleStreamButton))
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertFalse(isListening("127.0.0.1", VideoStreamServer.DEFAULT_VIDEO_PORT))
        assertFalse(isListening("127.0.0.1", ControlWebSocketServer.DEFAULT_CONTROL_PORT))
    }

    @Test
    fun controlChannelAnswersEachCommand() {
        val service = start()
        val client = connectControl()
        // These messages are polled directly rather than through next(), because the order
        // matters: hello comes first, then capabilities.
        assertEquals("hello", client.messages.poll(5, TimeUnit.SECONDS)!!.getString("type"))
        val capabilities = client.messages.poll(5, TimeUnit.SECONDS)!!
        assertEquals("capabilities", capabilities.getString("type"))
        val camera = capabilities.getJSONArray("cameras").getJSONObject(0)
        assertEquals(DeviceStandIn.BACK_CAMERA_ID, camera.getString("id"))
        // 1920 is the single output width that DeviceStandIn registers.
        assertEquals(1920, camera.getJSONArray("resolutions").getJSONObject(0).getInt("width"))

        assertEquals(1234L, client.request("""{"type":"ping","ts":1234}""", "pong").getLong("ts"))

        // Only three params are sent. Sending "daylight" and reading back "DAYLIGHT" shows that
        // the merge upper-cases the white-balance mode.
        val ack = client.request(
            """{"type":"set_params","id":"p1","params":{"zoomRatio":2.5,"wbMode":"daylight","blackoutScreen":true}}""",
            "ack",
        )
        assertEquals("p1", ack.getString("id"))
        val params = service.getActiveParams()
        assertEquals(2.5f, params.zoomRatio)
        assertEquals("DAYLIGHT", params.wbMode)
        // The overlay follows blackoutRequested in the service state, which the service sets after
        // applying the params.
        assertTrue(hosted.waitUntil { hosted.isShown(R.id.blackoutOverlay) })

        // This request sends only blackoutScreen. The zoom of 2.5 surviving it shows that partial
        // params merge into the active ones instead of replacing them.
        client.request("""{"type":"set_params","id":"p2","params":{"blackoutScreen":false}}""", "ack")
        assertTrue(hosted.waitUntil { !hosted.isShown(R.id.blackoutOverlay) })
        assertEquals(2.5f, service.getActiveParams().zoomRatio)

        client.request("""{"type":"configure_stream","id":"c1","width":1280,"height":720,"fps":30,"codec":"h265"}""", "ack")
        val config = activeConfig(service)
        assertEquals(listOf(1280, 720, 30, "h265"), listOf(config.width, config.height, config.fps, config.codec))

        assertEquals("f1", client.request("""{"type":"trigger_focus","id":"f1","x":0.2,"y":0.8}""", "ack").getString("id"))
        assertEquals("k1", client.request("""{"type":"request_keyframe","id":"k1"}""", "ack").getString("id"))
        val unknown = client.request("""{"type":"zoom_to","id":"u1"}""", "error")
        assertEquals("Unknown message type: zoom_to", unknown.getString("message"))
        assertFalse(client.request("{not json", "error").has("id"))
    }

    @Test
    fun telemetryWarnsWhenHotAndTheGuardThrottlesTo30Fps() {
        // The battery is set before Start, so the first telemetry already reports 44 °C.
        DeviceStandIn.setBattery(hosted.app, 44.0)
        val service = start()
        assertEquals(60, activeConfig(service).fps)
        val client = connectControl()

        val warm = client.next("telemetry")
        assertTrue(warm.getJSONObject("stream").getBoolean("active"))
        assertEquals(44.0, warm.getJSONObject("device").getDouble("temperatureC"), 0.01)
        assertTrue(warm.getJSONObject("device").getBoolean("thermalWarning"))
        // A second telemetry cycle at 44 °C still leaves 60 fps. At this temperature the warning
        // shows, but the guard does not lower the rate.
        client.next("telemetry")
        assertEquals(60, activeConfig(service).fps)

        // At 46 °C the guard fires, and the service reconfigures from 60 down to its 30 fps cap.
        // That happens on another thread, hence the wait.
        DeviceStandIn.setBattery(hosted.app, 46.0)
        assertTrue(client.next("telemetry").getJSONObject("device").getBoolean("thermalWarning"))
        assertTrue(hosted.waitUntil { activeConfig(service).fps == 30 })
    }

    @Test
    fun wifiModeBindsAllInterfacesAndAdvertisesTheControlPort() {
        start(wifi = true)
        val host = WifiDiscoveryAdvertiser.getLocalIpv4Address() ?: "0.0.0.0"
        assertTrue(hosted.text(R.id.telemetryText).contains("Control  : $host:27190 (WS)"))
        // Bound to all interfaces, the ports answer on loopback addresses other than 127.0.0.1 too.
        assertTrue(isListening("127.0.0.2", VideoStreamServer.DEFAULT_VIDEO_PORT))
        // The control port also answers on a loopback address other than 127.0.0.1.
        connectControl("127.0.0.2")

        val nsd = shadowOf(hosted.app.getSystemService(Context.NSD_SERVICE) as NsdManager)
        val advertised = NsdServiceInfo().apply {
            serviceName = "AndroidCam"
            serviceType = WifiDiscoveryAdvertiser.SERVICE_TYPE
        }
        val listener = nsd.getRegistrationListener(advertised)
        assertNotNull(listener)
        // mDNS advertises the control port, 27190, not the video port.
        assertEquals(ControlWebSocketServer.DEFAULT_CONTROL_PORT, nsd.getRegisteredServiceInfo(listener)?.port)

        hosted.tap(R.id.toggleStreamButton)
        // Stopping the stream withdraws the registration.
        assertNull(nsd.getRegistrationListener(advertised))
    }
}
