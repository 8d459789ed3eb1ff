// Stand-in for androidx.activity's ComponentActivity, which no registry here serves: an Activity
// that is a LifecycleOwner, as CameraX's binding needs; the stand-in camera only reads its state.
package androidx.activity

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner

open class ComponentActivity : Activity(), LifecycleOwner {
    override val lifecycle: Lifecycle = object : Lifecycle() {
        override val currentState get() = if (isDestroyed) State.DESTROYED else State.CREATED
        override fun addObserver(observer: LifecycleObserver) = Unit
        override fun removeObserver(observer: LifecycleObserver) = Unit
    }
}
