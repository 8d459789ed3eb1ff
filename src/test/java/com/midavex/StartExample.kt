package com.midavex

import android.Manifest
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The README's start example, run by its own command and not with the tests: it starts the app
 * under Robolectric, its host here, and prints what the app shows. When the companion stand-in
 * has written its QR text to target/companion-qr.txt, the app pairs with it through its own scan,
 * from a camera frame that shows that QR code.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.BLUETOOTH_CONNECT)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = controller.get()
        println("App shows:\n${app.status()}\n")
        val qr = File("target/companion-qr.txt")
        if (qr.exists()) {
            app.tap("Pair")
            println("After tapping Pair:\n${app.status()}\n")
            androidx.camera.lifecycle.ProcessCameraProvider.getInstance(app).get().deliver(qrFrame(qr.readText()))
            eventually { app.link?.lastStatus?.startsWith("Connected") == true || app.link?.lastStatus?.endsWith("retrying") == true }
            settle(100)
            println("After the QR frame:\n${app.status()}\n")
        }
        controller.pause().stop().destroy()
    }
}
