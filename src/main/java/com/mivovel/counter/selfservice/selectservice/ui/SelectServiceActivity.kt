/*
 * Kiosk screen that lists services from the presenter, prints a queue ticket for the chosen
 * service or opens its sub-services, and lets the user switch language from a bottom sheet.
 * onCreate builds the presenter, wires both adapters, prepares the dialogs and calls
 * callServiceList, and the presenter answers through the SelectServiceContractor.View callbacks
 * below. The isClickPrintQueue flag blocks a second print or navigation. It is set when one starts
 * and cleared either after the post-print delay or in onStop. Language and font choices are kept
 * in Prefs and re-applied through Restring in onResume.
 */
package com.mivovel.counter.selfservice.selectservice.ui

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ContentFrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.b3nedikt.restring.Restring
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.zxing.WriterException
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.customview.DialogLoadingView
import com.mivovel.counter.selfservice.inputPhone.ui.InputPhoneActivity
import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.counter.selfservice.manager.APP_LOCALES
import com.mivovel.counter.selfservice.manager.BaseActivity
import com.mivovel.counter.selfservice.manager.ConnectivityReceiver
import com.mivovel.counter.selfservice.manager.GlobalVar
import com.mivovel.counter.selfservice.manager.ImageFile
import com.mivovel.counter.selfservice.printer.BixolonPrinterApi
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.manager.Status
import com.mivovel.counter.selfservice.model.ServiceList
import com.mivovel.counter.selfservice.model.ServiceListResponse
import com.mivovel.counter.selfservice.model.SubmitQueueResponse
import com.mivovel.counter.selfservice.selectlanguage.ui.SelectLanguageActivity
import com.mivovel.counter.selfservice.selectservice.adapter.SelectServiceAdapter
import com.mivovel.counter.selfservice.selectservice.datasource.SelectServiceDataSource
import com.mivovel.counter.selfservice.selectservice.datasource.SelectServiceInteractor
import com.mivovel.counter.selfservice.selectservice.presenter.SelectServiceContractor
import com.mivovel.counter.selfservice.selectservice.presenter.SelectServicePresenter
import com.mivovel.counter.selfservice.selectservicemore.ui.SelectServiceMoreActivity
import com.mivovel.self.inside.customview.HeaderView
import com.mivovel.counter.selfservice.selectservice.adapter.SelectServiceChangeLanguageAdapter
import com.thekhaeng.pushdownanim.PushDownAnim
import timber.log.Timber
import java.util.Locale

class SelectServiceActivity : BaseActivity(), SelectServiceContractor.View, View.OnClickListener {

    var btChangeLanguageDialog: BottomSheetDialog? = null
    var bottomChangeLanguageSheetView: View? = null

    var mPresenter: SelectServiceContractor.Presenter? = null
    val mSelectServiceChangeLanguageAdapter = SelectServiceChangeLanguageAdapter(this)
    val mSelectServiceAdapter = SelectServiceAdapter(this)
    /**
     * Prefs, both Dialogs and DialogLoadingView are lazy, so each is created on first use and then
     * reused for the activity's lifetime.
     */
    private val prefs: Prefs by lazy { Prefs(this) }
    val dialogLoadingProgressBar: Dialog by lazy { Dialog(this) }
    /**
     * Backing list handed to mSelectServiceAdapter by reference, so later changes to it show up
     * after a notify call.
     */
    private val listServiceShow: MutableList<ServiceList> = ArrayList()
    private val dialogLoadingView: DialogLoadingView by lazy { DialogLoadingView(this) }
    private var headerView: HeaderView? = null
    val imageFile = ImageFile()
    val dialog: Dialog by lazy { Dialog(this) }

    /**
     * While true, showPrintQueue and showMore return without doing anything, which stops double
     * taps from submitting twice or opening two screens.
     */
    private var isClickPrintQueue = false

    @Throws(WriterException::class, InterruptedException::class)
    override fun closePrintQueue(submitQueueResponse: SubmitQueueResponse) {
        // The ticket is printed at once. The cleanup below waits one second, so the loading view
        // stays up while printing.
        BixolonPrinterApi.printQueue(this, submitQueueResponse, imageFile.LogoPrinterBitmap())

        // After 1000 ms the loading view closes and the stored phone number is cleared. If any
        // form field has keyboard_type "phone", the kiosk goes back to InputPhoneActivity with the
        // back stack above it cleared. An empty lstForm makes any() false, so the screen stays
        // here. The !! throws if serviceFormResponse was never stored.
        Handler().postDelayed({
            dialogLoadingView.dismiss()
            prefs.phoneNumber = ""

            prefs.serviceFormResponse!!.let { serviceFormResponse ->
                val isFormPhone = serviceFormResponse.lstForm.any { it.keyboard_type == "phone" }
                if (isFormPhone) {
                    val intent = Intent(this, InputPhoneActivity::class.java)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    previousActivity(intent, 0)
                }
            }

            // Reset only after the delay, so taps during that second are still ignored.
            isClickPrintQueue = false
        }, 1000)
    }

