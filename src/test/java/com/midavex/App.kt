package com.midavex

import android.Manifest
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.camera.core.RgbaImage
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.EncodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarkerResult
import com.midavex.companion.Companion
import java.io.Closeable
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock

/**
 * MainActivity as the app starts it, with the companion stand-in (saved as the paired computer
 * unless paired is false), the camera stand-in and the hand detector stand-in.
 */
class App(paired: Boolean = true) : Closeable {
    val companion = Companion(log = {})
    val context = RuntimeEnvironment.getApplication()
    val prefs = context.getSharedPreferences("midavex", 0)!!

    init {
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT)
        if (paired) {
            val pairing = Pairing.parse(companion.qr)
            prefs.edit().putString("profiles", JSONArray().put(JSONObject().put("id", pairing.id).put("name", pairing.name)
                .put("raw", companion.qr)).toString()).putInt("transport", Transport.WIFI.ordinal).commit()
        }
    }

    var controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()

    fun connected() = eventually { activity.link?.connected == true }

    /**
     * One camera frame (an 8x6 RGBA image, aspect 4:3) in which the detector finds these hands,
     * then 33 ms on the clock for the main thread; or, without idle, 100 ms on the clock alone.
     */
    fun frame(vararg hands: List<NormalizedLandmark>, image: RgbaImage = RgbaImage(8, 6, ByteArray(8 * 6 * 4)), idle: Boolean = true) {
        if (hands.isNotEmpty()) HandLandmarker.queue(HandLandmarkerResult(hands.toList(), hands.indices.map { listOf(Category.create(.9f, it, if (it == 0) "Right" else "Left", "")) }))
        check(ProcessCameraProvider.getInstance(context).get().deliver(image))
        if (idle) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(33)) else ShadowSystemClock.advanceBy(Duration.ofMillis(100))
    }

    fun tap(word: String) = activity.tap(word)

    /**
     * Opens settings and picks these items in the dialogs that follow each other.
     */
    fun settings(vararg items: Int) {
        tap("Settings")
        items.forEach {
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(it)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    fun restart() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    override fun close() {
        controller.pause().stop().destroy()
        companion.close()
    }
}

/**
 * Taps the bottom-row button with this word under its icon.
 */
fun MainActivity.tap(word: String) {
    val found = ArrayList<View>()
    window.decorView.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT)
    (found.single { (it as TextView).text == word }.parent as View).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun MainActivity.statusView() = (findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(1) as TextView

fun MainActivity.status() = statusView().text.toString()

/**
 * 21 landmarks of a hand in camera image units, palm centre (x, y) and 0.1 from wrist to knuckles:
 * the first `raised` fingers from the index on are raised. The thumb tip is open, or gap from the
 * index tip, or on the middle finger's tip.
 */
fun hand(x: Double, y: Double, raised: Int = 1, gap: Double? = null, thumbOnMiddle: Boolean = false): List<NormalizedLandmark> {
    val points = MutableList(21) { x to y + .1 }
    points[1] = x - .05 to y + .07
    points[2] = x - .07 to y + .04
    points[3] = x - .08 to y + .01
    for (finger in 0..3) {
        val fx = x - .04 + finger * .08 / 3
        val up = finger < raised
        points[5 + finger * 4] = fx to y
        points[6 + finger * 4] = fx to y - .04
        points[7 + finger * 4] = fx to if (up) y - .065 else y - .02
        points[8 + finger * 4] = fx to if (up) y - .09 else y + .01
    }
    points[4] = when {
        thumbOnMiddle -> points[12]
        gap != null -> points[8].first + gap to points[8].second
        else -> x - .1 to y - .01
    }
    return points.map { NormalizedLandmark.create(it.first.toFloat(), it.second.toFloat(), 0f) }
}

/**
 * A camera frame that shows this text as a QR code, made with ZXing's writer, 4 pixels a module.
 * ZXing's detector misses about 1 in 100 of these sharp renders, whatever their size; the first
 * mask pattern that it reads is taken, as a camera's next frame would be.
 */
fun qrFrame(text: String): RgbaImage = (0..7).asSequence().map { mask ->
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 0, 0, mapOf(EncodeHintType.QR_MASK_PATTERN to mask))
    val size = matrix.width * 4
    val pixels = IntArray(size * size) { if (matrix.get(it % size / 4, it / size / 4)) Color.BLACK else Color.WHITE }
    val bytes = ByteArray(size * size * 4) { if (pixels[it / 4] == Color.BLACK && it % 4 != 3) 0 else -1 }
    RgbaImage(size, size, bytes) to pixels
}.first { (image, pixels) ->
    runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))) }.isSuccess
}.first
