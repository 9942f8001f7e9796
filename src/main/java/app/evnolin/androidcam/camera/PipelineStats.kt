/*
 * Immutable stats pairing target frame rate with measured frame rate and bitrate.
 */
package app.evnolin.androidcam.camera

data class PipelineStats(
    val width: Int,
    val height: Int,
    val targetFps: Int,
    val actualFps: Double,
    val actualBitrateKbps: Int,
)