    /**
     * With a printer connected, the loading view is shown and the queue is submitted. Otherwise
     * the user sees a no-internet alert if the network is down, or the no-printer dialog if it is
     * up.
     */
    override fun showPrintQueue(item: ServiceList) {
        if (!isClickPrintQueue) {
            if (GlobalVar.isConnectPrinter()) {
                //Show loading dialog when click print queue button
                dialogLoadingView.showDialog {
                    startActivity(intent)
                }

                //Call submit queue when click print queue button
                mPresenter!!.callSubmitQueue(item)

                isClickPrintQueue = true
            } else {
                if (!ConnectivityReceiver.isConnected(this)) {
                    AlertDialog.Builder(this).apply {
                        setTitle(resources.getString(R.string.no_internet_title))
                        setMessage(resources.getString(R.string.no_internet_detail))
                        // The empty handler only lets the OK button close the alert.
                        setPositiveButton(resources.getString(R.string.app_ok)) { _, _ ->
                        }
                    }.show()
                } else {
                    showDialogNoPrinter()
                }
            }
        }
    }

    /**
     * Each group in the response is appended as one ServiceList carrying its child services, with
     * 0 and Status.serviceTypeItem as its last two values. The adapter then redraws every row. The
     * list is not cleared first, so each call adds to what is already there.
     */
    override fun showServiceList(items: ServiceListResponse) {
        Timber.d(items.toString())
        items.lstService.forEach { lstServiceGroup ->
            listServiceShow.add(
                ServiceList(
                    lstServiceGroup.service_code,
                    lstServiceGroup.service_name,
                    lstServiceGroup.lstChildService,
                    0, Status.serviceTypeItem
                )
            )
        }
        mSelectServiceAdapter.items = listServiceShow
        mSelectServiceAdapter.notifyDataSetChanged()
    }

    override fun showProgress() {
        dialogLoadingProgressBar.show()
    }

    override fun hideProgress() {
        dialogLoadingProgressBar.dismiss()
    }

    /**
     * Uses the same flag as printing, so only one SelectServiceMoreActivity is opened until onStop
     * clears it.
     */
    override fun showMore(item: ServiceList) {
        if (!isClickPrintQueue) {
            isClickPrintQueue = true
            val intent = Intent(this, SelectServiceMoreActivity::class.java).apply {
                putExtra("ServiceList", item)
            }
            nextActivity(intent, 0)
        }
    }

    /**
     * The font path is set straight away. The sheet closing, the label update and the Restring
     * locale change run 300 ms later. index must be a valid position in APP_LOCALES or the delayed
     * block throws.
     */
    override fun closeChangeLanguageDialog(index: Int) {
        Handler().postDelayed({
            btChangeLanguageDialog!!.cancel()

            val languageSelect = prefs.lstLanguage
            val languageTextView = findViewById<TextView>(R.id.languageTextView)
            languageTextView.text = languageSelect?.language_name

            Restring.setLocale(APP_LOCALES[index])
            Restring.reword(window.decorView.findViewById<ContentFrameLayout>(android.R.id.content))
        }, 300)

        // Reads the language already stored in prefs: "ja" selects the Sawarabi Gothic font, and
        // any other code, or a null language, selects RSU.
        if (prefs.lstLanguage?.language_code == "ja") {
            prefs.fontPath = "fonts/SawarabiGothic-Regular.ttf"
        } else {
            prefs.fontPath = "fonts/RSU_Regular.ttf"
        }
    }

    /**
     * Clears both tokens, opens LoginActivity in a cleared task, and finishAffinity closes this
     * activity together with the ones beneath it in the task.
     */
    override fun showErrorService9006() {
        prefs.userToken = ""
        prefs.boardToken = ""
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivityForResult(intent, 0)
        finishAffinity()
    }

