/*
 * Tests the update check. startWith writes a feed to a temp file and serves it over HTTPS through
 * UpdateFeed. It then sets the JVM's default SSL socket factory to trust the certificate store
 * UpdateFeed writes. Last, it starts an unpaired App and waits until the feed is served once
 * before checking. The parse tests call AppUpdates.parse directly; each changes one field to an
 * invalid value and expects IllegalArgumentException.
 */
package com.midavex

import android.content.Intent
import com.midavex.updates.UpdateFeed
import java.io.File
import java.security.KeyStore
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    /**
     * The defaults form a valid feed: build 14, an https URL on updates.example, 64 hex checksum
     * characters and 1024 bytes.
     */
    private fun feed(build: Int = 14, url: String = "https://updates.example/midavex-0.5.0.apk", sha256: String = "ab".repeat(32), bytes: Long = 1024) =
        """{"android":{"version":"0.5.0","build":$build,"url":"$url","sha256":"$sha256","bytes":$bytes}}"""

    /**
     * Starts the app against the feed stand-in serving this feed, until the app has read it.
     */
    private fun startWith(feed: String, check: (App) -> Unit) {
        val file = File.createTempFile("feed", ".json").apply { writeText(feed) }
        // This empty file is filled by UpdateFeed and later loaded with UpdateFeed.PASSWORD.
        val trust = File.createTempFile("trust", ".p12")
        UpdateFeed(file, trust, log = {}).use { server ->
            // The JVM trusts the stand-in's certificate; updates.example is this machine by the
            // hosts file that the build gives the JVM.
            val trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                init(KeyStore.getInstance("PKCS12").apply { trust.inputStream().use { load(it, UpdateFeed.PASSWORD.toCharArray()) } })
            }
            // setDefaultSSLSocketFactory is static, so it holds for every later HttpsURLConnection
            // in this JVM.
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trusted.trustManagers, null) }.socketFactory)
            App(paired = false).use { app ->
                eventually { server.served == 1 }
                // The extra 200 ms lets the app handle the response and update its status.
                settle(200)
                check(app)
            }
        }
    }

    @Test
    fun newerBuildIsOffered() = startWith(feed()) { app ->
        assertEquals("Update 0.5.0 available", app.activity.status().lines().first())
        app.activity.statusView().performClick()
        val opened = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://updates.example/midavex-0.5.0.apk", opened.dataString)
    }

    @Test
    fun olderBuildShowsNothing() = startWith(feed(build = 12)) { app ->
        assertFalse(app.activity.status().contains("Update"))
    }

    @Test
    fun plainHttpIsRefused() {
        assertThrows(IllegalArgumentException::class.java) { AppUpdates.parse(feed(url = "http://updates.example/a.apk")) }
    }

    @Test
    fun otherHostIsRefused() {
        assertThrows(IllegalArgumentException::class.java) { AppUpdates.parse(feed(url = "https://example.org/a.apk")) }
    }

    @Test
    fun badChecksumIsRefused() {
        // Thirty-one pairs give 62 hex characters, short of the 64 a SHA-256 digest takes.
        assertThrows(IllegalArgumentException::class.java) { AppUpdates.parse(feed(sha256 = "ab".repeat(31))) }
    }

    @Test
    fun sizeMustBePositive() {
        // A size of zero is refused, like any size that is not positive.
        assertThrows(IllegalArgumentException::class.java) { AppUpdates.parse(feed(bytes = 0)) }
    }
}
