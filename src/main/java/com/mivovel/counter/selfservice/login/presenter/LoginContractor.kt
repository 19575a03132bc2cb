/*
 * Declares the three-role contract for the login screen: the Presenter turns user actions into
 * Interactor calls, the Interactor returns Flowables of server responses, and the Presenter
 * reports outcomes back through View callbacks.
 */
package com.mivovel.counter.selfservice.login.presenter

import com.mivovel.counter.selfservice.model.CounterDetailResponse
import com.mivovel.counter.selfservice.model.JsonLanguageResponse
import com.mivovel.counter.selfservice.model.LanguageResponse
import com.mivovel.counter.selfservice.model.LoginResponse
import com.mivovel.counter.selfservice.model.LogoutResponse
import com.mivovel.counter.selfservice.model.ServiceFormResponse

import io.reactivex.Flowable

interface LoginContractor {

    /**
     * Callbacks the presenter invokes with results, errors and progress changes; they run inside
     * subscribers that the interactor sets to deliver on the main thread.
     */
    interface View {
        fun showProgress()
        fun hideProgress()
        fun closeChangeLanguageDialog(index: Int)
        fun showSuccessfully()
        fun showFail(message: String)
        fun showErrorService(text: String)
        /**
         * Kept apart from showErrorService so the view can treat return code 9006 differently; the
         * presenter routes that code here.
         */
        fun showErrorService9006(text: String)
        fun showErrorMessage(message: String)
        fun showJsonLanguage(jsonLanguageResponse: JsonLanguageResponse)
        fun showJsonLanguageJson(text:String)
        fun showLanguageMaster()
    }

    interface Interactor {
        fun callLoginService(username: String, password: String, pincode: String): Flowable<LoginResponse>
        fun callLanguageMasterService(token: String): Flowable<LanguageResponse>
        fun callServiceForm(token: String): Flowable<ServiceFormResponse>
        fun callLogout(token: String): Flowable<LogoutResponse>
        fun callCounterDetail(token: String): Flowable<CounterDetailResponse>
        fun callJsonLanguage(): Flowable<JsonLanguageResponse>
        /**
         * Unlike the other calls, this returns a String rather than a response model.
         */
        fun callJsonLanguageJson(url: String): Flowable<String>

    }

    /**
     * In LoginPresenter, the calls here that need a token read it from stored preferences instead
     * of taking it as a parameter.
     */
    interface Presenter {
        fun clickLogin(username: String, password: String, pincode: String)
        fun callLanguageMaster()
        fun callJsonLanguage()
        fun callJsonLanguageJson(url: String)
        fun callServiceForm()
        fun callLogout()
        fun callCounterDetail()
    }

}
