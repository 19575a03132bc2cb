package com.mivovel.counter.selfservice.manager

import java.util.Locale

/**
 * Shared Locale values; APP_LOCALES includes LOCALE_THAI.
 */
object Locales {
    val LOCALE_AUSTRIAN_GERMAN = Locale("zh", "rTW")
    val LOCALE_THAI = Locale("th")
}
