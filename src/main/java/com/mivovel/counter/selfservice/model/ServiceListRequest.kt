/*
 * Request body asking for the board's services, with their names in the given language.
 */
package com.mivovel.counter.selfservice.model

data class ServiceListRequest(
    var board_token: String = "",
    var language_code: String = ""
)
