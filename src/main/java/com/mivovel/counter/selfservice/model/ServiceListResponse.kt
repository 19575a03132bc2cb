package com.mivovel.counter.selfservice.model

/**
 * The counter's top-level services; each may hold child services.
 */
data class ServiceListResponse(
    val return_code: String = "",
    val lstService: List<ServiceList> = listOf()
)
