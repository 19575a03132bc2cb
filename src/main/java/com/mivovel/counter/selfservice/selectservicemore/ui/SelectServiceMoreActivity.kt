/*
 * Shows the child services of one parent service, passed in through the launching intent, as a
 * list the kiosk user picks from to take a queue ticket. A pick comes back through the contract's
 * showPrintQueue, which checks the printer and network, shows a loading view and asks the
 * presenter to submit the queue. The presenter then calls closePrintQueue, which prints the ticket
 * and moves on a second later. A bottom sheet lists languages, and closeChangeLanguageDialog swaps
 * the locale and re-applies translated strings to the content view, as onResume does from the
 * stored language. The isClickPrintQueue flag links the two queue callbacks so only one submission
 * runs at a time.
 */
package com.mivovel.counter.selfservice.selectservicemore.ui

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ContentFrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import com.b3nedikt.restring.Restring
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.customview.DialogLoadingView
import com.mivovel.counter.selfservice.inputPhone.ui.InputPhoneActivity
import com.mivovel.counter.selfservice.login.ui.LoginActivity
import com.mivovel.counter.selfservice.manager.APP_LOCALES
import com.mivovel.counter.selfservice.manager.BaseActivity
import com.mivovel.counter.selfservice.manager.ConnectivityReceiver
import com.mivovel.counter.selfservice.manager.GlobalVar
import com.mivovel.counter.selfservice.manager.ImageFile
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.manager.Status
import com.mivovel.counter.selfservice.model.LstLanguage
import com.mivovel.counter.selfservice.model.ServiceList
import com.mivovel.counter.selfservice.model.SubmitQueueResponse
import com.mivovel.counter.selfservice.printer.BixolonPrinterApi
import com.mivovel.counter.selfservice.selectlanguage.ui.SelectLanguageActivity
import com.mivovel.counter.selfservice.selectservicemore.datasource.SelectServiceMoreInteractor
import com.mivovel.counter.selfservice.selectservicemore.presenter.SelectServiceMoreContractor
import com.mivovel.counter.selfservice.selectservicemore.presenter.SelectServiceMorePresenter
import com.mivovel.self.inside.customview.HeaderView
import com.mivovel.self.inside.setting.adapter.SelectServiceMoreAdapter
import com.mivovel.self.inside.setting.adapter.SelectServiceMoreChangeLanguageAdapter
import com.thekhaeng.pushdownanim.PushDownAnim
import kotlinx.android.synthetic.main.activity_select_service.*
import kotlinx.android.synthetic.main.dialog_no_printer.*
import kotlinx.android.synthetic.main.view_select_language_bottom_sheet.*
import java.util.Locale

/**
 * Acts as the contract's View for the presenter and as the click listener for its own back and
 * language buttons.
 */
