package com.mivovel.counter.selfservice.model

/**
 * One language: its code (e.g. "th") and the name shown for it. Stored in Prefs as JSON.
 */
data class LstLanguage(
    var language_code: String = "",
    var language_name: String = ""
)
