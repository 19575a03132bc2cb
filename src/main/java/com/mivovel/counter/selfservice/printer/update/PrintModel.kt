package com.mivovel.counter.selfservice.printer.update

import com.mivovel.counter.selfservice.model.SubmitQueueResponse

/**
 * A job for the printer: a queue receipt, or a print of the chosen printer's info.
 */
sealed class PrintModel {

    /**
     * logoPrinterPath is the path of the logo file printed on top ("" for none); waitingQueue and
     * phoneNumber are ready-made receipt lines and footer is the QR link.
     */
    data class PrintReceipt(
        val submitResponse: SubmitQueueResponse,
        val logoPrinterPath: String,
        val waitingQueue: String,
        val phoneNumber: String,
        val footer: String
    ) : PrintModel()

    object CheckInfoPrinter : PrintModel()
}

/**
 * The jobs of one print request, printed in order.
 */
data class PrinterWrapper(val list: List<PrintModel>)
