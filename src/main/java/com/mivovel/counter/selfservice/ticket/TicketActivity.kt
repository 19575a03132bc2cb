/*
 * Shows a queue ticket built from the SubmitQueueResponse in the launching intent, with an
 * on-screen QR code, theme-coloured print and skip buttons, and a 30-second countdown that closes
 * the screen. onCreate reads the theme colour first, because the background and text helpers parse
 * the shared color field. It then builds the print payload once with createQueueCard and passes it
 * to printTicket on each print tap. printTicket either prints and closes the screen two seconds
 * later, or shows one of the two dialogs prepared in setDialog. isClickPrintQueue blocks a second
 * print while one is pending; the delayed block, the no-internet OK button and onStop clear it.
 */
package com.mivovel.counter.selfservice.ticket

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.Gravity
import android.view.WindowManager

import androidx.core.content.ContextCompat

import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.checkCodeColor
import com.mivovel.counter.selfservice.customview.DialogLoadingView
import com.mivovel.counter.selfservice.manager.BaseActivity
import com.mivovel.counter.selfservice.manager.ConnectivityReceiver
import com.mivovel.counter.selfservice.manager.GlobalVar
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.manager.startPrinterService
import com.mivovel.counter.selfservice.model.SubmitQueueResponse
import com.mivovel.counter.selfservice.printer.update.PrintModel
import com.mivovel.counter.selfservice.printer.update.PrinterWrapper
import com.thekhaeng.pushdownanim.PushDownAnim

import kotlinx.android.synthetic.main.activity_ticket.*
import kotlinx.android.synthetic.main.dialog_no_printer.*
import kotlinx.android.synthetic.main.dialog_no_username.*

import java.util.ArrayList
import java.util.concurrent.TimeUnit

class TicketActivity : BaseActivity() {

    /**
     * True from the start of a print until the delayed block finishes; while it is true,
     * printTicket skips both printing and the error dialogs.
     */
    private var isClickPrintQueue: Boolean = false

    private val prefs by lazy {
        Prefs(this)
    }

    /**
     * Colour string returned by checkCodeColor; Color.parseColor reads it in the text colours and
     * both background helpers, so it must be set before they run.
     */
    private var color: String = ""
    /**
     * Held so onDestroy can cancel the timer started in countdownTimer.
     */
    private var countDownTimer: CountDownTimer? = null

    private val dialogLoadingView: DialogLoadingView by lazy {
        DialogLoadingView(this)
    }

    /**
     * Created lazily; setDialog gives it its layout before any show call.
     */
    private val dialogNoPrinter : Dialog by lazy {
        Dialog(this)
    }

    private val dialogNoInternet : Dialog by lazy {
        Dialog(this)
    }