class SelectServiceMoreActivity : BaseActivity(),
        SelectServiceMoreContractor.View, View.OnClickListener {

    /**
     * Assigned in onCreate. Later calls use !!, so they depend on onCreate having run first.
     */
    private var mPresenter: SelectServiceMoreContractor.Presenter? = null
    private val prefs: Prefs by lazy { Prefs(this) }
    private var headerView: HeaderView? = null
    private var bottomChangeLanguageSheetView: View? = null
    private var btChangeLanguageDialog: BottomSheetDialog? = null
    private val mSelectServiceChangeLanguageAdapter = SelectServiceMoreChangeLanguageAdapter(this)
    private val mSelectServiceMoreAdapter = SelectServiceMoreAdapter(this)
    /**
     * Replaced in onCreate by the parcelable parent service, whose children fill listServiceMore.
     */
    private var listServiceShow = ServiceList()
    /**
     * Built once in onCreate and handed to the service adapter as its items.
     */
    private val listServiceMore: MutableList<ServiceList> = mutableListOf()
    private val dialogLoadingView: DialogLoadingView by lazy { DialogLoadingView(this@SelectServiceMoreActivity) }
    /**
     * Set true once a submission starts and reset only inside closePrintQueue's delayed block, so
     * any tap in between does nothing.
     */
    private var isClickPrintQueue = false
    /**
     * Lazy, so every call to showDialogNoPrinter reuses one dialog instance.
     */
    private val dialog: Dialog by lazy { Dialog(this@SelectServiceMoreActivity) }
    private val dialogLoading: Dialog by lazy { Dialog(this@SelectServiceMoreActivity) }


    /**
     * The presenter calls this with the submit result. Printing starts at once, and the delayed
     * block runs about 1000 ms later before the loading view is dismissed and the screen moves on.
     */
    override fun closePrintQueue(submitQueueResponse: SubmitQueueResponse) {
        BixolonPrinterApi.printQueue(this@SelectServiceMoreActivity, submitQueueResponse, ImageFile().LogoPrinterBitmap())
        Handler().postDelayed({
            dialogLoadingView.dismiss()
            // Cleared so the next ticket starts with no stored phone number.
            prefs.phoneNumber = ""
            // If any form field has keyboard_type "phone", the flow returns to phone input with
            // the activities above it cleared; otherwise this screen just closes. The !! throws if
            // no form response is stored.
            val hasPhoneNumberForm = prefs.serviceFormResponse!!.lstForm.any { it.keyboard_type == "phone" }
            if (hasPhoneNumberForm) {
                val intent = Intent(this, InputPhoneActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP.or(Intent.FLAG_ACTIVITY_NEW_TASK))
                previousActivity(intent, 0)
            } else {
                finish()
            }
            // Reset only after navigation, so a second tap during the one-second wait is still
            // ignored.
            isClickPrintQueue = false
        }, 1000)
    }


    /**
     * There are three cases. A connected printer leads to a submission; no printer and no network
     * shows an alert with only an OK button; no printer with a network shows the no-printer
     * dialog.
     */
    override fun showPrintQueue(item: ServiceList) {
        if (!isClickPrintQueue) {
            if (GlobalVar.isConnectPrinter()) {
                dialogLoadingView.showDialog {
                    startActivity(intent)
                }
                // The result comes back later through closePrintQueue.
                mPresenter!!.callSubmitQueue(item)
                isClickPrintQueue = true
            } else {
                if (!ConnectivityReceiver.isConnected(this)) {
                    val builder = AlertDialog.Builder(this@SelectServiceMoreActivity)
                    builder.setTitle(resources.getString(R.string.no_internet_title))
                    builder.setMessage(resources.getString(R.string.no_internet_detail))
                    // OK only dismisses the alert.
                    builder.setPositiveButton(resources.getString(R.string.app_ok)) { _, _ ->

                    }
                    builder.show()
                } else {
                    showDialogNoPrinter()
                }
            }
        }

    }

    /**
     * Keeps only the languages from languageResponse whose language_code also appears in
     * languageMaster. For example, response [th, en, ja] and master [th, en] give [th, en]. Either
     * !! throws if its list is missing.
     */
    fun setDialogSelectLanguage() {
        val currentLanguage = prefs.lstLanguage
        languageTextViewMore.text = currentLanguage?.language_name
        val languageResponse = prefs.languageResponse
        val items: MutableList<LstLanguage> = languageResponse?.lstLanguage?.filter { languagePrefs ->
            prefs.languageMaster?.lstLanguage?.toMutableList()!!.any { it.language_code == languagePrefs.language_code }
        }?.toMutableList()!!

        mSelectServiceChangeLanguageAdapter.items = items
        mSelectServiceChangeLanguageAdapter.notifyDataSetChanged()

        // Set up dialog
        bottomChangeLanguageSheetView = layoutInflater.inflate(R.layout.view_select_language_bottom_sheet, null)
        btChangeLanguageDialog = BottomSheetDialog(this, R.style.SheetDialog)
        btChangeLanguageDialog!!.setContentView(bottomChangeLanguageSheetView)
        // The recycler and cancel button are found through the dialog's synthetic view access, so
        // this must follow setContentView.
        btChangeLanguageDialog!!.buttonSheetRecyclerView.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = mSelectServiceChangeLanguageAdapter
        }
        btChangeLanguageDialog!!.cancelImageView.setOnClickListener {
            btChangeLanguageDialog!!.cancel()
        }
    }

    /**
     * The sheet closes and strings are reworded after 300 ms, but the font path is chosen at once
     * from the stored language: "ja" gets the Gothic font and every other code gets the default
     * font.
     */
    override fun closeChangeLanguageDialog(index: Int) {
        Handler().postDelayed({
            btChangeLanguageDialog!!.cancel()
            languageTextViewMore.text = prefs.lstLanguage?.language_name
            // index selects from APP_LOCALES, so it must be within that list's range.
            Restring.setLocale(APP_LOCALES[index])
            (window.decorView.findViewById(android.R.id.content) as ContentFrameLayout).apply { Restring.reword(this) }
        }, 300)
        if (prefs.lstLanguage?.language_code == "ja") {
            prefs.fontPath = "fonts/SawarabiGothic-Regular.ttf"
        } else {
            prefs.fontPath = "fonts/RSU_Regular.ttf"
        }
    }

    /**
     * On presenter error 9006, clears both tokens and opens login on a cleared task.
     * finishAffinity also closes the activities below this one.
     */
    override fun showErrorService9006() {
        prefs.userToken = ""
        prefs.boardToken = ""
        val intent = Intent(this, LoginActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP.or(Intent.FLAG_ACTIVITY_NEW_TASK))
        startActivityForResult(intent, 0)
        finishAffinity()
    }

    /**
     * Re-applies the stored language each time the screen returns, for example after
     * SelectLanguageActivity. The !! throws if no language is stored.
     */
    override fun onResume() {
        super.onResume()
        val locale = Locale(prefs.lstLanguage!!.language_code)
        Restring.setLocale(locale)
        (window.decorView.findViewById(android.R.id.content) as ContentFrameLayout).apply { Restring.reword(this) }
        languageTextViewMore.text = prefs.lstLanguage?.language_name
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_service)
        // The launching intent must carry a "ServiceList" parcelable, or the !! throws.
        listServiceShow = intent.getParcelableExtra("ServiceList")!!
        mPresenter = SelectServiceMorePresenter(this,this, SelectServiceMoreInteractor(this))

        // showDialogNoPrinter uses the same 0.89 press scale.
        val scale = 0.89F

        PushDownAnim.setPushDownAnimTo(selectLanguageLinearLayoutMore, backImageView).setScale(PushDownAnim.MODE_SCALE, scale)

        listRecyclerView.apply {
            adapter = mSelectServiceMoreAdapter
            layoutManager = LinearLayoutManager(context)
        }

        selectLanguageLinearLayoutMore.setOnClickListener(this)
        backImageView.setOnClickListener(this)
        // On the shared layout, this screen shows the back button and hides the logo.
        backImageView.visibility = View.VISIBLE
        logoSelectServiceImageView.visibility = View.GONE
        // Builds the sheet here, so btChangeLanguageDialog is non-null before
        // closeChangeLanguageDialog dereferences it.
        setDialogSelectLanguage()

        // Each child becomes its own row. Every row carries the parent's waitingQueue, since
        // children have no count of their own, each as a service row.
        listServiceShow.lstChildService.forEachIndexed { _, lstServiceList ->
            listServiceMore.add(ServiceList(lstServiceList.service_code,
                    lstServiceList.service_name,
                    lstServiceList.lstChildService,
            listServiceShow.waitingQueue, Status.serviceTypeItem))
        }
        mSelectServiceMoreAdapter.apply{
            items = listServiceMore
        }

        // Needed because items was assigned after the adapter was attached in the apply block
        // above.
        mSelectServiceMoreAdapter.notifyDataSetChanged()
        headerView = findViewById(R.id.header)
        headerView?.setBoardDetail()
    }

    /**
     * Compares views by identity. The language row opens SelectLanguageActivity and back closes
     * this screen.
     */
    override fun onClick(v: View?) {
        when (v) {
            selectLanguageLinearLayoutMore -> {
                val intent = Intent(this, SelectLanguageActivity::class.java)
                nextActivity(intent, 0)
            }
            backImageView -> finish()
        }
    }

    /**
     * Sets the layout again on each call. The OK button only dismisses the dialog.
     */
    fun showDialogNoPrinter() {
        dialog.setContentView(R.layout.dialog_no_printer)
        val window = dialog.window
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawableResource(R.color.mtrl_btn_transparent_bg_color)

        val scale = 0.89F
        PushDownAnim.setPushDownAnimTo(dialog.okNoPrinterButton).setScale(PushDownAnim.MODE_SCALE, scale)
        dialog.show()
        dialog.okNoPrinterButton.setOnClickListener {
            dialog.dismiss()
        }
    }


    /**
     * Shows a separate plain loading dialog that a touch outside cannot dismiss. show is posted to
     * the UI thread, and any exception from it is printed, not thrown.
     */
    fun showDialogLoading() {
        dialogLoading.setContentView(R.layout.custom_dialog_loading)
        val window = dialogLoading.window
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setGravity(Gravity.CENTER)
        window.setBackgroundDrawableResource(R.color.mtrl_btn_transparent_bg_color)
        dialogLoading.setCanceledOnTouchOutside(false)
        this@SelectServiceMoreActivity.runOnUiThread {
            try {
                dialogLoading.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Dismisses the loading view if it is still showing, so it does not outlive the activity's
     * window.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (dialogLoadingView.isShowing) {
            dialogLoadingView.dismiss()
        }
    }
}
