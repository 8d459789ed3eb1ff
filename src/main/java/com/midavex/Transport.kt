/*
 * Enumerates the connection modes: AUTO, Wi-Fi or Bluetooth.
 */
package com.midavex

enum class Transport { AUTO, WIFI, BLUETOOTH }
