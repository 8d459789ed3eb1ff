// Stand-in for MediaPipe's BaseOptions, which no registry here serves: only the members that the
// app calls. The stand-in detectors load no model.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String) {
    class Builder {
        private var path = ""

        fun setModelAssetPath(path: String) = apply { this.path = path }

        fun build() = BaseOptions(path)
    }

    companion object {
        fun builder() = Builder()
    }
}
