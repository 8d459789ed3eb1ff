/*
 * A View that strokes one named line icon, chosen by name, on a 24-by-24 coordinate grid stretched
 * to the view's size. Each icon is drawn in the current tint with round caps and joins.
 */
package com.midavex

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import kotlin.math.cos
import kotlin.math.sin

class UiIcon(context: Context, private val name: String) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1.7f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * Read on every draw to set the stroke colour.
     */
    var tint: Int = Color.rgb(164, 174, 196)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Save and restore keep the scaling from affecting anything drawn on the canvas
        // afterwards.
        canvas.save()
        // Maps grid units to pixels, so a 48×48 view doubles every coordinate; a non-square view
        // stretches the icon.
        canvas.scale(width / 24f, height / 24f)
        paint.color = tint
        // A name that matches no branch draws nothing.
        when (name) {
            "gestures" -> {
                canvas.drawRoundRect(7f, 2f, 17f, 22f, 5f, 5f, paint)
                canvas.drawLine(12f, 3f, 12f, 9f, paint)
                canvas.drawLine(3f, 12f, 5f, 9f, paint)
                canvas.drawLine(19f, 15f, 21f, 12f, paint)
            }
            "control" -> {
                canvas.drawRoundRect(3f, 3f, 21f, 17f, 2f, 2f, paint)
                canvas.drawLine(8f, 21f, 16f, 21f, paint)
                canvas.drawLine(12f, 17f, 12f, 21f, paint)
            }
            "scan" -> {
                // Draws one corner bracket and rotates it by 90° steps about the centre to make
                // all four corners.
                repeat(4) {
                    canvas.save()
                    canvas.rotate(it * 90f, 12f, 12f)
                    canvas.drawLine(3f, 8f, 3f, 3f, paint)
                    canvas.drawLine(3f, 3f, 8f, 3f, paint)
                    canvas.restore()
                }
                canvas.drawLine(7f, 12f, 17f, 12f, paint)
            }
            "camera" -> {
                canvas.drawRoundRect(2f, 6f, 22f, 21f, 3f, 3f, paint)
                canvas.drawCircle(12f, 13f, 4f, paint)
                canvas.drawLine(7f, 6f, 9f, 2f, paint)
                canvas.drawLine(9f, 2f, 15f, 2f, paint)
                canvas.drawLine(15f, 2f, 17f, 6f, paint)
            }
            "settings" -> {
                canvas.drawCircle(12f, 12f, 4f, paint)
                canvas.drawCircle(12f, 12f, 9f, paint)
                // Eight spokes at 45° steps run from radius 9 to radius 11; for example, step 2
                // (angle π/2) runs from (12, 21) to (12, 23).
                repeat(8) {
                    val angle = Math.PI * it / 4
                    canvas.drawLine(
                        (cos(angle) * 9 + 12).toFloat(), (sin(angle) * 9 + 12).toFloat(),
                        (cos(angle) * 11 + 12).toFloat(), (sin(angle) * 11 + 12).toFloat(),
                        paint,
                    )
                }
            }
        }
        canvas.restore()
    }
}
