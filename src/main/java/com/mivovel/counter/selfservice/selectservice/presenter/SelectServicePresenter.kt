/*
 * Drives the service-selection screen. It reads the user token, board token, phone number and
 * selected language from Prefs, builds a request, and subscribes to the Interactor's Flowable.
 * Only a return_code of "0000" reaches the success method on the View; every other code or stream
 * error goes to showErrorService9006. Both calls store their subscription in the one disposable
 * field, so each new call replaces the previous reference.
 */
package com.mivovel.counter.selfservice.selectservice.presenter

import android.content.Context

import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.model.ServiceList
import com.mivovel.counter.selfservice.model.ServiceListRequest
import com.mivovel.counter.selfservice.model.SubmitQueueRequest
import com.mivovel.counter.selfservice.selectservice.datasource.ISelectServiceDataSource

import io.reactivex.disposables.Disposable

class SelectServicePresenter(val context: Context,
                             val view: SelectServiceContractor.View,
                             val datasource: ISelectServiceDataSource,
                             val interactor: SelectServiceContractor.Interactor)
    : SelectServiceContractor.Presenter {

    /**
     * Prefs is built on first use, so the context is read only when a call needs a stored value.
     */
    private val prefs: Prefs by lazy {
        Prefs(context)
    }

    private var disposable: Disposable? = null

    override fun callServiceData() {
    }

    override fun callServiceList() {
        view.showProgress()

        // The token and language values in Prefs must be set, or the !! operators throw before any
        // request is sent.
        disposable = interactor.callServiceList(
                prefs.userToken!!,
                ServiceListRequest(
                        prefs.boardToken!!,
                        prefs.lstLanguage!!.language_code
                )).subscribe({
            if (it != null) {
                // Any non-"0000" code is reported with the same error as a network failure. The
                // progress indicator is hidden in both branches.
                if(it.return_code == "0000"){

                    view.showServiceList(it)
                    view.hideProgress()
                }else{
                     view.hideProgress()
                    view.showErrorService9006()
                }
            }

        },{
             // Errors from the stream, such as network failures, end here. They also hide progress
             // before the error is shown.
             it.printStackTrace()
            view.hideProgress()
            view.showErrorService9006()
        })
    }

    override fun callSubmitQueue(serviceList: ServiceList) {
        // This request adds the stored phone number and the chosen service_code, and it shows no
        // progress indicator.
        disposable = interactor.callSubmitQueue(
                prefs.userToken!!,
                SubmitQueueRequest(
                        prefs.boardToken!!,
                        prefs.phoneNumber!!,
                        prefs.lstLanguage!!.language_code,
                        serviceList.service_code
                )).subscribe({
            if (it != null) {
                if(it.return_code == "0000"){
                    // The whole response is passed on, so the View decides what to print from it.
                    view.closePrintQueue(it)
                }else{
                   view.showErrorService9006()
                }
            }
        },{
            it.printStackTrace()
            view.showErrorService9006()
        })
    }

}
