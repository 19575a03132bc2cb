// Stand-in for the Toasty library (es.dmoral.toasty), which no registry serves. Own code, written
// from this app's callers: an error toast is a plain Toast with the message; no icon is drawn.
package es.dmoral.toasty

import android.content.Context
import android.widget.Toast

object Toasty {

    @Suppress("UNUSED_PARAMETER")
    fun error(context: Context, message: CharSequence, duration: Int, withIcon: Boolean): Toast =
        Toast.makeText(context, message, duration)
}
