/*
 * Chooses which detected hand to follow from frame to frame, remembering the last choice and
 * flagging when tracking should restart instead of continue.
 */
package com.midavex

class HandSelector {
    private var previous: HandObservation? = null
    private var seen = 0L
    private var pendingLabel = ""
    private var pendingSince = 0L

    fun reset() {
        previous = null
        seen = 0L
        pendingLabel = ""
        pendingSince = 0L
    }

    fun select(hands: List<HandObservation>, now: Long): HandSelection? {
        if (hands.isEmpty()) return null
        val before = previous
        // The cost is the distance from the last centre plus 0.12 for a label change, so a hand
        // 0.05 away with a new label scores 0.17 and loses to one 0.10 away with the same label.
        val index = if (before == null || hands.size == 1) 0 else {
            hands.indices.minBy { index ->
                hands[index].center.distance(before.center) +
                    if (hands[index].label == before.label) 0.0 else 0.12
            }
        }
        val hand = hands[index]
        var stale = before == null || now - seen > 400 ||
            before.center.distance(hand.center) > 0.28
        // A label flip is absorbed, and the old label is kept, until the hand moves more than 0.12
        // or the new label has lasted 150 ms.
        if (before != null && hand.label != before.label) {
            if (pendingLabel != hand.label) {
                pendingLabel = hand.label
                pendingSince = now
            }
            stale = stale ||
                hand.center.distance(before.center) > 0.12 ||
                now - pendingSince >= 150
            previous = if (stale) hand else hand.copy(label = before.label)
        } else {
            pendingLabel = ""
            pendingSince = 0L
            previous = hand
        }
        seen = now
        return HandSelection(index, stale)
    }
}
