/*
 * Groups four style values; only printer_img may be null.
 */
package com.mivovel.counter.selfservice.model

data class Detail(
    val logo_img: String,
    val main_color: String,
    val secondary_color: String,
    val printer_img: String?
)
