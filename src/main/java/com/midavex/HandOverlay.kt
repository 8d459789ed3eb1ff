/*
 * Draws tracked landmarks over a camera image that is scaled to fit the view and centered,
 * treating point coordinates as fractions of the image size. Callers set the fields before a
 * redraw, and the view paints either six face landmarks or a hand skeleton with a second hand
 * marked by three dots.
 */
package com.midavex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.min

class HandOverlay(context: Context) : View(context) {
    var points: List<Point> = emptyList()
    var secondary: List<Point> = emptyList()
    var faceMode = false
    var imageWidth = 1
    var imageHeight = 1
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(181, 163, 255)
        strokeWidth = 4f
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Uniform fit keeps the aspect ratio: a 640x480 image in a 1080x1920 view gives scale
        // 1.6875, dx 0 and dy 555, so the bands above and below are equal.
        val scale = min(width.toFloat() / imageWidth, height.toFloat() / imageHeight)
        val dx = (width - imageWidth * scale) / 2f
        val dy = (height - imageHeight * scale) / 2f
        fun x(i: Int) = dx + points[i].x.toFloat() * imageWidth * scale
        fun y(i: Int) = dy + points[i].y.toFloat() * imageHeight * scale
        if (faceMode) {
            if (points.size >= 478) for (i in listOf(33, 133, 362, 263, 468, 473)) {
                canvas.drawCircle(x(i), y(i), if (i >= 468) 8f else 4f, paint)
            }
        } else if (points.size >= 21) {
            if (secondary.size >= 21) for (i in listOf(0, 4, 8)) {
                canvas.drawCircle(dx + secondary[i].x.toFloat() * imageWidth * scale, dy + secondary[i].y.toFloat() * imageHeight * scale, 8f, paint)
            }
            // Landmark chains forming the hand skeleton
            val bones = listOf(listOf(0,1,2,3,4), listOf(0,5,6,7,8), listOf(5,9,10,11,12),
                listOf(9,13,14,15,16), listOf(13,17,18,19,20), listOf(0,17))
            // Each chain joins consecutive indices, so the last chain draws a single segment.
            for (bone in bones) for (i in 0 until bone.lastIndex) canvas.drawLine(x(bone[i]), y(bone[i]), x(bone[i + 1]), y(bone[i + 1]), paint)
            // Indices 4 and 8 get radius 8 and all others radius 4.
            for (i in points.indices) canvas.drawCircle(x(i), y(i), if (i == 4 || i == 8) 8f else 4f, paint)
        }
    }
}
