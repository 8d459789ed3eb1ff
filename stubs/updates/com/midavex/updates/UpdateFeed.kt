// Stand-in for the app's update feed server (updates.example), another host that can't be had
// here: it serves a given JSON file at /updates/midavex.json over HTTPS on this machine's
// loopback, with a certificate for updates.example that it makes at start, and writes that
// certificate to a trust store for the JVM that runs the app.
package com.midavex.updates

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class UpdateFeed(feed: File, trustStore: File, port: Int = 443, private val log: (String) -> Unit = ::println) : Closeable {
    @Volatile var served = 0
        private set
    private val server: HttpsServer

    init {
        val store = File.createTempFile("feed", ".p12").apply { delete(); deleteOnExit() }
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-keyalg", "RSA", "-alias", "feed", "-dname", "CN=updates.example",
            "-ext", "SAN=dns:updates.example", "-validity", "365", "-storetype", "PKCS12", "-keystore", store.path,
            "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start().also { it.inputStream.readAllBytes() }.waitFor()
        check(made == 0) { "keytool failed" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, PASSWORD.toCharArray()) } }
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("updates.example", keys.getCertificate("feed"))
            trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }
        server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) })
        server.createContext("/updates/midavex.json") { exchange ->
            val body = feed.readBytes()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
            served++
            log("Served ${feed.path} for ${exchange.requestURI}")
        }
        server.start()
        log("Update feed stand-in on https://updates.example:$port/updates/midavex.json; trust store ${trustStore.path} (password $PASSWORD)")
    }

    override fun close() = server.stop(0)

    companion object {
        const val PASSWORD = "changeit"
    }
}

/**
 * Arguments: --feed FILE (the JSON to serve), --trust FILE (the trust store to write), --port N.
 */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
    UpdateFeed(File(options["--feed"] ?: "stubs/updates/midavex.json"), File(options["--trust"] ?: "target/updates-trust.p12"),
        options["--port"]?.toInt() ?: 443)
    Thread.currentThread().join()
}
