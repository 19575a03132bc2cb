package com.mivovel.counter.selfservice.model

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * A service with its child services. waitingQueue and isHerder are set by the app, not the server:
 * isHerder 1 makes the row a header showing waitingQueue.
 */
@Parcelize
data class ServiceList(
    val service_code: String = "",
    val service_name: String = "",
    val lstChildService: List<ServiceList> = listOf(),
    val waitingQueue: Int = 0,
    val isHerder: Int = 0
) : Parcelable
