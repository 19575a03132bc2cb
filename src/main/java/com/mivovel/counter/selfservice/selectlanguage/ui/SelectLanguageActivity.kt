/*
 * Lets the user choose a display language from a wheel picker and previews each choice live by
 * switching the Restring locale and re-wording the on-screen views. onResume reads the saved
 * language and the language list from Prefs. It fills the picker with the language names, selects
 * the saved one, and colors the headings with the counter detail's main and secondary colors. A
 * picked value stays in languageCode and languageName until the next button stores it in Prefs,
 * while cancel restores the saved locale before finishing. The picker index is used both into the
 * language list and into APP_LOCALES, so the two must be in the same order.
 */
package com.mivovel.counter.selfservice.selectlanguage.ui

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.NumberPicker
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.ContentFrameLayout
import com.b3nedikt.restring.Restring
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.manager.APP_LOCALES
import com.mivovel.counter.selfservice.manager.BaseActivity
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.model.LstLanguage
import com.mivovel.self.inside.customview.HeaderView
import com.thekhaeng.pushdownanim.PushDownAnim
import kotlinx.android.synthetic.main.activity_select_language.*
import java.util.Locale

class SelectLanguageActivity : BaseActivity(), View.OnClickListener {

    /**
     * This is the working selection. It is reset from the saved language on every resume, updated
     * by the picker, and persisted only when next is pressed.
     */
    var languageCode = ""
    var languageName = ""
    private var headerView: HeaderView? = null
    private val prefs by lazy { Prefs(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_language)
        findViewById<ImageButton>(R.id.nextImageButton).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.cancelLinearLayout).setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()

        val viewGroup = window.decorView.findViewById<ContentFrameLayout>(android.R.id.content)
        Restring.reword(viewGroup)

        // headerView is only assigned near the end of onResume, so this call does nothing on the
        // first resume and refreshes the header on later ones.
        headerView?.setBoardDetail()

        // Both lookups throw if no language has been saved in Prefs yet.
        languageCode = prefs.lstLanguage!!.language_code
        languageName = prefs.lstLanguage!!.language_name

        // Color.parseColor throws if the stored color is missing or not a valid color string.
        findViewById<TextView>(R.id.selectLanguage1).setTextColor(Color.parseColor(prefs.serviceCounterDetailResponse?.detail?.main_color))
        findViewById<TextView>(R.id.selectLanguage2).setTextColor(Color.parseColor(prefs.serviceCounterDetailResponse?.detail?.secondary_color))
        val gd = GradientDrawable()
        gd.setColor(Color.parseColor(prefs.serviceCounterDetailResponse?.detail?.main_color))
        gd.setShape(GradientDrawable.OVAL)
        PushDownAnim.setPushDownAnimTo(findViewById(R.id.nextImageButton), findViewById<RelativeLayout>(R.id.cancelLinearLayout)).setScale(PushDownAnim.MODE_SCALE, 0.89f)

        // If the saved code is not in the list, the wheel starts at index 0. For example, with the
        // list [A, B, C] and saved code B, defValue ends as 1.
        var defValue = 0
        val languageNames = ArrayList<String>()
        val languageItem = prefs.languageMaster?.lstLanguage!!.toMutableList()
        languageItem.forEachIndexed { i, lstLanguage ->
            languageNames.add(lstLanguage.language_name)
            if (lstLanguage.language_code == prefs.lstLanguage!!.language_code) {
                defValue = i
            }
        }
        val displayedValues = languageNames.toTypedArray()
        numberpicker.minValue = 0
        // With three languages the wheel spans 0..2, and wrapping lets it roll from the last entry
        // back to the first.
        numberpicker.maxValue = displayedValues.size - 1
        numberpicker.displayedValues = displayedValues
        numberpicker.wrapSelectorWheel = true
        numberpicker.value = defValue

        // newVal indexes both languageItem and APP_LOCALES, then the content is re-worded so the
        // preview shows at once.
        numberpicker.setOnValueChangedListener { _, _, newVal ->
            languageCode = languageItem[newVal].language_code
            languageName = languageItem[newVal].language_name
            Restring.setLocale(APP_LOCALES[newVal])
            val viewGroup2 = window.decorView.findViewById<ContentFrameLayout>(android.R.id.content)
            Restring.reword(viewGroup2)
        }
        headerView = findViewById(R.id.header)
        headerView?.setBoardDetail()
        setDividerColor(numberpicker)
    }

    override fun onClick(v: View?) {
        // The clicked view is matched by identity against a fresh lookup of each button.
        if (v == findViewById<ImageButton>(R.id.nextImageButton)) {
            prefs.lstLanguage = LstLanguage(languageCode, languageName)
            finish()
        } else if (v == findViewById<RelativeLayout>(R.id.cancelLinearLayout)) {
            // Undoes any previewed locale by switching back to the language still stored in Prefs.
            Restring.setLocale(Locale(prefs.lstLanguage!!.language_code))
            val viewGroup = window.decorView.findViewById<ContentFrameLayout>(android.R.id.content)
            Restring.reword(viewGroup)
            finish()
        }
    }

    // Hides the picker's selection divider by clearing its private drawable field via reflection
    private fun setDividerColor(picker: NumberPicker) {
        val pickerFields = NumberPicker::class.java.declaredFields
        // If no field has that name, the loop finishes without changing the picker. Setting the
        // drawable to null leaves the picker with no divider to draw.
        for (pf in pickerFields) {
            if (pf.name == "mSelectionDivider") {
                pf.isAccessible = true
                try {
                    pf.set(picker, null)
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }

                break
            }
        }
    }
}
