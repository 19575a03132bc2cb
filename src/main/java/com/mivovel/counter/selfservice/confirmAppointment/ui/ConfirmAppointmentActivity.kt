/*
 * Shows an appointment handed in through the intent and lets the customer confirm it, take a new
 * queue instead, or cancel. Confirming checks the printer first and the network second, then shows
 * the loading view and asks the presenter to confirm the queue code. The presenter answers through
 * closePrintQueue, showError, showErrorService or timeOutAppointment. closePrintQueue builds a
 * one-receipt print job with createQueueCard and prints it; one second later it closes the loading
 * view and releases the isClickPrintQueue guard that every tap path checks. onCreate must call
 * setDialog before setColor, because setColor looks up views inside the timeout dialog's content.
 */
package com.mivovel.counter.selfservice.confirmAppointment.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.checkCodeColor
import com.mivovel.counter.selfservice.confirmAppointment.datasource.ConfirmAppointmentInteractor
import com.mivovel.counter.selfservice.confirmAppointment.presenter.ConfirmAppointmentContractor
import com.mivovel.counter.selfservice.confirmAppointment.presenter.ConfirmAppointmentPresenter
import com.mivovel.counter.selfservice.customview.DialogLoadingView
import com.mivovel.counter.selfservice.customview.HeaderView
import com.mivovel.counter.selfservice.manager.BaseActivity
import com.mivovel.counter.selfservice.manager.ConnectivityReceiver
import com.mivovel.counter.selfservice.manager.GlobalVar
import com.mivovel.counter.selfservice.manager.ImageFile
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.model.CheckAppointmentQueueResponse
import com.mivovel.counter.selfservice.model.SubmitQueueResponse
import com.mivovel.counter.selfservice.printer.update.PrintModel
import com.mivovel.counter.selfservice.printer.update.PrinterWrapper
import com.mivovel.counter.selfservice.selectservice.ui.SelectServiceActivity
import com.thekhaeng.pushdownanim.PushDownAnim
import com.thekhaeng.pushdownanim.PushDownAnim.MODE_SCALE
import es.dmoral.toasty.Toasty

import java.text.SimpleDateFormat

import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Serves as the View side of the confirm contract: the presenter drives the loading, error and
 * print callbacks, while this class owns the dialogs and the tap handling.
 */
class ConfirmAppointmentActivity : BaseActivity(), View.OnClickListener, ConfirmAppointmentContractor.View {

    /**
     * Blocks repeat taps on confirm and new queue. It is set by the confirm call and nextNewQueue,
     * and cleared by onStop, timeOutAppointment, the error callbacks, the dialog buttons and the
     * delayed block after printing.
     */
    private var isClickPrintQueue: Boolean = false
    /**
     * Several stored values are read from here with !!, namely the service counter main color,
     * userToken, lstLanguage, serviceFormResponse and isFinish, so a missing value throws at the
     * point of use.
     */
    private val prefs by lazy { Prefs(this) }
    /**
     * Stays empty until the logo coroutine in onCreate assigns it, and stays empty when no printer
     * image is stored; createQueueCard receives whatever value it holds at print time.
     */
    private var logoPrinterPath: String = ""
    /**
     * Shown when the confirm request starts, and dismissed on every presenter callback path:
     * success after the delay, error, service error and timeout.
     */
    private val dialogLoadingView: DialogLoadingView by lazy {
        DialogLoadingView(this)
    }
    /**
     * Driven only by showProgress and hideProgress, which keeps it separate from
     * dialogLoadingView.
     */
    private val dialogLoadingProgressBar: Dialog by lazy {
        Dialog(this)
    }
    /**
     * These dialogs are created on first access, which happens in setDialog, and that is also
     * where each one gets its content view; any findViewById on a dialog before that point finds
     * nothing.
     */
    private val dialogNoInternet: Dialog by lazy {
        Dialog(this)
    }

    private val dialogNoPrinter: Dialog by lazy {
        Dialog(this)
    }

    private val dialogTimeout: Dialog by lazy {
        Dialog(this)
    }


    /**
     * Holds an empty placeholder until onCreate replaces it with the parcel from the intent.
     */
    private var dataCheckAppointment: CheckAppointmentQueueResponse = CheckAppointmentQueueResponse()
    /**
     * Built on first use, with this activity serving as both the context and the view callback
     * target.
     */
    private val presenter: ConfirmAppointmentPresenter by lazy {
        ConfirmAppointmentPresenter(this, this, ConfirmAppointmentInteractor(this))
    }

    override fun setStatusHeaderPrinter(printerConnected: Boolean) {
        val headerView = findViewById<HeaderView>(R.id.headerConfirm)
        headerView.setStatusHeaderPrinter(printerConnected)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirm_appointment)

