/*
 * Submits a queue ticket for the "more" screen. It follows the same request-and-response path as
 * the submit call in SelectServicePresenter, but has no datasource and no progress indicator. The
 * request is built from Prefs values plus the chosen service's code. The response then either
 * closes the print queue or shows the error.
 */
package com.mivovel.counter.selfservice.selectservicemore.presenter

import android.content.Context

import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.model.ServiceList
import com.mivovel.counter.selfservice.model.SubmitQueueRequest

import io.reactivex.disposables.Disposable

class SelectServiceMorePresenter (val context: Context,
                             val view: SelectServiceMoreContractor.View,
                             val interactor: SelectServiceMoreContractor.Interactor)
    : SelectServiceMoreContractor.Presenter {

    /**
     * Prefs is created lazily from the context on first access.
     */
    private val prefs: Prefs by lazy {
        Prefs(context)
    }

    private var disposable: Disposable? = null

    override fun callSubmitQueue(serviceList: ServiceList) {
        // userToken, boardToken, phoneNumber and lstLanguage must all be stored in Prefs, or !!
        // throws before the call is made.
        disposable = interactor.callSubmitQueue(
                prefs.userToken!!,
                SubmitQueueRequest(
                        prefs.boardToken!!,
                        prefs.phoneNumber!!,
                        prefs.lstLanguage!!.language_code,
                        serviceList.service_code
                )).subscribe({
            if (it != null) {
                // Only "0000" is success. Any other return code shows the same error as a stream
                // failure.
                if(it.return_code == "0000"){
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
