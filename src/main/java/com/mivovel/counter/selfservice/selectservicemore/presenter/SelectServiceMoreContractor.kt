/*
 * A smaller contract for the "more" screen that only submits a queue ticket. The Presenter sends
 * the token and SubmitQueueRequest through the Interactor and answers through closePrintQueue or
 * showErrorService9006.
 */
package com.mivovel.counter.selfservice.selectservicemore.presenter

import com.google.zxing.WriterException
import com.mivovel.counter.selfservice.model.ServiceList
import com.mivovel.counter.selfservice.model.SubmitQueueRequest
import com.mivovel.counter.selfservice.model.SubmitQueueResponse

import io.reactivex.Flowable

interface SelectServiceMoreContractor {

    interface View {
        fun showErrorService9006()
        fun showPrintQueue(item: ServiceList)
        /**
         * Declares these exceptions for Java implementers of closePrintQueue.
         */
        @Throws(WriterException::class, InterruptedException::class)
        fun closePrintQueue(submitQueueResponse: SubmitQueueResponse)
        fun closeChangeLanguageDialog(index: Int)
    }

    interface Presenter {
        fun callSubmitQueue(serviceList: ServiceList)
    }

    interface Interactor {
        fun callSubmitQueue(token: String, body: SubmitQueueRequest): Flowable<SubmitQueueResponse>
    }

}
