// Stand-in for CameraX's ImageAnalysis and CameraSelector, which no registry here serves: only
// the members that the app calls. The stand-in camera (ProcessCameraProvider) feeds it.
package androidx.camera.core

import java.util.concurrent.Executor

class CameraSelector private constructor() {
    companion object {
        val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}

class ImageAnalysis private constructor(val outputImageFormat: Int) {
    internal var analyzer: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzer = executor to analyzer
    }

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        private var format = OUTPUT_IMAGE_FORMAT_YUV_420_888

        // The stand-in camera has no queue: it hands over one frame at a time, the latest.
        fun setBackpressureStrategy(strategy: Int) = this

        fun setOutputImageFormat(format: Int) = apply { this.format = format }

        fun build() = ImageAnalysis(format)
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        const val OUTPUT_IMAGE_FORMAT_YUV_420_888 = 1
        const val OUTPUT_IMAGE_FORMAT_RGBA_8888 = 2
    }
}
