/*
 * Wraps a replaceable list of Lang entries, compared by content.
 */
package com.mivovel.counter.selfservice.model

data class JsonLanguageResponse(
    var lang: List<Lang>
)
