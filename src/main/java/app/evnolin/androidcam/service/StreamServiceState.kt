/*
 * Immutable snapshot of the streaming service that the screen renders; the defaults describe an
 * idle service on the default control and video ports.
 */
package app.evnolin.androidcam.service

import app.evnolin.androidcam.camera.PipelineStats
import app.evnolin.androidcam.control.ControlWebSocketServer
import app.evnolin.androidcam.stream.VideoStreamServer

data class StreamServiceState(
    val isRunning: Boolean = false,
    val clientConnected: Boolean = false,
    val blackoutRequested: Boolean = false,
    val wifiEnabled: Boolean = false,
    val wifiIp: String? = null,
    val controlPort: Int = ControlWebSocketServer.DEFAULT_CONTROL_PORT,
    val videoPort: Int = VideoStreamServer.DEFAULT_VIDEO_PORT,
    val stats: PipelineStats? = null,
    val lastError: String? = null,
)
