/*
 * Defines the locales the app offers, and names Thai and a Taiwan Chinese locale so they can be
 * reused.
 */
package com.mivovel.counter.selfservice.manager

import java.util.Locale

object Locales {
    val LOCALE_CHINESE_TAIWAN = Locale("zh", "rTW")
    val LOCALE_THAI = Locale("th")
}

var APP_LOCALES: List<Locale> = listOf(Locale("lo"), Locales.LOCALE_THAI, Locale("ch"), Locale("jp"), Locale("en"))
