// Stand-in for androidx.core's ContextCompat, which no registry here serves: only the members
// that the app calls, handed on to the Android framework.
package androidx.core.content

import android.content.Context

object ContextCompat {
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
