/*
 * Keeps one connection open from the phone to a paired computer and reconnects after failures. The
 * connection runs over pinned TLS on Wi-Fi or over Bluetooth RFCOMM, and AUTO mode tries Wi-Fi
 * first and then Bluetooth. After a hello/ready handshake, a worker thread drains commands, motion
 * frames and pings from the outbox every 12 ms. A second thread reads acks and pongs and feeds
 * them back into the outbox and the screen state. A scheduled watchdog closes the shared socket
 * when the computer goes silent, and that close unblocks both threads so the retry loop can start
 * again.
 */
package com.midavex

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.SystemClock
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONObject

/**
 * Starts connecting as soon as it is constructed and keeps retrying every 2 s until close() is
 * called or a PairingIncomplete failure ends the worker.
 */
class Link(
    private val context: Context,
    private val pairing: Pairing,
    private val mode: Transport,
    private val allowPairing: Boolean = false,
    private val status: (String, Boolean) -> Unit,
) : Closeable {
    /**
     * Cleared only by close(), and every loop and status callback checks it.
     */
    @Volatile private var running = true
    /**
     * Holds whichever socket is currently open or connecting, so close() and the watchdog can
     * abort blocking connect, read or write calls.
     */
    @Volatile private var socket: Closeable? = null
    val outbox = ReliableOutbox()
    /**
     * Written only through announce(), and the finally block in run() and close() reset it; it
     * becomes true only after a valid ready reply.
     */
    @Volatile var connected = false
        private set
    @Volatile var lastStatus = "Connecting…"
        private set
    @Volatile var screen = ScreenSpec()
        private set
    @Volatile var dictationSupported = false
        private set
    @Volatile var pcInputStatus = ""
        private set
    /**
     * Limited to 0.2..1.0 by updateScreen, so a sent value of 5 becomes 1.0 and 0.1 becomes 0.2.
     */
    @Volatile var precisionGain = 1.0
        private set
    private val watchdog = Executors.newSingleThreadScheduledExecutor()
    /**
     * Declared last because properties initialise in order, and the thread that starts here runs
     * run() immediately, which needs outbox and watchdog to exist already.
     */
    private val worker = Thread(::run, "MidaVex-link").also { it.start() }

    /**
     * Motion is dropped while disconnected and is not queued for later.
     */
    fun offer(motion: Motion) { if (connected) outbox.offer(motion, SystemClock.uptimeMillis()) }
    /**
     * Returns true only when connected, the computer reported dictationV of at least 2, and the
     * outbox call did not throw.
     */
    fun dictation(action: String, session: String, text: String, target: Point) = if (connected && dictationSupported) {
        runCatching {
            outbox.dictation(action, session, text, SystemClock.uptimeMillis(), target)
            true
        }.getOrDefault(false)
    } else false
    fun clearMotion() = outbox.cancel(SystemClock.uptimeMillis())
    fun releaseDrag() = outbox.releaseDrag(SystemClock.uptimeMillis())
    fun clearMovement() = outbox.clearMovement()
    /**
     * Clicks at the cursor position last reported by the computer in a ready or pong reply.
     */
    fun testClick(count: Int) { if (connected) outbox.directClick(screen.cursorX, screen.cursorY, count, SystemClock.uptimeMillis()) }

    private fun updateScreen(json: JSONObject) {
        // Keys that are missing fall back to defaults, so an older reply without dictationV turns
        // dictation off.
        dictationSupported = json.optInt("dictationV", 0) >= 2
        pcInputStatus = json.optString("inputStatus", "")
        precisionGain = json.optDouble("precisionGain", 1.0).coerceIn(0.2, 1.0)
        // Screen size is replaced only when width is present; width 100 becomes 320 and 40000
        // becomes 32768, and the outbox gets the same clamped size.
        if (json.has("width")) {
            screen = ScreenSpec(
                json.getInt("width").coerceIn(320, 32768),
                json.getInt("height").coerceIn(200, 32768),
                json.optDouble("cursorX", .5),
                json.optDouble("cursorY", .5),
            ); outbox.screenWidth = screen.width; outbox.screenHeight = screen.height
        }
    }
    private fun announce(text: String, connectedNow: Boolean = false) {
        // Any call without connectedNow marks the link disconnected, and the callback is skipped
        // once close() has run.
        connected = connectedNow; lastStatus = text; if (running) status(text, connectedNow)
    }

    /**
     * Tries the saved hosts in order and returns the streams of the first one whose TLS handshake
     * succeeds; otherwise it rethrows the last error, or reports no saved address if the list is
     * empty.
     */
    private fun wifi(): Pair<InputStream, OutputStream> {
        var last: Exception? = null
        for (host in pairing.hosts) {
            if (!running) throw IOException("Stopped")
            val raw = Socket()
            // Stored before connect() so that close() can cancel a pending connect.
            socket = raw
            try {
                raw.connect(InetSocketAddress(host, pairing.port), 1200)
                raw.tcpNoDelay = true
                // A read that gets no byte for 2.5 s throws, and readLine passes that up as a
                // disconnect.
                raw.soTimeout = 2500
                // Accepts only the server certificate whose SHA-256 matches the pin from the QR code.
                val trust = object : X509TrustManager {
                    // The phone acts only as a TLS client, so client certificates are always
                    // refused.
                    override fun checkClientTrusted(c: Array<out X509Certificate>?, t: String?) =
                        throw CertificateException("Server only")
                    override fun checkServerTrusted(c: Array<out X509Certificate>, t: String?) {
                        val digest = MessageDigest.getInstance("SHA-256").digest(c.first().encoded)
                        // The pin is read as hex, two characters per byte, so "3f" becomes 63.
                        val expected = pairing.pin.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                        if (!MessageDigest.isEqual(digest, expected)) throw CertificateException("QR certificate mismatch")
                    }
                    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
                }
                val sslContext = SSLContext.getInstance("TLS").apply {
                    init(null, arrayOf<TrustManager>(trust), SecureRandom())
                }
                // Wraps the already connected TCP socket with autoClose set, so closing the SSL
                // socket also closes the raw one.
                val ssl = sslContext.socketFactory.createSocket(raw, host, pairing.port, true) as SSLSocket
                socket = ssl
                ssl.startHandshake()
                return ssl.inputStream to ssl.outputStream
            } catch (e: Exception) {
                // Closing here releases the failed socket before the next host is tried.
                last = e; raw.close()
            }
        }
        throw IOException("Wi-Fi: ${last?.message ?: "no saved address"}", last)
    }

    /**
     * Connects over RFCOMM to the service UUID from the pairing data, bonding first when that is
     * allowed. Every failure that needs user action throws PairingIncomplete, which stops retries.
     */
    private fun bluetooth(): Pair<InputStream, OutputStream> {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: throw IOException("No Bluetooth adapter")
        if (!adapter.isEnabled) throw IOException("Turn Bluetooth on")
        val address = pairing.bluetooth ?: throw IOException("PC Bluetooth address missing. Rescan QR when Bluetooth is ready.")
        val device = adapter.getRemoteDevice(address)
        if (device.bondState != BluetoothDevice.BOND_BONDED) {
            if (!allowPairing) throw PairingIncomplete("Bluetooth needs pairing. Tap Retry connection to pair once.")
            announce("Confirm Bluetooth pairing on the phone and computer…")
            // If bonding is already in progress it is awaited rather than started again.
            if (device.bondState != BluetoothDevice.BOND_BONDING && !device.createBond()) {
                throw PairingIncomplete("Could not start Bluetooth pairing. Tap Retry connection when ready.")
            }
            // Polls every 300 ms for up to 60 s, and leaves early if close() clears running.
            val deadline = SystemClock.uptimeMillis() + 60_000
            while (running && device.bondState != BluetoothDevice.BOND_BONDED && SystemClock.uptimeMillis() < deadline) {
                Thread.sleep(300)
                // A return to BOND_NONE while waiting means the bond attempt ended without
                // success.
                if (device.bondState == BluetoothDevice.BOND_NONE) {
                    throw PairingIncomplete("Bluetooth pairing was not completed. Tap Retry connection when ready.")
                }
            }
            if (!running || device.bondState != BluetoothDevice.BOND_BONDED) {
                throw PairingIncomplete("Bluetooth pairing timed out. Tap Retry connection when ready.")
            }
        }
        val rawSocket = device.createRfcommSocketToServiceRecord(UUID.fromString(pairing.service)); socket = rawSocket
        // Closing the socket aborts a connect() that hangs too long.
        val guard = watchdog.schedule({ runCatching { rawSocket.close() } }, 15, TimeUnit.SECONDS)
        try {
            rawSocket.connect()
        } finally {
            // Cancelling after connect() returns or throws keeps the 15 s timer from closing a
            // socket that is now in use.
            guard.cancel(false)
        }
        return rawSocket.inputStream to rawSocket.outputStream
    }

    /**
     * Reads one byte at a time up to a newline, which is not included. 1024 bytes without a
     * newline are rejected, and the bytes are decoded as UTF-8 only at the end so multibyte
     * characters stay intact.
     */
    private fun readLine(input: InputStream): String {
        val bytes = ByteArrayOutputStream()
        while (bytes.size() < 1024) {
            val value = input.read()
            if (value < 0) throw IOException("Computer disconnected")
            if (value == 10) return bytes.toString("UTF-8")
            bytes.write(value)
        }
        throw IOException("Invalid reply")
    }

    /**
     * Each pass connects, performs the handshake, starts the reply reader and then sends until an
     * error; afterwards it cleans up and waits 2 s before the next pass.
     */
    private fun run() {
        while (running) {
            var modeName = "Wi-Fi"
            var fallbackReason: String? = null
            try {
                announce("Connecting to ${pairing.name}…")
                val streams = when (mode) {
                    Transport.WIFI -> wifi()
                    Transport.BLUETOOTH -> { modeName = "Bluetooth"; bluetooth() }
                    // If Wi-Fi fails, its message is kept and later prefixed to the error, for
                    // example "Wi-Fi: timeout • Turn Bluetooth on • retrying".
                    Transport.AUTO -> try { wifi() } catch(e: Exception) {
                        if (!running) throw e
                        fallbackReason = e.message; announce("Trying Bluetooth…")
                        modeName = "Bluetooth"; bluetooth()
                    }
                }
                val output = streams.second
                // The buffer matters because readLine reads single bytes.
                val input = BufferedInputStream(streams.first, 4096)
                val lastSeen = AtomicLong(SystemClock.uptimeMillis())
                // Drops the connection when the computer stays silent for too long.
                val watchdogTask = watchdog.scheduleWithFixedDelay({
                    // Checked once a second, so a silent computer is dropped roughly 4.5 to 5.5 s
                    // after its last reply; closing the socket makes the blocked read and write
                    // calls throw.
                    if (SystemClock.uptimeMillis() - lastSeen.get() > 4500) {
                        try { socket?.close() } catch (_: Throwable) {}
                    }
                }, 1, 1, TimeUnit.SECONDS)
                try {
                    output.write((JSONObject().put("type", "hello").put("v", 2).put("dictationV", 2).put("token", pairing.token).toString() + "\n").toByteArray())
                    output.flush()
                    val ready = JSONObject(readLine(input))
                    // An error reply ends the worker without retrying, and the computer's reason
                    // is shown.
                    if (ready.optString("type") == "error") throw PairingIncomplete(ready.optString("reason", "Rescan the computer QR"))
                    // A version mismatch is an ordinary IOException, so it is retried every 2 s.
                    if (ready.optString("type") != "ready" || ready.optInt("v") != 2) throw IOException("Update the Windows companion to the matching version")
                    updateScreen(ready)
                    clearMotion()
                    announce("Connected • $modeName", true)
                    // Captured so that the reader closes this connection's socket and not one
                    // opened by a later attempt.
                    val readerSocket = socket
                    val replies = Thread({
                        try {
                            // Any reply refreshes lastSeen, and reply types other than ack and
                            // pong are ignored.
                            while (running && connected) {
                                val reply = JSONObject(readLine(input))
                                lastSeen.set(SystemClock.uptimeMillis())
                                when (reply.optString("type")) {
                                    "ack" -> outbox.acknowledge(
                                        reply.getLong("id"),
                                        reply.getBoolean("applied"),
                                        reply.optString("reason"),
                                    )
                                    "pong" -> updateScreen(reply)
                                }
                            }
                        } catch (_: Exception) { try { readerSocket?.close() } catch (_: Throwable) {} }
                    }, "MidaVex-replies").apply { isDaemon = true; start() }
                    // Frame sequence numbers restart at 0 for every connection.
                    var seq = 0L; var lastHeartbeat = 0L
                    while (running) {
                        val now = SystemClock.uptimeMillis()
                        // Each tick sends at most one command and one frame.
                        outbox.command(now)?.let { command ->
                            val payload = JSONObject().put("type", command.action)
                                .put("id", command.id).put("x", command.x).put("y", command.y).put("count", command.count)
                            // Session and text are added only for commands that carry a dictation
                            // session.
                            if (command.session.isNotEmpty()) payload.put("session", command.session).put("text", command.text)
                            output.write((payload.toString() + "\n").toByteArray()); output.flush()
                        }
                        outbox.movement(now)?.let { frame ->
                            output.write((JSONObject().put("type","frame").put("seq",seq++)
                                .put("x", frame.x).put("y", frame.y)
                                .put("wheel", frame.wheel).put("zoom", frame.zoom)
                                .put("palmSpan", frame.palmSpan)
                                .put("pinching", frame.pinching)
                                .put("dictating", frame.dictating)
                                .toString() + "\n").toByteArray()); output.flush()
                        }
                        // Pings every 200 ms; the pong keeps the watchdog satisfied and refreshes
                        // the screen state.
                        if (now - lastHeartbeat >= 200) { output.write((JSONObject().put("type","ping").toString() + "\n").toByteArray()); output.flush(); lastHeartbeat = now }
                        if (!replies.isAlive) throw IOException("Computer disconnected")
                        // The 12 ms sleep caps the loop at about 83 ticks per second.
                        Thread.sleep(12)
                    }
                } finally { watchdogTask.cancel(false) }
            } catch (e: Exception) {
                // After close() the error is dropped quietly, because the failure came from the
                // shutdown itself.
                if (running) {
                    val reason = listOfNotNull(fallbackReason, e.message ?: "Connection lost").joinToString(" • ")
                    Log.w("MidaVexLink", reason)
                    if (e is PairingIncomplete) {
                        announce(reason)
                        // Returning ends the worker thread, so this Link makes no further
                        // connection attempts.
                        return
                    }
                    announce("$reason • retrying")
                }
            } finally {
                // Runs on every exit path, so the outbox is reset and the socket closed even after
                // a PairingIncomplete return.
                connected = false; clearMotion(); try { socket?.close() } catch (_: Throwable) {}
            }
            if (running) {
                // close() interrupts this sleep, and the loop condition then sees running cleared.
                try { Thread.sleep(2000) } catch (_: InterruptedException) {}
            }
        }
    }

    /**
     * Clears running first so loops and callbacks stop, then closes the socket to unblock I/O,
     * interrupts any sleep and stops the scheduled watchdog tasks.
     */
    override fun close() { running = false; connected = false; clearMotion(); try { socket?.close() } catch (_: Throwable) {}; worker.interrupt(); watchdog.shutdownNow() }
    /**
     * Marks failures that need the user to act; run() stops retrying when it catches one.
     */
    private class PairingIncomplete(message: String) : IOException(message)
}
