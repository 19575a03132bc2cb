// Stand-in for the PushDownAnim library (com.thekhaeng.pushdownanim), which no registry serves.
// Own code, written from this app's callers: a pressed view shrinks to the given scale and comes
// back on release; the touch listener returns false, so clicks still reach the view.
package com.thekhaeng.pushdownanim

import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.View

object PushDownAnim {

    /** The only mode the app uses: the scale is a factor of the view's size. */
    const val MODE_SCALE = 0

    /** Null views (a lookup that found nothing) are left out. */
    fun setPushDownAnimTo(vararg views: View?): Builder = Builder(views.filterNotNull())

    class Builder(private val views: List<View>) {

        @SuppressLint("ClickableViewAccessibility")
        @Suppress("UNUSED_PARAMETER")
        fun setScale(mode: Int, scale: Float): Builder {
            // MODE_SCALE is the only mode: the scale is used as given.
            views.forEach { view ->
                view.setOnTouchListener { v, event ->
                    when (event.actionMasked) {
                        // A view that takes no clicks gets no up event, so it is not shrunk.
                        MotionEvent.ACTION_DOWN -> if (v.isClickable) setViewScale(v, scale)
                        MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> setViewScale(v, 1f)
                    }
                    false
                }
            }
            return this
        }

        private fun setViewScale(view: View, scale: Float) {
            view.scaleX = scale
            view.scaleY = scale
        }
    }
}
