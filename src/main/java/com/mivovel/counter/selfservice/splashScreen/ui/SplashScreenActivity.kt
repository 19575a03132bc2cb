package com.mivovel.counter.selfservice.splashScreen.ui

import android.content.Intent
import android.os.Bundle

import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.counter.selfservice.manager.BaseActivity

class SplashScreenActivity : BaseActivity() {


    /** This method is use update printer state in sub class.
     *
     * @param: printerConnected: Boolean printer state.
     *
     * @return: none return.
     */
    override fun setStatusHeaderPrinter(printerConnected : Boolean) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Splash only forwards to login; finish() drops it from the back stack, so Back from login
        // never returns here.
        startActivity(Intent(this, LoginActivity::class.java))
        finish()
    }
}
