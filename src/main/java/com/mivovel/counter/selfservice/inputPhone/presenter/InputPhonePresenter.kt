/*
 * Drives the phone-input screen: each call subscribes to the interactor's Flowable and routes the
 * response to a view callback by its return_code, where "0000" means success. A successful service
 * form fetch chains into the counter detail fetch, which saves the detail to Prefs and hides
 * progress. Every network error is shown as the no-internet message. Only the latest subscription
 * is kept in disposable, each call replacing the one before.
 */
package com.mivovel.counter.selfservice.inputPhone.presenter

import android.content.Context

import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.manager.Prefs

import io.reactivex.disposables.Disposable

import timber.log.Timber

class InputPhonePresenter(
    val context: Context,
    val view: InputPhoneContractor.View,
    val interactor: InputPhoneContractor.Interactor): InputPhoneContractor.Presenter {

    private var disposable: Disposable? = null
    private val prefs: Prefs by lazy { Prefs(context) }

    override fun callCheckAppointmentQueue(phoneNumber: String, token: String) {
        view.showProgress()
        disposable = interactor.callCheckAppointmentQueue(phoneNumber,token)
            .subscribe({ response ->
                if (response != null) {
                    // With "0000" the have_queue flag picks haveAppointment or noAppointment; any
                    // other code also goes to noAppointment, so the view gets the response either
                    // way.
                    when (response?.return_code) {
                        "0000" -> {
                            if (response.have_queue) {
                                view.haveAppointment(response)
                            } else {
                                view.noAppointment(response)
                            }

                        }
                        else -> {
                            view.noAppointment(response)
                        }
                    }
                    Timber.d(response.toString())
                }
            }, {
                e ->
                    view.hideProgress()
                    e.printStackTrace()
                    view.showFail(context.resources.getString(R.string.app_no_internet))
            })
    }

    override fun callServiceForm(lang: String) {
        view.showProgress()
        // Needs a user token already stored in Prefs; the !! throws if none is saved.
        disposable = interactor.callServiceForm(prefs.userToken!!, lang)
            .subscribe({ response ->
                if (response != null) {
                    when (response?.return_code) {
                        "0000" -> {
                            view.success(response)
                            // The progress indicator stays up through this chained call and is
                            // hidden when the counter detail arrives or fails.
                            callCounterDetail()
                        }
                        "9006" -> {
                            // Code "9006" has its own view handler; every other non-success code
                            // shares showError with the server's message.
                            view.showError9006(response.return_message)
                        }
                        else ->{
                            view.showError(response.return_message)
                        }
                    }
                }
            }, {
                    e ->
                view.hideProgress()
                e.printStackTrace()
                view.showFail(context.resources.getString(R.string.app_no_internet))
            })
    }

    override fun callCounterDetail() {
        disposable = interactor.callCounterDetail(prefs.userToken!!)
            .subscribe({ response ->
                if (response.return_code == "0000") prefs.serviceCounterDetailResponse = response
                view.hideProgress()
            }, {
                e ->
                    view.hideProgress()
                    e.printStackTrace()
                    view.showFail(context.resources.getString(R.string.app_no_internet))
            })
    }
}
