/*
 * The app joined as Android joins it, with Robolectric as the host: the manifest's launcher
 * activity is launched and brought up, taps go to its real views, and each intent it starts is
 * handed to CameraStreamService as the system would (created on first start, destroyed once it
 * stops itself). AppHost and the tests drive the app through it.
 */
package app.evnolin.androidcam.host

import android.os.Looper
import android.view.View
import android.widget.TextView
import app.evnolin.androidcam.service.CameraStreamService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

class HostedApp {
    val app = RuntimeEnvironment.getApplication()
    private val launchIntent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private val activityController = Robolectric.buildActivity(
        Class.forName(launchIntent.component!!.className).asSubclass(android.app.Activity::class.java),
        launchIntent,
    ).setup()
    val activity get() = activityController.get()
    var service: CameraStreamService? = null
        private set
    private var serviceController: ServiceController<CameraStreamService>? = null
    private var startId = 0

    fun tap(viewId: Int) {
        activity.requireViewById<View>(viewId).performClick()
        deliverStartedService()
        idle()
    }

    fun text(viewId: Int): String = activity.requireViewById<TextView>(viewId).text.toString()

    fun isShown(viewId: Int): Boolean = activity.requireViewById<View>(viewId).visibility == View.VISIBLE

    fun idle(forMs: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(forMs))

    /** Services the main looper until condition holds or timeoutMs of real time pass. */
    fun waitUntil(timeoutMs: Long = 5_000, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            idle()
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    fun close() {
        serviceController?.destroy()
        serviceController = null
        activityController.pause().stop().destroy()
    }

    private fun deliverStartedService() {
        val intent = shadowOf(app).nextStartedService ?: return
        val controller = serviceController
            ?: Robolectric.buildService(CameraStreamService::class.java, intent).create().also { serviceController = it }
        val running = controller.get()
        service = running
        running.onStartCommand(intent, 0, ++startId)
        if (shadowOf(running).isStoppedBySelf) {
            controller.destroy()
            serviceController = null
        }
    }
}
