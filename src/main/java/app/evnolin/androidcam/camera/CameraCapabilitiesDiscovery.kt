/*
 * Builds one JSON message describing every camera the device reports, for a receiver that picks
 * capture settings from it. The public entry point walks the camera ids, reads each camera's
 * characteristics, and hands them to a per-camera describer. The describer classifies the lens and
 * builds its label, derives resolutions with frame-rate caps, zoom presets, manual-control ranges
 * and stabilization, torch and processing-mode flags. Two helpers turn focal length into a
 * 35mm-equivalent figure and map raw mode codes to names. The object holds no mutable state, so
 * calls are independent.
 */
package app.evnolin.androidcam.camera

import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaRecorder
import android.os.Build
import android.util.Log
import android.util.Size
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Discovers camera hardware capabilities using [CameraCharacteristics] and
 * produces a JSON message describing them.
 *
 * Inspects every available camera and reports lens classification, supported
 * resolutions/framerates, manual-control ranges, optical and video stabilization,
 * noise and anti-banding modes, plus discrete zoom presets.
 */
object CameraCapabilitiesDiscovery {

    private const val TAG = "CameraCapabilities"

    // Standard video resolutions the app exposes for capture (16:9, ordered low to high).
    private val STANDARD_RESOLUTIONS = listOf(
        Size(1280, 720),   // 720p
        Size(1920, 1080),  // 1080p
        Size(2560, 1440),  // 2K
        Size(3840, 2160)   // 4K
    )

    /**
     * Builds the capabilities message for all available cameras.
     * Returns a JSONObject with "type":"capabilities" and a "cameras" array.
     */
    fun buildCapabilitiesMessage(context: Context): JSONObject {
        val cameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val camerasArray = JSONArray()

        // A camera whose characteristics cannot be read is logged and left out, and the loop goes
        // on, so the array can hold fewer entries than the id list, or none.
        for (cameraId in cameraManager.cameraIdList) {
            try {
                val characteristics = cameraManager.getCameraCharacteristics(cameraId)
                camerasArray.put(describeCamera(cameraId, characteristics))
            } catch (e: Exception) {
                Log.w(TAG, "Failed to inspect camera $cameraId: ${e.message}")
            }
        }

        return JSONObject().apply {
            put("type", "capabilities")
            put("cameras", camerasArray)
        }
    }

    private fun describeCamera(cameraId: String, chars: CameraCharacteristics): JSONObject {
        // A missing facing value and any unknown value are both reported as "back".
        val facing = when (chars.get(CameraCharacteristics.LENS_FACING) ?: CameraCharacteristics.LENS_FACING_BACK) {
            CameraCharacteristics.LENS_FACING_FRONT -> "front"
            CameraCharacteristics.LENS_FACING_BACK -> "back"
            CameraCharacteristics.LENS_FACING_EXTERNAL -> "external"
            else -> "back"
        }
        // A non-empty set of physical ids marks a logical multi-camera, and this adds " Multi" to
        // the label.
        val physicalIds = chars.physicalCameraIds.toList()
        val isMulti = physicalIds.isNotEmpty()

        // Estimate optical zoom tier by 35mm-equivalent focal length.
        val focal35mm = estimate35mmFocalLength(chars)
        // Front cameras are always "Selfie" whatever their focal length; otherwise an equivalent
        // of 13mm gives Ultrawide, 77mm gives Telephoto, and 19 to 45mm or no estimate gives Main.
        val tier = when {
            facing == "front" -> "Selfie"
            focal35mm != null && focal35mm < 19 -> "Ultrawide"
            focal35mm != null && focal35mm > 45 -> "Telephoto"
            else -> "Main"
        }
        val sidePrefix = when (facing) {
            "front" -> "Front"
            "external" -> "External"
            else -> "Back"
        }
        val focalLabel = if (focal35mm != null) " (${focal35mm}mm)" else ""
        val multiSuffix = if (isMulti) " Multi" else ""
        // For example, a back camera with id 0 and a 25mm estimate gets the label "Back Main
        // (25mm) [#0]".
        val label = "$sidePrefix $tier$focalLabel [#$cameraId]$multiSuffix"

        // A missing level falls to LEGACY, like any value not listed.
        val hardwareLevel = when (chars.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL)) {
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3 -> "LEVEL_3"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL -> "FULL"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED -> "LIMITED"
            CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL -> "EXTERNAL"
            else -> "LEGACY"
        }

