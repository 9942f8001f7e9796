/*
 * Holds one encoded video frame: timestamp, flag bits, codec id and payload bytes.
 */
package app.evnolin.androidcam.stream

data class EncodedVideoPacket(
    val ptsUs: Long,
    val flags: Int,
    val codecId: Int,
    val payload: ByteArray,
)
