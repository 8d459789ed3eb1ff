/*
 * Tests pairing and per-computer settings on an App that starts with no saved computer.
 * scanCompanion taps Pair, shows the app a camera frame holding the companion's QR text, and waits
 * for the connection. Settings entries are picked by index through app.settings. Their dialogs are
 * driven through ShadowAlertDialog, and the main looper is idled so that posted work runs.
 * app.restart() checks which choices persist.
 */
package com.midavex

import android.app.AlertDialog
import android.os.Looper
import android.widget.EditText
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PairingTest {
    private var app = App(paired = false)
    private val companion = app.companion
    private val pairing = Pairing.parse(companion.qr)

    @After
    fun close() = app.close()

    private fun scanCompanion() {
        app.tap("Pair")
        app.frame(image = qrFrame(companion.qr))
        app.connected()
    }

    private fun rename(name: String) {
        // Settings entry 2 opens a dialog whose view is an EditText; the positive button submits
        // it.
        app.settings(2)
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        (shadowOf(dialog).view as EditText).setText(name)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun scannedComputerIsSavedAndSelected() {
        scanCompanion()
        assertEquals(pairing.id, app.activity.profiles.current?.id)
        app.restart()
        // After a restart the saved profile holds the id and name from the pairing and the raw QR
        // text.
        assertEquals(ComputerProfile(pairing.id, pairing.name, companion.qr), app.activity.profiles.current)
        app.connected()
    }

    @Test
    fun nonPairingQrChangesNothing() {
        app.tap("Pair")
        // A QR that is no pairing code only shows a toast: no profile and no link.
        app.frame(image = qrFrame("https://example.org"))
        assertEquals("That QR code is not a computer's pairing code", ShadowToast.getTextOfLatestToast())
        assertTrue(app.activity.profiles.all.isEmpty())
        assertNull(app.activity.link)
    }

    @Test
    fun renameRefusesABlankName() {
        scanCompanion()
        rename("Desk")
        // The blank name is refused with a toast, and after the restart the earlier "Desk" is
        // still the name.
        rename("   ")
        assertEquals("A name needs 1 to 80 characters", ShadowToast.getTextOfLatestToast())
        app.restart()
        assertEquals("Desk", app.activity.profiles.current?.name)
    }

    @Test
    fun forgetRemovesTheComputer() {
        scanCompanion()
        // Entry 3 clears the current profile and drops the link.
        app.settings(3)
        assertNull(app.activity.profiles.current)
        assertNull(app.activity.link)
    }

    @Test
    fun transportIsSavedByOrdinal() {
        scanCompanion()
        // Entry 0, option 2 picks Bluetooth. The pref holds Transport's ordinal, so reordering
        // that enum would change what saved values mean.
        app.settings(0, 2)
        assertEquals(Transport.BLUETOOTH.ordinal, app.prefs.getInt("transport", -1))
    }

    @Test
    fun testClicksReachTheComputer() {
        scanCompanion()
        app.settings(4)
        // Between them, entries 4 and 5 send three clicks.
        app.settings(5)
        eventually { companion.clicks == 3 }
    }

    @Test
    fun pointerMapsOntoTheMarkedArea() {
        scanCompanion()
        // Entry 6, option 0 starts marking the area. Each mark is a hand frame followed by the
        // dialog's positive button.
        app.settings(6, 0)
        // Marks are taken in the mirrored frame: image x 0.6 is 0.4 on the screen's side.
        for ((x, y) in listOf(.6 to .4, .4 to .6)) {
            app.frame(hand(x, y))
            (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The marks give a screen-side area from 0.4 to 0.6 each way. The hand at image x 0.45 is
        // 0.55 on the screen, so (0.55-0.4)/0.2 = 0.75. The same holds for y: (0.55-0.4)/0.2 =
        // 0.75.
        app.frame(hand(.45, .55))
        eventually { abs(companion.cursorX - .75) < .01 && abs(companion.cursorY - .75) < .01 }
    }
}
