/*
 * Keeps the list of codes pushed over a websocket and exposes it to observers as LiveData.
 * fetchSocket gets the socket service from ApiClient and subscribes to its events. Each message
 * that is not a PONG is parsed from its string form into mDataMonitor, and a copy of the list is
 * posted, while connection events are only logged. pingSocket sends "PING" every ten seconds
 * through the same apiClient, so it needs fetchSocket to have run first. onCleared disposes the
 * socket subscription and the ping timers.
 */
package com.mivovel.counter.selfservice.selectservice

import android.annotation.SuppressLint
import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.mivovel.counter.selfservice.manager.network.ApiClient
import com.mivovel.counter.selfservice.manager.network.GdaxService
import com.tinder.scarlet.WebSocket
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.ArrayList
import java.util.concurrent.TimeUnit

class SelectServiceViewModel: ViewModel() {

    /**
     * This is the writable backing field, and outside code reads it only through
     * observeDataMonitor.
     */
    private var _observeDataMonitor: MutableLiveData<ArrayList<String>> = MutableLiveData()
    val observeDataMonitor: LiveData<ArrayList<String>> get() = _observeDataMonitor
    private var mDataMonitor:  ArrayList<String> = arrayListOf()

    private var disposable: Disposable? = null
    private val compositeDisposable = CompositeDisposable()
    private var apiClient: GdaxService? = null

    @SuppressLint("CheckResult")
    fun fetchSocket(context: Context) {
        apiClient = ApiClient.getSocket(context)
        // Disposing the old subscription first lets fetchSocket be called again without two
        // listeners rewriting the same list.
        disposable?.dispose()
        disposable = apiClient?.fetchSocket()?.subscribe({
            Timber.e("MESSAGE FROM SOCKET : $it")
            when (it) {
                is WebSocket.Event.OnMessageReceived -> {
                    Timber.e("socket OnMessageReceived : ${(it as WebSocket.Event.OnMessageReceived).message} / $it")
                    // Replies to the periodic PING contain "PONG" and are skipped, so they never
                    // replace the list.
                    if(!it.toString().contains("PONG")) {
                        // This keeps the text between "value=[" and "]))" in the event's
                        // toString(). If a marker is missing, that cut keeps the whole text.
                        val data = it.toString().substringAfter("value=[").substringBefore("]))")
                        // [A31-T2,B01-M1,A31-N1,A31-T2,A31-C1,B02-M3]
                        // A31-T2,B01-M1,A31-N1,A31-T2,A31-C1,B02-M3
                        // [A31-T1]
                        // A31-T1
                        val replDataString = data.replace("\"","")

                        // Quotes are already stripped, so a value of "A31-T2","B01-M1" becomes
                        // A31-T2,B01-M1 and splits into two entries. Note that the comma test runs
                        // on the whole event string, not on data.
                        if(it.toString().contains(",")) {
                            val splitData = replDataString.split(",")
                            // The list is cleared and refilled here, and observers receive a copy
                            // of it. postValue delivers to the main thread whatever thread emits.
                            mDataMonitor?.removeAll(mDataMonitor)
                            _observeDataMonitor.value?.removeAll(mDataMonitor)
                            mDataMonitor?.addAll(splitData)
                            _observeDataMonitor.postValue(ArrayList(mDataMonitor))
                            Timber.e("_observeQueueMonitor 1:  / $replDataString -- ${mDataMonitor?.toString()} *** ${_observeDataMonitor.value}")
                        } else {
                            Timber.e("_observeQueueMonitor 2: $replDataString -- ${mDataMonitor?.toString()}")
                            // Without a comma the whole cleaned string becomes the only entry, so
                            // A31-T1 gives a one-element list.
                            mDataMonitor?.removeAll(mDataMonitor)
                            mDataMonitor?.add(replDataString)
                            _observeDataMonitor.postValue(ArrayList(mDataMonitor))
                        }
                    }
                }

                is WebSocket.Event.OnConnectionOpened<*> -> {
                    Timber.d("socket OnConnectionOpened : ${(it as com.tinder.scarlet.WebSocket.Event.OnConnectionOpened<*>).webSocket}")
                }
                is WebSocket.Event.OnConnectionClosing -> {
                    Timber.d("socket OnConnectionClosing : ${(it as com.tinder.scarlet.WebSocket.Event.OnConnectionClosing).shutdownReason}")
                }
                is WebSocket.Event.OnConnectionClosed -> {
                    Timber.d("socket OnConnectionClosed : ${(it as com.tinder.scarlet.WebSocket.Event.OnConnectionClosed).shutdownReason}")
                }
                is WebSocket.Event.OnConnectionFailed -> {
                    Timber.d("socket OnConnectionFailed : ${(it as com.tinder.scarlet.WebSocket.Event.OnConnectionFailed).throwable}")
                }
            }
        }, { throwable ->
            Timber.d("socket Throwable : ${throwable.message}")
        })
    }

    fun pingSocket() {
        // timer(10000 ms) emits once after ten seconds, and repeat() resubscribes, so a tick
        // arrives every ten seconds with no immediate first ping. Each call adds another timer, so
        // calling this twice doubles the pings.
        val ping = Observable.timer(10000,  TimeUnit.MILLISECONDS).repeat()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // If fetchSocket has not run yet, apiClient is null and the tick sends
                    // nothing.
                    apiClient?.sendMessage("PING")
                    Timber.e("Ping Socket")
                }
        compositeDisposable.add(ping)
    }

    override fun onCleared() {
        super.onCleared()
        disposable?.dispose()
        // clear() disposes every ping timer but leaves the composite usable, unlike dispose().
        compositeDisposable.clear()
    }
}
