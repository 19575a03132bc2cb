package com.mivovel.counter.selfservice.model

/**
 * incorrect_field names the login field the server rejected ("login_name", "password" or
 * "board_token"); token is empty when the login failed.
 */
data class LoginResponse(
    val return_code: String = "",
    val token: String = "",
    val incorrect_field: String = "",
    val location: String = ""
)
