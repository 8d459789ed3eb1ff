/*
 * Runs the app's single screen. At startup it reads saved computers and settings, builds the
 * button row, starts front-camera analysis and connects to the selected computer. Each frame runs
 * on the single-thread analysis executor. The frame is turned into a bitmap and then either
 * searched for a pairing QR code or passed to the hand or face tracker. The resulting motion
 * becomes the pointer and is offered to the current Link. The UI thread posts state changes to the
 * analysis-owned trackers through analysis.execute, and the two threads share the @Volatile
 * fields.
 */
package com.midavex

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.Gravity
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.facelandmarker.FaceLandmarker
import com.google.mediapipe.tasks.vision.handlandmarker.HandLandmarker
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.hypot
import org.json.JSONArray
import org.json.JSONObject

/**
 * The app's one screen: camera frames go through the hand or eye trackers to Link, and a row of
 * buttons switches mode, pairs, retries and opens settings.
 */
class MainActivity : ComponentActivity() {
    /**
     * One preferences file holds the keys profiles, selected, transport, eyeMode and bounds, which
     * onCreate, save and movementArea read and write.
     */
    private val prefs by lazy { getSharedPreferences("midavex", MODE_PRIVATE) }
    lateinit var profiles: ComputerProfiles
        private set
    /**
     * connect replaces this on the UI thread; analyze and the dictation callback read it from
     * other threads, so each takes one local copy.
     */
    @Volatile var link: Link? = null
        private set
    private var transport = Transport.AUTO
    @Volatile private var eyeMode = false
    /**
     * Toggled by the Pair button; analyze checks it on every frame and scan checks it again on the
     * UI thread.
     */
    @Volatile private var scanning = false
    @Volatile private var hint = ""
    /**
     * Written by handFrame and read by the Mark dialog; it is null whenever the last hand frame
     * had no selected hand.
     */
    @Volatile private var palm: Point? = null
    /**
     * The last pointer position from tracking, sent as the target of dictation commands.
     */
    @Volatile private var pointer = Point(.5, .5)
    private var update: AppUpdate? = null

    // Used on the analysis thread only.
    private val analysis = Executors.newSingleThreadExecutor()
    private val converter = FrameConverter()
    private val hands = HandControl()
    private val selector = HandSelector()
    private val zoom = TwoHandZoom()
    private val menu = OpenPalmMenu()
    private val gesture = DictationGesture()
    private val eyes = EyeControl()
    /**
     * The last screen passed to hands.configure; analyze compares against it so configure runs
     * only when the link reports a different screen.
     */
    private var screen = ScreenSpec()
    private lateinit var handDetector: HandLandmarker
    private lateinit var faceDetector: FaceLandmarker

