package com.mivovel.counter.selfservice.model

/**
 * Plain class with one property; unlike the data classes, equality is by identity.
 */
class ServiceFormRequest(var language_code: String = "")
