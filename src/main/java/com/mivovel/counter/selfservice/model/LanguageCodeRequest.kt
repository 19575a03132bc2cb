package com.mivovel.counter.selfservice.model

/**
 * Body of the board detail request.
 */
data class LanguageCodeRequest(
    var language_code: String = ""
)
