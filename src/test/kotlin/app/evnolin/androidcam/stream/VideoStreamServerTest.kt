/*
 * Exercises VideoStreamServer on its own over real loopback sockets. Each test gets a fresh
 * server, started in the field initializer on the default port and stopped in tearDown so that the
 * next test can bind it. The accepted semaphore counts onClientConnected calls, so connect()
 * returns only once the server holds the client. connectionChanges records every value passed to
 * onClientConnectionChanged. The tests cover the 20-byte header framing, the flags-0x01 packet
 * replayed to a client that connects later, one client displacing another, and a restart after a
 * failed bind.
 */
package app.evnolin.androidcam.stream

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.DataInputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketException
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoStreamServerTest {
    private val accepted = Semaphore(0)
    /**
     * The server's thread appends to this list while the test thread reads it, so the list is
     * synchronized.
     */
    private val connectionChanges = Collections.synchronizedList(mutableListOf<Boolean>())
    // Bound as CameraStreamService binds it in USB mode: loopback, default port.
    private val server = VideoStreamServer(
        onClientConnectionChanged = { connectionChanges.add(it) },
        onClientConnected = { accepted.release() },
    ).also { it.start() }

    @After
    fun tearDown() = server.stop()

    private fun connect(): Socket {
        // The 5 s read timeout makes a missing packet fail the test instead of hanging it.
        val socket = Socket("127.0.0.1", VideoStreamServer.DEFAULT_VIDEO_PORT).apply { soTimeout = 5_000 }
        // Waiting for the accept matters because packets enqueued before the server holds a client
        // are dropped, apart from the replayed one.
        assertTrue(accepted.tryAcquire(5, TimeUnit.SECONDS))
        return socket
    }

    /**
     * Fields are read in the order of the header: ptsUs, size, flags, then codecId. The size is
     * used only to read the payload.
     */
    private fun readPacket(input: DataInputStream): EncodedVideoPacket {
        val ptsUs = input.readLong()
        val size = input.readInt()
        val flags = input.readInt()
        val codecId = input.readInt()
        val payload = ByteArray(size).also { input.readFully(it) }
        return EncodedVideoPacket(ptsUs, flags, codecId, payload)
    }

    private fun assertSamePacket(expected: EncodedVideoPacket, actual: EncodedVideoPacket) {
        assertEquals(expected.ptsUs, actual.ptsUs)
        assertEquals(expected.flags, actual.flags)
        assertEquals(expected.codecId, actual.codecId)
        assertArrayEquals(expected.payload, actual.payload)
    }

    @Test
    fun packetArrivesAsBigEndianHeaderThenPayload() {
        connect().use { socket ->
            server.enqueuePacket(EncodedVideoPacket(0x0102030405060708L, 0x02, 1, byteArrayOf(9, 8, 7)))
            // 23 bytes is the 20-byte header plus 3 payload bytes. The pts 0x0102030405060708
            // arrives as bytes 1 to 8, followed by size 3, flags 2, codecId 1, and finally 9, 8,
            // 7.
            val bytes = ByteArray(23).also { DataInputStream(socket.getInputStream()).readFully(it) }
            assertArrayEquals(
                byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8, 0, 0, 0, 3, 0, 0, 0, 2, 0, 0, 0, 1, 9, 8, 7),
                bytes,
            )
        }
    }

    @Test
    fun configPacketEnqueuedBeforeAnyClientComesFirst() {
        // The packet sent at pts 10 is enqueued with no client connected, so it never arrives. The
        // client reads the earlier packet first, then the new frame.
        val config = EncodedVideoPacket(0, 0x01, 1, byteArrayOf(0, 0, 0, 1, 0x67))
        server.enqueuePacket(config)
        // Without a client, frames are dropped.
        server.enqueuePacket(EncodedVideoPacket(10, 0x02, 1, byteArrayOf(1)))
        connect().use { socket ->
            val frame = EncodedVideoPacket(33_333, 0x02, 1, ByteArray(1_000) { it.toByte() })
            server.enqueuePacket(frame)
            val input = DataInputStream(socket.getInputStream())
            assertSamePacket(config, readPacket(input))
            assertSamePacket(frame, readPacket(input))
        }
    }

    @Test
    fun newClientDisplacesTheOldOne() {
        // Only the second client receives the frame. The first one's socket is closed by the
        // server.
        connect().use { first ->
            connect().use { second ->
                val frame = EncodedVideoPacket(1, 0x02, 1, byteArrayOf(5, 6))
                server.enqueuePacket(frame)
                assertSamePacket(frame, readPacket(DataInputStream(second.getInputStream())))
                // A closed peer reads as end of stream or a reset, never as a timeout.
                val read = runCatching { first.getInputStream().read() }
                assertTrue(read.getOrNull() == -1 || read.exceptionOrNull() is SocketException)
            }
        }
    }

    @Test
    fun clientReplacingOneStuckInAWriteStillGetsTheConfigPacket() {
        val config = EncodedVideoPacket(0, 0x01, 1, byteArrayOf(0, 0, 0, 1, 0x67))
        server.enqueuePacket(config)
        connect().use { stuck ->
            // The first client reads nothing, so the writer blocks inside this packet's write.
            server.enqueuePacket(EncodedVideoPacket(1, 0x02, 1, ByteArray(32 shl 20)))
            // The pause gives the writer time to enter the blocking write before the second client
            // connects.
            Thread.sleep(300)
            connect().use { second ->
                assertSamePacket(config, readPacket(DataInputStream(second.getInputStream())))
                // Each connection reported true, and no false appeared when the stuck client was
                // displaced.
                assertEquals(listOf(true, true), connectionChanges.toList())
            }
        }
    }

    @Test
    fun failedBindLeavesTheServerFreeToStartAgain() {
        // Port 0 picks a free port, and holding it open makes the second server's bind fail.
        val taken = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val other = VideoStreamServer(port = taken.localPort, onClientConnected = { accepted.release() })
        assertThrows(IOException::class.java) { other.start() }
        taken.close()
        // The same instance starts once the port is released.
        other.start()
        try {
            Socket("127.0.0.1", taken.localPort).use { assertTrue(accepted.tryAcquire(5, TimeUnit.SECONDS)) }
        } finally {
            // The server is stopped even if the assertion fails, so its port does not stay bound.
            other.stop()
        }
    }
}
