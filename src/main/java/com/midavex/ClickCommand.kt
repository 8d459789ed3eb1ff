/*
 * Carries one pointer action with position, count, creation time and last send time.
 */
package com.midavex

data class ClickCommand(
    val id: Long,
    val x: Double,
    val y: Double,
    val count: Int,
    val created: Long,
    var lastSent: Long = 0L,
    val action: String = "click",
    val session: String = "",
    val text: String = "",
)
