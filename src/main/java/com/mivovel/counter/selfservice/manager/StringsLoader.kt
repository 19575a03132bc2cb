/*
 * Feeds Restring translated strings taken from the JSON stored in Prefs.languageJson. getStrings
 * parses that JSON on every call, picks the top-level entry whose key makes a Locale equal to the
 * requested one, and copies that entry's "data" map into the result. String arrays and plural
 * strings come from fixed sample maps, and supported locales from APP_LOCALES.
 */
package com.mivovel.counter.selfservice.manager

import android.content.Context

import com.b3nedikt.restring.PluralKeyword
import com.b3nedikt.restring.Restring
import com.google.gson.Gson

import java.util.HashMap
import java.util.Locale

import timber.log.Timber

class StringsLoader(context: Context) : Restring.StringsLoader {

    private val locales = APP_LOCALES
    /**
     * Prefs is created on first use rather than in the constructor.
     */
    private val prefs by lazy {
        Prefs(context)
    }

    override fun getLocales() = locales

    override fun getStrings(locale: Locale): Map<String, CharSequence> {
        val listLanguage = mutableMapOf<String, CharSequence>()
        // With no stored JSON an empty map is returned for every locale.
        if (prefs.languageJson != ""){
            // The stored JSON maps each language code to an object whose "data" entry holds the strings
            val mapLanguage: HashMap<*, *> = Gson().fromJson(prefs.languageJson, HashMap<Any, Any>()::class.java)
            for ((k,v) in mapLanguage){
                val responseLanguageList: Map<*,*> = v as Map<*, *>

                for ((k1,v1) in responseLanguageList){
                    // The key alone builds the Locale, so key "th" matches Locale("th") but not a
                    // requested th_TH.
                    if (Locale(k as String) == locale){
                        if ((k1 as String) == "data"){
                            val mapCustom: Map<*,*> = v1 as Map<*, *>
                            for ((k2,v2) in mapCustom){
                                // Every value under "data" must be a string; a number, which Gson
                                // parses as Double, fails the cast and throws.
                                Timber.d(k2 as String)
                                Timber.d(v2 as String)
                                listLanguage[k2] = v2
                            }
                        }
                    }
                }

            }
        }

        return listLanguage
    }

    override fun getStringArrays(locale: Locale) = mapOf(
        "string_array" to arrayOf<CharSequence>(
            "String Array 1 $locale (from restring)",
            "String Array 2 $locale (from restring)"
        )
    )

    override fun getQuantityStrings(locale: Locale) = mapOf(
        "quantity_string" to mapOf(
            PluralKeyword.ONE to "%d quantity string $locale (from restring)",
            PluralKeyword.OTHER to "%d quantity strings $locale (from restring)"
        )
    )

}
