/*
 * Checks that screens show texts from the language JSON stored in Prefs when its locale matches,
 * and the app's own strings otherwise. It reads the login button on a newly built LoginActivity.
 * The queue server is started from its JSON file for the activity and stopped in finally.
 * StringsLoader.getStrings returns the stored map for Locale("th") but an empty map for "en" and
 * for "th" with country "TH".
 */
package com.mivovel.counter.selfservice.manager

import android.widget.Button

import androidx.test.core.app.ApplicationProvider

import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.stub.QueueServer

import java.io.File
import java.util.Locale

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StringsLoaderTest {

    /**
     * Each call builds a new activity, so it reads whatever language JSON is stored at that
     * moment.
     */
    private fun loginButtonText() =
        Robolectric.buildActivity(LoginActivity::class.java).setup().get().findViewById<Button>(R.id.loginButton).text.toString()

    @Test
    fun screensShowTheStoredLanguageJsonOfTheLocaleElseTheAppsOwnStrings() {
        val server = QueueServer.start(File("stubs/com/mivovel/stub/queue-server.json"))
        try {
            // the login screen sets the stored language (Thai by default) on Restring
            assertEquals("Log in", loginButtonText())
            // a language file as the server serves it
            Prefs(ApplicationProvider.getApplicationContext()).languageJson =
                File("stubs/com/mivovel/stub/lang/th.json").readText()
            assertEquals("เข้าสู่ระบบ", loginButtonText())

            val loader = StringsLoader(ApplicationProvider.getApplicationContext())
            // The value comes back exactly as stored in the file, with "@@" left in place.
            assertEquals("รอ @@ คิว", loader.getStrings(Locale("th"))["select_service_wait_queq"])
            assertTrue(loader.getStrings(Locale("en")).isEmpty())
            assertTrue(loader.getStrings(Locale("th", "TH")).isEmpty())
        } finally {
            server.stop()
        }
    }
}
