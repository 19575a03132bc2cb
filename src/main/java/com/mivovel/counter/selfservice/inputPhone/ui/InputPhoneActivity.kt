/*
 * Shows a numeric keypad where a customer types a phone number, then stores it in Prefs and opens
 * the service-selection screen, or stores an empty number when the skip view is tapped. A single
 * click listener sends every keypad and navigation view through onClick. A flag stops repeated
 * navigation taps until onResume clears it when the screen comes back. The language bottom sheet
 * is built in onCreate, and closeChangeLanguageDialog closes it and re-applies strings through
 * Restring; onResume also re-applies the stored locale on every return.
 */
package com.mivovel.counter.selfservice.inputPhone.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.ContentFrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.b3nedikt.restring.Restring
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.inputPhone.presenter.InputPhoneContractor
import com.mivovel.counter.selfservice.manager.APP_LOCALES
import com.mivovel.counter.selfservice.manager.BaseActivity
import com.mivovel.counter.selfservice.manager.ImageFile
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.model.LstLanguage
import com.mivovel.counter.selfservice.selectlanguage.ui.SelectLanguageActivity
import com.mivovel.counter.selfservice.selectservice.ui.SelectServiceActivity
import com.mivovel.self.inside.customview.HeaderView
import com.mivovel.counter.selfservice.inputPhone.adapter.InputPhoneChangeLanguageAdapter
import com.thekhaeng.pushdownanim.PushDownAnim
import kotlinx.android.synthetic.main.activity_input_phone.*

import java.util.Locale

class InputPhoneActivity : BaseActivity(), InputPhoneContractor.View, View.OnClickListener {

    private val prefs by lazy { Prefs(this) }
    private var headerView: HeaderView? = null

    var bottomChangeLanguageSheetView: View? = null
    val mInputPhoneChangeLanguageAdapter: InputPhoneChangeLanguageAdapter = InputPhoneChangeLanguageAdapter(this)
    var btChangeLanguageDialog: BottomSheetDialog? = null
    val imageFile = ImageFile()

    /**
     * Set on the first OK, skip or language tap so later taps do nothing while the next activity
     * opens; only onResume sets it back to false.
     */
    private var isClickPrintQueue: Boolean = false
    /**
     * The dialog cancel, label update, locale switch and rewording run 300 ms later on a Handler,
     * but the font path is set at once. A stored language code of "ja" picks the Sawarabi font and
     * any other code picks RSU. The label reads the language already in prefs, and index must lie
     * within APP_LOCALES when the delayed block runs.
     */
    override fun closeChangeLanguageDialog(index: Int) {
        Handler().postDelayed({
            btChangeLanguageDialog!!.cancel()
            findViewById<TextView>(R.id.languageTextView).text = prefs.lstLanguage?.language_name
            Restring.setLocale(APP_LOCALES[index])
            // The content view is cast to ContentFrameLayout so Restring.reword can walk the whole
            // layout and swap in strings for the new locale.
            val rootView = window.decorView.findViewById<View>(android.R.id.content) as ContentFrameLayout
            Restring.reword(rootView)
        }, 300)

        if (prefs.lstLanguage?.language_code == "ja") {
            prefs.fontPath = "fonts/SawarabiGothic-Regular.ttf"
        } else {
            prefs.fontPath = "fonts/RSU_Regular.ttf"
        }
    }

    /**
     * Appends one digit to the shown text with no length limit, so "08" plus "1" gives "081".
     */
    fun addPhoneNumber(number: String) {
        phoneTextView.text = phoneTextView.text.toString() + number
    }

    /**
     * Drops the last character, so "081" becomes "08"; an empty field is left as it is.
     */
    fun deletePhoneNumber() {
        if (phoneTextView.text.isNotEmpty()) {
            phoneTextView.text = phoneTextView.text.subSequence(0, phoneTextView.text.length -1).toString()
        }
    }

