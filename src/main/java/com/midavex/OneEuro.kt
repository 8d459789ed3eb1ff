/*
 * Adaptive smoothing filter for one value. The rate of change is smoothed at a fixed 1 Hz cutoff,
 * and the value's cutoff rises with that rate, which steadies slow input while letting fast moves
 * through.
 */
package com.midavex

import kotlin.math.PI
import kotlin.math.abs

class OneEuro {
    private var value = Double.NaN
    private var derivative = 0.0
    private var time = 0L

    fun reset() {
        value = Double.NaN
        derivative = 0.0
        time = 0L
    }

    fun update(input: Double, now: Long): Double {
        if (value.isNaN() || now - time > 400) return input.also {
            value = it
            derivative = 0.0
            time = now
        }
        val seconds = ((now - time) / 1000.0).coerceIn(.001, .1)
        derivative += alpha(seconds, 1.0) * ((input - value) / seconds - derivative)
        value += alpha(seconds, .8 + 4.0 * abs(derivative)) * (input - value)
        time = now
        return value
    }

    private fun alpha(seconds: Double, cutoff: Double): Double {
        // At a 1 Hz cutoff and 33 ms, tau is about 0.159 and alpha is about 0.17.
        val tau = 1.0 / (2.0 * PI * cutoff)
        return 1.0 / (1.0 + tau / seconds)
    }
}
