/*
 * Unit tests of smaller parts. FrameConverter must pack row-padded RGBA into a bitmap and rotate
 * it. ReliableOutbox must resend until acked, merge wheel steps, end only open drags and report
 * dictation acks. Pairing.parse must refuse text that is no pairing. The outbox calls take an
 * explicit time in ms, so the timing is traced without waiting.
 */
package com.midavex

import android.graphics.Bitmap
import android.graphics.Color
import androidx.camera.core.RgbaImage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    @Test
    fun iconIdResolvesToItsEntry() {
        assertEquals("midavex_icon", RuntimeEnvironment.getApplication().resources.getResourceEntryName(R.drawable.midavex_icon))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun paddedFrameIsPackedAndRotated() {
        // 2x2 RGBA with 4 bytes of padding per row, and a short last row. Each pixel is opaque
        // with its green set, whichever channel order the host's graphics take.
        fun pixel(green: Int) = byteArrayOf(-1, green.toByte(), green.toByte(), -1)
        // Row 0 is 8 pixel bytes plus 4 padding bytes, matching rowStride 12. Row 1 has only 8
        // bytes, 20 in all, so the last row cannot be read at full stride.
        val bytes = pixel(0) + pixel(0x40) + ByteArray(4) + pixel(0x80) + pixel(0xC0)
        // Green is read row by row: top-left, top-right, bottom-left, bottom-right.
        fun green(bitmap: Bitmap) = listOf(0 to 0, 1 to 0, 0 to 1, 1 to 1).map { Color.green(bitmap.getPixel(it.first, it.second)) }
        FrameConverter().use { converter ->
            val image = RgbaImage(2, 2, bytes, rowStride = 12)
            assertEquals(listOf(0, 0x40, 0x80, 0xC0), green(converter.convert(image)))
            // A quarter turn clockwise puts the bottom-left pixel at the top left.
            assertEquals(listOf(0x80, 0, 0xC0, 0x40), green(converter.convert(RgbaImage(2, 2, bytes, rowStride = 12, rotation = 90))))
        }
    }

    @Test
    fun commandIsResentUntilItsAck() {
        val outbox = ReliableOutbox()
        // The click is handed out at 1000 and not again at 1100. At 1400 the same id is resent, so
        // a resend is due 100 to 400 ms after sending; after the ack nothing more comes.
        outbox.offer(Motion(.5, .5, click = true), 1000)
        val first = outbox.command(1000)!!
        assertEquals("click", first.action)
        assertNull(outbox.command(1100))
        assertEquals(first.id, outbox.command(1400)?.id)
        outbox.acknowledge(first.id, true, "")
        assertNull(outbox.command(2000))
    }

    @Test
    fun wheelClicksAddUpInOneFrame() {
        val outbox = ReliableOutbox()
        outbox.offer(Motion(.5, .5, wheel = 36), 1000)
        // Both offers fall in one movement, so the wheel sums to 36 + 40 = 76. Once taken, the
        // next movement call gives null.
        outbox.offer(Motion(.5, .5, wheel = 40), 1016)
        assertEquals(76, outbox.movement(1020)?.wheel)
        assertNull(outbox.movement(1030))
    }

    @Test
    fun releaseDragEndsOnlyAnOpenDrag() {
        val outbox = ReliableOutbox()
        // With no drag open, releaseDrag queues nothing.
        outbox.releaseDrag(1000)
        assertNull(outbox.command(1000))
        outbox.offer(Motion(.2, .3, dragAction = "dragStart"), 1000)
        outbox.cancel(1000)
        outbox.offer(Motion(.2, .3, dragAction = "dragStart"), 1100)
        // The dragStart is acked as applied, so the drag is open. The move to 0.6, 0.7 makes the
        // release end the drag at the last offered point.
        outbox.acknowledge(outbox.command(1100)!!.id, true, "")
        outbox.offer(Motion(.6, .7), 1150)
        outbox.releaseDrag(1200)
        val end = outbox.command(1200)!!
        assertEquals(listOf("dragEnd", .6, .7), listOf(end.action, end.x, end.y))
    }

    @Test
    fun dictationAckGivesItsDelivery() {
        val outbox = ReliableOutbox()
        outbox.dictation("dictationStart", "s1", "", 1000, Point(.5, .5))
        val command = outbox.command(1000)!!
        assertEquals("s1", command.session)
        // An unapplied ack keeps its reason. takeDelivery gives that delivery once, then null.
        outbox.acknowledge(command.id, false, "No text field")
        assertEquals(DictationDelivery("s1", "dictationStart", false, "No text field"), outbox.takeDelivery())
        assertNull(outbox.takeDelivery())
    }

    @Test
    fun qrTextThatIsNoPairingIsRefused() {
        // A plain URL and JSON missing the id, port, pin, service and token both throw. A full
        // pairing with no "bluetooth" key parses with bluetooth null.
        assertThrows(Exception::class.java) { Pairing.parse("https://example.org") }
        assertThrows(Exception::class.java) { Pairing.parse("""{"name":"Desk","hosts":["127.0.0.1"]}""") }
        assertTrue(Pairing.parse("""{"id":"a","name":"Desk","hosts":["127.0.0.1"],"port":1,"pin":"00","service":"s","token":"t"}""").bluetooth == null)
    }
}
