/*
 * Holds shared, reassignable base addresses for network calls, plus a version label string.
 */
package com.mivovel.counter.selfservice.manager.network

object BaseUrl {
    var BASE_URL = "https://api.selfservice.example/"
    var BASE_URL_MASTER = "https://portal.selfservice.example/"
    var BASE_URL_JSON = "http://static.selfservice.example/lang/cs/self_service/"
    var versionName = "V"
}
