/*
 * Loads the service list and submits a queue request through the Retrofit ApiInterface. Each
 * method returns a Flowable that runs the network call on the IO scheduler and delivers the result
 * on the Android main thread, so subscribers can update views directly. Each call builds the API
 * service from ApiClient using the Context held here.
 */
package com.mivovel.counter.selfservice.selectservice.datasource

import android.content.Context

import com.mivovel.counter.selfservice.model.ServiceListRequest
import com.mivovel.counter.selfservice.model.ServiceListResponse
import com.mivovel.counter.selfservice.model.SubmitQueueRequest
import com.mivovel.counter.selfservice.model.SubmitQueueResponse
import com.mivovel.counter.selfservice.selectservice.presenter.SelectServiceContractor
import com.mivovel.self.kotlinmvp.ApiClient
import com.mivovel.self.kotlinmvp.ApiInterface

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SelectServiceInteractor(var context: Context) : SelectServiceContractor.Interactor {
    override fun callServiceList(
        token: String,
        body: ServiceListRequest
    ): Flowable<ServiceListResponse> {
        // A new service proxy is built on every call. The !! below needs ApiClient.getRetrofit to
        // return a Retrofit instance.
        val apiService = ApiClient.getRetrofit(context)?.create(ApiInterface::class.java)

        return apiService!!.callReqServiceList(token, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())

    }

    override fun callSubmitQueue(
        token: String,
        body: SubmitQueueRequest
    ): Flowable<SubmitQueueResponse> {
        val apiService = ApiClient.getRetrofit(context)?.create(ApiInterface::class.java)

        // This uses the same threading as callServiceList. The request is sent only when a caller
        // subscribes.
        return apiService!!.callSubmitQueue(token, body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

}
