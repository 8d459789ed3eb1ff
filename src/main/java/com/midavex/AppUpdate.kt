/*
 * Holds one parsed update: version, build, download URL, SHA-256 digest and byte size.
 */
package com.midavex

data class AppUpdate(
    val version: String,
    val build: Int,
    val url: String,
    val sha256: String,
    val bytes: Long,
)
