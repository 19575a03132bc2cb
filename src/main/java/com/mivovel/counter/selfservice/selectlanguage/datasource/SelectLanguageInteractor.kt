/*
 * Builds the two token-authorised requests for the language screen: a service form fetched for a
 * chosen language code, and the counter details. Each method asks ApiClient for a Retrofit
 * instance for the context and creates ApiInterface from it. It returns a Flowable that runs the
 * request on the IO scheduler and delivers results on the Android main thread, and nothing is sent
 * until the caller subscribes.
 */
package com.mivovel.counter.selfservice.selectlanguage.datasource

import android.content.Context
import com.mivovel.counter.selfservice.manager.network.ApiClient
import com.mivovel.counter.selfservice.manager.network.ApiInterface
import com.mivovel.counter.selfservice.model.CounterDetailResponse
import com.mivovel.counter.selfservice.model.ServiceFormRequest
import com.mivovel.counter.selfservice.model.ServiceFormResponse
import com.mivovel.counter.selfservice.selectlanguage.presenter.SelectLanguageContractor
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SelectLanguageInteractor(var context: Context): SelectLanguageContractor.Interactor {

    /**
     * The language code goes into a ServiceFormRequest body, while the token is passed to the API
     * as a separate argument.
     */
    override fun callServiceForm(token: String, language_code: String): Flowable<ServiceFormResponse> {
        // A new service is created on every call, and if getRetrofit returns null, the !! below
        // throws before any Flowable exists.
        val apiService = ApiClient.getRetrofit(context)?.create(ApiInterface::class.java)
        return apiService!!.callReqServiceForm(
                token = token,
                serviceFormRequest = ServiceFormRequest(
                        language_code = language_code
                )
        ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }

    override fun callCounterDetail(token: String): Flowable<CounterDetailResponse> {
        val apiService = ApiClient.getRetrofit(context)?.create(ApiInterface::class.java)
        return apiService!!.callCounterDetail(token = token)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
