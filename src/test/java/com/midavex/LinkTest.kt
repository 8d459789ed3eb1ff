/*
 * Tests Link against a Companion that listens on loopback TLS. Over Wi-Fi they cover the
 * handshake, the screen and gain from ready, and acked clicks. They also cover a refused token and
 * a certificate pin mismatch. For Bluetooth, the adapter state, bond state and RFCOMM socket are
 * set through Robolectric shadows, and the test reads and writes the socket streams itself. Link
 * reports each status through its callback into statuses. Each Link is closed by use, and the
 * companion in @After.
 */
package com.midavex

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import com.midavex.companion.Companion
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * The screen size and gain are not defaults, so the test can check that Link adopts the values
     * the companion sends in ready.
     */
    private val companion = Companion(width = 2560, height = 1440, precisionGain = .5, log = {})
    /**
     * The companion's QR has no Bluetooth address, so a fixed one is added for the Bluetooth
     * tests.
     */
    private val pairing = Pairing.parse(companion.qr).copy(bluetooth = "00:11:22:33:44:55")
    /**
     * This is a thread-safe list, so the status callback can append while eventually reads its
     * size on the test thread.
     */
    private val statuses = CopyOnWriteArrayList<String>()

    @After
    fun stop() = companion.close()

    private fun link(pairing: Pairing, mode: Transport = Transport.WIFI) =
        Link(context, pairing, mode) { text, _ -> statuses += text }

    private fun adapter(): BluetoothAdapter = context.getSystemService(BluetoothManager::class.java)!!.adapter

    @Test
    fun connectsAndClickIsAcked() {
        link(pairing).use { link ->
            eventually { link.connected }
            assertEquals("Connected • Wi-Fi", link.lastStatus)
            assertEquals(ScreenSpec(2560, 1440), link.screen)
            assertEquals(.5, link.precisionGain, 0.0)
            link.testClick(1)
            eventually { companion.clicks == 1 }
            // Acked, so never sent again.
            settle(1000)
            // The wait of a full second spans more than one resend interval; ReliableOutbox
            // resends within 400 ms in PartsTest. So a second click would appear here if the ack
            // were ignored.
            assertEquals(1, companion.clicks)
        }
    }

    @Test
    fun refusedTokenEndsWithTheReason() {
        link(pairing.copy(token = "wrong")).use { link ->
            eventually { statuses.size >= 2 }
            assertEquals("This phone is not paired · rescan the computer QR", link.lastStatus)
        }
    }

    @Test
    fun pinMismatchRetries() {
        // Sixty-four hex zeros are the length of a SHA-256 pin but cannot match the companion's
        // certificate, so the TLS check fails and Link retries.
        link(pairing.copy(pin = "00".repeat(32))).use { link ->
            eventually { link.lastStatus.endsWith("retrying") }
            assertTrue(link.lastStatus, link.lastStatus.contains("QR certificate mismatch"))
        }
    }

    @Test
    fun bluetoothOffAsksToTurnItOn() {
        // With the adapter off, Link asks for Bluetooth and keeps retrying.
        shadowOf(adapter()).setEnabled(false)
        link(pairing, Transport.BLUETOOTH).use { link ->
            eventually { link.lastStatus.endsWith("retrying") }
            assertEquals("Turn Bluetooth on • retrying", link.lastStatus)
        }
    }

    @Test
    fun unbondedComputerNeedsPairing() {
        // The adapter is on, but no bond state is set for the computer's device.
        shadowOf(adapter()).setEnabled(true)
        link(pairing, Transport.BLUETOOTH).use { link ->
            eventually { statuses.size >= 2 }
            assertEquals("Bluetooth needs pairing. Tap Retry connection to pair once.", link.lastStatus)
        }
    }

    @Test
    fun bondedComputerConnectsOverBluetooth() {
        // Only this Bluetooth test grants BLUETOOTH_CONNECT.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter()).setEnabled(true)
        val device = adapter().getRemoteDevice(pairing.bluetooth)
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        // The shadow of the socket for the pairing's service UUID lets the test read what Link
        // writes and feed its reply.
        val socket = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString(pairing.service)))
        link(pairing, Transport.BLUETOOTH).use { link ->
            // The test plays the computer on the socket's streams.
            assertEquals(pairing.token, JSONObject(socket.outputStreamSink.bufferedReader().readLine()).getString("token"))
            // The reply is ready at protocol version 2 with a 1280x800 screen, which Link must
            // adopt.
            socket.inputStreamFeeder.write("{\"type\":\"ready\",\"v\":2,\"width\":1280,\"height\":800}\n".toByteArray())
            eventually { link.connected }
            assertEquals("Connected • Bluetooth", link.lastStatus)
            assertEquals(1280, link.screen.width)
        }
    }
}
