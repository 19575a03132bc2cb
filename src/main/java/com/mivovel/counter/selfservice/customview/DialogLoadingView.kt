package com.mivovel.counter.selfservice.customview

import android.app.Dialog
import android.content.Context

import com.mivovel.counter.selfservice.R

/**
 * Loading dialog shown while a queue is submitted and printed; cancelling it runs the listener.
 */
class DialogLoadingView(context: Context) : Dialog(context) {

    init {
        setContentView(R.layout.custom_dialog_loading)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        setCanceledOnTouchOutside(false)
    }

    fun showDialog(listener: () -> Unit) {
        setOnCancelListener { listener() }
        show()
    }
}