    override fun onClick(v: View?) {
        if (v == okButton) {
            if (!isClickPrintQueue) {
                // Only a field that differs from "" is saved to prefs and leads on to service
                // selection.
                if (phoneTextView.text != "") {
                    isClickPrintQueue = true
                    prefs.phoneNumber = phoneTextView.text.toString()
                    val intent = Intent(this, SelectServiceActivity::class.java)
                    nextActivity(intent, 0)
                }
            }
        } else if (v == nextLinearLayout) {
            if (!isClickPrintQueue) {
                isClickPrintQueue = true
                // Skipping clears any phone number saved earlier, so the next screen sees an empty
                // string.
                prefs.phoneNumber = ""
                val intent = Intent(this, SelectServiceActivity::class.java)
                nextActivity(intent, 0)
            }
        } else if (v == b1Button) {
            addPhoneNumber("1")
        } else if (v == b2Button) {
            addPhoneNumber("2")
        } else if (v == b3Button) {
            addPhoneNumber("3")
        } else if (v == b4Button) {
            addPhoneNumber("4")
        } else if (v == b5Button) {
            addPhoneNumber("5")
        } else if (v == b6Button) {
            addPhoneNumber("6")
        } else if (v == b7Button) {
            addPhoneNumber("7")
        } else if (v == b8Button) {
            addPhoneNumber("8")
        } else if (v == b9Button) {
            addPhoneNumber("9")
        } else if (v == b0Button) {
            addPhoneNumber("0")
        } else if (v == deleteImageView) {
            deletePhoneNumber()
        } else if (v == selectLanguageLinearLayoutInput) {
            if (!isClickPrintQueue) {
                isClickPrintQueue = true
                val intent = Intent(this, SelectLanguageActivity::class.java)
                nextActivity(intent, 0)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_input_phone)
        // Every tappable view shrinks to 89% while pressed.
        PushDownAnim.setPushDownAnimTo(okButton, nextLinearLayout, b1Button, b2Button, b3Button, b4Button, b5Button, b6Button, b7Button, b8Button, b9Button, b0Button, deleteImageView, selectLanguageLinearLayoutInput).setScale(PushDownAnim.MODE_SCALE, 0.89f)

        okButton.setOnClickListener(this)
        nextLinearLayout.setOnClickListener(this)
        b1Button.setOnClickListener(this)
        b2Button.setOnClickListener(this)
        b3Button.setOnClickListener(this)
        b4Button.setOnClickListener(this)
        b5Button.setOnClickListener(this)
        b6Button.setOnClickListener(this)
        b7Button.setOnClickListener(this)
        b8Button.setOnClickListener(this)
        b9Button.setOnClickListener(this)
        b0Button.setOnClickListener(this)
        deleteImageView.setOnClickListener(this)

        selectLanguageLinearLayoutInput.setOnClickListener(this)

        setDialogSelectLanguage()

        // The OK button background is a layer list whose gradient layer takes the counter's
        // main_color. That value must be a string Color.parseColor accepts, such as "#D32F2F";
        // otherwise the call throws.
        val mDrawableApp = ContextCompat.getDrawable(this, R.drawable.bg_red_radius_100)
        val layer = mDrawableApp as LayerDrawable
        val gradientDrawable = layer.findDrawableByLayerId(R.id.bg_red_radius) as GradientDrawable
        gradientDrawable.setColor(Color.parseColor(prefs.serviceCounterDetailResponse?.detail?.main_color))
        okButton.background = layer

        // The logo bitmap comes from ImageFile and is shown above the keypad.
        val logoShop: Bitmap = imageFile.LogoPrinterBitmap()
        logoPhoneImageView.setImageBitmap(logoShop)

        // set headerView
        headerView = findViewById(R.id.header)
        headerView?.setBoardDetail()

    }

    /**
     * Builds the language list from languageResponse, keeping only entries whose language_code
     * also appears in languageMaster. For example, a response of th, en and ja against a master of
     * th and en gives the adapter th and en. Both lists must be present because of the non-null
     * assertions. The list is then placed in a bottom sheet with a RecyclerView and a cancel icon.
     */
    fun setDialogSelectLanguage() {
        languageTextViewInput.text = prefs.lstLanguage?.language_name
        val listLanguageFromResponse: MutableList<LstLanguage>?
        listLanguageFromResponse = prefs.languageResponse?.lstLanguage?.filter { language ->
            prefs.languageMaster?.lstLanguage?.toMutableList()!!.any {
                it.language_code == language.language_code
            }
        }?.toMutableList()
        mInputPhoneChangeLanguageAdapter.items = listLanguageFromResponse!!
        mInputPhoneChangeLanguageAdapter.notifyDataSetChanged()
        bottomChangeLanguageSheetView = layoutInflater.inflate(R.layout.view_select_language_bottom_sheet, null)
        btChangeLanguageDialog = BottomSheetDialog(this, R.style.SheetDialog)
        btChangeLanguageDialog!!.setContentView(bottomChangeLanguageSheetView)

        btChangeLanguageDialog!!.findViewById<RecyclerView>(R.id.buttonSheetRecyclerView)!!.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = mInputPhoneChangeLanguageAdapter
        }

        btChangeLanguageDialog!!.findViewById<ImageView>(R.id.cancelImageView)!!.setOnClickListener { _ ->
            btChangeLanguageDialog!!.cancel()
        }
    }

    /**
     * This runs on each return to the screen, for example after SelectLanguageActivity, and
     * re-applies the stored language code so a change made there shows here. Unlike
     * closeChangeLanguageDialog, it builds the Locale from the code and not from APP_LOCALES.
     */
    override fun onResume() {
        super.onResume()

        val lang = prefs.lstLanguage!!.language_code
        Restring.setLocale(Locale(lang))
        val rootView = window.decorView.findViewById<View>(android.R.id.content) as ContentFrameLayout
        Restring.reword(rootView)

        languageTextViewInput.text = prefs.lstLanguage?.language_name

        // Clearing the flag here lets the buttons navigate again once the user comes back to this
        // screen.
        isClickPrintQueue = false
    }
}
