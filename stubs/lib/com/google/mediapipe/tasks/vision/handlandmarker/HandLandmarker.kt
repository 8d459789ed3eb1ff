// Stand-in for MediaPipe's HandLandmarker, which no registry here serves and whose model can't
// run here: it computes nothing from the image. detect() returns the results that a run handed
// to queue() (which MediaPipe lacks), in order, and no hands otherwise.
package com.google.mediapipe.tasks.vision.handlandmarker

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.components.containers.Category
import com.google.mediapipe.tasks.components.containers.NormalizedLandmark
import com.google.mediapipe.tasks.core.BaseOptions
import java.util.concurrent.ConcurrentLinkedQueue

class HandLandmarkerResult(
    private val landmarks: List<List<NormalizedLandmark>>,
    private val handedness: List<List<Category>>,
) {
    fun landmarks() = landmarks
    fun handedness() = handedness
}

class HandLandmarker private constructor(private val options: HandLandmarkerOptions) : AutoCloseable {
    fun detect(image: MPImage): HandLandmarkerResult {
        val result = results.poll() ?: return HandLandmarkerResult(emptyList(), emptyList())
        val hands = minOf(result.landmarks().size, options.numHands)
        return HandLandmarkerResult(result.landmarks().take(hands), result.handedness().take(hands))
    }

    override fun close() = Unit

    class HandLandmarkerOptions private constructor(val numHands: Int) {
        class Builder {
            private var hands = 1

            fun setBaseOptions(options: BaseOptions) = this

            fun setNumHands(hands: Int) = apply { this.hands = hands }

            fun build() = HandLandmarkerOptions(hands)
        }

        companion object {
            fun builder() = Builder()
        }
    }

    companion object {
        private val results = ConcurrentLinkedQueue<HandLandmarkerResult>()

        fun createFromOptions(context: Context, options: HandLandmarkerOptions) = HandLandmarker(options)

        fun queue(result: HandLandmarkerResult) {
            results += result
        }
    }
}