        // The caller must put the appointment under this exact key; setText reads its fields right
        // after, including queue_date for parsing.
        dataCheckAppointment = intent.getParcelableExtra("CheckAppointmentQueueResponse")

            // Scales the three buttons to 0.89 while they are pressed.
            PushDownAnim.setPushDownAnimTo(
                findViewById<RelativeLayout>(R.id.cancelConfrimLinearLayout),
                findViewById<RelativeLayout>(R.id.newQueueRelativeLayout),
                findViewById<RelativeLayout>(R.id.confirmQueueRelativeLayout)
            ).setScale(
                MODE_SCALE,
                0.89f
            )
            findViewById<RelativeLayout>(R.id.cancelConfrimLinearLayout).setOnClickListener(this)
            findViewById<RelativeLayout>(R.id.newQueueRelativeLayout).setOnClickListener(this)
            findViewById<RelativeLayout>(R.id.confirmQueueRelativeLayout).setOnClickListener(this)
            val headerView = findViewById<HeaderView>(R.id.headerConfirm)
            headerView.setBoardDetail()

        // The outer != "" test still lets null through; the inner isNullOrBlank check then stops
        // null and whitespace-only values, so the !! below only ever sees a non-blank string.
        if(prefs.serviceCounterDetailResponse?.detail?.printer_img != ""){
            if (!prefs.serviceCounterDetailResponse?.detail?.printer_img.isNullOrBlank()){
                // Runs in lifecycleScope, so it is cancelled with the activity. logoPrinterPath is
                // set only after SaveLogoPrinter returns, which means a print started earlier
                // still sends an empty path.
                lifecycleScope.launch {
                    ImageFile().run {
                        MakeDefaultFolder()
                        SaveLogoPrinter(prefs.serviceCounterDetailResponse?.detail?.printer_img!!)
                        // The path is a fixed file under the external storage root, built by
                        // string concatenation rather than returned by SaveLogoPrinter.
                        logoPrinterPath = Environment.getExternalStorageDirectory().absolutePath +
                                "/QueQ_Selfservice/Logo/queq_selfservice_logo_printer.png" }
                }
            }
        }

