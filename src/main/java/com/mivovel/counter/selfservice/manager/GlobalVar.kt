/*
 * Wraps one SharedPreferences file, named by PREF_CHECK, that holds the token and printer
 * settings. The companion keeps a single instance, which getInstance creates on first use. Every
 * other companion accessor dereferences that instance with !!, so getInstance must run first or
 * those accessors throw NullPointerException.
 */
package com.mivovel.counter.selfservice.manager

import android.content.Context
import android.content.SharedPreferences

class GlobalVar(private val context: Context) {


    private fun getSharedPreferences(): SharedPreferences {
        return context.getSharedPreferences(Constant.PREF_CHECK, Context.MODE_MULTI_PROCESS)
    }

    private fun getEditor(): SharedPreferences.Editor {
        return getSharedPreferences().edit()
    }

    companion object {

        var instance: GlobalVar? = null

        /**
         * Keeps the context from the first call; later calls ignore their context argument.
         */
        fun getInstance(context: Context): GlobalVar {
            if (instance == null) {
                instance = GlobalVar(context)
            }
            return instance!!
        }

        fun getToken(): String? {
            // Returns an empty string when no token has been stored.
            return instance!!.getSharedPreferences().getString(Constant.PREF_TOKEN, "")
        }

        fun setToken(token: String?) {
            // commit() writes synchronously on the calling thread, and its success result is
            // dropped here, unlike in delPrinter.
            instance!!.getEditor().putString(Constant.PREF_TOKEN, token).commit()
        }

        fun isConnectPrinter(): Boolean {
            return instance!!.getSharedPreferences().getBoolean(Constant.PREF_ISCONNECTPRINT, false)
        }

        fun setConnectPrinter(isConnect: Boolean) {
            instance!!.getEditor().putBoolean(Constant.PREF_ISCONNECTPRINT, isConnect).commit()
        }

        fun getPrinter(): String? {
            return instance!!.getSharedPreferences().getString(Constant.PREF_PRINTER, "")
        }

        fun setPrinter(printer: String?) {
            instance!!.getEditor().putString(Constant.PREF_PRINTER, printer).commit()
        }

        fun delPrinter(): Boolean {
            val editor = instance!!.getEditor()
            editor.remove(Constant.PREF_PRINTER)
            return editor.commit()
        }
    }
}
