/*
 * Frames each encoded packet on the video socket: a fixed 20-byte big-endian header of ptsUs
 * (8 bytes), payloadSize, flags and codecId (4 bytes each), after which exactly payloadSize
 * payload bytes follow.
 */
package app.evnolin.androidcam.protocol

import java.nio.ByteBuffer
import java.nio.ByteOrder

object VideoPacketHeader {
    private const val SIZE_BYTES = 20

    fun encode(ptsUs: Long, payloadSize: Int, flags: Int, codecId: Int): ByteArray {
        return ByteBuffer.allocate(SIZE_BYTES).order(ByteOrder.BIG_ENDIAN)
            .putLong(ptsUs)
            .putInt(payloadSize)
            .putInt(flags)
            .putInt(codecId)
            .array()
    }
}
