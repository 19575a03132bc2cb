/*
 * Asks the backend to confirm a queue code and returns the reply as a Flowable that does its
 * network work on an IO thread and delivers results on the Android main thread.
 */
package com.mivovel.counter.selfservice.confirmAppointment.datasource

import android.content.Context

import com.mivovel.counter.selfservice.confirmAppointment.presenter.ConfirmAppointmentContractor
import com.mivovel.self.kotlinmvp.ApiClient
import com.mivovel.self.kotlinmvp.ApiInterface
import com.mivovel.counter.selfservice.model.ConfirmQueueRequest
import com.mivovel.counter.selfservice.model.SubmitQueueResponse

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ConfirmAppointmentInteractor(var context: Context) :
    ConfirmAppointmentContractor.Interactor {
    /**
     * Builds the API from ApiClient's Retrofit instance on every call, then sends the token
     * together with a ConfirmQueueRequest that wraps the queue code.
     */
    override fun callConfirmQueue(
        queue_code: String,
        token: String
    ): Flowable<SubmitQueueResponse> {
        val retrofit = ApiClient.getRetrofit(context)
        val ai = retrofit?.create(
            ApiInterface::class.java
        )
        // Because results arrive on the main thread, subscribers can update views directly in
        // their consumers.
        return ai!!.callConfirmQueue(token, ConfirmQueueRequest(queue_code))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
