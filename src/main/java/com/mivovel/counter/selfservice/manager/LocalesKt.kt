@file:JvmName("LocalesKt")

package com.mivovel.counter.selfservice.manager

import java.util.Locale

/**
 * As a top-level var, Java sees getAPP_LOCALES and setAPP_LOCALES on class LocalesKt.
 */
var APP_LOCALES: List<Locale> = listOf(Locale("lo"), Locales.LOCALE_THAI, Locale("ch"), Locale("jp"), Locale("en"))
