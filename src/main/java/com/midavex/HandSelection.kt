/*
 * Pairs a chosen hand's list index with a flag to restart tracking.
 */
package com.midavex

data class HandSelection(val index: Int, val rebase: Boolean)
