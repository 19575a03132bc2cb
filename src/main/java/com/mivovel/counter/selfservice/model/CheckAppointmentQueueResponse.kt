/*
 * A Parcelable response with appointment queue details. Every field has a default, so it can be
 * built with no arguments, and only have_queue can change after construction.
 */
package com.mivovel.counter.selfservice.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CheckAppointmentQueueResponse(

    val data_value: String = "",
    val first_name: String = "",
    var have_queue: Boolean = false,
    val last_name: String = "",
    val queue_code: String = "",
    val queue_date: String = "",
    val queue_time: String = "",
    val return_code: String = "",
    val return_message: String = "",
    val service_name: String = ""

) : Parcelable
