/*
 * Holds four mutable, non-null strings; equality compares all four.
 */
package com.mivovel.counter.selfservice.model

data class Lang(
    var code: String,
    var label: String,
    var link: String,
    var version: String
)
