/*
 * Robolectric test of the launch path against a local QueueServer, which starts before each test
 * and stops after it. It checks that the splash screen opens LoginActivity and finishes. It then
 * builds the login screen from that same Intent and checks that its header and login inputs are
 * shown.
 */
package com.mivovel.counter.selfservice

import android.view.View
import android.widget.Button
import android.widget.EditText

import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.counter.selfservice.splashScreen.ui.SplashScreenActivity
import com.mivovel.self.inside.customview.HeaderView
import com.mivovel.stub.QueueServer

import java.io.File

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private lateinit var server: QueueServer

    @Before
    fun setUp() {
        server = QueueServer.start(File("stubs/com/mivovel/stub/queue-server.json"))
    }

    @After
    fun tearDown() {
        server.stop()
    }

    @Test
    fun splashLeadsToLoginScreen() {
        val splash = Robolectric.buildActivity(SplashScreenActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)

        // Building from next passes the splash's Intent, extras included, as a real launch would.
        val login = Robolectric.buildActivity(LoginActivity::class.java, next).setup().get()
        assertTrue(login.findViewById<View>(R.id.header) is HeaderView)
        for (id in listOf(R.id.usernameEditText, R.id.passwordEditText, R.id.pincodeEditText)) {
            // isShown also needs every ancestor to be visible, so a hidden container fails this
            // check too.
            assertTrue(login.findViewById<EditText>(id).isShown)
        }
        assertTrue(login.findViewById<Button>(R.id.loginButton).isShown)
    }
}
