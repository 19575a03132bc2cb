/*
 * Contract for confirming an appointment queue. The Presenter takes a queue code and token and
 * calls the Interactor, which returns the server's SubmitQueueResponse as a Flowable. The View
 * shows progress, errors, a timeout or the response to print.
 */
package com.mivovel.counter.selfservice.confirmAppointment.presenter

import com.google.zxing.WriterException
import com.mivovel.counter.selfservice.model.SubmitQueueResponse

import io.reactivex.Flowable

interface ConfirmAppointmentContractor {

    interface View {
        fun showError()
        fun showErrorService(errorCode: String, errorMessage: String)
        fun showProgress()
        fun hideProgress()
        @Throws(WriterException::class)
        fun closePrintQueue(submitResponse: SubmitQueueResponse)
        fun timeOutAppointment()
    }

    interface Presenter {
        fun callConfirmQueue(queue_code: String, token: String)
    }

    interface Interactor {
        fun callConfirmQueue(queue_code: String, token: String): Flowable<SubmitQueueResponse>
    }

}
