/*
 * Exposes intents as an RxJava Observable by passing every argument to
 * BroadcastReceiverObservableOnSubscribe, and a new instance is made for each create call.
 */
package com.mivovel.counter.selfservice.manager

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import io.reactivex.Observable

object BroadcastReceiverObservable {
    fun create(context: Context, intentFilter: IntentFilter,
               broadcastPermission: String? = null, schedulerHandler: Handler? = null): Observable<Intent> {
        return Observable.create(BroadcastReceiverObservableOnSubscribe(context, intentFilter, broadcastPermission, schedulerHandler))
    }
}
