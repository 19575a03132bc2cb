/*
 * Drives the login screen: it subscribes to interactor Flowables, writes successful results into
 * Prefs, and reports outcomes to the view. Login runs as a chain of three requests, where each
 * success triggers the next and the later steps read the token the first step stored, so
 * callServiceForm, callCounterDetail and callLogout need a stored user token first. The language
 * and JSON-language calls are independent of that chain.
 */
package com.mivovel.counter.selfservice.login.presenter

import android.content.Context

import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.manager.Prefs

import io.reactivex.disposables.Disposable

class LoginPresenter(
    val context: Context,
    val view: LoginContractor.View,
    val interactor: LoginContractor.Interactor
) :
    LoginContractor.Presenter {

    /**
     * Created on first use, so Prefs is built only when a response is stored or a token is read.
     */
    private val prefs: Prefs by lazy { Prefs(context) }
    /**
     * Holds only the most recent subscription; every call overwrites it.
     */
    private var disposable: Disposable? = null

    override fun clickLogin(username: String, password: String, pincode: String) {

        view.showProgress()

        disposable = interactor.callLoginService(username, password, pincode).subscribe( {

            if (it != null) {
                when (it.return_code) {

                    "0000" -> {
                        // A "0000" reply can still carry an empty token; for example, return_code
                        // "0000" with token "" shows incorrect_field and leaves Prefs unchanged,
                        // just as any other code does.
                        if(it.token == "") {
                            view.showFail(it.incorrect_field)
                        } else {
                            prefs.userToken = it.token
                            // The pincode entered at login is what gets stored as the board token.
                            prefs.boardToken = pincode
                            prefs.locationName = it.location

                            // Login continues as a chain: service form, then counter detail, then
                            // showSuccessfully. A non-"0000" result or any error stops the
                            // chain.
                            callServiceForm()
                        }
                    }

                    else -> {
                        view.showFail(it.incorrect_field)
                    }

                }
            }

        }, {
            // Any error from the login request is reported with the app's no-internet string,
            // whatever its cause.
            view.hideProgress()
            it.printStackTrace()
            view.showFail(context.resources.getString(R.string.app_no_internet))
        })

    }

    override fun callLanguageMaster() {
        disposable = interactor.callLanguageMasterService("YOUR_MASTER_TOKEN").subscribe( {

            if(it != null){
                if(it.return_code == "0000"){
                    // The whole response is cached in Prefs before the view is told to show it.
                    prefs.languageResponse = it
                    view.showLanguageMaster()
                } else if (it.return_code == "9006") {
                    view.showErrorService9006(it.return_message)
                } else {
                    view.showErrorService(it.return_message)
                }
            }

        }, {
            it.printStackTrace()
            view.showErrorMessage("")
        })
    }

    override fun callServiceForm() {

        // userToken!! throws before subscribing if no login has stored a token.
        disposable = interactor.callServiceForm(prefs.userToken!!).subscribe( {
            if(it != null){
                if(it.return_code == "0000"){
                    prefs.serviceFormResponse = it
                    callCounterDetail()
                } else if (it.return_code == "9006") {
                    view.showErrorService9006(it.return_message)
                } else {
                    view.showErrorService(it.return_message)
                }
            }
        } , {
            it.printStackTrace()
            // On error the chain stops here and the progress indicator is hidden.
            view.hideProgress()
            view.showErrorMessage("")
        } )
    }

    override fun callLogout() {
        view.showProgress()

        // The reply's content is ignored; success and error both only hide progress, and the
        // stored token is not cleared here.
        disposable = interactor.callLogout(prefs.userToken!!).subscribe( {
            view.hideProgress()
        }  , {
            it.printStackTrace()
            view.hideProgress()
        }  )
    }

    override fun callCounterDetail() {

        disposable = interactor.callCounterDetail(prefs.userToken!!).subscribe( {
            // This is the last step of the login chain. Only "0000" stores the response and shows
            // success.
            if(it.return_code == "0000"){
                prefs.serviceCounterDetailResponse = it

                view.showSuccessfully()
            } else if (it.return_code == "9006") {
                view.showErrorService9006(it.return_message)
            } else {
                view.showErrorService(it.return_message)
            }
        } , {
            it.printStackTrace()
            view.hideProgress()
            view.showErrorMessage("")
        } )
    }


    override fun callJsonLanguage() {
        // Errors are only printed; the view gets no callback on failure.
        disposable = interactor.callJsonLanguage().subscribe( {
            if(it!=null){
                view.showJsonLanguage(it)
            }
        }, {
            it.printStackTrace()
        } )
    }

    override fun callJsonLanguageJson(url: String) {
        // The returned String is passed to the view unchanged.
        disposable = interactor.callJsonLanguageJson(url).subscribe( {
            if(it!=null){
                view.showJsonLanguageJson(it)
            }
        }, {
            it.printStackTrace()
        } )
    }

}
