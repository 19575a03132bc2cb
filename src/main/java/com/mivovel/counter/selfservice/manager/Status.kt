/*
 * Groups app-wide constants in a companion object: list item view types, HTTP header strings, API
 * return codes, the default language code and the server choices.
 */
package com.mivovel.counter.selfservice.manager

class Status {

    companion object {
    const val serviceTypeItem = 0
    const val serviceTypeHeader = 1
    const val token = "YOUR_TOKEN"

    const val header_content_type = "Content-Type: application/json; charset=UTF-8"
    const val queq_portal_staff_token = "X-QueqPortal-SystemToken"
    const val queq_counter_service_staff_token = "X-QueQCounterService-StaffToken"
    const val queq_take_home_staff_token = "X-QueQTakeHome-StaffToken"

    const val success = "0000"
    const val invalid_staff_on_this_board = "9006"
    const val languageCode = "th"

    /**
     * Values for Prefs.server, which reads production when nothing is stored.
     */
    const val production = 1
    const val demo = 2

    const val tokenMaster = "YOUR_TOKEN_MASTER"

}
}
