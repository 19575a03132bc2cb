/*
 * Builds Retrofit instances for the kiosk API and language-file hosts. All of them share one
 * OkHttpClient with 60-second read and connect timeouts and one Gson with a fixed date pattern.
 * Each factory method builds a fresh Retrofit, stores it in the shared retrofit field and returns
 * it, so the last call wins. The client getter builds only while that field is still null, and
 * then uses the demo host. getRetrofit and getRetrofitMaster read the server choice from Prefs on
 * every call.
 */
package com.mivovel.self.kotlinmvp

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.manager.Status

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

object ApiClient {

    var serverUrl : Int = Status.production

    /**
     * Holds the host chosen by the most recent getRetrofit call and stays empty until then.
     */
    var BASE_URL = ""
    var BASE_URL_MASTER = ""

    var BASE_URL_DEMO = "https://api-demo.kiosk.example/"
    var BASE_URL_MASTER_DEMO = "https://api-demo.kiosk.example/"

    var BASE_URL_PRODUCTION = "https://api-prod.kiosk.example/"
    var BASE_URL_MASTER_PRODUCTION = "https://portal-prod.kiosk.example/"

    var BASE_URL_JSON = "http://docs-uat.kiosk.example/lang/UAT/"

    /**
     * Written by every factory method and read by client, so the base URL that client returns
     * depends on call order; for example, after getRetrofitMaster, client returns the master-host
     * instance.
     */
    private var retrofit: Retrofit? = null

    val okHttpClient: OkHttpClient

    val client: Retrofit
        get() {
            if (retrofit == null) {
                retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL_DEMO)
                    .addConverterFactory(GsonConverterFactory.create(gson))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(okHttpClient)
                    .build()
            }
            return retrofit!!
        }

    /**
     * Initialized before the init block below, because object members run in declaration order;
     * every Gson-converting Retrofit here shares this instance.
     */
    val gson: Gson = GsonBuilder()
        .setDateFormat("yyyy-MM-dd hh:mm:ss.S")
        .create()

    init {
        okHttpClient = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .connectTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    fun getRetrofit(context: Context): Retrofit {

        // The lazy delegate constructs Prefs on first read, which is the very next statement, so
        // each call makes a new Prefs.
        val prefs: Prefs by lazy {
            Prefs(context)
        }

        // Status.production selects production; any other value, including 0, selects demo.
        BASE_URL = if (prefs.server == Status.production) BASE_URL_PRODUCTION else BASE_URL_DEMO

        retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()

        return retrofit!!
    }

    fun getRetrofitMaster(context: Context): Retrofit {

        val prefs: Prefs by lazy {
            Prefs(context)
        }

        // Same rule as getRetrofit, applied to the master hosts; the two demo host strings are
        // equal, so in demo mode both factories target one host.
        BASE_URL_MASTER = if (prefs.server == Status.production) BASE_URL_MASTER_PRODUCTION else BASE_URL_MASTER_DEMO

        retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL_MASTER)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()

        return retrofit!!
    }

    fun getRetrofitJsonFile(url: String):Retrofit{

        // Uses the scalars converter, so response bodies come back as raw Strings, matching
        // endpoints declared as Flowable<String>.
        retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL_JSON)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()

        return retrofit!!
    }

    fun getRetrofitJsonModel():Retrofit{
        // Same fixed host as getRetrofitJsonFile, but bodies are parsed with the shared Gson into
        // model classes.
        retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL_JSON)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .client(okHttpClient)
            .build()

        return retrofit!!
    }
}
