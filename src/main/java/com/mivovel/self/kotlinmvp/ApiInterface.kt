/*
 * Declares the kiosk backend endpoints as RxJava2 Flowable calls, so the service must be created
 * from a Retrofit that has RxJava2CallAdapterFactory, as every ApiClient factory adds. Paths are
 * relative and resolve against that Retrofit's base URL, so the host depends on which ApiClient
 * factory built it. The endpoints fall into groups by path prefix, and each group sends its own
 * token header name. Request bodies are serialized by the Retrofit's converter.
 */
package com.mivovel.self.kotlinmvp

import com.mivovel.counter.selfservice.model.BoardDetailResponse
import com.mivovel.counter.selfservice.model.ConfirmQueueRequest
import com.mivovel.counter.selfservice.model.CounterDetailResponse
import com.mivovel.counter.selfservice.model.JsonLanguageResponse
import com.mivovel.counter.selfservice.model.LanguageCodeRequest
import com.mivovel.counter.selfservice.model.LanguageResponse
import com.mivovel.counter.selfservice.model.LoginRequest
import com.mivovel.counter.selfservice.model.LoginResponse
import com.mivovel.counter.selfservice.model.LogoutResponse
import com.mivovel.counter.selfservice.model.ServiceFormRequest
import com.mivovel.counter.selfservice.model.ServiceFormResponse
import com.mivovel.counter.selfservice.model.ServiceListRequest
import com.mivovel.counter.selfservice.model.ServiceListResponse
import com.mivovel.counter.selfservice.model.SubmitQueueRequest
import com.mivovel.counter.selfservice.model.SubmitQueueResponse

import io.reactivex.Flowable

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiInterface{

    /**
     * Staff-token call under the QueQInside prefix; callReqBoardDetail below uses the same header
     * and adds a LanguageCodeRequest body.
     */
    @Headers("Content-Type: application/json; charset=UTF-8")
    @POST("QueQInside/Staff/ReqLanguage")
    fun callReqLanguage( @Header("X-QueQTakeHome-StaffToken")  userToken: String ) : Flowable<LanguageResponse>

    /**
     * The only portal-prefixed path, and it is authenticated with a system token header rather
     * than a staff token.
     */
    @Headers("Content-Type: application/json; charset=UTF-8")
    @POST("QueqPortal/Master/ReqLanguage")
    fun callReqLanguageMaster( @Header("X-QueqPortal-SystemToken")  userToken: String ) : Flowable<LanguageResponse>

    @Headers("Content-Type: application/json; charset=UTF-8")
    @POST("QueQInside/Staff/ReqBoardDetail")
    fun callReqBoardDetail(@Header("X-QueQTakeHome-StaffToken") userToken :String, @Body languageCodeRequest: LanguageCodeRequest): Flowable<BoardDetailResponse>

    /**
     * The only CS_SelfService call without a token header; credentials travel in the LoginRequest
     * body.
     */
    @Headers("Content-Type: application/json; charset=UTF-8")
    @POST("CS_SelfService/Authen/reqLogin")
    fun callLogin( @Body loginRequest: LoginRequest): Flowable<LoginResponse>

    @Headers("Content-Type: application/json; charset=UTF-8")
    @POST("CS_SelfService/Counter/reqCounterDetail")
    fun callCounterDetail(@Header("X-QueQCounterService-StaffToken") userToken:String): Flowable<CounterDetailResponse>

    @Headers("Content-Type: application/json; charset=UTF-8")
    @POST("CS_SelfService/Counter/reqServiceForm")
    fun callReqServiceForm(@Header("X-QueQCounterService-StaffToken") userToken:String, @Body request: ServiceFormRequest): Flowable<ServiceFormResponse>

    @Headers("Content-Type: application/json; charset=UTF-8")
    @POST("CS_SelfService/Counter/reqServiceList")
    fun callReqServiceList(@Header("X-QueQCounterService-StaffToken") userToken:String, @Body request: ServiceListRequest): Flowable<ServiceListResponse>

    @Headers("Content-Type: application/json; charset=UTF-8")
    @POST("CS_SelfService/Queue/SubmitQueue")
    fun callSubmitQueue(@Header("X-QueQCounterService-StaffToken") userToken:String, @Body request: SubmitQueueRequest): Flowable<SubmitQueueResponse>

    /**
     * Returns the same SubmitQueueResponse type as callSubmitQueue, so both calls share one
     * response model.
     */
    @Headers("Content-Type: application/json; charset=UTF-8")
    @POST("CS_SelfService/Queue/ConfirmQueue")
    fun callConfirmQueue(@Header("X-QueQCounterService-StaffToken") userToken:String, @Body request: ConfirmQueueRequest): Flowable<SubmitQueueResponse>

    /**
     * Like callCounterDetail, it sends no body, only the staff token header.
     */
    @Headers("Content-Type: application/json; charset=UTF-8")
    @POST("CS_SelfService/Authen/reqLogout")
    fun callReqLogout(@Header("X-QueQCounterService-StaffToken") userToken:String): Flowable<LogoutResponse>

    /**
     * Parsed into JsonLanguageResponse by a Gson converter, so it needs a Retrofit such as the one
     * from getRetrofitJsonModel rather than the scalars one.
     */
    @GET("cs/cs_self_service.txt")
    fun callJsonLanguage() : Flowable<JsonLanguageResponse>

    @GET
    fun callJsonLanguageFile( @Url url:String) : Flowable<String>



}
