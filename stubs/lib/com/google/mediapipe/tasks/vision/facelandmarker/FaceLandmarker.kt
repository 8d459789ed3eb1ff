// Stand-in for MediaPipe's FaceLandmarker, which no registry here serves and whose model can't
// run here: it computes nothing from the image. detect() returns the results that a run handed
// to queue() (which MediaPipe lacks), in order, and no face otherwise.
package com.google.mediapipe.tasks.vision.facelandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import java.util.Optional
import java.util.concurrent.ConcurrentLinkedQueue

class FaceLandmarkerResult(
    private val faceLandmarks: List<List<NormalizedLandmark>>,
    private val faceBlendshapes: List<List<Category>>,
) {
    fun faceLandmarks() = faceLandmarks
    fun faceBlendshapes(): Optional<List<List<Category>>> = Optional.of(faceBlendshapes)
}

class FaceLandmarker private constructor(private val options: FaceLandmarkerOptions) : AutoCloseable {
    fun detect(image: MPImage): FaceLandmarkerResult {
        val result = results.poll() ?: return FaceLandmarkerResult(emptyList(), emptyList())
        return FaceLandmarkerResult(result.faceLandmarks(), if (options.blendshapes) result.faceBlendshapes().get() else emptyList())
    }

    override fun close() = Unit

    class FaceLandmarkerOptions private constructor(val blendshapes: Boolean) {
        class Builder {
            private var blendshapes = false

            fun setBaseOptions(options: BaseOptions) = this

            fun setOutputFaceBlendshapes(output: Boolean) = apply { blendshapes = output }

            fun build() = FaceLandmarkerOptions(blendshapes)
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        private val results = ConcurrentLinkedQueue<FaceLandmarkerResult>()

        fun createFromOptions(context: Context, options: FaceLandmarkerOptions) = FaceLandmarker(options)

        fun queue(result: FaceLandmarkerResult) {
            results += result
        }
    }
}
