/*
 * Immutable camera readback values: numeric fields default to null and the three state strings to
 * INACTIVE.
 */
package app.evnolin.androidcam.camera

data class CameraReadback(
    val iso: Int? = null,
    val exposureTimeNs: Long? = null,
    val focusDistance: Float? = null,
    val afState: String = "INACTIVE",
    val aeState: String = "INACTIVE",
    val awbState: String = "INACTIVE",
)
