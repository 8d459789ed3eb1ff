/*
 * Value record of a session's action, whether it was applied, and why.
 */
package com.midavex

data class DictationDelivery(
    val session: String,
    val action: String,
    val applied: Boolean,
    val reason: String,
)
