package com.midavex

import java.nio.ByteBuffer

object RgbaRows {
    /**
     * Copies width*4 bytes of each padded row into target, back to back, and flips target for
     * reading. The last row may be shorter than rowStride.
     */
    fun pack(source: ByteBuffer, width: Int, height: Int, rowStride: Int, target: ByteBuffer) {
        val row = source.duplicate()
        target.clear()
        for (y in 0 until height) {
            row.limit(y * rowStride + width * 4).position(y * rowStride)
            target.put(row)
        }
        target.flip()
    }
}
