/*
 * An RxJava source meant for Observable.create. The permission and Handler go straight to
 * registerReceiver: a null Handler delivers onReceive on the main thread, and a null permission
 * lets any sender through. The stream never completes or errors by itself.
 */
package com.mivovel.counter.selfservice.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler

import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

/**
 * Registers a receiver for each subscriber, emits every matching Intent and unregisters on dispose.
 */
class BroadcastReceiverObservableOnSubscribe(
    private val context: Context,
    private val intentFilter: IntentFilter,
    private val broadcastPermission: String?,
    private val schedulerHandler: Handler?
) : ObservableOnSubscribe<Intent> {

    override fun subscribe(emitter: ObservableEmitter<Intent>) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                emitter.onNext(intent)
            }
        }
        context.registerReceiver(receiver, intentFilter, broadcastPermission, schedulerHandler)
        // The cancellable runs on dispose or termination, so the receiver lives exactly as long as
        // its subscription.
        emitter.setCancellable { context.unregisterReceiver(receiver) }
    }
}