    //===================================Override function==================================================
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ticket)
        // Runs before setDialog and the background helpers, which all depend on color; the !!
        // throws if the counter detail or its main_color is absent.
        color = checkCodeColor(prefs.serviceCounterDetailResponse?.detail?.main_color!!)
        setDialog()
        headerTicket.setBoardDetail()
        cancelLinearLayout.setOnClickListener {
            finish()
        }
        // The extras keys must match what the launching screen put in; each `as` cast throws if
        // the value is missing.
        val submitQueueResponse: SubmitQueueResponse =
                intent.extras?.getSerializable("submitQueueResponse") as SubmitQueueResponse

        val serviceName: String = intent.extras?.getString("serviceName") as String

        val logoPrinterPath: String = intent.extras?.getString("imgPinterBitmap") as String

        // Built once here and reused by every print tap, so repeated prints send the same receipt.
        val printModels = createQueueCard(submitQueueResponse, logoPrinterPath)

        // QR content is the portal address with the response's qr_code appended, the same string
        // createQueueCard prints.
        val qr_code = "https://www.qr-portal.example/QRPortal?type=counter&id=${submitQueueResponse?.qr_code}"

        textMessage.text = submitQueueResponse?.print_msg_1

        textNumberQueue.text = submitQueueResponse?.queue_no

        textDate.text = submitQueueResponse?.transaction_date

        textTime.text = submitQueueResponse?.transaction_time

        textType.text = serviceName

        linePrint.background = setColorBackground()

        textTimeCountdown.setTextColor(Color.parseColor(color))

        textPrint.setTextColor(Color.parseColor(color))

        lineNotPrint.background = setColorBackgroundNotPrint()

        // With waiting_queue 3 this reads as the before-queue text, a space, 3, a space, then the
        // queue text.
        textWaitingQueue.text = resources.getString(R.string.queue_ticket_before_queue) + " " + submitQueueResponse?.waiting_queue + " " + resources.getString(R.string.queue_ticket_queue)

        prefs.serviceMore = ""

        // An encoding failure is only logged, so the ticket still shows without a QR image.
        try {
            val barcodeEncoder = BarcodeEncoder()
            // Encoded at 400 by 400 for the screen, while createQueueCard encodes at 200 by 200.
            val bitmap = barcodeEncoder.encodeBitmap(qr_code, BarcodeFormat.QR_CODE, 400, 400)
            imgQRCode.background = BitmapDrawable(resources, bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        linePrint.setOnClickListener {
            printTicket(printModels)
        }

        lineNotPrint.setOnClickListener {
            finish()
        }

        // Started last, after the views are filled, so the first tick writes into a ready layout.
        countdownTimer()
    }

    /**
     * Sets up both dialogs once; printTicket and showDialogError only change texts and call show.
     */
    private fun setDialog() {
        dialogNoPrinter.setContentView(R.layout.dialog_no_printer)
        dialogNoPrinter.window!!.apply {
            setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            // The transparent window background lets the rounded shape in the dialog layout show
            // alone.
            setBackgroundDrawableResource(R.color.mtrl_btn_transparent_bg_color)
        }

        PushDownAnim.setPushDownAnimTo(dialogNoPrinter.okNoPrinterButton).setScale(PushDownAnim.MODE_SCALE,0.89F)

        dialogNoPrinter.okNoPrinterButton.setOnClickListener {
            dialogNoPrinter.dismiss()
        }

        dialogNoInternet.setContentView(R.layout.dialog_no_username)
        dialogNoInternet.window!!.apply {
            setLayout(WindowManager.LayoutParams.WRAP_CONTENT,WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            setBackgroundDrawableResource(R.color.mtrl_btn_transparent_bg_color)
        }

        PushDownAnim.setPushDownAnimTo(dialogNoInternet.okNoUsernameButton).setScale(PushDownAnim.MODE_SCALE,0.89F)

        // The no-internet dialog can only be closed with its button, which also runs the flag
        // reset below.
        dialogNoInternet.setCanceledOnTouchOutside(false)

        dialogNoInternet.okNoUsernameButton.setOnClickListener {
            dialogNoInternet.dismiss()
            // Clears the print flag so the next tap can try again.
            if(isClickPrintQueue){
                isClickPrintQueue = false
            }
        }
        dialogNoInternet.setOnDismissListener {
        }
    }

    override fun onStart() {
        super.onStart()
        // Asks the printer service to start each time the screen becomes visible.
        startPrinterService(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        countDownTimer?.cancel()
    }

    override fun onStop() {
        super.onStop()
        // Leaving the screen clears the flag, so a print that did not complete does not lock the
        // button.
        isClickPrintQueue = false
    }

    /**
     * BaseActivity calls this with the printer connection state, and the header shows it.
     */
    override fun setStatusHeaderPrinter(printerConnected: Boolean) {
        headerTicket.setStatusHeaderPrinter(printerConnected)
    }

    //===================================Action function===================================================

    /**
     * @param printerWrapper
     *
     * print the queue card
     *
     * send parameter is printerWrapper.
     *
     */
    private fun printTicket(printerWrapper: PrinterWrapper){
        // While a print is pending, repeated taps fall through to the language reset at the end.
        if (!isClickPrintQueue) {
            // False shows either the no-internet dialog or
            // the no-printer dialog, depending on connectivity.
            if (GlobalVar.isConnectPrinter()) {
                /**
                 * printerConnected is true.
                 *
                 * print the queue card.
                 *
                 * send parameter is printerWrapper
                 *
                 */
                dialogLoadingView.showDialog {
                    startActivity(intent)
                }
                // Set before printing so taps during the 2-second wait are ignored.
                isClickPrintQueue = true
                //show loading time 2 sec
                printerQueue(printerWrapper, isBixolonPrinterConnect())
                // After 2000 ms, clears the stored phone number, restores the default language
                // list and checks the form list to decide how the loading dialog ends.
                Handler().postDelayed({
                    prefs.phoneNumber = ""
                    prefs.lstLanguage = prefs.lstLanguageDefault
                    val serviceFormResponse = prefs.serviceFormResponse!!
                    // For each form entry, a keyboard or phone type only sets isFinish, and any
                    // other type dismisses the loading dialog and calls setStart. A list of phone
                    // then text does both, in that order. An empty list goes straight to dismiss
                    // and setStart. The !! throws if no form response is stored.
                    if (serviceFormResponse?.lstForm?.isNotEmpty()!!) {
                        for (data in serviceFormResponse.lstForm) {
                            when (data.keyboard_type) {
                                "keyboard" -> {
                                    prefs.isFinish = true
                                }
                                "phone" -> {
                                    prefs.isFinish = true
                                }
                                else -> {
                                    dialogLoadingView.dismiss()
                                    setStart()
                                }
                            }
                        }
                    } else {
                        dialogLoadingView.dismiss()
                        setStart()
                    }
                    // The flag is cleared and the screen closed whichever branch ran.
                    isClickPrintQueue = false
                    finish()
                }, 2000)
            } else {
                // The printer is not connected, so internet state picks the dialog: no network
                // shows the internet error, otherwise the no-printer message.
                if (!ConnectivityReceiver.isConnected(this)) {
                    val errorCode = resources.getString(R.string.no_internet_title)
                    val errorMessage = resources.getString(R.string.no_internet_detail)
                    showDialogError(errorCode, errorMessage)
                } else {
                    dialogNoPrinter.dialogNoPrinterTextView.text = resources.getString(R.string.dialog_error_print_no_printer_failed)
                    dialogNoPrinter.okNoPrinterButton.text = resources.getString(R.string.dialog_error_print_ok)
                    dialogNoPrinter.show()
                }
            }
        }
        // Runs on every call, including blocked taps; the !! throws if no language list is stored.
        val lstLanguage = prefs.lstLanguage!!
        setDefaultLanguage(lstLanguage.language_code)
    }


    /**
     * @param submitQueueResponse
     *
     * set Data to Printer Model
     */
    private fun createQueueCard(submitQueueResponse: SubmitQueueResponse, logoPrinterPath: String): PrinterWrapper {

        val myQRCode: Bitmap?
        val printReceipt = ArrayList<PrintModel.PrintReceipt>()
        var titleWaiting: String = ""
        var textPhoneNo: String = ""
        var qrCode: String = "https://www.qr-portal.example/QRPortal?type=counter&id=${submitQueueResponse?.qr_code}"

        val qrCodeWriter = BarcodeEncoder()
        myQRCode = qrCodeWriter.encodeBitmap("https://www.qr-portal.example/QRPortal?type=counter&id=${submitQueueResponse?.qr_code}", BarcodeFormat.QR_CODE, 200, 200)

        // If waiting_queue_title is empty, the title is print_queue_before_you with its "%s"
        // removed, then the count. Otherwise it is waiting_queue_title_print plus the count, so
        // "Ahead" with waiting_queue 5 gives "Ahead 5".
        titleWaiting = if (submitQueueResponse?.waiting_queue_title.isNullOrEmpty())
            "${getString(R.string.print_queue_before_you).replace("%s", "")} ${submitQueueResponse?.waiting_queue}"
        else "${submitQueueResponse?.waiting_queue_title_print} ${submitQueueResponse?.waiting_queue}"
        // The leading newline puts the phone line below the text before it on the receipt.
        textPhoneNo = "\n${getString(R.string.input_phone_no_tel)} ${submitQueueResponse?.data_value}"

        qrCode = "https://www.qr-portal.example/QRPortal?type=counter&id=${submitQueueResponse?.qr_code}"
        // textPhoneNo - phone number
        // qrCode - qr code content
        // logoPrinterPath - logo service image printer

        printReceipt.add(PrintModel.PrintReceipt(submitQueueResponse, logoPrinterPath, titleWaiting, textPhoneNo, qrCode))
        // The wrapper holds a single receipt, so one tap prints one card.
        return PrinterWrapper(printReceipt)
    }

    /**
     * Applies the stored language and records its code as oldLanguageCode when it differs from the
     * old one.
     */
    fun setStart() {
        val lstLanguage = prefs.lstLanguage!!
        setLanguage(lstLanguage.language_code)
        if (prefs.oldLanguageCode != prefs.lstLanguage?.language_code) {
            prefs.oldLanguageCode = prefs.lstLanguage?.language_code
        }
    }

    /**
     * Reuses the no-username dialog layout, filling it with the internet icon and the given title
     * and message.
     */
    private fun showDialogError(errorCode: String, errorMessage: String) {
        dialogNoInternet.iconImageView.setImageResource(R.drawable.internet_icon)
        dialogNoInternet.dialogNoUsernameInfoTextView.text = errorCode
        dialogNoInternet.orderNumberDialogTextView.text = errorMessage
        dialogNoInternet.okNoUsernameButton.text = resources.getString(R.string.no_internet_ok)
        dialogNoInternet.show()
    }

    /**
     * Counts down 30000 ms in 1000 ms ticks, updating the label each second.
     */
    private fun countdownTimer() {
        countDownTimer = object : CountDownTimer(30000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // seconds is the seconds part within the current minute. For 25400 ms: 25 s minus
                // 0 min × 60 = 25.
                val seconds: Long = TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))

                // Pads single-digit seconds: 25400 ms gives 0 minutes and 25 seconds, shown as "00
                // : 25"; 9000 ms gives "00 : 09". The literal 0 before the minutes assumes a
                // single-digit minute count, which holds within 30 seconds.
                if (seconds.toString().length > 1) {
                    textTimeCountdown.text = String.format("0%d : %d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            seconds)
                } else {
                    textTimeCountdown.text = String.format("0%d : 0%d",
                            TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                            seconds)
                }

            }

            // When the time runs out without a choice, the ticket screen closes.
            override fun onFinish() {
                finish()
            }
        }.start()
    }

    //===================================Set Background=======================================================================
    private fun setColorBackground(): LayerDrawable {
        // Tints the four border layers with SRC_ATOP, so each shape keeps its own alpha but takes
        // the theme colour.
        val mDrawable = ContextCompat.getDrawable(this, R.drawable.shape_rectangle_button_print) as LayerDrawable
        val mShape1 = mDrawable.findDrawableByLayerId(R.id.bg_item_service_border)
        val mShape2 = mDrawable.findDrawableByLayerId(R.id.bg_item_service_border2)
        val mShape3 = mDrawable.findDrawableByLayerId(R.id.bg_item_service_border3)
        val mShape4 = mDrawable.findDrawableByLayerId(R.id.bg_item_service_border4)

        mShape1.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP)
        mShape2.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP)
        mShape3.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP)
        mShape4.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP)
        return mDrawable

    }

    /**
     * Only the background layer of the skip button is tinted with the theme colour.
     */
    private fun setColorBackgroundNotPrint(): LayerDrawable {
        val mDrawable = ContextCompat.getDrawable(this, R.drawable.shape_rectangle_button_not_print) as LayerDrawable
        val mShape1 = mDrawable.findDrawableByLayerId(R.id.bg_item_service_background)

        mShape1.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP)
        return mDrawable
    }
}
