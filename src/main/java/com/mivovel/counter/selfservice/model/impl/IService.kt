/*
 * Declares the identifier, display name and size properties for a service.
 */
package com.mivovel.counter.selfservice.model.impl

interface IService {
    var serviceId: String
    var serviceName: String
    var serviceSize: Int
}
