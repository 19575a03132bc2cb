/*
 * Bundles twelve board properties into one value that is compared by content.
 */
package com.mivovel.counter.selfservice.model

/**
 * Only status and amount_call can change after construction.
 */
data class BoardDetailResponse(
    val board_id: Int,
    val board_name: String,
    val company_id: Int,
    val delivery_status: Boolean,
    val layout_type: String,
    val location_name: String,
    val logo_path: String,
    val print_text: String,
    val return_code: String,
    val return_message: String,
    var status: Boolean ,
    var amount_call: Int
)
