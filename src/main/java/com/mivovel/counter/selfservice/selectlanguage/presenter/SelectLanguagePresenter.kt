/*
 * Drives the language screen by calling the interactor with the token from Prefs and routing each
 * reply to the view by its return code. callServiceForm shows progress and handles the codes
 * "0000", "9006" and any other code, and a transport error hides progress and shows the
 * no-internet string. Both calls store their subscription in one disposable field, so only the
 * latest is held.
 */
package com.mivovel.counter.selfservice.selectlanguage.presenter

import android.content.Context
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.manager.Prefs
import io.reactivex.disposables.Disposable

class SelectLanguagePresenter(val context: Context,
                              val view: SelectLanguageContractor.View,
                              val interactor: SelectLanguageContractor.Interactor)
    : SelectLanguageContractor.Presenter {

    private var disposable: Disposable? = null

    /**
     * Prefs is built on first use from the context given to the constructor.
     */
    private val prefs: Prefs by lazy { Prefs(context) }

    override fun callServiceForm(lang: String) {

        view.showProgress()
        // userToken!! throws if no token is stored, and then no request is made.
        disposable = interactor.callServiceForm(
                prefs.userToken!!,
                lang
        ).subscribe(
                { response ->
                    if (response != null) {
                        // For example, return_code "9006" passes the server's return_message to
                        // showError9006, and "1234" falls through to showError.
                        when (response.return_code) {

                            "0000" -> {
                                prefs.setServiceFormResponse(response)
                                view.showSuccessfully()
                                // Runs only after a successful form response. A "0000" result only
                                // lands in prefs, and failures are printed, not shown.
                                callCounterDetail()
                            }
                            "9006" -> {
                                view.showError9006(response.return_message)
                            }
                            else -> {
                                view.showError(response.return_message)
                            }
                        }
                    }
                },
                { throwable ->
                    view.hideProgress()
                    throwable.printStackTrace()
                    val msg = context.resources.getString(R.string.app_no_internet)
                    view.showFail(msg)
                })
    }

    override fun callCounterDetail() {
        // This replaces the form call's disposable reference with the counter-detail subscription.
        disposable = interactor.callCounterDetail(
                prefs.userToken!!
        ).subscribe(
                { response ->
                    if (response.return_code == "0000") prefs.setServiceCounterDetailResponse(response)
                },
                { throwable ->
                    throwable.printStackTrace()
                })
    }
}
