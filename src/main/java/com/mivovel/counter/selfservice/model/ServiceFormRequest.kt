package com.mivovel.counter.selfservice.model

/**
 * Plain class with no properties; unlike the data classes, equality is by identity.
 */
class ServiceFormRequest
