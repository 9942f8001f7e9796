/*
 * Device stand-in for Robolectric, the app's host here (no camera or battery exists): registers
 * one back camera through Robolectric's camera shadows and publishes a battery state as the sticky
 * broadcast the telemetry reads. AppHost and the tests use it.
 */
package app.evnolin.androidcam.host

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.util.Range
import android.util.Size
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.StreamConfigurationMapBuilder
import kotlin.math.roundToInt

/**
 * Neither function keeps state of its own: each writes into the system services of the context it
 * is given. Tests therefore call them against their own application before the stream is started.
 */
object DeviceStandIn {
    /**
     * Tests compare this id with the first camera listed in the control channel's capabilities
     * message.
     */
    const val BACK_CAMERA_ID = "0"

    fun registerBackCamera(context: Context) {
        // The characteristics start empty, and each key below becomes readable only once the
        // shadow sets it. The camera offers a single 1920x1080 output size, manual sensor control
        // and the frame-rate ranges 15–30, 30–30 and 60–60. With this camera the service test sees
        // the stream start at 60 fps.
        val chars = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(chars).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                intArrayOf(
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                    CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR,
                ),
            )
            set(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1920, 1080)).build(),
            )
            set(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                arrayOf(Range(15, 30), Range(30, 30), Range(60, 60)),
            )
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
            set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, Range(100, 3200))
            set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, Range(100_000L, 100_000_000L))
        }
        // addCamera is what lets CameraManager list this id. A test that skips registerBackCamera
        // therefore runs with no camera at all.
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        shadowOf(cameraManager).addCamera(BACK_CAMERA_ID, chars)
    }

    fun setBattery(context: Context, temperatureC: Double) {
        // Because the broadcast is sticky, a receiver registered for ACTION_BATTERY_CHANGED gets
        // the latest values at once. Calling this again replaces them, which is how a test heats
        // the battery mid-stream. For example, 44.0 °C is sent as 440, with the level at 80 of a
        // scale of 100.
        context.sendStickyBroadcast(
            Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                // The battery reports tenths of a degree.
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, (temperatureC * 10).roundToInt()),
        )
    }
}
