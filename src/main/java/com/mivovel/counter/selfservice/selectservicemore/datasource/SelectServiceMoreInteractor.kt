/*
 * Provides the submit-queue network call for the "more" screen. It gets the Retrofit service from
 * ApiClient on each call and returns a Flowable, so the request runs only when the presenter
 * subscribes.
 */
package com.mivovel.counter.selfservice.selectservicemore.datasource

import android.content.Context

import com.mivovel.counter.selfservice.model.SubmitQueueRequest
import com.mivovel.counter.selfservice.model.SubmitQueueResponse
import com.mivovel.counter.selfservice.selectservicemore.presenter.SelectServiceMoreContractor
import com.mivovel.self.kotlinmvp.ApiClient
import com.mivovel.self.kotlinmvp.ApiInterface

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import retrofit2.Retrofit

class SelectServiceMoreInteractor (var context: Context) :SelectServiceMoreContractor.Interactor{
    override fun callSubmitQueue(token: String, body: SubmitQueueRequest): Flowable<SubmitQueueResponse> {
        // A Retrofit instance and ApiInterface proxy are fetched on every call. If getRetrofit
        // returns null, the !! on apiService throws.
        val retrofit: Retrofit? = ApiClient.getRetrofit(context)
        val apiService: ApiInterface? = retrofit?.create(ApiInterface::class.java)

        // subscribeOn runs the HTTP request on the io thread pool. observeOn delivers results on
        // the Android main thread, where the presenter touches the View.
        return apiService!!.callSubmitQueue(token,body)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
