package com.mivovel.counter.selfservice.model

/**
 * Counter look: logos and colours in detail. Stored in Prefs as JSON.
 */
data class CounterDetailResponse(
    val detail: Detail,
    val return_code: String = "",
    val return_message: String = ""
)
