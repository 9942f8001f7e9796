/*
 * Declares the callbacks the control server uses: it forwards parsed client commands and thermal
 * alerts here, and it polls stream, camera and parameter state for telemetry.
 */
package app.evnolin.androidcam.control

import app.evnolin.androidcam.camera.CameraParams
import app.evnolin.androidcam.camera.CameraReadback
import app.evnolin.androidcam.camera.PipelineStats
import app.evnolin.androidcam.camera.StreamConfig
import org.json.JSONObject

/**
 * These methods may be called from the server's socket threads or from its telemetry thread.
 */
interface ControlCommandHandler {
    fun onSetParams(partialParams: JSONObject)
    fun onTriggerFocus(x: Float, y: Float, meterAe: Boolean)
    fun onRequestKeyFrame()
    fun onConfigureStream(config: StreamConfig)
    fun onThermalGuardTriggered(temperatureC: Double)
    fun isStreamActive(): Boolean
    fun getStreamStats(): PipelineStats?
    fun getCameraReadback(): CameraReadback
    fun getActiveParams(): CameraParams
}
