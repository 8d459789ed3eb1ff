// Stand-in for the app's Windows companion, which is not in this repo: it serves Link's protocol
// over TLS on this machine's loopback and does the companion's work on a virtual screen in place
// of Windows, printing a line for each thing that it does.
package com.midavex.companion

import java.io.BufferedReader
import java.io.Closeable
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class Companion(
    port: Int = 0,
    val width: Int = 1920,
    val height: Int = 1080,
    private val precisionGain: Double = 1.0,
    private val log: (String) -> Unit = ::println,
) : Closeable {
    private val token = UUID.randomUUID().toString()
    private val server: ServerSocket
    val qr: String

    // The virtual screen, read from other threads.
    @Volatile var cursorX = .5
        private set
    @Volatile var cursorY = .5
        private set
    @Volatile var buttonHeld = false
        private set
    @Volatile var locked = false
        private set
    @Volatile var clicks = 0
        private set
    @Volatile var menus = 0
        private set
    @Volatile var scrolled = 0
        private set
    @Volatile var zoom = 1.0
        private set
    val typed = StringBuilder()
    private val sessions = mutableSetOf<String>()

    init {
        // A self-signed certificate made at start, as the companion makes its own.
        val store = File.createTempFile("companion", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "companion", "-dname", "CN=MidaVex companion",
            "-validity", "365", "-storetype", "PKCS12", "-keystore", store.path, "-storepass", token, "-keypass", token)
            .redirectErrorStream(true).start().also { it.inputStream.readAllBytes() }.waitFor()
        check(made == 0) { "keytool failed" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, token.toCharArray()) } }
        val pin = MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("companion").encoded)
            .joinToString("") { "%02x".format(it) }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, token.toCharArray()) }
        val tls = SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
        server = tls.serverSocketFactory.createServerSocket(port, 8, InetAddress.getLoopbackAddress())
        qr = JSONObject().put("id", "companion-${server.localPort}").put("name", "Companion stand-in")
            .put("hosts", JSONArray().put("127.0.0.1")).put("port", server.localPort).put("pin", pin)
            .put("service", UUID.randomUUID().toString()).put("token", token).toString()
        log("Companion stand-in on 127.0.0.1:${server.localPort}, screen ${width}x$height")
        Thread({ while (!server.isClosed) runCatching { serve(server.accept()) } }, "companion-accept")
            .apply { isDaemon = true; start() }
    }

    private fun serve(socket: Socket) = Thread({ runCatching { socket.use {
            val input = BufferedReader(InputStreamReader(it.getInputStream(), Charsets.UTF_8))
            val output = it.getOutputStream()
            fun send(json: JSONObject) = output.write((json.toString() + "\n").toByteArray()).also { output.flush() }
            val hello = JSONObject(input.readLine() ?: return@use)
            if (hello.optString("token") != token || hello.optInt("v") != 2) {
                log("Refused a phone: wrong token or version")
                send(JSONObject().put("type", "error").put("reason", "This phone is not paired · rescan the computer QR"))
                return@use
            }
            log("Phone connected")
            send(state(JSONObject().put("type", "ready").put("v", 2), screen = true))
            try {
                while (true) {
                    val line = JSONObject(input.readLine() ?: break)
                    when (val type = line.optString("type")) {
                        "ping" -> send(state(JSONObject().put("type", "pong"), screen = false))
                        "frame" -> frame(line)
                        else -> {
                            val reason = command(type, line)
                            send(JSONObject().put("type", "ack").put("id", line.getLong("id"))
                                .put("applied", reason.isEmpty()).put("reason", reason))
                        }
                    }
                }
            } catch (_: Exception) {
            }
            synchronized(this) {
                if (buttonHeld) log("Released the held button")
                buttonHeld = false
            }
            log("Phone disconnected")
        } }.onFailure { log("Connection failed: ${it.message}") }
    }, "companion-phone").apply { isDaemon = true; start() }

    /**
     * ready carries the screen (size and cursor); pong carries it only when it changed other than
     * by the phone, as the app re-syncs its pointer and restarts its gestures on every reported
     * change. Only the phone changes this virtual screen, so pongs leave it out.
     */
    @Synchronized private fun state(json: JSONObject, screen: Boolean): JSONObject = json
        .apply { if (screen) put("width", width).put("height", height).put("cursorX", cursorX).put("cursorY", cursorY) }
        .put("dictationV", 2).put("precisionGain", precisionGain)
        .put("inputStatus", when { locked -> "Windows locked"; buttonHeld -> "Left button held"; else -> "Ready" })

    @Synchronized private fun frame(line: JSONObject) {
        val x = line.getDouble("x").coerceIn(0.0, 1.0)
        val y = line.getDouble("y").coerceIn(0.0, 1.0)
        if (pixels(x, y) != pixels(cursorX, cursorY)) log("Pointer to ${pixels(x, y)}")
        cursorX = x
        cursorY = y
        val wheel = line.optInt("wheel")
        if (wheel != 0) log("Wheel $wheel").also { scrolled += wheel }
        val scale = line.optDouble("zoom", 0.0)
        if (scale > 0 && scale != zoom) log("Zoom ×%.2f".format(scale)).also { zoom = scale }
    }

    /**
     * Applies one command to the virtual screen; gives "" when applied, or the reason it wasn't.
     */
    @Synchronized private fun command(type: String, line: JSONObject): String {
        val session = line.optString("session")
        val reason = when (type) {
            "click", "dragStart", "dragEnd" -> {
                cursorX = line.getDouble("x").coerceIn(0.0, 1.0)
                cursorY = line.getDouble("y").coerceIn(0.0, 1.0)
                when {
                    type == "click" -> "".also { clicks += line.optInt("count", 1) }
                    type == "dragStart" && buttonHeld -> "Already dragging"
                    type == "dragEnd" && !buttonHeld -> "No drag to end"
                    else -> "".also { buttonHeld = type == "dragStart" }
                }
            }
            "lock" -> "".also { locked = true }
            "menu" -> "".also { menus++ }
            "dictationStart" -> if (locked) "Windows is locked" else "".also { sessions += session }
            "dictationText" -> if (!sessions.remove(session)) "No such dictation session" else "".also { typed.append(line.getString("text")) }
            "dictationCancel" -> if (!sessions.remove(session)) "No such dictation session" else ""
            else -> "Unknown command"
        }
        log(if (reason.isEmpty()) "$type ${line.optInt("count")} at ${pixels(cursorX, cursorY)} ${line.optString("text")}".trim()
            else "$type refused: $reason")
        return reason
    }

    private fun pixels(x: Double, y: Double) = "${(x * width).toInt()},${(y * height).toInt()}"

    override fun close() = server.close()
}

/**
 * Arguments: --port N (default 47800), --size WIDTHxHEIGHT, --gain G, --qr FILE to write the QR
 * text to as well.
 */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    val size = (options["--size"] ?: "1920x1080").split("x").map { it.toInt() }
    val companion = Companion(options["--port"]?.toInt() ?: 47800, size[0], size[1], options["--gain"]?.toDouble() ?: 1.0)
    println("Pairing QR text: ${companion.qr}")
    options["--qr"]?.let { File(it).writeText(companion.qr) }
    Thread.currentThread().join()
}
