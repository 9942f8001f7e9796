/*
 * Tests the main activity's blackout overlay and its Start flow through HostedApp. The blackout
 * button shows the overlay and dims the window to 0.01. A double tap on the overlay hides it again
 * and gives brightness back to the system. With its switch on, auto blackout arrives after 15 s of
 * looper time while streaming. A missing camera appears as an error line on the panel, and a
 * refused permission shows a toast and starts nothing. The service state is held in a companion
 * object for the whole process, so tearDown closes the hosted app, which destroys any running
 * service and resets that state.
 */
package app.evnolin.androidcam.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import app.evnolin.androidcam.R
import app.evnolin.androidcam.host.DeviceStandIn
import app.evnolin.androidcam.host.HostedApp
import app.evnolin.androidcam.service.CameraStreamService
import com.google.android.material.materialswitch.MaterialSwitch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var hosted: HostedApp

    @After
    fun tearDown() = hosted.close()

    /**
     * Permissions and the camera are set up after the activity launches but before the tap,
     * because the Start tap is what checks them.
     */
    private fun startStreaming(autoBlackout: Boolean) {
        hosted = HostedApp()
        shadowOf(hosted.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        DeviceStandIn.registerBackCamera(hosted.app)
        hosted.activity.requireViewById<MaterialSwitch>(R.id.autoBlackoutSwitch).isChecked = autoBlackout
        hosted.tap(R.id.toggleStreamButton)
        assertTrue(CameraStreamService.state.value.isRunning)
    }

    private fun brightness() = hosted.activity.window.attributes.screenBrightness

    @Test
    fun blackoutButtonDimsTheScreenAndDoubleTapLeavesIt() {
        // No stream is started here: the blackout button works while idle.
        hosted = HostedApp()
        hosted.tap(R.id.blackoutButton)
        assertTrue(hosted.isShown(R.id.blackoutOverlay))
        assertEquals(0.01f, brightness())

        val overlay = hosted.activity.requireViewById<View>(R.id.blackoutOverlay)
        // All events share t as their down time. The two down/up pairs start 150 ms apart, and
        // each press lasts 50 ms.
        val t = SystemClock.uptimeMillis()
        for ((at, action) in listOf(0L to MotionEvent.ACTION_DOWN, 50L to MotionEvent.ACTION_UP,
                150L to MotionEvent.ACTION_DOWN, 200L to MotionEvent.ACTION_UP)) {
            overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + at, action, 100f, 100f, 0))
        }
        // Idling runs anything the touch handling posted to the main looper.
        hosted.idle()
        assertFalse(hosted.isShown(R.id.blackoutOverlay))
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, brightness())
    }

    @Test
    fun autoBlackoutComesAfter15SecondsWhileStreamingWithItsSwitchOn() {
        startStreaming(autoBlackout = true)
        // idleFor advances the looper clock, so 14 s leaves the overlay hidden and the next 1 s,
        // reaching 15 s, shows it.
        hosted.idle(forMs = 14_000)
        assertFalse(hosted.isShown(R.id.blackoutOverlay))
        hosted.idle(forMs = 1_000)
        assertTrue(hosted.isShown(R.id.blackoutOverlay))
    }

    @Test
    fun noAutoBlackoutWithItsSwitchOff() {
        startStreaming(autoBlackout = false)
        // A full minute passes with the switch off.
        hosted.idle(forMs = 60_000)
        assertFalse(hosted.isShown(R.id.blackoutOverlay))
    }

    @Test
    fun panelShowsThePipelinesErrorWhenNoCameraExists() {
        // No camera is registered. The pipeline reports its error through the service state while
        // the session still counts as running, so the status reads waiting rather than idle.
        hosted = HostedApp()
        shadowOf(hosted.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        hosted.tap(R.id.toggleStreamButton)
        assertEquals(hosted.app.getString(R.string.status_waiting), hosted.text(R.id.statusText))
        assertTrue(hosted.text(R.id.telemetryText).endsWith("Error    : No camera found on device"))
    }

    @Test
    fun refusedCameraPermissionShowsToastAndStartsNothing() {
        hosted = HostedApp()
        // Denying the permissions makes the Start tap launch the permission request. The test
        // answers that request with a denial for every permission asked.
        shadowOf(hosted.app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
        hosted.tap(R.id.toggleStreamButton)

        val activity = shadowOf(hosted.activity)
        val request = activity.nextStartedActivityForResult
        val asked = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        assertTrue(Manifest.permission.CAMERA in asked)
        activity.receiveResult(
            request.intent,
            Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(asked.size) { PackageManager.PERMISSION_DENIED }),
        )
        hosted.idle()

        assertEquals(hosted.app.getString(R.string.permission_camera_required), ShadowToast.getTextOfLatestToast())
        // No start intent was queued, and the shared state stays idle.
        assertNull(shadowOf(hosted.app).nextStartedService)
        assertFalse(CameraStreamService.state.value.isRunning)
        assertEquals(hosted.app.getString(R.string.status_idle), hosted.text(R.id.statusText))
    }
}
