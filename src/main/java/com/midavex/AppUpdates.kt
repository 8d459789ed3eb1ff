/*
 * Fetches the update feed over HTTPS and turns its "android" object into an AppUpdate. check
 * requires a 200 response and passes the body to parse, which checks the origin, digest and size
 * and throws on any mismatch. Callers therefore get only values that passed these checks.
 */
package com.midavex

import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

object AppUpdates {
    const val FEED = "https://updates.example/updates/midavex.json"

    fun parse(json: String): AppUpdate {
        val root = JSONObject(json).getJSONObject("android")
        val origin = URL(root.getString("url"))
        require(origin.protocol == "https" && origin.host == "updates.example") { "Invalid update origin" }
        val digest = root.getString("sha256")
        require(Regex("[a-fA-F0-9]{64}").matches(digest)) { "Missing checksum" }
        val size = root.getLong("bytes")
        require(size > 0L)
        return AppUpdate(root.getString("version"), root.getInt("build"), origin.toString(), digest, size)
    }

    fun check(): AppUpdate {
        // The current time as a query value makes every request URL distinct.
        val url = URL("$FEED?t=${System.currentTimeMillis()}")
        val connection = url.openConnection() as HttpsURLConnection
        connection.connectTimeout = 12_000
        connection.readTimeout = 12_000
        // A redirect is not followed, so it fails the 200 check.
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", "MidaVex/${BuildConfig.VERSION_NAME}")
        return try {
            require(connection.responseCode == HttpURLConnection.HTTP_OK)
            connection.inputStream.bufferedReader().use { parse(it.readText()) }
        } finally {
            connection.disconnect()
        }
    }
}
