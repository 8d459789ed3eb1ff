package com.midavex

import kotlin.math.roundToInt

/**
 * What Link sends: one-shot commands, each sent again until the computer acks its id or it is too
 * old, and the latest movement frame. Used from the frame thread, Link's worker and its reply
 * thread at once, so every member locks.
 */
class ReliableOutbox {
    @Volatile var screenWidth = 1920
    @Volatile var screenHeight = 1080
    private val pending = ArrayDeque<ClickCommand>()
    private val deliveries = ArrayDeque<DictationDelivery>()
    private var nextId = 1L
    private var frame: Motion? = null
    private var sent: Motion? = null
    private var wheel = 0
    private var drag: Point? = null

    @Synchronized fun offer(motion: Motion, now: Long) {
        if (motion.click) queue(motion.x, motion.y, 1, now, "click")
        // An open drag follows the pointer, so releaseDrag drops it where it is.
        drag = drag?.let { Point(motion.x, motion.y) }
        motion.dragAction?.let {
            queue(motion.x, motion.y, 1, now, it)
            drag = if (it == "dragStart") Point(motion.x, motion.y) else null
        }
        if (motion.lock) queue(motion.x, motion.y, 1, now, "lock")
        if (motion.menu) queue(motion.x, motion.y, 1, now, "menu")
        wheel += motion.wheel
        frame = Motion(motion.x, motion.y, wheel = wheel, zoom = motion.zoom, palmSpan = motion.palmSpan,
            pinching = motion.pinching, dictating = motion.dictating)
    }

    @Synchronized fun dictation(action: String, session: String, text: String, now: Long, target: Point) {
        queue(target.x, target.y, 0, now, action, session, text)
    }

    @Synchronized fun directClick(x: Double, y: Double, count: Int, now: Long) {
        queue(x, y, count, now, "click")
    }

    /**
     * Ends a drag that a dragStart began and no dragEnd closed, at the last position offered.
     */
    @Synchronized fun releaseDrag(now: Long) {
        drag?.let { queue(it.x, it.y, 1, now, "dragEnd") }
        drag = null
    }

    @Synchronized fun clearMovement() {
        frame = null
        wheel = 0
    }

    /**
     * Drops every queued command and frame; the computer releases what it held when a
     * connection ends.
     */
    @Synchronized fun cancel(now: Long) {
        pending.clear()
        clearMovement()
        sent = null
        drag = null
    }

    @Synchronized fun acknowledge(id: Long, applied: Boolean, reason: String) {
        val command = pending.firstOrNull { it.id == id } ?: return
        pending.remove(command)
        if (command.session.isNotEmpty()) deliveries += DictationDelivery(command.session, command.action, applied, reason)
    }

    /**
     * The result of the oldest dictation ack not yet taken, or null.
     */
    @Synchronized fun takeDelivery(): DictationDelivery? = deliveries.removeFirstOrNull()

    /**
     * Commands go one at a time, in order: the oldest unacked one every RESEND ms, until its ack
     * or until it is older than EXPIRY ms.
     */
    @Synchronized fun command(now: Long): ClickCommand? {
        while (pending.isNotEmpty() && now - pending.first().created > EXPIRY) pending.removeFirst()
        val next = pending.firstOrNull() ?: return null
        if (next.lastSent != 0L && now - next.lastSent < RESEND) return null
        next.lastSent = now
        return next
    }

    /**
     * The latest frame with the wheel clicks offered since the last one, or null when nothing
     * changed by a whole pixel since the last frame sent.
     */
    @Synchronized fun movement(now: Long): Motion? {
        val next = frame ?: return null
        clearMovement()
        val last = sent
        if (last != null && next.wheel == 0 && next.zoom == last.zoom && next.pinching == last.pinching &&
            next.dictating == last.dictating && pixel(next.x, screenWidth) == pixel(last.x, screenWidth) &&
            pixel(next.y, screenHeight) == pixel(last.y, screenHeight)
        ) return null
        sent = next
        return next
    }

    private fun pixel(value: Double, size: Int) = (value * size).roundToInt()

    private fun queue(x: Double, y: Double, count: Int, now: Long, action: String, session: String = "", text: String = "") {
        pending += ClickCommand(nextId++, x, y, count, now, action = action, session = session, text = text)
    }

    private companion object {
        const val RESEND = 300L
        const val EXPIRY = 3000L
    }
}
