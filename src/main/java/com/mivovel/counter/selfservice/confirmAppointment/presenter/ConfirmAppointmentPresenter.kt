/*
 * Sends a queue confirmation through the interactor and turns the reply into exactly one call on
 * the view. The reply's return_code chooses between closing the print queue, a timeout screen or a
 * service error. Any error in the stream shows a generic error instead.
 */
package com.mivovel.counter.selfservice.confirmAppointment.presenter

import android.content.Context

import com.mivovel.counter.selfservice.model.SubmitQueueResponse

import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer

class ConfirmAppointmentPresenter(
    val context: Context,
    val view: ConfirmAppointmentContractor.View,
    val interactor: ConfirmAppointmentContractor.Interactor
) :
    ConfirmAppointmentContractor.Presenter {
    private var disposable: Disposable? = null

    override fun callConfirmQueue(queue_code: String, token: String) {
        // Each call replaces the stored Disposable with the new subscription. When the interactor
        // is ConfirmAppointmentInteractor, both consumers run on the main thread, so they can call
        // the view directly.
        disposable = interactor.callConfirmQueue(queue_code, token)
            .subscribe(Consumer { response: SubmitQueueResponse? ->
                if (response != null) {
                    // A null response makes no view call. For example, "8005" leads to
                    // timeOutAppointment just as "8004" does, while "9005" and any other code
                    // besides "0000" pass the code and message to showErrorService.
                    when (response.return_code) {
                        "0000" -> {
                            view.closePrintQueue(response)
                        }
                        "8004" -> {
                            view.timeOutAppointment()
                        }
                        "8005" -> {
                            view.timeOutAppointment()
                        }
                        "9005" -> {
                            view.showErrorService(response.return_code, response.return_message)
                        }
                        else -> {
                            view.showErrorService(response.return_code, response.return_message)
                        }
                    }
                }
            }, Consumer { e: Throwable ->
                e.printStackTrace()
                view.showError()
            })
    }


}