    /**
     * Stays null until startCamera binds it, so a later permission result does not bind the camera
     * a second time.
     */
    private var camera: ProcessCameraProvider? = null
    private lateinit var dictation: SpeechDictation
    private lateinit var overlay: HandOverlay
    private lateinit var status: TextView
    private val icons = mutableMapOf<String, UiIcon>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The "[]" default gives an empty list on first run; every saved entry needs id, name and
        // raw, or getString throws.
        val saved = JSONArray(prefs.getString("profiles", "[]"))
        profiles = ComputerProfiles(
            List(saved.length()) { saved.getJSONObject(it).let { p -> ComputerProfile(p.getString("id"), p.getString("name"), p.getString("raw")) } },
            prefs.getString("selected", null),
        )
        // Stored as an ordinal, so the saved value depends on the order of Transport.entries.
        transport = Transport.entries[prefs.getInt("transport", 0)]
        eyeMode = prefs.getBoolean("eyeMode", false)
        // The string written by movementArea is "left,top,right,bottom", for example
        // "0.3,0.2,0.7,0.6" gives MovementBounds(0.3, 0.2, 0.7, 0.6); with no saved string the
        // bounds stay null.
        hands.pointer.manualBounds = prefs.getString("bounds", null)?.split(",")?.map { it.toDouble() }
            ?.let { MovementBounds(it[0], it[1], it[2], it[3]) }
        // The first callback sends dictation through the current link, aimed at the current
        // pointer, and reports false when there is no link; the second asks for the microphone
        // with request code 2.
        dictation = SpeechDictation(
            this,
            { type, session, text -> link?.dictation(type, session, text, pointer) ?: false },
            { requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 2) },
        )
        // Tracks up to two hands so that TwoHandZoom can see a second hand; the face model outputs
        // blendshapes because eyeFrame needs the blink scores.
        handDetector = HandLandmarker.createFromOptions(this, HandLandmarker.HandLandmarkerOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetPath("hand_landmarker.task").build()).setNumHands(2).build())
        faceDetector = FaceLandmarker.createFromOptions(this, FaceLandmarker.FaceLandmarkerOptions.builder()
            .setBaseOptions(BaseOptions.builder().setModelAssetPath("face_landmarker.task").build())
            .setOutputFaceBlendshapes(true).build())

        overlay = HandOverlay(this)
        status = TextView(this).apply {
            setTextColor(Color.WHITE)
            setPadding(32, 32, 32, 32)
            // Tapping the status text opens the update's URL, but only after the update check
            // found a newer build.
            setOnClickListener { update?.let { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.url))) } }
        }
        val row = LinearLayout(this)
        // The first string keys the icon and the branch in tap; the second is the label shown
        // under the icon.
        listOf("gestures" to "Hand", "camera" to "Eyes", "scan" to "Pair", "control" to "Retry", "settings" to "Settings")
            .forEach { (name, word) ->
                val icon = UiIcon(this, name).also { icons[name] = it }
                row.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    addView(icon, LinearLayout.LayoutParams(96, 96))
                    addView(TextView(context).apply { text = word; setTextColor(Color.WHITE) })
                    setOnClickListener { tap(name) }
                }, LinearLayout.LayoutParams(0, -2, 1f))
            }
        // Children are added in the order overlay, status, row, so the status text is always the
        // second child.
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.rgb(18, 20, 28))
            addView(this@MainActivity.overlay)
            addView(status)
            addView(row, FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM))
        })
        tintModes()

        // BLUETOOTH_CONNECT is a runtime permission only from API 31; only permissions not yet
        // granted are requested.
        val wanted = listOfNotNull(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT.takeIf { Build.VERSION.SDK_INT >= 31 })
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isNotEmpty()) requestPermissions(wanted.toTypedArray(), 1)
        // Without camera permission the camera starts from onRequestPermissionsResult instead;
        // connect runs either way.
        if (Manifest.permission.CAMERA !in wanted) startCamera()
        connect()
        // The update check runs off the main thread; only a build number above this app's shows,
        // and failures are only logged.
        thread(isDaemon = true, name = "MidaVex-update") {
            runCatching { AppUpdates.check() }
                .onSuccess { found -> if (found.build > BuildConfig.VERSION_CODE) runOnUiThread { update = found; showStatus() } }
                .onFailure { Log.w("MidaVexUpdate", it.message ?: it.toString()) }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs for every request code, including the microphone request, so the camera == null
        // check keeps it from binding twice.
        if (camera == null && checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) startCamera()
    }

    override fun onDestroy() {
        dictation.cancel()
        link?.close()
        camera?.unbindAll()
        // Closing runs as a task on the analysis thread, so a detector is never closed mid-detect;
        // shutdown still lets this queued task run.
        analysis.execute {
            converter.close()
            handDetector.close()
            faceDetector.close()
        }
        analysis.shutdown()
        super.onDestroy()
    }

    private fun startCamera() {
        // get() blocks until the camera provider is ready.
        val provider = ProcessCameraProvider.getInstance(this).get()
        // KEEP_ONLY_LATEST drops frames that arrive while one is still analysed; RGBA output is
        // what FrameConverter is given.
        val frames = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
            .build()
        frames.setAnalyzer(analysis) { analyze(it) }
        provider.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, frames)
        camera = provider
    }

    private fun connect(allowPairing: Boolean = false) {
        // The old link is closed before a new one replaces it; with no selected computer, link
        // becomes null.
        link?.close()
        // The link's status callback can fire off the main thread, so it posts showStatus to the
        // UI thread.
        link = profiles.current?.let { Link(this, Pairing.parse(it.raw), transport, allowPairing) { _, _ -> runOnUiThread(::showStatus) } }
        showStatus()
    }

    private fun save() {
        val saved = JSONArray()
        profiles.all.forEach { saved.put(JSONObject().put("id", it.id).put("name", it.name).put("raw", it.raw)) }
        // apply() writes in the background; every setting is written together each time.
        prefs.edit().putString("profiles", saved.toString()).putString("selected", profiles.selectedId)
            .putInt("transport", transport.ordinal).putBoolean("eyeMode", eyeMode).apply()
    }

    private fun showStatus() {
        val current = link
        // Null entries and an empty PC input status are dropped; the dictation hint takes the
        // place of the tracker hint while it is non-empty.
        status.text = listOfNotNull(
            update?.let { "Update ${it.version} available" },
            "Show the computer's QR code to the camera".takeIf { scanning },
            current?.lastStatus ?: "Scan a computer's QR code to pair",
            current?.pcInputStatus?.ifEmpty { null },
            dictation.hint.ifEmpty { hint },
        ).joinToString("\n")
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_SHORT).show()

    private fun tintModes() {
        icons.forEach { (name, icon) ->
            icon.tint = if (name == (if (eyeMode) "camera" else "gestures")) Color.rgb(181, 163, 255) else Color.rgb(164, 174, 196)
            icon.invalidate()
        }
    }

    private fun tap(name: String) {
        when (name) {
            "gestures", "camera" -> {
                eyeMode = name == "camera"
                // Ends any open drag so it is not left held when tracking switches mode.
                link?.releaseDrag()
                // The trackers belong to the analysis thread, so their reset is queued there
                // rather than run here.
                analysis.execute {
                    hands.reset()
                    eyes.reset()
                }
                save()
                tintModes()
            }
            "scan" -> scanning = !scanning
            "control" -> connect(allowPairing = true)
            "settings" -> settings()
        }
        showStatus()
    }

    private fun settings() {
        val current = profiles.current
        val items = arrayOf(
            "Connection: ${connectionNames[transport.ordinal]}",
            "Computer: ${current?.name ?: "none"}",
            "Rename computer",
            "Forget computer",
            "Test click",
            "Test double click",
            "Movement area",
        )
        // The picked index is the item's position in items, so the when branches must follow that
        // order.
        choose("Settings", items.toList()) { item ->
            when (item) {
                0 -> choose("Connection", connectionNames) {
                    transport = Transport.entries[it]
                    save()
                    connect()
                }
                1 -> choose("Computer", profiles.all.map { it.name }) {
                    // The index refers to profiles.all, the same list the names were drawn from.
                    profiles.select(profiles.all[it].id)
                    save()
                    connect()
                }
                2 -> current?.let(::rename)
                3 -> current?.let {
                    profiles.remove(it.id)
                    save()
                    connect()
                }
                4 -> link?.testClick(1)
                5 -> link?.testClick(2)
                6 -> choose("Movement area", listOf("Mark two corners", "Automatic")) {
                    // Marking starts with no corners; Automatic saves null bounds.
                    if (it == 0) mark(emptyList()) else movementArea(null)
                }
            }
        }
    }

    private fun choose(title: String, names: List<String>, picked: (Int) -> Unit) {
        AlertDialog.Builder(this).setTitle(title).setItems(names.toTypedArray()) { _, which -> picked(which) }.show()
    }

    private fun rename(profile: ComputerProfile) {
        val field = EditText(this).apply { setText(profile.name) }
        AlertDialog.Builder(this).setTitle("Rename computer").setView(field).setNegativeButton("Cancel", null)
            .setPositiveButton("Save") { _, _ ->
                try {
                    profiles.rename(profile.id, field.text.toString())
                    save()
                } catch (_: IllegalArgumentException) {
                    toast("A name needs 1 to 80 characters")
                }
            }.show()
    }

    /**
     * The user marks the hand position for the pointer's top left, then for its bottom right.
     */
    private fun mark(corners: List<Point>) {
        // After two Mark taps the first palm gives left and top and the second gives right and
        // bottom; for example (0.3, 0.2) then (0.7, 0.6) gives MovementBounds(0.3, 0.2, 0.7, 0.6).
        if (corners.size == 2) return movementArea(MovementBounds(corners[0].x, corners[0].y, corners[1].x, corners[1].y))
        AlertDialog.Builder(this)
            .setMessage(if (corners.isEmpty()) "Hold your hand where the pointer's top left should be" else "Now where its bottom right should be")
            .setPositiveButton("Mark") { _, _ -> palm?.let { mark(corners + it) } ?: toast("Show your hand to the camera first") }
            .show()
    }

    private fun movementArea(bounds: MovementBounds?) {
        // Null removes the key, so the next start uses automatic bounds.
        prefs.edit().putString("bounds", bounds?.run { "$left,$top,$right,$bottom" }).apply()
        analysis.execute { hands.pointer.manualBounds = bounds }
    }

    private fun analyze(image: ImageProxy) {
        // The camera image is closed even when conversion throws, so the camera can deliver the
        // next frame.
        val bitmap = try {
            converter.convert(image)
        } finally {
            image.close()
        }
        overlay.imageWidth = bitmap.width
        overlay.imageHeight = bitmap.height
        // While scanning, the trackers and the link get no frame at all.
        if (scanning) return scan(bitmap)
        val now = SystemClock.uptimeMillis()
        val aspect = bitmap.width.toDouble() / bitmap.height
        val current = link
        if (current != null && current.screen != screen) {
            screen = current.screen
            hands.configure(screen)
        }
        // Without a link the gain falls back to 1.0.
        hands.pointer.precisionGain = current?.precisionGain ?: 1.0
        val motion = if (eyeMode) eyeFrame(bitmap, now, aspect) else handFrame(bitmap, now, aspect)
        motion?.let {
            pointer = Point(it.x, it.y)
            current?.offer(it)
        }
        // At most one dictation result is taken per frame and passed to dictation on the UI
        // thread.
        val delivery = current?.outbox?.takeDelivery()
        runOnUiThread {
            dictation.updateDelivery(delivery)
            overlay.invalidate()
            showStatus()
        }
    }

    private fun handFrame(bitmap: Bitmap, now: Long, aspect: Double): Motion? {
        val result = handDetector.detect(BitmapImageBuilder(bitmap).build())
        // Mirrored for the front camera, so that moving the hand right moves the pointer right.
        val found = result.landmarks().map { hand -> hand.map { Point(1.0 - it.x(), it.y().toDouble()) } }
        // A hand with no handedness category gets the label "".
        val labels = result.handedness().map { it.firstOrNull()?.categoryName() ?: "" }
        overlay.faceMode = false
        // The selector picks which detected hand to follow, or returns null when none qualifies.
        val selection = selector.select(found.indices.map { HandObservation(labels[it], centre(found[it])) }, now)
        if (selection == null) {
            overlay.points = emptyList()
            overlay.secondary = emptyList()
            palm = null
            link?.clearMovement()
            zoom.missing(now)
            menu.reset()
            // NaN distances tell the dictation gesture that no hand is present, so a held gesture
            // can end.
            gesture.update(Double.NaN, Double.NaN, false, now)?.let(::dictate)
            hint = hands.gestureHint
            return hands.missing(now)
        }
        // A rebase means the followed hand changed, so a drag is released and tracking state
        // restarts.
        if (selection.rebase) {
            if (hands.dragging) link?.releaseDrag()
            hands.reset()
            menu.reset()
        }
        val hand = found[selection.index]
        // Only the first two hands are considered; the second is whichever of indices 0 and 1 was
        // not selected.
        val other = found.getOrNull(if (selection.index == 0) 1 else 0)
        overlay.points = hand
        overlay.secondary = other.orEmpty()
        val centre = centre(hand)
        palm = centre
        // A finger counts as raised when its tip (8, 12, 16, 20) is farther from the wrist (0)
        // than the joint two below it; in the tests' hand the raised index tip is 0.19 from the
        // wrist against 0.14 for joint 6.
        val raised = listOf(8, 12, 16, 20).map { hand[0].distance(hand[it]) > hand[0].distance(hand[it - 2]) }
        // The knuckle span from 5 to 17 normalises the distances below for hand size and distance
        // from the camera.
        val span = distance(hand[5], hand[17], aspect)
        val motion = hands.update(
            hand[8], hand[4], hand[5], hand[17], now, aspect,
            scrollPose = raised == listOf(true, true, true, false),
            peacePose = raised == listOf(true, true, false, false),
        )
        val zoomed = if (other != null) zoom.update(hand, other, aspect, now) else zoom.missing(now)
        // The menu only sees an open palm when all four fingers are raised.
        val menuOpened = menu.update(raised.all { it }, centre, span, now)
        gesture.update(
            distance(hand[4], hand[12], aspect) / span,
            distance(hand[4], hand[8], aspect) / span,
            found.size == 1 && !hands.pinchHeld,
            now,
        )?.let(::dictate)
        hint = hands.gestureHint
        // A null motion passes through; otherwise the zoom, menu and dictation state ride on the
        // same frame.
        return motion?.copy(
            zoom = zoomed ?: 0.0,
            menu = menuOpened,
            palmSpan = span,
            pinching = hands.pinchHeld,
            dictating = gesture.blocking,
        )
    }

    private fun dictate(action: String) = runOnUiThread { if (action == "start") dictation.start() else dictation.stop() }

    private fun eyeFrame(bitmap: Bitmap, now: Long, aspect: Double): Motion? {
        val result = faceDetector.detect(BitmapImageBuilder(bitmap).build())
        // Face points are not mirrored, unlike hand points.
        val face = result.faceLandmarks().firstOrNull()?.map { Point(it.x().toDouble(), it.y().toDouble()) }
        overlay.faceMode = true
        overlay.points = face.orEmpty()
        overlay.secondary = emptyList()
        if (face == null) {
            eyes.missing(now)
            hint = eyes.hint
            return null
        }
        // Blendshape scores by name; a missing blink score counts as 0.
        val scores = result.faceBlendshapes().orElse(emptyList()).firstOrNull().orEmpty()
            .associate { it.categoryName() to it.score().toDouble() }
        return eyes.update(face, scores["eyeBlinkLeft"] ?: 0.0, scores["eyeBlinkRight"] ?: 0.0, now, aspect)
            .also { hint = eyes.hint }
    }

    private fun scan(bitmap: Bitmap) {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val text = try {
            // A frame without a readable code throws ReaderException and is skipped silently.
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
        } catch (_: ReaderException) {
            return
        }
        // An invalid code shows a toast; a valid code is acted on only if scanning is still on
        // when the UI thread runs the post.
        val pairing = runCatching { Pairing.parse(text) }.getOrNull()
        runOnUiThread {
            if (pairing == null) {
                toast("That QR code is not a computer's pairing code")
            } else if (scanning) {
                scanning = false
                profiles.add(ComputerProfile(pairing.id, pairing.name, text))
                save()
                connect()
            }
        }
    }

    /**
     * Palm centre is the midpoint of the index and pinky knuckles.
     */
    private fun centre(hand: List<Point>) = Point((hand[5].x + hand[17].x) / 2, (hand[5].y + hand[17].y) / 2)

    /**
     * x is scaled by the frame aspect so both axes share one unit; in a 4:3 frame an x gap of 0.3
     * counts as 0.4.
     */
    private fun distance(first: Point, second: Point, aspect: Double) = hypot((first.x - second.x) * aspect, first.y - second.y)

    private companion object {
        // Order matches Transport's ordinals, which both settings and the Connection dialog index
        // by.
        val connectionNames = listOf("Auto", "Wi-Fi", "Bluetooth")
    }
}