    /**
     * Views are compared by identity against the ones looked up by id, so only those two views
     * trigger a branch.
     */
    override fun onClick(v: View?) {
        when (v) {
            findViewById<LinearLayout>(R.id.selectLanguageLinearLayoutMore) -> {
                val intent = Intent(this, SelectLanguageActivity::class.java)
                nextActivity(intent, 0)
            }

            findViewById<ImageView>(R.id.backImageView) -> {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_service)

        // The presenter must exist before setDialog and callServiceList, because its callbacks use
        // the dialogs and the adapter set up here.
        mPresenter =
            SelectServicePresenter(this, this, SelectServiceDataSource(), SelectServiceInteractor(this))
        val selectLanguageLinearLayoutMore = findViewById<LinearLayout>(R.id.selectLanguageLinearLayoutMore)
        val backImageView = findViewById<ImageView>(R.id.backImageView)
        PushDownAnim.setPushDownAnimTo(selectLanguageLinearLayoutMore, backImageView)
            .setScale(PushDownAnim.MODE_SCALE, 0.89f)
        setDialog()
        findViewById<RecyclerView>(R.id.listRecyclerView).apply {
            adapter = mSelectServiceAdapter
            layoutManager = LinearLayoutManager(context)
        }

        findViewById<LinearLayout>(R.id.selectLanguageLinearLayoutMore).setOnClickListener(this)
        findViewById<ImageView>(R.id.backImageView).setOnClickListener(this)

        //Hidden back button
        findViewById<ImageView>(R.id.backImageView).visibility = View.GONE

        // A failed logo load is only logged, and the image view keeps its layout default.
        try {
            val logoShopBitmap = imageFile.LogoPrinterBitmap()
            findViewById<ImageView>(R.id.logoSelectServiceImageView).setImageBitmap(logoShopBitmap)
        } catch (e: Exception) {
            Timber.d(e)
        }
        setDialogSelectLanguage()
        // Requested last, once the adapter and dialogs are in place to receive the result.
        mPresenter!!.callServiceList()
        headerView = findViewById(R.id.header)
        headerView?.setBoardDetail()
    }

    /**
     * Fills the language adapter and builds the bottom sheet that holds it, but does not show the
     * sheet.
     */
    fun setDialogSelectLanguage() {
        val languageTextView = findViewById<TextView>(R.id.languageTextViewMore)
        languageTextView.text = prefs.lstLanguage?.language_name

        //List of language from response and compare with list of languageMaster
        val listLanguageFromResponse =
            prefs.languageResponse?.lstLanguage?.filter { p ->
                prefs.languageMaster?.lstLanguage?.any { it.language_code == p.language_code }!!
            }?.toMutableList()

        mSelectServiceChangeLanguageAdapter.items = listLanguageFromResponse!!
        mSelectServiceChangeLanguageAdapter.notifyDataSetChanged()

        bottomChangeLanguageSheetView =
            layoutInflater.inflate(R.layout.view_select_language_bottom_sheet, null)
        btChangeLanguageDialog =
            BottomSheetDialog(this, R.style.SheetDialog)
        btChangeLanguageDialog!!.setContentView(bottomChangeLanguageSheetView)
        // The sheet layout must contain buttonSheetRecyclerView and cancelImageView, or these !!
        // calls throw.
        btChangeLanguageDialog!!.findViewById<RecyclerView>(R.id.buttonSheetRecyclerView)!!
            .apply {
                layoutManager = LinearLayoutManager(context)
                adapter = mSelectServiceChangeLanguageAdapter
            }

        btChangeLanguageDialog!!.findViewById<ImageView>(R.id.cancelImageView)!!
            .setOnClickListener {
                btChangeLanguageDialog!!.cancel()
            }
    }

    /**
     * Runs on every return to the screen, for example after SelectLanguageActivity, so the stored
     * language is re-applied to all text. lstLanguage must be set, or the !! throws.
     */
    override fun onResume() {
        super.onResume()
        val language_code = prefs.lstLanguage!!.language_code
        Restring.setLocale(Locale(language_code))
        Restring.reword(window.decorView.findViewById<ContentFrameLayout>(android.R.id.content))

        val languageSelect = prefs.lstLanguage
        val languageTextView = findViewById<TextView>(R.id.languageTextViewMore)
        languageTextView.text = languageSelect?.language_name
    }

    /**
     * Centred, wrap-content loading dialog with a transparent background. Outside touches do not
     * dismiss it.
     */
    private fun setDialog() {
        dialogLoadingProgressBar.setContentView(R.layout.dialog_loading)
        dialogLoadingProgressBar.window.apply {
            setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(Gravity.CENTER)
            setBackgroundDrawableResource(R.color.mtrl_btn_transparent_bg_color)
        }
        dialogLoadingProgressBar.setCanceledOnTouchOutside(false)
    }

    /**
     * Sets the layout again on the same lazy Dialog each time, then attaches the OK listener after
     * show so the button from the current layout is used.
     */
    fun showDialogNoPrinter() {
        dialog.setContentView(R.layout.dialog_no_printer)
        dialog.window.apply {
            setLayout(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            setGravity(Gravity.CENTER)
            setBackgroundDrawableResource(R.color.mtrl_btn_transparent_bg_color)
        }

        PushDownAnim.setPushDownAnimTo(
            dialog.findViewById<Button>(R.id.okNoPrinterButton)
        ).setScale(PushDownAnim.MODE_SCALE, 0.89f)
        dialog.show()
        dialog.findViewById<Button>(R.id.okNoPrinterButton)
            .setOnClickListener {
                dialog.dismiss()
            }
    }

    override fun onStop() {
        super.onStop()
        // Clears the guard when the screen is left, for example to SelectServiceMoreActivity, so
        // taps work again on return.
        isClickPrintQueue = false
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses a loading view that is still open, so its window is not left on a destroyed
        // activity.
        if (dialogLoadingView.isShowing) dialogLoadingView.dismiss()
    }
}
