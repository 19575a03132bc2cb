/*
 * Defines the contract for the service-selection screen: the View shows progress, the service list
 * and errors, and the Presenter loads the list and submits a queue ticket. The Presenter gets
 * results from the Interactor as Flowable streams and hands them back to the View.
 */
package com.mivovel.counter.selfservice.selectservice.presenter

import com.google.zxing.WriterException
import com.mivovel.counter.selfservice.model.ServiceList
import com.mivovel.counter.selfservice.model.ServiceListRequest
import com.mivovel.counter.selfservice.model.ServiceListResponse
import com.mivovel.counter.selfservice.model.SubmitQueueRequest
import com.mivovel.counter.selfservice.model.SubmitQueueResponse

import io.reactivex.Flowable

interface SelectServiceContractor {

    interface View {
        fun showErrorService9006()
        fun showProgress()
        fun hideProgress()
        fun showPrintQueue(item: ServiceList)
        fun showMore(item: ServiceList)
        fun showServiceList(items: ServiceListResponse)
        @Throws(WriterException::class, InterruptedException::class)
        fun closePrintQueue(submitQueueResponse: SubmitQueueResponse)
        fun closeChangeLanguageDialog(index: Int)
    }

    interface Presenter {
        fun callServiceData()
        fun callServiceList()
        fun callSubmitQueue(serviceList: ServiceList)
    }

    interface Interactor {
        /**
         * The token is passed apart from the request body, so the Interactor can send it
         * separately from the serialized request.
         */
        fun callServiceList(token: String, body: ServiceListRequest): Flowable<ServiceListResponse>
        fun callSubmitQueue(token: String, body: SubmitQueueRequest): Flowable<SubmitQueueResponse>
    }

}