        val capabilities = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES) ?: intArrayOf()
        val supportsManualSensor = capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR)
        // White-balance control is judged from the manual post-processing capability.
        val supportsManualWb = capabilities.contains(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_POST_PROCESSING)

        // Resolution + framerate
        val streamConfig = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
        // Only sizes offered for MediaRecorder output count; a missing configuration map gives an
        // empty list and then no resolutions at all.
        val videoSizes = streamConfig?.getOutputSizes(MediaRecorder::class.java)?.toList() ?: emptyList()
        val fpsRanges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)?.toList() ?: emptyList()

        // Any exception from the high-speed query is swallowed and counts as 0.
        val highSpeedFps = streamConfig?.runCatching {
            highSpeedVideoFpsRanges?.maxOfOrNull { it.upper } ?: 0
        }?.getOrDefault(0) ?: 0
        // The largest AE target upper bound, or 30 when none are listed, is compared with the
        // high-speed figure capped at 60. AE bounds of 30 and high-speed 240 give max(30, 60) =
        // 60.
        val maxFpsOverall = max(fpsRanges.maxOfOrNull { it.upper } ?: 30, minOf(highSpeedFps, 60))

        val resolutionsArray = JSONArray()
        for (target in STANDARD_RESOLUTIONS) {
            // A standard size is offered only if the camera lists exactly that width and height.
            val matched = videoSizes.firstOrNull { it.width == target.width && it.height == target.height }
            if (matched != null) {
                val minFrameDuration = (streamConfig?.getOutputMinFrameDuration(
                    MediaRecorder::class.java, matched) ?: 0L)
                val mediaCodecFrameDuration = (streamConfig?.getOutputMinFrameDuration(
                    SurfaceTexture::class.java, matched) ?: 0L)
                // This keeps the smaller positive duration of the two output types, or 0 when
                // neither reports one.
                val effectiveFrameDuration = listOf(minFrameDuration, mediaCodecFrameDuration)
                    .filter { it > 0 }.minOrNull() ?: 0L

                // Cases are tried in order. High-speed support of at least 60 wins outright.
                // Otherwise a known duration gives the rate, so 16,666,667 ns yields 60 and
                // 33,333,333 ns yields 30, capped by the overall maximum. With no duration, 4K is
                // held to 30, and smaller sizes take the overall maximum.
                val fpsForSize = when {
                    streamConfig?.runCatching {
                        getHighSpeedVideoFpsRangesFor(matched)?.any { it.upper >= 60 } == true
                    }?.getOrDefault(false) == true -> 60
                    effectiveFrameDuration > 0 -> minOf((1_000_000_000.0 / effectiveFrameDuration).roundToInt(), maxFpsOverall)
                    matched.width >= 3840 -> minOf(30, maxFpsOverall) // 4K under-report safety
                    else -> maxFpsOverall
                }
                resolutionsArray.put(JSONObject().apply {
                    put("width", matched.width)
                    put("height", matched.height)
                    // The reported rate is clamped, so 120 becomes 60 and 10 becomes 15.
                    put("maxFps", fpsForSize.coerceIn(15, 60))
                })
            }
        }

        // When no standard size matched, this uses the first listed size no wider than 1920, or
        // else the first size. Its rate is only floored at 15, not capped at 60.
        if (resolutionsArray.length() == 0 && videoSizes.isNotEmpty()) {
            val fallbackSize = videoSizes.firstOrNull { it.width <= 1920 } ?: videoSizes.first()
            resolutionsArray.put(JSONObject().apply {
                put("width", fallbackSize.width)
                put("height", fallbackSize.height)
                put("maxFps", maxFpsOverall.coerceAtLeast(15))
            })
        }

        // Digital zoom range
        val zoomRange = chars.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)
        // A zoom-ratio range gives both ends. Without one the minimum is 1, and the maximum comes
        // from the max digital zoom, or 1 when that is missing too.
        val zoomMin = zoomRange?.lower ?: 1f
        val zoomMax = zoomRange?.upper ?: chars.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM) ?: 1f

        // Discrete zoom presets — keep the ones within the supported zoom range.
        val presetsArray = JSONArray()
        for (preset in listOf(0.6f, 1.0f, 2.0f, 3.0f, 5.0f, 10.0f)) {
            // The 0.05 tolerance keeps presets just outside the range, then clamps them to it. A
            // minimum of 0.62 keeps 0.6 and reports it as 0.62, while a maximum of 8 drops 10.
            if (preset in (zoomMin - 0.05f)..(zoomMax + 0.05f)) {
                presetsArray.put(preset.coerceIn(zoomMin, zoomMax).toDouble())
            }
        }
        // Fall back to 1× when no preset fits.
        if (presetsArray.length() == 0) presetsArray.put(1.0)

        // Manual control ranges
        val isoRange = chars.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
        val exposureRangeNs = chars.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
        val evRange = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE)
        val evStep = chars.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP)
        // A missing distance reads as 0, so such cameras report no manual focus.
        val minFocusDistance = chars.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f

        // Stabilization capabilities
        val availableOis = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION) ?: intArrayOf()
        val availableStabilizationModes = chars.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES) ?: intArrayOf()

        // Torch strength (API 33+)
        val flashAvailable = chars.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        // Torch strength levels are read only on API 33 or later and only when a flash exists;
        // otherwise, or when the key is absent, this reports 1.
        val maxTorchStrength = if (flashAvailable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            chars.get(CameraCharacteristics.FLASH_INFO_STRENGTH_MAXIMUM_LEVEL) ?: 1
        } else 1

        // Anti-banding, noise reduction, edge enhancement
        val availableAntiBanding = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_ANTIBANDING_MODES)
        val availableNoiseReduction = chars.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES)
        val availableEdge = chars.get(CameraCharacteristics.EDGE_AVAILABLE_EDGE_MODES)

        return JSONObject().apply {
            put("id", cameraId)
            put("facing", facing)
            put("label", label)
            put("hardwareLevel", hardwareLevel)
            put("physicalIds", JSONArray(physicalIds))
            put("resolutions", resolutionsArray)
            put("zoomRange", JSONObject().apply {
                put("min", zoomMin.toDouble())
                put("max", zoomMax.toDouble())
                put("presets", presetsArray)
            })
            // The ISO, exposure-time and compensation objects are left out entirely when their
            // range is missing, rather than sent with defaults.
            if (isoRange != null) put("isoRange", JSONObject().apply {
                put("min", isoRange.lower)
                put("max", isoRange.upper)
            })
            if (exposureRangeNs != null) put("exposureTimeNsRange", JSONObject().apply {
                put("min", exposureRangeNs.lower)
                put("max", exposureRangeNs.upper)
            })
            if (evRange != null) put("exposureCompensationRange", JSONObject().apply {
                put("min", evRange.lower)
                put("max", evRange.upper)
                // The compensation step is a rational in EV; 0.1 is sent when it is absent.
                put("step", evStep?.toDouble() ?: 0.1)
            })
            put("minFocusDistance", minFocusDistance.toDouble()) // 0 means fixed focus
            put("supportsManualFocus", minFocusDistance > 0f)
            // Manual exposure needs the manual sensor capability and both the ISO and
            // exposure-time ranges.
            put("supportsManualExposure", supportsManualSensor && isoRange != null && exposureRangeNs != null)
            put("supportsManualWb", supportsManualWb)
            // Support means the ON mode is among the available modes, not merely that the list is
            // non-empty.
            put("supportsOis", availableOis.contains(CameraCharacteristics.LENS_OPTICAL_STABILIZATION_MODE_ON))
            put("supportsEis", availableStabilizationModes.contains(CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON))
            put("supportsTorch", flashAvailable)
            put("maxTorchStrength", maxTorchStrength)
            // Each mode list is translated through a fixed table, and codes outside the table are
            // dropped.
            put("antiBandingModes", mapModes(availableAntiBanding,
                mapOf(
                    CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_OFF to "OFF",
                    CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_50HZ to "50HZ",
                    CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_60HZ to "60HZ",
                    CameraCharacteristics.CONTROL_AE_ANTIBANDING_MODE_AUTO to "AUTO"
                )))
            put("noiseReductionModes", mapModes(availableNoiseReduction,
                mapOf(
                    CameraCharacteristics.NOISE_REDUCTION_MODE_OFF to "OFF",
                    CameraCharacteristics.NOISE_REDUCTION_MODE_FAST to "FAST",
                    CameraCharacteristics.NOISE_REDUCTION_MODE_HIGH_QUALITY to "HIGH_QUALITY",
                    CameraCharacteristics.NOISE_REDUCTION_MODE_MINIMAL to "MINIMAL"
                )))
            put("edgeModes", mapModes(availableEdge,
                mapOf(
                    CameraCharacteristics.EDGE_MODE_OFF to "OFF",
                    CameraCharacteristics.EDGE_MODE_FAST to "FAST",
                    CameraCharacteristics.EDGE_MODE_HIGH_QUALITY to "HIGH_QUALITY"
                )))
        }
    }

    /**
     * Only the first listed focal length is used, scaled by the ratio of the full-frame diagonal
     * to the sensor diagonal. A 4.38mm lens on a 6.17 x 4.55mm sensor has a diagonal of about
     * 7.67mm, and 4.38 x 5.64 rounds to 25.
     */
    private fun estimate35mmFocalLength(chars: CameraCharacteristics): Int? {
        val focalLengths = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)
        val sensorSize = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)
        if (focalLengths == null || focalLengths.isEmpty() || sensorSize == null) return null
        val sensorDiag = hypot(sensorSize.width.toDouble(), sensorSize.height.toDouble())
        // A near-zero sensor diagonal would inflate the ratio, so no estimate is made.
        if (sensorDiag <= 0.1) return null
        val diag35mm = 43.2666 // 35mm full-frame (36x24mm) sensor diagonal
        val equivalent = (focalLengths[0] * (diag35mm / sensorDiag)).roundToInt()
        // Results outside 8 to 400mm count as no estimate, which drops the focal part of the label
        // and makes the tier Main.
        return if (equivalent in 8..400) equivalent else null
    }

    private fun mapModes(rawModes: IntArray?, mapping: Map<Int, String>): JSONArray {
        val array = JSONArray()
        // A null array gives an empty JSON array; known codes keep the device's order, and a code
        // listed twice appears twice.
        rawModes?.forEach { raw -> mapping[raw]?.let { array.put(it) } }
        return array
    }
}
