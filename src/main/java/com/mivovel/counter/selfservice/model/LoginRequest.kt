/*
 * Every field defaults to empty, so construction without arguments works.
 */
package com.mivovel.counter.selfservice.model

data class LoginRequest(
    var login_name: String = "",
    var password: String = "",
    var board_token: String = ""
)
