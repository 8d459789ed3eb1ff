package com.midavex

import org.json.JSONObject

/**
 * A computer's pairing, read from its QR text: one JSON object with id, name, hosts (a list of
 * addresses), port, pin (SHA-256 of its certificate in hex), service (RFCOMM UUID), token and an
 * optional bluetooth address.
 */
data class Pairing(
    val id: String,
    val name: String,
    val hosts: List<String>,
    val port: Int,
    val pin: String,
    val bluetooth: String?,
    val service: String,
    val token: String,
) {
    companion object {
        /**
         * Throws on anything that is not such an object; every key but bluetooth is required.
         */
        fun parse(raw: String): Pairing {
            val json = JSONObject(raw)
            val hosts = json.getJSONArray("hosts")
            return Pairing(
                json.getString("id"),
                json.getString("name"),
                List(hosts.length()) { hosts.getString(it) },
                json.getInt("port"),
                json.getString("pin"),
                if (json.isNull("bluetooth")) null else json.getString("bluetooth"),
                json.getString("service"),
                json.getString("token"),
            )
        }
    }
}
