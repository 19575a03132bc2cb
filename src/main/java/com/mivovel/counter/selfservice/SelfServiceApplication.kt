/*
 * Sets up the GlobalVar singleton with the application context once the process starts, then has
 * Restring load its strings through StringsLoader.
 */
package com.mivovel.counter.selfservice

import android.app.Application

import com.b3nedikt.restring.Restring
import com.mivovel.counter.selfservice.manager.GlobalVar
import com.mivovel.counter.selfservice.manager.StringsLoader

class SelfServiceApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        GlobalVar.getInstance(this)
        Restring.init(this, StringsLoader(this))
    }
}
