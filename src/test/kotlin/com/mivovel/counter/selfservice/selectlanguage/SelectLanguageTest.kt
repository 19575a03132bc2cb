/*
 * Tests the language picker as it is opened from the phone screen. It lists the master languages
 * with the saved one preselected and draws the counter colours. Scrolling the wheel previews a
 * language by rewording strings such as app_ok, while the saved choice in Prefs changes only on
 * next. Cancel brings the saved language back, and both buttons finish the screen. Each test logs
 * in first so that Prefs holds the language list and the saved choice.
 */
package com.mivovel.counter.selfservice.selectlanguage

import android.graphics.Color
import android.os.Looper.getMainLooper


import com.mivovel.counter.selfservice.Kiosk
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.inputPhone.ui.InputPhoneActivity
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.model.LstLanguage
import com.mivovel.counter.selfservice.selectlanguage.ui.SelectLanguageActivity

import kotlinx.android.synthetic.main.activity_input_phone.*
import kotlinx.android.synthetic.main.activity_select_language.*


import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode gives the wheel a real measured height, which scrollUpOne needs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelectLanguageTest {
    @get:Rule
    val kiosk = Kiosk()
    private lateinit var prefs: Prefs

    @Before
    fun setUp() {
        Kiosk.login("1234")
        prefs = Kiosk.prefs
    }

    /** Opens the picker from the phone screen, as a user does. */
    private fun open(): SelectLanguageActivity {
        // The picker is built from the intent the phone screen actually started, so it receives
        // the same extras a user's tap would send.
        val phone = Robolectric.buildActivity(InputPhoneActivity::class.java).setup().get()
        phone.selectLanguageLinearLayoutInput.performClick()
        val picker = Robolectric.buildActivity(SelectLanguageActivity::class.java,
            shadowOf(phone).nextStartedActivity).setup().get()
        // Runs the posted work, so the initial selection and colours are applied before the
        // assertions.
        shadowOf(getMainLooper()).idle()
        return picker
    }

    /** Drags the wheel down one row, to the language above. */
    private fun SelectLanguageActivity.scrollUpOne() {
        assertTrue(numberpicker.height > 0)
        // Scrolling by a third of the wheel's height moves it by one row.
        numberpicker.scrollBy(0, numberpicker.height / 3)
    }

    private fun SelectLanguageActivity.ok() = getString(R.string.app_ok)

    @Test
    fun listsMasterWithSavedLanguageAndCounterColours() {
        val screen = open()
        assertArrayEquals(arrayOf("English", "ไทย"), screen.numberpicker.displayedValues)
        // Index 1 is "ไทย", the saved language.
        assertEquals(1, screen.numberpicker.value)
        assertEquals(Color.parseColor("#1E88E5"), screen.selectLanguage1.currentTextColor)
        // The first label takes the counter's accent colour and the second is white.
        assertEquals(Color.parseColor("#FFFFFF"), screen.selectLanguage2.currentTextColor)
    }

    @Test
    fun scrollingPreviewsAndNextSavesShownLanguage() {
        val screen = open()
        assertEquals("ตกลง", screen.ok())
        screen.scrollUpOne()
        assertEquals(0, screen.numberpicker.value)
        // The preview rewords app_ok at once, while the saved language stays th until next is
        // pressed.
        assertEquals("OK", screen.ok())
        assertEquals("th", prefs.lstLanguage!!.language_code)
        screen.nextImageButton.performClick()
        // LstLanguage is compared by value, so both the code and the name must match.
        assertEquals(LstLanguage("en", "English"), prefs.lstLanguage)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun cancelRestoresSavedLanguage() {
        val screen = open()
        screen.scrollUpOne()
        assertEquals("OK", screen.ok())
        screen.cancelLinearLayout.performClick()
        // Cancel rewords the screen back to the saved language.
        assertEquals("ตกลง", screen.ok())
        assertEquals("th", prefs.lstLanguage!!.language_code)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun pickerStartsFromSavedLanguage() {
        // next without scrolling keeps the saved language
        open().nextImageButton.performClick()
        assertEquals(LstLanguage("th", "ไทย"), prefs.lstLanguage)
        // a saved language the master lacks preselects the first one
        prefs.lstLanguage = LstLanguage("ja", "日本語")
        // A saved code that is not in the master falls back to index 0.
        assertEquals(0, open().numberpicker.value)
    }
}
