// Stand-in for CameraX's ImageProxy, which no registry here serves: only the members that the app
// calls. RgbaImage, which CameraX lacks, builds an RGBA frame from bytes for the camera stand-in.
package androidx.camera.core

import java.nio.ByteBuffer

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
    val imageInfo: ImageInfo

    interface PlaneProxy {
        val buffer: ByteBuffer
        val pixelStride: Int
        val rowStride: Int
    }
}

/**
 * An RGBA_8888 frame of rows rowStride bytes apart, as a camera hands it over.
 */
class RgbaImage(
    override val width: Int,
    override val height: Int,
    bytes: ByteArray,
    rowStride: Int = width * 4,
    rotation: Int = 0,
) : ImageProxy {
    override val planes: Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
        override val buffer: ByteBuffer = ByteBuffer.wrap(bytes)
        override val pixelStride = 4
        override val rowStride = rowStride
    })
    override val imageInfo = object : ImageInfo {
        override val rotationDegrees = rotation
    }

    override fun close() = Unit
}
