/*
 * Holds a complete set of camera control settings as an immutable value, updates it from partial
 * JSON, and turns a colour temperature plus tint into white-balance channel gains. mergeFromJson
 * returns a new copy and leaves the receiver untouched. String modes are upper-cased with the root
 * locale, so case matching does not depend on the device language. The gain converter is a
 * companion function that reads no instance state.
 */
package app.evnolin.androidcam.camera

import android.hardware.camera2.params.RggbChannelVector
import java.util.Locale
import kotlin.math.ln
import kotlin.math.pow
import org.json.JSONObject

data class CameraParams(
	val zoomRatio: Float = 1.0f,
	val aeMode: String = "AUTO",
	val aeLock: Boolean = false,
	val iso: Int = 200,
	val exposureTimeNs: Long = 16_666_666L,
	val exposureCompensation: Int = 0,
	val antiBanding: String = "50HZ",

	val afMode: String = "CONTINUOUS_VIDEO",
	val afLock: Boolean = false,
	val focusDistance: Float = 0f,

	val wbMode: String = "AUTO",
	val awbLock: Boolean = false,
	val wbKelvin: Int = 5200,
	val wbTint: Int = 0,

	val ois: Boolean = true,
	val eis: Boolean = false,
	val noiseReduction: String = "FAST",
	val edgeMode: String = "FAST",

	val torch: Boolean = false,
	val torchStrength: Int = 1,

	val blackoutScreen: Boolean = false
) {
	/**
	 * Only keys present in the JSON change; every other field keeps its current value. Each opt
	 * call falls back to the current value when a present key cannot be converted to the field's
	 * type.
	 */
	fun mergeFromJson(json: JSONObject): CameraParams {
		return copy(
			zoomRatio = if (json.has("zoomRatio")) json.optDouble("zoomRatio", zoomRatio.toDouble()).toFloat() else zoomRatio,
			aeMode = if (json.has("aeMode")) json.optString("aeMode", aeMode).uppercase(Locale.ROOT) else aeMode,
			aeLock = if (json.has("aeLock")) json.optBoolean("aeLock", aeLock) else aeLock,
			iso = if (json.has("iso")) json.optInt("iso", iso) else iso,
			exposureTimeNs = if (json.has("exposureTimeNs")) json.optLong("exposureTimeNs", exposureTimeNs) else exposureTimeNs,
			exposureCompensation = if (json.has("exposureCompensation")) json.optInt("exposureCompensation", exposureCompensation) else exposureCompensation,
			antiBanding = if (json.has("antiBanding")) json.optString("antiBanding", antiBanding).uppercase(Locale.ROOT) else antiBanding,

			afMode = if (json.has("afMode")) json.optString("afMode", afMode).uppercase(Locale.ROOT) else afMode,
			afLock = if (json.has("afLock")) json.optBoolean("afLock", afLock) else afLock,
			focusDistance = if (json.has("focusDistance")) json.optDouble("focusDistance", focusDistance.toDouble()).toFloat() else focusDistance,

			wbMode = if (json.has("wbMode")) json.optString("wbMode", wbMode).uppercase(Locale.ROOT) else wbMode,
			awbLock = if (json.has("awbLock")) json.optBoolean("awbLock", awbLock) else awbLock,
			wbKelvin = if (json.has("wbKelvin")) json.optInt("wbKelvin", wbKelvin) else wbKelvin,
			wbTint = if (json.has("wbTint")) json.optInt("wbTint", wbTint) else wbTint,

			ois = if (json.has("ois")) json.optBoolean("ois", ois) else ois,
			eis = if (json.has("eis")) json.optBoolean("eis", eis) else eis,
			noiseReduction = if (json.has("noiseReduction")) json.optString("noiseReduction", noiseReduction).uppercase(Locale.ROOT) else noiseReduction,
			edgeMode = if (json.has("edgeMode")) json.optString("edgeMode", edgeMode).uppercase(Locale.ROOT) else edgeMode,

			torch = if (json.has("torch")) json.optBoolean("torch", torch) else torch,
			torchStrength = if (json.has("torchStrength")) json.optInt("torchStrength", torchStrength) else torchStrength,

			blackoutScreen = if (json.has("blackoutScreen")) json.optBoolean("blackoutScreen", blackoutScreen) else blackoutScreen
		)
	}

	companion object {
		// Approximates the 0..255 RGB colour of the given temperature, then inverts it into clamped channel gains.
		fun kelvinAndTintToRggbGains(kelvin: Int, tint: Int): RggbChannelVector {
			// Clamping keeps temp within 20..100, so every branch below stays within its fitted
			// range.
			val safeKelvin = kelvin.coerceIn(2000, 10000)
			// Worked example: 5200 K gives temp 52.0.
			val temp = (safeKelvin / 100.0)

			fun clamp(value: Double): Double = value.coerceIn(0.0, 255.0)

			// At temp 52 this takes the first branch, so red is 255.
			val red = if (temp <= 66.0) 255.0 else {
				val x = temp - 60.0
				clamp(329.698727446 * x.pow(-0.1332047592))
			}

			val green = if (temp <= 66.0) {
				// At temp 52, ln(52) ≈ 3.951, which gives green ≈ 231.9.
				clamp(99.4708025861 * ln(temp) - 161.1195681661)
			} else {
				val x = temp - 60.0
				clamp(288.1221695283 * x.pow(-0.0755148492))
			}

			// At temp 52 this takes the else branch: ln(42) ≈ 3.738, which gives blue ≈ 212.7.
			val blue = when {
				temp >= 66.0 -> 255.0
				temp <= 19.0 -> 0.0
				else -> clamp(138.5177312231 * ln(temp - 10.0) - 305.0447927307)
			}

			// The floor of 32 prevents division by zero when blue is 0 and caps the raw gain near
			// 8. At 5200 K the gains are red 1.45, green ≈ 1.10 and blue ≈ 1.62.
			var redGain = (255.0 / red.coerceAtLeast(32.0)).toFloat() * 1.45f
			var greenGain = (255.0 / green.coerceAtLeast(32.0)).toFloat()
			val blueGain = (255.0 / blue.coerceAtLeast(32.0)).toFloat() * 1.35f

			// Tint is clamped to -50..50, so the factor stays within about 0.667..1.333. For
			// example, a tint of 30 gives a factor of 1.2.
			val tintFactor = 1.0f + (tint.coerceIn(-50, 50) / 150f)
			greenGain *= tintFactor.coerceIn(0.6f, 1.5f)

			// Every gain ends up within 0.5..4.
			redGain = redGain.coerceIn(0.5f, 4f)
			greenGain = greenGain.coerceIn(0.5f, 4f)
			val clampedBlueGain = blueGain.coerceIn(0.5f, 4f)

			// The same green gain is used for both the even and odd green channels.
			return RggbChannelVector(redGain, greenGain, greenGain, clampedBlueGain)
		}
	}
}
