package com.mivovel.counter.selfservice.model

import java.io.Serializable

/**
 * All fields but the waiting titles are non-null; dates, times and queue_no stay strings, and only
 * waiting_queue is an Int.
 */
data class SubmitQueueResponse(
	val board_location: String,
	val board_name: String,
	val board_picture_url: String,
	val note: String,
	val qr_code: String,
	val queue_code: String,
	val queue_date: String,
	val queue_no: String,
	val queue_time: String,
	val return_code: String,
	val return_message: String,
	val service_name: String,
	val service_type: String,
	val transaction_date: String,
	val transaction_time: String,
	val waiting_queue: Int,
	val print_msg_1: String,
	val print_msg_2: String,
	val waiting_queue_title: String?,
	val waiting_queue_title_print: String?,
	val data_value: String,
	val printer_language_code: String,
	val show_privacy_data: Boolean
) : Serializable
