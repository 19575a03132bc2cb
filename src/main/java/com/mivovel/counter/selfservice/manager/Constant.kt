/*
 * Holds the string keys for stored preferences; PREF_CHECK also names the preferences file that
 * GlobalVar opens.
 */
package com.mivovel.counter.selfservice.manager

object Constant {

    val PREF_CHECK: String = "PREF_CHECK"
    val PREF_BOARD_TOKEN: String = "PREF_BOARD_TOKEN"
    val PREF_TOKEN: String = "PREF_TOKEN"
    val PREF_SERVER: String = "PREF_SERVER"
    val PREF_JSONNEWORDER: String = "PREF_JSONNEWORDER"
    val PREF_JSONBOARDDETAIL: String = "PREF_JSONBOARDDETAIL"
    val PREF_PRINT: String = "PREF_PRINT"

    /**
     * PREF_ISCONNECTPRINT and PREF_PRINTER are the keys that GlobalVar's printer-connection and
     * printer-name accessors read and write.
     */
    val PREF_ISCONNECTPRINT: String = "PREF_ISCONNECTPRINT"
    val PREF_LASTQUEUE: String = "PREF_LASTQUEUE"
    val PREF_PRINTER: String = "PREF_PRINTER"

    val PREF_IS_FIRST_BLANK: String = "PREF_IS_FIRST_BLANK"

    val PREF_JSONNEWDELIVERY: String = "PREF_JSONNEWDELIVERY"
    val PREF_LASTQUEUE_DELIVERY: String = "PREF_LASTQUEUE_DELIVERY"
    val PREF_IS_FIRST_BLANK_DELIVERY: String = "PREF_IS_FIRST_BLANK_DELIVERY"
}
