/*
 * Tests the phone-entry screen under Robolectric with native graphics. Each test reaches the
 * screen by logging in through the Kiosk rule with PIN 1234 and building the activity from the
 * intent that login started. Tests tap views with performClick and then check one of three things:
 * the text on screen, the values Prefs holds, or the class name of the activity the screen started
 * next. The controller is kept so a test can pause and resume the screen. Resuming clears the
 * guard against double taps and shows a language chosen elsewhere.
 */
package com.mivovel.counter.selfservice.inputPhone

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View

import com.mivovel.counter.selfservice.Kiosk
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.inputPhone.ui.InputPhoneActivity
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.selectlanguage.ui.SelectLanguageActivity
import com.mivovel.counter.selfservice.selectservice.ui.SelectServiceActivity

import kotlinx.android.synthetic.main.activity_input_phone.*
import kotlinx.android.synthetic.main.layout_header.*


import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InputPhoneTest {
    @get:Rule
    val kiosk = Kiosk()
    private lateinit var controller: ActivityController<InputPhoneActivity>
    private lateinit var screen: InputPhoneActivity
    /**
     * A custom getter builds a new Prefs from the current screen on every read, so it must not be
     * used before setUp assigns screen.
     */
    private val prefs get() = Prefs(screen)

    @Before
    fun setUp() {
        // PIN 1234 is the login that leads to phone entry. The assertion stops setup early if
        // login started any other screen.
        val next = shadowOf(Kiosk.login("1234")).nextStartedActivity
        assertEquals(InputPhoneActivity::class.java.name, next.component!!.className)
        // setup() takes the activity through create, start and resume, so its views are bound and
        // clickable. Passing the login intent keeps whatever that intent carries.
        controller = Robolectric.buildActivity(InputPhoneActivity::class.java, next).setup()
        screen = controller.get()
    }

    /**
     * Views are clicked one after another in argument order, which the digit and delete tests rely
     * on.
     */
    private fun tap(vararg views: View) = views.forEach { it.performClick() }

    /**
     * nextStartedActivity removes the intent it returns, so each call consumes one start. Null
     * means nothing was started since the last call.
     */
    private fun started(): String? = shadowOf(screen).nextStartedActivity?.component?.className

    @Test
    fun headerAndLogoShow() {
        assertEquals("Branch 1, Floor 1", screen.tvBoardLocation.text.toString())
        assertEquals(View.VISIBLE, screen.ivLocation.visibility)
        // the counter's logo (32 x 32) saved at login, not the blank 100 x 100 fallback
        val logo = (screen.logoPhoneImageView.drawable as BitmapDrawable).bitmap
        assertEquals(32, logo.width)
    }

    @Test
    fun keypadAddsAndDeletes() {
        // Digits append in tap order, and each delete drops the last character. "081" has three
        // characters, yet four deletes follow; the extra delete on an empty field leaves it empty.
        tap(screen.b0Button, screen.b8Button, screen.b1Button, screen.b2Button)
        assertEquals("0812", screen.phoneTextView.text.toString())
        tap(screen.deleteImageView)
        assertEquals("081", screen.phoneTextView.text.toString())
        tap(screen.deleteImageView, screen.deleteImageView, screen.deleteImageView, screen.deleteImageView)
        assertEquals("", screen.phoneTextView.text.toString())
    }

    @Test
    fun okWithNumberSavesItAndOpensServices() {
        // OK stores exactly the typed digits, here "09", before opening the service list.
        tap(screen.b0Button, screen.b9Button)
        tap(screen.okButton)
        assertEquals("09", prefs.phoneNumber)
        assertEquals(SelectServiceActivity::class.java.name, started())
    }

    @Test
    fun okWithNoNumberDoesNothing() {
        // With nothing typed, OK starts nothing and leaves the preset number "0811" untouched.
        prefs.phoneNumber = "0811"
        tap(screen.okButton)
        assertNull(started())
        assertEquals("0811", prefs.phoneNumber)
    }

    @Test
    fun skipSavesEmptyNumberAndOpensServices() {
        prefs.phoneNumber = "0811"
        // The typed 5 is ignored: skipping stores an empty number over the preset "0811" and still
        // opens the service list.
        tap(screen.b5Button, screen.nextLinearLayout)
        assertEquals("", prefs.phoneNumber)
        assertEquals(SelectServiceActivity::class.java.name, started())
    }

    @Test
    fun languageButtonOpensPicker() {
        tap(screen.selectLanguageLinearLayoutInput)
        assertEquals(SelectLanguageActivity::class.java.name, started())
    }

    @Test
    fun secondTapWhileLeavingIgnoredUntilResume() {
        tap(screen.b1Button, screen.okButton)
        assertEquals(SelectServiceActivity::class.java.name, started())
        // After the first exit, OK, skip and language taps are all ignored. Because skip is
        // ignored, its empty-number write never happens and "1" stays saved.
        tap(screen.okButton, screen.nextLinearLayout, screen.selectLanguageLinearLayoutInput)
        assertNull(started())
        assertEquals("1", prefs.phoneNumber)
        // digits still work while leaving
        tap(screen.b2Button)
        assertEquals("12", screen.phoneTextView.text.toString())
        // Pausing and resuming re-arms the buttons, so the language tap now starts the picker.
        controller.pause().resume()
        tap(screen.selectLanguageLinearLayoutInput)
        assertEquals(SelectLanguageActivity::class.java.name, started())
    }

    @Test
    fun screenTakesCountersColourAndSavedLanguage() {
        // the OK button's inner layer takes the counter's main colour
        val layer = (screen.okButton.background as LayerDrawable).findDrawableByLayerId(R.id.bg_red_radius)
        // The layer is found by its id inside the button's LayerDrawable. Its fill is compared
        // through the default colour of the GradientDrawable's colour list.
        assertEquals(Color.parseColor("#1E88E5"), (layer as GradientDrawable).color!!.defaultColor)
        // a language chosen on another screen shows on return
        assertEquals("ไทย", screen.languageTextViewInput.text.toString())
        // Picks the "en" entry from the saved language master and stores it as the chosen
        // language. The screen shows it only after pause and resume.
        prefs.lstLanguage = prefs.languageMaster!!.lstLanguage.first { it.language_code == "en" }
        controller.pause().resume()
        assertEquals("English", screen.languageTextViewInput.text.toString())
    }
}
