/*
 * Serves encoded video to one TCP client at a time. enqueuePacket feeds a four-slot queue, and a
 * writer thread sends each packet to whichever socket is current, as a VideoPacketHeader followed
 * by the payload. An accept thread swaps in each new connection, closes the previous one, and
 * seeds the queue with the cached config packet. The running flag, queue, cache and socket are
 * shared across threads through atomic or concurrent types. start must run before enqueued packets
 * are kept, and stop ends both loops.
 */
package app.evnolin.androidcam.stream

import android.util.Log
import app.evnolin.androidcam.protocol.VideoPacketHeader
import java.io.BufferedOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class VideoStreamServer(
    private val bindAddress: String = "127.0.0.1",
    private val port: Int = DEFAULT_VIDEO_PORT,
    private val onClientConnectionChanged: (Boolean) -> Unit = {},
    private val onClientConnected: () -> Unit = {},
) {

    companion object {
        const val DEFAULT_VIDEO_PORT = 27191
        private const val TAG = "VideoStreamServer"
        private const val MAX_QUEUED_FRAMES = 4
    }

    private val running = AtomicBoolean(false)
    private val packetQueue = ArrayBlockingQueue<EncodedVideoPacket>(MAX_QUEUED_FRAMES)
    // Most recent packet with flag bit 0 set, replayed first to each newly accepted client.
    private val cachedConfigPacket = AtomicReference<EncodedVideoPacket?>(null)
    private val activeClient = AtomicReference<Socket?>(null)

    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var writerThread: Thread? = null

    // isConnected stays true after the peer goes away, so a dropped client is only noticed once
    // the writer's write fails.
    fun isClientConnected(): Boolean {
        val socket = activeClient.get()
        return socket != null && !socket.isClosed && socket.isConnected
    }

    fun start() {
        // Only the first call while stopped proceeds, so repeated calls never bind a second
        // socket.
        if (!running.compareAndSet(false, true)) return

        val server = ServerSocket().apply {
            reuseAddress = true
            try {
                bind(InetSocketAddress(InetAddress.getByName(bindAddress), port))
            } catch (e: IOException) {
                // A failed bind leaves the server stopped, so a later start can try again.
                close()
                running.set(false)
                throw e
            }
        }
        serverSocket = server

        acceptThread = Thread({ acceptLoop(server) }, "VideoAcceptThread").also {
            it.isDaemon = true
            it.start()
        }

        writerThread = Thread({ writerLoop() }, "VideoWriterThread").also {
            it.isDaemon = true
            it.start()
        }

        Log.i(TAG, "VideoStreamServer listening on $bindAddress:$port")
    }

    fun enqueuePacket(packet: EncodedVideoPacket) {
        if (!running.get()) return

        // Bit 0 of the flags marks a codec config packet, kept for clients that connect later.
        if (packet.flags and 1 != 0) {
            cachedConfigPacket.set(packet)
        }

        // With no client, frames are dropped rather than queued, so a new client never gets stale
        // frames; only the config packet is remembered.
        if (!isClientConnected()) {
            return
        }

        // Example: with four packets queued, offer fails, poll removes the oldest, and the new
        // packet takes the freed slot.
        if (!packetQueue.offer(packet)) {
            // Keep the latest frames; drop the oldest one first.
            packetQueue.poll()
            packetQueue.offer(packet)
        }
    }

    fun stop() {
        if (!running.compareAndSet(true, false)) return

        closeClient(activeClient.getAndSet(null))
        try {
            // Closing the server socket makes a blocked accept throw, and the accept loop then
            // exits because running is already false.
            serverSocket?.close()
        } catch (_: IOException) {
        }
        serverSocket = null
        acceptThread?.interrupt()
        writerThread?.interrupt()
        packetQueue.clear()
        onClientConnectionChanged(false)
        Log.i(TAG, "VideoStreamServer stopped")
    }

    private fun acceptLoop(server: ServerSocket) {
        while (running.get()) {
            try {
                val socket = server.accept().apply {
                    tcpNoDelay = true
                    sendBufferSize = 256 * 1024
                }

                // A new connection displaces the previous client, whose socket is closed; the
                // writer notices the change by identity and switches streams.
                val previous = activeClient.getAndSet(socket)
                if (previous != null) {
                    closeClient(previous)
                }

                // Frames meant for the old client are discarded, and the cached config packet goes
                // first so the new client can set up its decoder before any frames arrive.
                packetQueue.clear()
                cachedConfigPacket.get()?.let { packetQueue.offer(it) }
                Log.i(TAG, "PC video client connected: ${socket.remoteSocketAddress}")
                onClientConnectionChanged(true)
                onClientConnected()
            } catch (e: IOException) {
                if (running.get()) {
                    Log.w(TAG, "Accept error: ${e.message}")
                }
            }
        }
    }

    private fun writerLoop() {
        var activeSocket: Socket? = null
        var output: BufferedOutputStream? = null

        while (running.get()) {
            try {
                val packet = packetQueue.take()
                val currentSocket = activeClient.get() ?:
                    continue

                // A new buffered stream is made only when the socket changes, so buffered bytes
                // never cross from one client to another.
                if (currentSocket !== activeSocket) {
                    activeSocket = currentSocket
                    output = currentSocket.getOutputStream().buffered(64 * 1024)
                }

                val stream = output ?: continue
                stream.write(
                    VideoPacketHeader.encode(
                        packet.ptsUs,
                        packet.payload.size,
                        packet.flags,
                        packet.codecId,
                    ),
                )
                stream.write(packet.payload)
                stream.flush()
            } catch (e: InterruptedException) {
                // An interrupt while still running is ignored and take waits again; after stop it
                // ends the thread.
                if (!running.get()) return
            } catch (e: IOException) {
                Log.i(TAG, "PC video client disconnected: ${e.message}")
                val disconnecting = activeSocket
                if (disconnecting != null) {
                    // Clears the shared client, the queue and the connected state only if the
                    // accept thread has not already replaced it with a newer socket.
                    val dropped = activeClient.compareAndSet(disconnecting, null)
                    activeSocket = null
                    output = null
                    closeClient(disconnecting)
                    if (dropped) {
                        packetQueue.clear()
                        onClientConnectionChanged(false)
                    }
                }
            }
        }
    }

    private fun closeClient(socket: Socket?) {
        try {
            socket?.close()
        } catch (_: IOException) {
        }
    }
}
