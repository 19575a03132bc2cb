/*
 * Wraps each login-screen remote call as an RxJava Flowable for the presenter. Every method builds
 * an ApiInterface from one of ApiClient's factories, calls one endpoint, and returns the Flowable
 * set to subscribe on the io scheduler and deliver on the Android main thread, so subscribers can
 * update views directly. No service instance is cached; the only state kept is the Context passed
 * to the factories that take one. Results arrive only once a caller subscribes.
 */
package com.mivovel.counter.selfservice.login.datasource

import android.content.Context

import com.mivovel.counter.selfservice.login.presenter.LoginContractor
import com.mivovel.counter.selfservice.model.CounterDetailResponse
import com.mivovel.counter.selfservice.model.JsonLanguageResponse
import com.mivovel.counter.selfservice.model.LanguageResponse
import com.mivovel.counter.selfservice.model.LoginRequest
import com.mivovel.counter.selfservice.model.LoginResponse
import com.mivovel.counter.selfservice.model.LogoutResponse
import com.mivovel.counter.selfservice.model.ServiceFormRequest
import com.mivovel.counter.selfservice.model.ServiceFormResponse
import com.mivovel.self.kotlinmvp.ApiClient
import com.mivovel.self.kotlinmvp.ApiInterface

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * Implements the contract's Interactor; the Context is used only by getRetrofit and
 * getRetrofitMaster.
 */
class LoginInteractor(var context: Context) : LoginContractor.Interactor {


    override fun callLoginService(
        username: String,
        password: String,
        pincode: String
    ): Flowable<LoginResponse> {
        // A fresh service is created on every call. If the factory yields null, the !! on the next
        // line throws NullPointerException at call time, before any Flowable exists, so a
        // subscriber's error handler never sees it.
        val apiService = ApiClient.getRetrofit(context)?.create(ApiInterface::class.java)
        return apiService!!.callLogin( LoginRequest(username, password, pincode) )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    override fun callLanguageMasterService(token: String): Flowable<LanguageResponse> {
        // The language master list goes through a separate factory from the other token-based
        // calls.
        val apiServiceMaster = ApiClient.getRetrofitMaster(context)?.create(ApiInterface::class.java)
        return apiServiceMaster!!.callReqLanguageMaster(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun callServiceForm(token: String): Flowable<ServiceFormResponse> {
        val apiService = ApiClient.getRetrofit(context)?.create(ApiInterface::class.java)
        // The request body is a default ServiceFormRequest; only the token varies between calls.
        return apiService!!.callReqServiceForm(token, ServiceFormRequest())
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun callLogout(token: String): Flowable<LogoutResponse> {
        val apiService = ApiClient.getRetrofit(context)?.create(ApiInterface::class.java)
        return apiService!!.callReqLogout(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun callCounterDetail(token: String): Flowable<CounterDetailResponse> {
        val apiService = ApiClient.getRetrofit(context)?.create(ApiInterface::class.java)
        return apiService!!.callCounterDetail(token)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun callJsonLanguage(): Flowable<JsonLanguageResponse> {
        // This factory takes no Context.
        val apiService = ApiClient.getRetrofitJsonModel()?.create(ApiInterface::class.java)
        return apiService!!.callJsonLanguage()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    override fun callJsonLanguageJson(url: String): Flowable<String> {
        // The same url is given both to the factory and to the endpoint call, and the result comes
        // back as a plain String.
        val apiService = ApiClient.getRetrofitJsonFile(url)?.create(ApiInterface::class.java)
        return apiService!!.callJsonLanguageFile(url)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

}
