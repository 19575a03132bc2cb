package com.mivovel.counter.selfservice.model

/**
 * Confirms the appointment queue with this code.
 */
data class ConfirmQueueRequest(
    var queue_code: String = ""
)