        // setDialog has to run before setColor, because setColor reads views from dialogTimeout's
        // content.
        setText()
        setDialog()
        setColor()
    }

    private fun setText() {
        findViewById<TextView>(R.id.confirmNameTextView).setText(dataCheckAppointment.first_name + " " + dataCheckAppointment.last_name)
        findViewById<TextView>(R.id.confirmPhoneNumberTextView).setText(dataCheckAppointment.data_value)
        findViewById<TextView>(R.id.confirmTimeTextView).setText(dataCheckAppointment.queue_time)
        findViewById<TextView>(R.id.confirmTypeNameTextView).setText(dataCheckAppointment.service_name)

        // Reorders year-month-day text into day/month/year. A null queue_date, or one in any other
        // layout, throws from parse.
        val originalFormat =
            SimpleDateFormat("yyyy-MM-dd")
        val targetFormat = SimpleDateFormat("dd/MM/yyyy")
        val formattedDate: String = targetFormat.format(originalFormat.parse(dataCheckAppointment.queue_date))

        findViewById<TextView>(R.id.confirmDateTextView).setText(formattedDate)
    }

    private fun setColor(){
        // The cast requires this resource to be a layer-list; the layer ids looked up below must
        // exist in it.
        val bg_red_radius_100 = ContextCompat.getDrawable(this, R.drawable.bg_red_radius_with_line_100) as LayerDrawable
        val border1 = bg_red_radius_100.findDrawableByLayerId(R.id.bg_item_service_border)
        val border2 = bg_red_radius_100.findDrawableByLayerId(R.id.bg_item_service_border2)
        val border3 = bg_red_radius_100.findDrawableByLayerId(R.id.bg_item_service_border3)
        val border4 = bg_red_radius_100.findDrawableByLayerId(R.id.bg_item_service_border4)
        val gradientDrawable = bg_red_radius_100.findDrawableByLayerId(R.id.bg_red_radius) as GradientDrawable
        // Throws if main_color is null. Color.parseColor throws IllegalArgumentException for any
        // string it cannot read.
        val customColor = checkCodeColor(prefs.serviceCounterDetailResponse?.detail?.main_color!!)
        // SRC_ATOP paints the custom color over each border layer while keeping that layer's shape
        // and alpha.
        border1.setColorFilter(Color.parseColor(customColor),PorterDuff.Mode.SRC_ATOP)
        border2.setColorFilter(Color.parseColor(customColor),PorterDuff.Mode.SRC_ATOP)
        border3.setColorFilter(Color.parseColor(customColor),PorterDuff.Mode.SRC_ATOP)
        border4.setColorFilter(Color.parseColor(customColor),PorterDuff.Mode.SRC_ATOP)
        // A white fill with colored borders gives the new queue button an outlined look, with text
        // in the custom color; the confirm button below is filled with the custom color instead.
        gradientDrawable.setColor(Color.parseColor("#FFFFFF"))
        findViewById<RelativeLayout>(R.id.newQueueRelativeLayout).setBackground(
            bg_red_radius_100
        )
        findViewById<TextView>(R.id.newQueueTextView).setTextColor(Color.parseColor(customColor))

        val bg_red_radius_100_confirm = ContextCompat.getDrawable(this, R.drawable.bg_red_radius_100) as LayerDrawable
        val gradientDrawableConfirm = bg_red_radius_100_confirm.findDrawableByLayerId(R.id.bg_red_radius) as GradientDrawable
        gradientDrawableConfirm.setColor(Color.parseColor(customColor))
        findViewById<RelativeLayout>(R.id.confirmQueueRelativeLayout).setBackground(
            bg_red_radius_100_confirm
        )

        // The same drawable instances used on the main buttons are set here as well, so the two
        // views share one drawable object and its state.
        dialogTimeout.findViewById<RelativeLayout>(R.id.homeTimeoutRelativeLayout).setBackground(bg_red_radius_100)
        dialogTimeout.findViewById<TextView>(R.id.homeTimeoutQueueTextView).setTextColor(Color.parseColor(customColor))
        dialogTimeout.findViewById<RelativeLayout>(R.id.timeoutQueueRelativeLayout).setBackground(bg_red_radius_100_confirm)


    }

    /**
     * Compares the clicked view against fresh lookups by id; a view that matches none of them is
     * ignored.
     */
    override fun onClick(v: View?) {
            when (v) {
                findViewById<RelativeLayout>(R.id.newQueueRelativeLayout) -> {
                    nextNewQueue()
                }

                findViewById<RelativeLayout>(R.id.confirmQueueRelativeLayout) -> {
                    if (!isClickPrintQueue) {
                        //check printer connection
                        if (!GlobalVar.isConnectPrinter()) {
                            // The texts are set on every show, before the dialog appears.
                            dialogNoPrinter.findViewById<TextView>(R.id.dialogNoPrinterTextView).setText(
                                resources.getString(
                                    R.string.dialog_error_print_no_printer_failed
                                )
                            )
                            dialogNoPrinter.findViewById<Button>(R.id.okNoPrinterButton).setText(
                                resources.getString(
                                    R.string.dialog_error_print_ok
                                )
                            )
                            dialogNoPrinter.show()
                        } else {
                            // Network state is checked only once a printer is known to be
                            // connected.
                            if (!ConnectivityReceiver.isConnected(this)) {
                                showDialogNoInternet()
                            } else {
                                //print confirm
                                dialogLoadingView.showDialog {
                                    // The lambda restarts this activity with its own intent
                                    // whenever DialogLoadingView invokes it.
                                    startActivity(intent)
                                }
                                // Throws if no user token is stored. The response comes back
                                // through closePrintQueue or one of the error and timeout
                                // callbacks.
                                presenter.callConfirmQueue(
                                    dataCheckAppointment.queue_code,
                                    prefs.userToken!!
                                )
                                // Set only after the request is sent; showError and
                                // showErrorService clear it again.
                                isClickPrintQueue = true
                            }
                        }
                    }
                }
                findViewById<RelativeLayout>(R.id.cancelConfrimLinearLayout) -> {
                    // Cancel closes the screen and leaves the guard flag untouched.
                    finish()
                }
            }
    }

    /**
     * The guard is set before navigating, so a second tap during the transition does nothing;
     * onStop clears it once the screen is left.
     */
    private fun nextNewQueue() {
        if (ConnectivityReceiver.isConnected(this)) {
            if (!isClickPrintQueue) {
                isClickPrintQueue = true
                nextActivity(Intent(this, SelectServiceActivity::class.java), 0)
            }
        }else{
            showDialogNoInternet()
        }
    }

    /**
     * Reuses the no-username layout and replaces its icon and texts each time it is shown.
     */
    private fun showDialogNoInternet() {
        dialogNoInternet.findViewById<ImageView>(R.id.iconImageView)
            .setImageResource(R.drawable.internet_icon)
        dialogNoInternet.findViewById<TextView>(R.id.dialogNoUsernameInfoTextView).setText(
            resources.getString(R.string.no_internet_title)
        )
        dialogNoInternet.findViewById<TextView>(R.id.orderNumberDialogTextView).setText(
            resources.getString(R.string.no_internet_detail)
        )
        dialogNoInternet.findViewById<Button>(R.id.okNoUsernameButton).setText(
            resources.getString(R.string.no_internet_ok)
        )
        dialogNoInternet.show()
    }

    private fun setDialog() {

        //loading progress bar
        dialogLoadingProgressBar.setContentView(R.layout.dialog_loading)
        // window is non-null for a created Dialog, so the !! accesses in this method hold.
        dialogLoadingProgressBar.window!!.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialogLoadingProgressBar.window!!.setGravity(Gravity.CENTER)
        dialogLoadingProgressBar.window!!.setBackgroundDrawableResource(R.color.mtrl_btn_transparent_bg_color)
        // The user can only dismiss this dialog through code, not by touching outside it.
        dialogLoadingProgressBar.setCanceledOnTouchOutside(false)

        // no printer dialog
        dialogNoPrinter.setContentView(R.layout.dialog_no_printer)
        dialogNoPrinter.window!!.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialogNoPrinter.window!!.setGravity(Gravity.CENTER)
        dialogNoPrinter.window!!.setBackgroundDrawableResource(R.color.mtrl_btn_transparent_bg_color)
        PushDownAnim.setPushDownAnimTo(dialogNoPrinter.findViewById<Button>(R.id.okNoPrinterButton))
            .setScale(MODE_SCALE, 0.89f)
        dialogNoPrinter.findViewById<Button>(R.id.okNoPrinterButton).setOnClickListener {
            dialogNoPrinter.dismiss()
        }

        // Not connection Internet
        dialogNoInternet.setContentView(R.layout.dialog_no_username)
        dialogNoInternet.window!!.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialogNoInternet.window!!.setGravity(Gravity.CENTER)
        dialogNoInternet.window!!.setBackgroundDrawableResource(R.color.mtrl_btn_transparent_bg_color)
        PushDownAnim.setPushDownAnimTo(dialogNoInternet.findViewById<Button>(R.id.okNoUsernameButton))
            .setScale(MODE_SCALE, 0.89f)
        dialogNoInternet.setCanceledOnTouchOutside(false)
        dialogNoInternet.findViewById<Button>(R.id.okNoUsernameButton).setOnClickListener {
            dialogNoInternet.dismiss()
            // Clearing the guard here lets the customer retry confirming after a connectivity
            // failure.
            if (isClickPrintQueue) {
                isClickPrintQueue = false
            }
        }
        dialogNoInternet.setOnDismissListener {

        }

        // dialog timeout

        dialogTimeout.setContentView(R.layout.dialog_timeout_appointment)
        dialogTimeout.window!!.setLayout(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        dialogTimeout.window!!.setGravity(Gravity.CENTER)
        dialogTimeout.window!!.setBackgroundDrawableResource(R.color.mtrl_btn_transparent_bg_color)
        PushDownAnim.setPushDownAnimTo(dialogTimeout.findViewById<RelativeLayout>(R.id.homeTimeoutRelativeLayout),dialogTimeout.findViewById<RelativeLayout>(R.id.timeoutQueueRelativeLayout))
            .setScale(MODE_SCALE, 0.89f)
        // Dismissing by an outside touch runs neither button handler; timeOutAppointment has
        // already cleared the guard by then.
        dialogTimeout.setCanceledOnTouchOutside(true)
        dialogTimeout.findViewById<RelativeLayout>(R.id.homeTimeoutRelativeLayout).setOnClickListener {
            dialogTimeout.dismiss()
            if (isClickPrintQueue) {
                isClickPrintQueue = false
            }
            finish()
        }
        // The guard is cleared before nextNewQueue runs, otherwise that method's own check would
        // block the navigation.
        dialogTimeout.findViewById<RelativeLayout>(R.id.timeoutQueueRelativeLayout).setOnClickListener {
            dialogTimeout.dismiss()
            if (isClickPrintQueue) {
                isClickPrintQueue = false
            }
            nextNewQueue()
        }

    }

    /**
     * Every generic failure is shown as the no-internet dialog, and confirm is unlocked again.
     */
    override fun showError() {
        dialogLoadingView.dismiss()
        isClickPrintQueue = false
        showDialogNoInternet()
    }

    /**
     * Shows the server's errorMessage as an error toast and unlocks confirm.
     */
    override fun showErrorService(errorCode: String, errorMessage: String) {
        dialogLoadingView.dismiss()
        isClickPrintQueue = false
        Toasty.error(this, errorMessage, Toast.LENGTH_SHORT, true).show()
    }

    /**
     * Uses the progress dialog, not dialogLoadingView.
     */
    override fun showProgress() {
        dialogLoadingProgressBar.show()
    }

    override fun hideProgress() {
        dialogLoadingProgressBar.dismiss()
    }

    @Throws(WriterException::class)
    override fun closePrintQueue(submitResponse: SubmitQueueResponse) {
        // Throws if no language list is stored. The language is set before createQueueCard runs,
        // so the getString texts on the receipt are read after the switch.
        val lstLanguage = prefs.lstLanguage!!
        setDefaultLanguage(lstLanguage.language_code)

        // Printing starts straight away; the cleanup below waits one second.
        printerQueue(createQueueCard(submitResponse, logoPrinterPath), isBixolonPrinterConnect())

        // Handler() with no argument binds to the calling thread's looper, here the main thread,
        // so the block runs on the UI thread after 1000 ms.
        Handler().postDelayed({
            dialogLoadingView.dismiss()
            prefs.phoneNumber = ""

            val serviceFormResponse = prefs.serviceFormResponse!!
            val lstForm = serviceFormResponse.lstForm
            var isPhone = false

            // return@forEach only ends the current iteration, so every form entry is visited;
            // isPhone becomes true if any entry has keyboard_type "phone".
            lstForm.forEach {
                if (it.keyboard_type == "phone") {
                    isPhone = true
                    return@forEach
                }
            }
            // The screen closes only when the form has a phone field; otherwise it stays open
            // after printing.
            if (isPhone){
                finishNoAnim()
            }
            // The guard is released last, so taps during the one-second wait are ignored.
            isClickPrintQueue = false
        }, 1000)

    }

    @Throws(WriterException::class)
    private fun createQueueCard(submitResponse: SubmitQueueResponse, logoPrinterPath: String)
            : PrinterWrapper {
        // Generate QR from queue code
        val barcodeEncoder = BarcodeEncoder()
        // Encodes the portal address plus qr_code as a 200x200-pixel QR bitmap. encodeBitmap can
        // throw WriterException, which the @Throws annotation passes on to the caller.
        var bitmap = barcodeEncoder.encodeBitmap(
            "https://www.portal.example/QRPortal?type=counter&id=" + submitResponse.qr_code,
            BarcodeFormat.QR_CODE,
            200,
            200
        )

        val lstPrint: ArrayList<PrintModel.PrintReceipt> = arrayListOf()

        var waitingQueue = ""
        // With a title of "Waiting" and waiting_queue 3, the result is "Waiting 3". Without a
        // title, "%s" is removed from the string resource and " 3" is appended.
        if (!submitResponse.waiting_queue_title.isNullOrEmpty()) {
            Timber.i("waiting_queue_title not null: " + submitResponse.waiting_queue)
            waitingQueue = submitResponse.waiting_queue_title + " " + submitResponse.waiting_queue
        } else {
            Timber.d(
                "waiting_queue_title = null : " +
                        getString(R.string.print_queue_before_you)
            )
            waitingQueue = getString(R.string.print_queue_before_you).replace("%s", "") + " ${submitResponse.waiting_queue}"
        }

        // The leading newline puts the phone line on its own row of the receipt.
        val phoneNumber = "\n" + getString(R.string.input_phone_no_tel) + " ${submitResponse.data_value}"

        // The footer carries the same address text that the QR bitmap encodes.
        val footer = "https://www.portal.example/QRPortal?type=counter&id=${submitResponse.qr_code}"

        val queueReceipt = PrintModel.PrintReceipt(
            submitResponse,
            logoPrinterPath,
            waitingQueue,
            phoneNumber,
            footer
        )
        lstPrint.add(queueReceipt)

        // The print job holds exactly one receipt.
        return PrinterWrapper(lstPrint)
    }

    /**
     * Unlocks the taps before the timeout dialog offers a new queue or a return home.
     */
    override fun timeOutAppointment() {
        dialogLoadingView.dismiss()
        dialogTimeout.show()
        isClickPrintQueue = false

    }

    /**
     * Clears the guard whenever the screen leaves the foreground, so taps work again when it
     * returns after nextNewQueue.
     */
    override fun onStop() {
        super.onStop()
        isClickPrintQueue = false
    }

    /**
     * Runs on every return to the foreground and also on the first show after onCreate; isFinish
     * is read with !!, so a null stored value throws.
     */
    override fun onResume() {
        super.onResume()
        // When isFinish is true, this screen closes as soon as it is shown again.
        if (prefs.isFinish!!){
            finishNoAnim()
        }
    }
}
