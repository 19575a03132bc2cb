/*
 * Builds the network requests for the phone-input screen: each method creates an ApiInterface
 * service from ApiClient's Retrofit instance, wraps its arguments in the matching request model
 * and returns the call as a Flowable. Work runs on the IO scheduler and results arrive on the
 * Android main thread, so the presenter can update views directly from its subscribers.
 */
package com.mivovel.counter.selfservice.inputPhone.datasource

import android.content.Context

import com.mivovel.counter.selfservice.inputPhone.presenter.InputPhoneContractor
import com.mivovel.counter.selfservice.manager.network.ApiClient
import com.mivovel.counter.selfservice.manager.network.ApiInterface
import com.mivovel.counter.selfservice.model.CheckAppointmentQueueRequest
import com.mivovel.counter.selfservice.model.CheckAppointmentQueueResponse
import com.mivovel.counter.selfservice.model.CounterDetailResponse
import com.mivovel.counter.selfservice.model.ServiceFormRequest
import com.mivovel.counter.selfservice.model.ServiceFormResponse

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class InputPhoneInteractor(var context: Context) : InputPhoneContractor.Interactor {

    override fun callCheckAppointmentQueue(phoneNumber : String, token: String): Flowable<CheckAppointmentQueueResponse> {

        // The !! throws a NullPointerException at once if ApiClient returns no Retrofit instance,
        // instead of returning a Flowable.
        var apiService = ApiClient.getRetrofit(context)?.create<ApiInterface>(ApiInterface::class.java)!!
        // Nothing is sent here; the request starts only when the caller subscribes to the returned
        // Flowable.
        var call: Flowable<CheckAppointmentQueueResponse> = apiService.callCheckAppointmentQueue(token , request = CheckAppointmentQueueRequest(phoneNumber))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        return call
    }

    override fun callServiceForm(token: String,language_code :String): Flowable<ServiceFormResponse> {

        var apiService = ApiClient.getRetrofit(context)?.create<ApiInterface>(ApiInterface::class.java)!!
        var call: Flowable<ServiceFormResponse> = apiService.callReqServiceForm(token, request = ServiceFormRequest(language_code))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        return call
    }

    override fun callCounterDetail(token: String): Flowable<CounterDetailResponse> {
        // Unlike the two calls above, only the token is sent, with no request body model.
        var apiService = ApiClient.getRetrofit(context)?.create<ApiInterface>(ApiInterface::class.java)!!
        var call: Flowable<CounterDetailResponse> = apiService.callCounterDetail(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
        return call
    }
}
