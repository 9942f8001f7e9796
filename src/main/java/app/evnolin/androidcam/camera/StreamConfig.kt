/*
 * Immutable stream settings, defaulting to 1920x1080 at 60 fps with h264.
 */
package app.evnolin.androidcam.camera

data class StreamConfig(
    val cameraId: String? = null,
    val width: Int = 1920,
    val height: Int = 1080,
    val fps: Int = 60,
    val codec: String = "h264",
    val bitrateBps: Int = 18_000_000,
    val keyframeIntervalSec: Int = 2,
)
