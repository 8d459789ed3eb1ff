/*
 * Pairs a profile id and display name with its raw value.
 */
package com.midavex

data class ComputerProfile(val id: String, val name: String, val raw: String)
