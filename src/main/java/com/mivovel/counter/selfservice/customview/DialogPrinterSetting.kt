/*
 * A non-cancelable, untitled dialog lets the user pick a printer name from the printer_name string
 * array with a NumberPicker, and each change is written at once to Prefs.printerName. onCreate
 * builds the views and pre-selects the stored name. showDialog forces creation before it fills the
 * labels. onClick reports the confirm and info buttons to the constructor's listener as "" or
 * "checkInfo".
 */
package com.mivovel.counter.selfservice.customview

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.NumberPicker
import android.widget.TextView

import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.manager.Prefs
import com.thekhaeng.pushdownanim.PushDownAnim

class DialogPrinterSetting(
    context: Context,
    private val listener: (String) -> Unit
) : Dialog(context), View.OnClickListener {
    /**
     * Prefs is created on first use, which happens when onCreate reads the stored printer name in
     * its loop.
     */
    private val prefs: Prefs by lazy {
        Prefs(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        this.setContentView(R.layout.custom_dialog_setting_printer)
        // Clears the default window background so only the layout's own drawing shows, and
        // stretches the dialog across the full width while its height follows its content.
        this.window!!.let {
            it.decorView.setBackgroundResource(android.R.color.transparent)
            it.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        this.setCancelable(false)
        val arrayPrinter: Array<String> = context.resources.getStringArray(R.array.printer_name)
        // Finds the stored printer's position in the array. The last match wins, and 0 is kept
        // when the name is not found. For example, with [A, B, C] and "B" stored, indexArray
        // becomes 1; with "D" stored, the picker starts on A.
        var indexArray = 0
        val size = arrayPrinter.size
        for (i in 0 until size) {
            val name: String = arrayPrinter[i]
            if (name == prefs.printerName) {
                indexArray = i
            }
        }
        PushDownAnim.setPushDownAnimTo(
            findViewById<View>(R.id.btnConfirm),
            findViewById<View>(R.id.imageClose),
            findViewById<View>(R.id.btnInfo)
        ).setScale(PushDownAnim.MODE_SCALE, 0.77f)
        findViewById<ImageView>(R.id.imageClose).setOnClickListener(this)
        findViewById<View>(R.id.btnConfirm).setOnClickListener(this)
        findViewById<View>(R.id.btnInfo).setOnClickListener(this)

        val numberPicker: NumberPicker = findViewById(R.id.printerNamePicker)
        numberPicker.minValue = 0
        // The picker's range matches the array's indices, so the value it reports can index
        // arrayPrinter directly.
        numberPicker.maxValue = arrayPrinter.size - 1
        numberPicker.displayedValues = arrayPrinter
        numberPicker.wrapSelectorWheel = true
        numberPicker.value = indexArray
        // The choice is saved while scrolling, not on confirm, so closing with imageClose still
        // keeps the new printer. The write is skipped when the picked name already equals the
        // stored one.
        findViewById<NumberPicker>(R.id.printerNamePicker).setOnValueChangedListener { picker, oldVal, newVal ->
            if (arrayPrinter[newVal] != prefs.printerName)
                prefs.printerName = arrayPrinter[newVal]
        }
    }

    fun showDialog(listener: () -> Unit) {
        // Runs onCreate first when the dialog was never shown, so setText finds its views.
        create()
        setText()
        super.show()
    }

    private fun setText() {
        findViewById<TextView>(R.id.titleSetting).text =
            context.getText(R.string.title_setting_printer)
        findViewById<TextView>(R.id.txtLeft1).text =
            context.getText(R.string.txt_printer)
        findViewById<TextView>(R.id.txtPrint).text = context.getText(R.string.txt_bixolon)
        findViewById<TextView>(R.id.txtTitleModelPrinter).text =
            context.getText(R.string.txt_model)
        findViewById<Button>(R.id.btnConfirm).text =
            context.getText(R.string.txt_confirm)
    }

    /**
     * Close dismisses without calling the listener, and confirm reports "" and then dismisses.
     * Info reports "checkInfo" and leaves the dialog open.
     */
    override fun onClick(view: View) {
        if (view == findViewById<View>(R.id.imageClose)) {
            dismiss()
        } else if (view == findViewById<View>(R.id.btnConfirm)) {
            listener("")
            dismiss()
        } else if (view == findViewById<View>(R.id.btnInfo)) {
            listener("checkInfo")
        }
    }


}
