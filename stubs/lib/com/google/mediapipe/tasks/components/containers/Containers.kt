// Stand-in for MediaPipe's result containers, which no registry here serves: only the members
// that the app calls, and create() as MediaPipe has it.
package com.google.mediapipe.tasks.components.containers

class NormalizedLandmark private constructor(private val x: Float, private val y: Float, private val z: Float) {
    fun x() = x
    fun y() = y

    companion object {
        fun create(x: Float, y: Float, z: Float) = NormalizedLandmark(x, y, z)
    }
}

class Category private constructor(private val score: Float, private val name: String) {
    fun score() = score
    fun categoryName() = name

    companion object {
        fun create(score: Float, index: Int, categoryName: String, displayName: String) = Category(score, categoryName)
    }
}
