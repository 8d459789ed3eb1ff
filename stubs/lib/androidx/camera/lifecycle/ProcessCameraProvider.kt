// Stand-in for CameraX's ProcessCameraProvider, which no registry here serves, and for the camera
// device: there is no camera, so a frame reaches the bound analyzer only when a run hands one to
// deliver(), which CameraX lacks.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Future

class ProcessCameraProvider private constructor() {
    @Volatile private var bound: Pair<LifecycleOwner, ImageAnalysis>? = null

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, analysis: ImageAnalysis) {
        bound = owner to analysis
    }

    fun unbindAll() {
        bound = null
    }

    /**
     * Hands an RGBA frame to the bound analyzer on its executor and waits until the analyzer
     * returns; false when nothing live is bound for RGBA frames.
     */
    fun deliver(image: ImageProxy): Boolean {
        val (owner, analysis) = bound ?: return false
        val (executor, analyzer) = analysis.analyzer ?: return false
        if (owner.lifecycle.currentState == Lifecycle.State.DESTROYED ||
            analysis.outputImageFormat != ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888
        ) return false
        val done = CountDownLatch(1)
        executor.execute {
            try {
                analyzer.analyze(image)
            } finally {
                done.countDown()
            }
        }
        done.await()
        return true
    }

    companion object {
        private val instance = ProcessCameraProvider()

        fun getInstance(context: Context): Future<ProcessCameraProvider> = CompletableFuture.completedFuture(instance)
    }
}
