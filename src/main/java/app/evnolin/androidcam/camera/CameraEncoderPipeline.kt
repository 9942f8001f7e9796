/*
 * Streams a Camera2 camera straight into a hardware video encoder and hands each encoded buffer to
 * a callback as an EncodedVideoPacket, along with per-frame camera readback and roughly
 * once-per-second throughput stats. start creates the encoder and its input surface before it
 * opens the camera. The device-open callback then builds a capture session whose only output is
 * that surface, and the session-configured callback installs the first repeating request built
 * from activeParams. Device, session and request work runs on the camera handler thread, and
 * encoder output arrives on a separate codec thread. stop releases everything in reverse order and
 * ends both threads.
 */
package app.evnolin.androidcam.camera

import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.params.MeteringRectangle
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.view.Surface
import app.evnolin.androidcam.stream.EncodedVideoPacket
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt

/** Camera2 + MediaCodec encoding pipeline with capture controls */
@Suppress("DEPRECATION")
class CameraEncoderPipeline(
    private val context:          Context,
    private val onEncodedPacket:  (EncodedVideoPacket) -> Unit,
    private val onStatsUpdated:   (PipelineStats) -> Unit,
    private val onError:          (String) -> Unit
) {
    companion object { private const val TAG = "CameraEncoderPipeline" }

    private val cameraManager   = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * Guards start against running twice, and is checked by the asynchronous open and configure
     * callbacks so that a device or session arriving after stop is closed instead of kept.
     */
    private val started         = AtomicBoolean(false)

    /**
     * Device and session callbacks, capture results and every request change run on
     * cameraHandler's looper, while encoder callbacks run on codecHandler's looper. Both are null
     * whenever the pipeline is stopped.
     */
    private var cameraThread:   HandlerThread? = null
    private var cameraHandler:  Handler? = null
    private var codecThread:    HandlerThread? = null
    private var codecHandler:   Handler? = null

    private var cameraDevice:   CameraDevice? = null
    private var captureSession: CameraCaptureSession? = null
    private var mediaCodec:     MediaCodec? = null
    /**
     * Created by the encoder and used as the sole target of the capture session and of every
     * capture request, so a null value makes the session and request code return without doing
     * anything.
     */
    private var inputSurface:   Surface? = null

    // Active capabilities (set on start, used for clamping on applyParams)
    private var currentCharacteristics: CameraCharacteristics? = null
    /**
     * Replaced in start by the range chosen by selectFpsRange, and written into every request as
     * the AE target fps range.
     */
    private var currentFpsRange:        Range<Int>             = Range(30, 30)
    /**
     * 1 for AVC and 2 for HEVC, set by setupMediaCodec and stamped into every emitted packet.
     */
    private var currentCodecId:         Int = 1

    /**
     * start replaces this with the resolved camera id and with fps set to the chosen range's upper
     * bound. recordStats reads it on the codec thread.
     */
    @Volatile private var activeConfig: StreamConfig = StreamConfig()
    /**
     * Written by applyParams on the caller's thread and read on the camera thread whenever a
     * request is built.
     */
    @Volatile private var activeParams: CameraParams = CameraParams()

    /**
     * Replaced as a whole object on each completed capture, so a reader always gets the fields of
     * a single frame.
     */
    private val latestReadback = AtomicReference(CameraReadback())
    /**
     * Stays null until the first stats window of at least one second has closed.
     */
    private val latestStats    = AtomicReference<PipelineStats?>(null)

    /**
     * Count non-config packets since lastStatsTimeMs. Both are reset by start and drained each
     * time a stats window is reported.
     */
    private val frameCounter = AtomicInteger(0)
    private val byteCounter  = AtomicLong(0L)
    private var lastStatsTimeMs = 0L

    fun getReadback(): CameraReadback = latestReadback.get()
    fun getStats():    PipelineStats?  = latestStats.get()
    fun getActiveConfig(): StreamConfig = activeConfig
    fun getActiveParams(): CameraParams = activeParams

    // ──────────────────── Lifecycle ────────────────────

    fun start(config: StreamConfig = StreamConfig()) {
        // Repeated start calls do nothing until stop clears the flag.
        if (!started.compareAndSet(false, true)) return
        activeConfig  = config
        lastStatsTimeMs = System.currentTimeMillis()
        frameCounter.set(0)
        byteCounter.set(0L)

        // Both threads must exist before setupMediaCodec registers its callback on codecHandler
        // and before openCamera delivers callbacks on cameraHandler.
        cameraThread  = HandlerThread("Camera2Thread").also { it.start() }
        cameraHandler = Handler(cameraThread!!.looper)
        codecThread   = HandlerThread("MediaCodecThread").also { it.start() }
        codecHandler  = Handler(codecThread!!.looper)

        try {
            // The requested id is used only if the device lists it. Otherwise the first
            // back-facing camera is used, then the first listed camera, and an empty list throws
            // into the catch below.
            val cameraId = config.cameraId
                ?.takeIf { cameraManager.cameraIdList.contains(it) }
                ?: selectBackCameraId()
                ?: throw IllegalStateException("No camera found on device")

            val chars = cameraManager.getCameraCharacteristics(cameraId)
            currentCharacteristics = chars
            val fpsRange           = selectFpsRange(chars, config.fps)
            currentFpsRange        = fpsRange
            // fps is replaced with the chosen range's upper bound so the encoder's frame rate
            // matches what the camera will deliver. For example, asking for 60 on a camera whose
            // best fixed range is [30,30] configures the encoder for 30.
            activeConfig           = config.copy(cameraId = cameraId, fps = fpsRange.upper)

            // This must run before openCamera because createCaptureSession returns early when
            // inputSurface is still null.
            setupMediaCodec(activeConfig)

            cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    // The camera can finish opening after stop has run. The device is stored
                    // first, so a stop that runs after the check below closes it, and one that ran
                    // before is caught by the check.
                    cameraDevice = camera
                    if (!started.get()) { camera.close(); cameraDevice = null; return }
                    createCaptureSession(camera, fpsRange)
                }
                override fun onDisconnected(camera: CameraDevice) {
                    Log.w(TAG, "Camera disconnected")
                    // Only cameraDevice is cleared here. The session, codec and threads stay until
                    // stop runs.
                    camera.close(); cameraDevice = null
                    onError("Camera disconnected")
                }
                override fun onError(camera: CameraDevice, errorCode: Int) {
                    Log.e(TAG, "Camera open error: $errorCode")
                    camera.close(); cameraDevice = null
                    onError("Camera error ($errorCode)")
                }
            }, cameraHandler)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start pipeline", e)
            // started is still true at this point, so stop runs its full teardown of whatever was
            // created before the exception.
            stop()
            onError(e.message ?: "Failed to start camera pipeline")
        }
    }

    /**
     * A full teardown and restart: new threads, codec, surface and session, with the stats
     * counters reset.
     */
    fun reconfigure(config: StreamConfig) { stop(); start(config) }

    fun applyParams(params: CameraParams) {
        // The params are stored even when nothing is running. When stopped, cameraHandler is null
        // and nothing is posted, but the stored params are used by the next session's first
        // repeating request.
        activeParams = params
        cameraHandler?.post { updateRepeatingRequest() }
    }

    /** Trigger AF at a normalized (0..1) point on the preview. */
    fun triggerFocus(normalizedX: Float, normalizedY: Float, meterAe: Boolean) {
        // The body runs on the camera thread. If the device, session, surface, characteristics or
        // active array is missing, the tap is dropped.
        val handler = cameraHandler ?: return
        handler.post {
            val camera = cameraDevice ?: return@post
            val session = captureSession ?: return@post
            val surface = inputSurface ?: return@post
            val chars = currentCharacteristics ?: return@post
            val sensor = chars.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return@post

            // The centre is kept 5% away from each edge, and the half-size is 8% of the active
            // array with a minimum of 32 px. For a 4000x3000 array at origin, a tap at (0.5,0.5)
            // gives halfW 320, halfH 240 and a centre of (2000,1500), so the rectangle is
            // (1680,1260,2320,1740).
            val cx = normalizedX.coerceIn(0.05f, 0.95f)
            val cy = normalizedY.coerceIn(0.05f, 0.95f)
            val halfW = (sensor.width() * 0.08f).roundToInt().coerceAtLeast(32)
            val halfH = (sensor.height() * 0.08f).roundToInt().coerceAtLeast(32)
            val px = (sensor.left + sensor.width() * cx).roundToInt()
            val py = (sensor.top + sensor.height() * cy).roundToInt()

            // Each edge is clamped inside the active array, with left and top kept below right and
            // bottom, so the rectangle always has a width and height of at least 1.
            val region = Rect(
                (px - halfW).coerceIn(sensor.left, sensor.right - 1),
                (py - halfH).coerceIn(sensor.top, sensor.bottom - 1),
                (px + halfW).coerceIn(sensor.left + 1, sensor.right),
                (py + halfH).coerceIn(sensor.top + 1, sensor.bottom),
            )
            // A single region, weighted one below the maximum, is used for AF and also for AE when
            // meterAe is set.
            val regions = arrayOf(MeteringRectangle(region, MeteringRectangle.METERING_WEIGHT_MAX - 1))

            try {
                // First one-shot AF trigger
                val trigger = buildCaptureRequest(camera, surface).apply {
                    set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO)
                    set(CaptureRequest.CONTROL_AF_REGIONS, regions)
                    set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START)
                    if (meterAe) set(CaptureRequest.CONTROL_AE_REGIONS, regions)
                }
                // The trigger is sent once as a single capture, before the repeating request is
                // replaced, so AF_TRIGGER_START is not repeated on every frame.
                session.capture(trigger.build(), captureCallback, handler)
                // Then restore the repeating request with the updated regions
                val repeating = buildCaptureRequest(camera, surface).apply {
                    set(CaptureRequest.CONTROL_AF_REGIONS, regions)
                    if (meterAe) set(CaptureRequest.CONTROL_AE_REGIONS, regions)
                }
                // The repeating request is rebuilt from activeParams plus the regions.
                // buildCaptureRequest never sets regions, so the next updateRepeatingRequest, for
                // example from applyParams, replaces this request with one that has no AF or AE
                // regions.
                session.setRepeatingRequest(repeating.build(), captureCallback, handler)
            } catch (e: Exception) {
                Log.w(TAG, "Failed to trigger focus: ${e.message}")
            }
        }
    }

    fun requestKeyFrame() {
        // Does nothing when no encoder exists. Otherwise it asks the running encoder to emit a
        // sync frame soon.
        val codec = mediaCodec ?: return
        try {
            val params = Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }
            codec.setParameters(params)
        } catch (e: Exception) {
            Log.w(TAG, "Failed to request keyframe: ${e.message}")
        }
    }

    fun stop() {
        // Continues if the pipeline was running, or if a device or codec is still held even though
        // the flag is already false. It returns only when there is nothing to release.
        if (!started.compareAndSet(true, false) && cameraDevice == null && mediaCodec == null) return
        started.set(false)
        // The order matters: the camera stops feeding the surface (repeating stopped, session and
        // device closed) before the encoder is stopped and released, and the input surface goes
        // last. Each step's exception is swallowed so the later steps still run.
        try { captureSession?.stopRepeating() } catch (_: Exception) {}
        try { captureSession?.close() } catch (_: Exception) {}
        captureSession = null
        try { cameraDevice?.close() } catch (_: Exception) {}
        cameraDevice = null
        try { mediaCodec?.stop() } catch (_: Exception) {}
        try { mediaCodec?.release() } catch (_: Exception) {}
        mediaCodec = null
        try { inputSurface?.release() } catch (_: Exception) {}
        inputSurface = null
        // After the handlers are nulled, later applyParams and triggerFocus calls post nothing.
        cameraThread?.quitSafely(); cameraThread = null; cameraHandler = null
        codecThread?.quitSafely();  codecThread  = null; codecHandler  = null
    }

    // ──────────────────── Internal setup ────────────────────

    private fun setupMediaCodec(config: StreamConfig) {
        // "h265" or "hevc", in any case, selects HEVC. Any other string selects AVC.
        val isHevc = config.codec.equals("h265", ignoreCase = true) ||
                     config.codec.equals("hevc", ignoreCase = true)
        val mime = if (isHevc) MediaFormat.MIMETYPE_VIDEO_HEVC else MediaFormat.MIMETYPE_VIDEO_AVC
        currentCodecId = if (isHevc) 2 else 1

        val format = MediaFormat.createVideoFormat(mime, config.width, config.height)
        @Suppress("DEPRECATION")
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        format.setInteger(MediaFormat.KEY_BIT_RATE, config.bitrateBps)
        format.setInteger(MediaFormat.KEY_FRAME_RATE, config.fps)
        // The key-frame interval is given in seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, config.keyframeIntervalSec)
        format.setInteger(MediaFormat.KEY_PRIORITY, 0)              // 0 = realtime priority
        format.setInteger(MediaFormat.KEY_LATENCY, 0)               // immediate output, no buffering
        format.setInteger(MediaFormat.KEY_OPERATING_RATE, config.fps)
        format.setInteger(MediaFormat.KEY_MAX_B_FRAMES, 0)          // no B-frames — reduces latency

        val codec = MediaCodec.createEncoderByType(mime)
        codec.setCallback(object : MediaCodec.Callback() {
            // Input buffers are never used, because the surface supplies the frames.
            override fun onInputBufferAvailable(codec: MediaCodec, index: Int) = Unit
            override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
                try {
                    val outputBuffer = codec.getOutputBuffer(index) ?: return
                    // Empty buffers produce no packet but are still released in the finally block.
                    if (info.size <= 0) return
                    // Only the valid bytes are copied into a fresh array, so the codec buffer can
                    // be returned right away while the packet keeps its own copy.
                    outputBuffer.position(info.offset)
                    outputBuffer.limit(info.offset + info.size)
                    val payload = ByteArray(info.size)
                    outputBuffer.get(payload)

                    // Maps codec flags to packet flags: config is 0x01, key frame is 0x02 and end
                    // of stream is 0x04. A key frame buffer yields 0x02, and a buffer carrying
                    // codec config data yields 0x01.
                    var flags = 0
                    if ((info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) flags = flags or 0x01
                    if ((info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME)    != 0) flags = flags or 0x02
                    if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) flags = flags or 0x04

                    onEncodedPacket(EncodedVideoPacket(info.presentationTimeUs, flags, currentCodecId, payload))
                    // Config packets are sent on but left out of the frame and byte counts.
                    if ((flags and 0x01) == 0) recordStats(payload.size)
                } finally {
                    // Runs on every path, including early returns and exceptions, so the encoder
                    // never runs out of output buffers.
                    try { codec.releaseOutputBuffer(index, false) } catch (_: Exception) {}
                }
            }
            override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) {
                Log.e(TAG, "MediaCodec error: ${e.diagnosticInfo}", e)
                // Encoder errors are only reported. The pipeline keeps its resources until stop is
                // called.
                onError("Encoder error: ${e.message}")
            }
            override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {
                Log.i(TAG, "Encoder output format changed: $format")
            }
        }, codecHandler)

        // MediaCodec requires this order: configure, then createInputSurface, then start.
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            inputSurface = codec.createInputSurface()
            codec.start()
        } catch (e: Exception) {
            // stop never sees a codec that failed here, so it is released before the rethrow.
            codec.release()
            throw e
        }
        // Stored only after start succeeds, so a failure leaves mediaCodec null for stop and
        // requestKeyFrame.
        mediaCodec = codec
    }

    private fun createCaptureSession(camera: CameraDevice, fpsRange: Range<Int>) {
        val surface = inputSurface ?: return
        val handler = cameraHandler ?: return
        // Posts session callbacks onto the camera handler, so they run on the same thread as the
        // device callbacks and request updates.
        val executor = Executor { r -> handler.post(r) }

        @Suppress("DEPRECATION")
        val sessionCallback = object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                // A session that finishes configuring after stop is closed instead of stored.
                if (!started.get()) { session.close(); return }
                captureSession = session
                // Installs the first repeating request, built from whatever activeParams holds at
                // this moment.
                updateRepeatingRequest()
                Log.i(TAG, "Camera2 capture started: ${activeConfig.width}x${activeConfig.height} @ $fpsRange")
            }
            override fun onConfigureFailed(session: CameraCaptureSession) {
                Log.e(TAG, "CaptureSession configure failed")
                onError("Failed to configure camera session")
            }
        }

        // The encoder surface is the only output, so every captured frame goes to the encoder.
        val outConfig = OutputConfiguration(surface)
        val sessionConfig = SessionConfiguration(
            SessionConfiguration.SESSION_REGULAR,
            listOf(outConfig), executor, sessionCallback
        )
        camera.createCaptureSession(sessionConfig)
    }

    /**
     * Runs on the camera thread for every completed frame of both repeating and one-shot requests.
     * The numeric fields may be null, and a null state maps to "INACTIVE".
     */
    private val captureCallback = object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            latestReadback.set(
                CameraReadback(
                    iso            = result.get(CaptureResult.SENSOR_SENSITIVITY),
                    exposureTimeNs = result.get(CaptureResult.SENSOR_EXPOSURE_TIME),
                    focusDistance  = result.get(CaptureResult.LENS_FOCUS_DISTANCE),
                    afState        = mapAfState(result.get(CaptureResult.CONTROL_AF_STATE)),
                    aeState        = mapAeState(result.get(CaptureResult.CONTROL_AE_STATE)),
                    awbState       = mapAwbState(result.get(CaptureResult.CONTROL_AWB_STATE))
                )
            )
        }
    }

    /**
     * Becomes a no-op until the device, session, surface and handler all exist, so params set
     * earlier take effect only when the session configures.
     */
    private fun updateRepeatingRequest() {
        val camera = cameraDevice ?: return
        val session = captureSession ?: return
        val surface = inputSurface ?: return
        val handler = cameraHandler ?: return
        try {
            val request = buildCaptureRequest(camera, surface).build()
            // Replaces any previous repeating request, including the regions set by triggerFocus.
            session.setRepeatingRequest(request, captureCallback, handler)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to update repeating request", e)
            onError("Capture request error: ${e.message}")
        }
    }

    // ──────────────────── Capture request builder ────────────────────

    private fun buildCaptureRequest(camera: CameraDevice, surface: Surface): CaptureRequest.Builder {
        // Read once, so an applyParams call in the middle of a build cannot mix old and new values
        // in one request.
        val params = activeParams
        val chars  = currentCharacteristics
        // Starts from the record template, then overrides control fields from the params.
        val builder = camera.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            addTarget(surface)
            // Base mode AUTO; individual sub-states override below
            set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO)
            set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, currentFpsRange)
        }

        // --- Zoom (clamped to supported range) ---
        chars?.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.let { zoomRange ->
            val z = params.zoomRatio.coerceIn(zoomRange.lower, zoomRange.upper)
            // Set only when the device reports a zoom range, with the value clamped to it. For
            // example, 10.0 on a [1,8] range becomes 8.
            builder.set(CaptureRequest.CONTROL_ZOOM_RATIO, z)
        }

        // --- AE ---
        if (params.aeMode == "MANUAL") {
            // Manual AE turns auto-exposure off and sets ISO and exposure time, each clamped to
            // the sensor's range. A value whose range key is missing is left unset.
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_OFF)
            chars?.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)?.let { isoRange ->
                val iso = params.iso.coerceIn(isoRange.lower, isoRange.upper)
                builder.set(CaptureRequest.SENSOR_SENSITIVITY, iso)
            }
            chars?.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)?.let { expRange ->
                val exp = params.exposureTimeNs.coerceIn(expRange.lower, expRange.upper)
                builder.set(CaptureRequest.SENSOR_EXPOSURE_TIME, exp)
            }
        } else {
            // Any aeMode other than "MANUAL" keeps AE on, applies the lock and clamps the
            // compensation index to the device range.
            builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON)
            builder.set(CaptureRequest.CONTROL_AE_LOCK, params.aeLock)
            chars?.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)?.let { evRange ->
                val ev = params.exposureCompensation.coerceIn(evRange.lower, evRange.upper)
                builder.set(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION, ev)
            }
        }

        // Anti-banding
        val antiBandingMode = when (params.antiBanding) {
            "OFF"    -> CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_OFF
            "60HZ"   -> CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_60HZ
            "AUTO"   -> CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_AUTO
            else     -> CameraMetadata.CONTROL_AE_ANTIBANDING_MODE_50HZ
        }
        // Any unlisted antiBanding string falls back to 50 Hz.
        builder.set(CaptureRequest.CONTROL_AE_ANTIBANDING_MODE, antiBandingMode)

        // --- AF ---
        when (params.afMode) {
            "MANUAL" -> {
                // Manual focus turns AF off and clamps the distance to 0..minimum focus distance,
                // measured in diopters where 0 is infinity. A missing or zero minimum (a
                // fixed-focus lens) leaves the distance unset. "AUTO" maps to AF auto, and any
                // other string maps to continuous video.
                builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_OFF)
                val minFocus = chars?.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
                if (minFocus > 0f) {
                    val focus = params.focusDistance.coerceIn(0f, minFocus)
                    builder.set(CaptureRequest.LENS_FOCUS_DISTANCE, focus)
                }
            }
            "AUTO" -> builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO)
            else   -> builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        }

        // --- AWB ---
        when (params.wbMode) {
            "MANUAL" -> {
                // Manual white balance turns AWB off and applies RGGB gains computed from the
                // kelvin and tint values through the transform-matrix color correction mode.
                builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_OFF)
                builder.set(CaptureRequest.COLOR_CORRECTION_MODE, CameraMetadata.COLOR_CORRECTION_MODE_TRANSFORM_MATRIX)
                val gains = CameraParams.kelvinAndTintToRggbGains(params.wbKelvin, params.wbTint)
                builder.set(CaptureRequest.COLOR_CORRECTION_GAINS, gains)
            }
            "DAYLIGHT"    -> builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT)
            "CLOUDY"      -> builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT)
            "SHADE"       -> builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_SHADE)
            "FLUORESCENT" -> builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT)
            "TUNGSTEN"    -> builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT)
            else          -> {
                // Any unlisted wbMode uses AWB auto, and awbLock is applied only in this branch.
                builder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO)
                builder.set(CaptureRequest.CONTROL_AWB_LOCK, params.awbLock)
            }
        }

        // --- OIS ---
        builder.set(
            CaptureRequest.LENS_OPTICAL_STABILIZATION_MODE,
            if (params.ois) CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_ON
            else            CameraMetadata.LENS_OPTICAL_STABILIZATION_MODE_OFF
        )

        // --- EIS ---
        builder.set(
            CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE,
            if (params.eis) CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON
            else            CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF
        )

        // --- Noise Reduction ---
        val nrMode = when (params.noiseReduction) {
            "OFF"          -> CameraMetadata.NOISE_REDUCTION_MODE_OFF
            "MINIMAL"      -> CameraMetadata.NOISE_REDUCTION_MODE_MINIMAL
            "HIGH_QUALITY" -> CameraMetadata.NOISE_REDUCTION_MODE_HIGH_QUALITY
            else           -> CameraMetadata.NOISE_REDUCTION_MODE_FAST
        }
        // An unlisted noiseReduction string falls back to FAST.
        builder.set(CaptureRequest.NOISE_REDUCTION_MODE, nrMode)

        // --- Edge enhancement ---
        val edgeMode = when (params.edgeMode) {
            "OFF"          -> CameraMetadata.EDGE_MODE_OFF
            "HIGH_QUALITY" -> CameraMetadata.EDGE_MODE_HIGH_QUALITY
            else           -> CameraMetadata.EDGE_MODE_FAST
        }
        // An unlisted edgeMode string falls back to FAST.
        builder.set(CaptureRequest.EDGE_MODE, edgeMode)

        // --- Torch ---
        builder.set(
            CaptureRequest.FLASH_MODE,
            if (params.torch) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF
        )

        // --- Torch manual strength (Android 15+) ---
        if (params.torch && Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Strength is set only with the torch on and API 35 or later, and only when the
            // maximum level is above 1. A missing maximum counts as 1. With a maximum of 10, a
            // requested 15 becomes 10.
            val level = chars?.get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL) ?: 1
            if (level > 1) builder.set(CaptureRequest.FLASH_STRENGTH_LEVEL, params.torchStrength.coerceIn(1, level))
        }

        return builder
    }

    // ──────────────────── Helpers ────────────────────

    private fun mapAfState(value: Int?) = when (value) {
        // Null, the inactive state and any unlisted value all map to "INACTIVE".
        CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN           -> "ACTIVE_SCAN"
        CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED        -> "FOCUSED_LOCKED"
        CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED    -> "NOT_FOCUSED_LOCKED"
        CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN          -> "PASSIVE_SCAN"
        CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED       -> "PASSIVE_FOCUSED"
        CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED     -> "PASSIVE_UNFOCUSED"
        else -> "INACTIVE"
    }

    private fun mapAeState(value: Int?) = when (value) {
        // Null and any unlisted value map to "INACTIVE".
        CaptureResult.CONTROL_AE_STATE_SEARCHING        -> "SEARCHING"
        CaptureResult.CONTROL_AE_STATE_CONVERGED        -> "CONVERGED"
        CaptureResult.CONTROL_AE_STATE_LOCKED           -> "LOCKED"
        CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED   -> "FLASH_REQUIRED"
        CaptureResult.CONTROL_AE_STATE_PRECAPTURE       -> "PRECAPTURE"
        else -> "INACTIVE"
    }

    private fun mapAwbState(value: Int?) = when (value) {
        // Null and any unlisted value map to "INACTIVE".
        CaptureResult.CONTROL_AWB_STATE_SEARCHING -> "SEARCHING"
        CaptureResult.CONTROL_AWB_STATE_CONVERGED -> "CONVERGED"
        CaptureResult.CONTROL_AWB_STATE_LOCKED    -> "LOCKED"
        else -> "INACTIVE"
    }

    /**
     * Returns the first back-facing camera in list order, else the first camera listed, else null
     * for an empty list. Characteristics are read for each camera until a back-facing one is
     * found.
     */
    private fun selectBackCameraId(): String? {
        var firstCameraId: String? = null
        for (cameraId in cameraManager.cameraIdList) {
            if (firstCameraId == null) firstCameraId = cameraId
            val lensFacing = cameraManager.getCameraCharacteristics(cameraId)
                .get(CameraCharacteristics.LENS_FACING)
            if (lensFacing == CameraCharacteristics.LENS_FACING_BACK) return cameraId
        }
        return firstCameraId
    }

    /**
     * Preference order: an exact fixed range, then any range with the desired upper bound and the
     * highest lower bound, then the highest fixed range not above the desired fps, then the
     * highest upper bound. Asking for 30 from [15,30] and [24,30] gives [24,30], and asking for 60
     * from [15,15], [15,30] and [30,30] gives [30,30]. A missing key or an empty array gives
     * [30,30].
     */
    private fun selectFpsRange(characteristics: CameraCharacteristics, desiredFps: Int): Range<Int> {
        val ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?: return Range(30, 30)
        return ranges.firstOrNull { it.lower == desiredFps && it.upper == desiredFps }
            ?: ranges.filter { it.upper == desiredFps }.maxByOrNull { it.lower }
            ?: ranges.filter { it.upper <= desiredFps && it.lower == it.upper }.maxByOrNull { it.upper }
            ?: ranges.maxByOrNull { it.upper }
            ?: Range(30, 30)
    }

    private fun recordStats(packetBytes: Int) {
        frameCounter.incrementAndGet()
        byteCounter.addAndGet(packetBytes.toLong())
        val now = System.currentTimeMillis()
        val elapsedMs = now - lastStatsTimeMs
        // Counts accumulate until at least a second has passed, and the packet that crosses the
        // threshold is included in the window it closes.
        if (elapsedMs < 1000L) return
        val frames = frameCounter.getAndSet(0)
        val bytes  = byteCounter.getAndSet(0L)
        lastStatsTimeMs = now
        val approxBitrate = ((bytes * 8L) / elapsedMs).toInt()
        val stats = PipelineStats(
            width = activeConfig.width, height = activeConfig.height,
            targetFps = activeConfig.fps, actualFps = frames * 1000.0 / elapsedMs,
            actualBitrateKbps = approxBitrate
        )
        // Stored before the callback runs, and the callback runs on the codec thread.
        latestStats.set(stats); onStatsUpdated(stats)
    }
}
