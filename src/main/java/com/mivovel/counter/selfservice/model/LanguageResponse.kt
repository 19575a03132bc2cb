package com.mivovel.counter.selfservice.model

/**
 * Languages the server offers; stored in Prefs as JSON (languageMaster, languageResponse).
 */
data class LanguageResponse(
    val lstLanguage: List<LstLanguage> = listOf(),
    val return_code: String = "",
    val return_message: String = ""
)
