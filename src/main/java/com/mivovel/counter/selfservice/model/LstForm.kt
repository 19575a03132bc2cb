/*
 * Of the four properties, only is_require and keyboard_type can be reassigned.
 */
package com.mivovel.counter.selfservice.model

data class LstForm(
    val form_content: String,
    val form_type: String,
    var is_require: Boolean,
    var keyboard_type: String
)
