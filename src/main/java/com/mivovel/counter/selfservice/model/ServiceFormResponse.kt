package com.mivovel.counter.selfservice.model

/**
 * The form fields the kiosk asks for; a "phone" keyboard_type means the phone screen comes first.
 */
data class ServiceFormResponse(
    val return_code: String = "",
    val return_message: String = "",
    val lstForm: List<LstForm> = listOf()
)
