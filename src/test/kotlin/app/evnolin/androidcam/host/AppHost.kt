/*
 * README's start command: runs the app in Robolectric, its host here, and keeps it serving.
 *   mvn test -Dtest=AppHost -Dhost.seconds=300 [-Dhost.wifi=true] [-Dhost.batteryTempC=30]
 * It grants the permissions, registers the device stand-in's back camera and battery, taps Start
 * (with the Wi-Fi switch as given) and services the main looper, the fake clock kept in step with
 * real time, while the control (27190, WebSocket) and video (27191, TCP) ports listen; it prints the
 * screen whenever it changes, then taps Stop and prints the idle screen. Not part of the test run:
 * surefire's default includes do not match its name.
 */
package app.evnolin.androidcam.host

import android.Manifest
import app.evnolin.androidcam.R
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun serve() {
        val seconds = System.getProperty("host.seconds", "60").toLong()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        DeviceStandIn.registerBackCamera(app)
        DeviceStandIn.setBattery(app, System.getProperty("host.batteryTempC", "30").toDouble())

        val hosted = HostedApp()
        hosted.activity.requireViewById<MaterialSwitch>(R.id.wifiModeSwitch).isChecked =
            System.getProperty("host.wifi", "false").toBoolean()
        hosted.tap(R.id.toggleStreamButton)

        var shown = ""
        val deadline = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < deadline) {
            hosted.idle(forMs = 100)
            shown = printIfChanged(hosted, shown)
            Thread.sleep(100)
        }
        hosted.tap(R.id.toggleStreamButton)
        printIfChanged(hosted, shown)
        hosted.close()
    }

    private fun printIfChanged(hosted: HostedApp, shown: String): String {
        val screen = "status: ${hosted.text(R.id.statusText)}\n${hosted.text(R.id.telemetryText)}\n" +
            "blackout overlay: ${if (hosted.isShown(R.id.blackoutOverlay)) "shown" else "hidden"}"
        if (screen != shown) println("---- screen\n$screen")
        return screen
    }
}
