/*
 * Copies a single-plane RGBA camera frame into a reused bitmap, first repacking padded rows when
 * the row stride exceeds width × 4. It then returns a copy, rotated by the frame's rotation
 * degrees when these are non-zero. The source bitmap and the packing buffer persist across calls
 * and are replaced when the frame size changes; close releases both.
 */
package com.midavex

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.camera.core.ImageProxy
import java.nio.ByteBuffer

class FrameConverter : AutoCloseable {
    private val matrix = Matrix()
    private var source: Bitmap? = null
    private var packed: ByteBuffer? = null

    fun convert(image: ImageProxy): Bitmap {
        val width = image.width
        val height = image.height
        val current = source
        if (current == null || current.width != width || current.height != height) {
            // close recycles the old bitmap and drops the packing buffer before reallocating at
            // the new size.
            close()
            source = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        }
        val plane = image.planes[0]
        require(plane.pixelStride == 4) { "Expected RGBA camera pixels" }
        // duplicate gives this view its own position, so rewinding does not move the plane
        // buffer's position.
        var pixels: ByteBuffer = plane.buffer.duplicate()
        pixels.rewind()
        // Rows with padding are packed into a contiguous buffer first.
        if (plane.rowStride != width * 4) {
            val size = width * height * 4
            val existing = packed
            if (existing == null || existing.capacity() != size) {
                packed = ByteBuffer.allocateDirect(size)
            }
            val target = packed!!
            RgbaRows.pack(pixels, width, height, plane.rowStride, target)
            pixels = target
        }
        source!!.copyPixelsFromBuffer(pixels)
        val rotation = image.imageInfo.rotationDegrees
        // Returns a copy rather than source, because source is overwritten by the next frame.
        if (rotation == 0) return source!!.copy(Bitmap.Config.ARGB_8888, false)
        matrix.reset()
        matrix.setRotate(rotation.toFloat())
        return Bitmap.createBitmap(source!!, 0, 0, width, height, matrix, false)
    }

    override fun close() {
        source?.recycle()
        source = null
        packed = null
    }
}
