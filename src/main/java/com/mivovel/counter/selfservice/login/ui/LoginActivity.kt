/*
 * Runs the login screen: it collects login name, password and board token, passes them to
 * LoginPresenter, and reacts through the LoginContractor.View callbacks the presenter invokes. On
 * create it starts the printer service and requests storage permission. If a user token is stored,
 * it either logs out (when the logout flag is set) or fetches the service form without asking for
 * credentials. The first permission result that finds storage granted fetches the language list;
 * each listed language file is then fetched and merged into Prefs, and the bottom sheets are
 * rebuilt. Two bottom sheets pick the server (demo or production) and the display language, and a
 * successful login moves on to phone input or service selection.
 */
package com.mivovel.counter.selfservice.login.ui

import android.Manifest
import android.annotation.SuppressLint
import android.app.ActivityOptions
import android.app.AlarmManager
import android.app.Dialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.ContentFrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.b3nedikt.restring.Restring
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.inputPhone.ui.InputPhoneActivity
import com.mivovel.counter.selfservice.login.datasource.LoginInteractor
import com.mivovel.counter.selfservice.login.presenter.LoginContractor
import com.mivovel.counter.selfservice.login.presenter.LoginPresenter
import com.mivovel.counter.selfservice.manager.APP_LOCALES
import com.mivovel.counter.selfservice.manager.BaseActivity
import com.mivovel.counter.selfservice.manager.ConnectivityReceiver
import com.mivovel.counter.selfservice.manager.ImageFile
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.manager.Status
import com.mivovel.counter.selfservice.model.JsonLanguageResponse
import com.mivovel.counter.selfservice.model.LanguageResponse
import com.mivovel.counter.selfservice.model.LstLanguage
import com.mivovel.counter.selfservice.selectservice.ui.SelectServiceActivity
import com.mivovel.self.inside.customview.HeaderView
import com.mivovel.self.inside.printer.ServicesPrinter
import com.mivovel.counter.selfservice.login.adapter.LoginChangeLanguageAdapter
import com.mivovel.self.kotlinmvp.ApiClient
import com.thekhaeng.pushdownanim.PushDownAnim
import es.dmoral.toasty.Toasty
import kotlinx.android.synthetic.main.activity_login.*
import timber.log.Timber
import java.util.Locale
import kotlin.system.exitProcess

class LoginActivity : BaseActivity(), LoginContractor.View, View.OnClickListener {
    var bottomSheetView: View? = null
    var bottomSheetDialog: BottomSheetDialog? = null
    var bottomChangeLanguageSheetView: View? = null
    var btChangeLanguageDialog: BottomSheetDialog? = null
    /**
     * Set once the language list has been requested, so later permission results do not request it
     * again for this activity instance.
     */
    var isLoadLanguage = false
    /**
     * Grows with every showJsonLanguage call and is never cleared here, so repeated responses
     * append duplicate locales.
     */
    private var lstLocal = ArrayList<Locale>()
    /**
     * Lazily created dialog reused by showDialogNoUsername for every failed login or service
     * error.
     */
    val dialog: Dialog by lazy { Dialog(this) }
    /**
     * Lazily created loading dialog; setDialog gives it its layout and makes it non-cancelable by
     * outside touches.
     */
    val dialogLoadingProgressBar: Dialog by lazy { Dialog(this) }

    private val presenter: LoginPresenter by lazy { LoginPresenter(this, this, LoginInteractor(this)) }
    private val prefs: Prefs by lazy { Prefs(this) }

    private var headerView: HeaderView? = null

    /**
     * Language code to version, filled from each showJsonLanguage response; a repeated code keeps
     * the latest version.
     */
    private var mapVersionLanguage = HashMap<String, String>()
    /**
     * Its items are replaced from prefs.languageMaster each time setDialog runs.
     */
    val mLoginChangeLanguageAdapter = LoginChangeLanguageAdapter(this)

    override fun showLanguageMaster() {

    }

    /**
     * Both service error callbacks end the same way: the progress dialog closes and the
     * no-username dialog opens, and the text argument is not shown.
     */
    override fun showErrorService(text: String) {
        hideProgress()
        showDialogNoUsername()
    }

    override fun showErrorService9006(text: String) {
        hideProgress()
        showDialogNoUsername()
    }

    @SuppressLint("NewApi")
    override fun showJsonLanguage(jsonLanguageResponse: JsonLanguageResponse) {
        // For each language entry, one pass records its version, its Locale and its code/label
        // pair, and starts a fetch of that language's file. The link has ApiClient.BASE_URL_JSON
        // stripped so the presenter receives a relative path, and each fetch result arrives in
        // showJsonLanguageJson.
        val lstLanguage = arrayListOf<LstLanguage>()
        jsonLanguageResponse.lang.forEach {
            mapVersionLanguage.put(it.code, it.version)

            lstLocal.add(Locale(it.code))
            lstLanguage.add(
                LstLanguage(
                    it.code
                    , it.label
                )
            )

            presenter.callJsonLanguageJson(it.link.replace(ApiClient.BASE_URL_JSON, ""))

        }

        // The full response is stored only the first time; later responses leave the stored copy
        // unchanged.
        if (prefs.jsonLanguageResponse == null) {
            prefs.jsonLanguageResponse = jsonLanguageResponse
        }

        // The language master is overwritten on every response, with empty strings for its last
        // two fields.
        prefs.languageMaster = LanguageResponse(
            lstLanguage
            , ""
            , ""
        )

        // Rebuilds both bottom sheets so the language sheet shows the new list. Because setDialog
        // ends by calling setDemo or setProduction, this also requests the language master again.
        setDialog()

    }

    override fun showJsonLanguageJson(text: String) {
        Timber.d(text)

        // Each language file maps its language code to its strings; it is merged into the stored
        // language JSON that StringsLoader reads.
        val mapJson = Gson().fromJson(text, HashMap::class.java)

        Timber.d(mapJson.toString())
        // An empty stored string starts the merge from an empty map. For example, stored {"th": …}
        // merged with a file {"en": …} gives both keys, and a second "en" file replaces the first
        // "en" entry.
        val stored = if (prefs.languageJson != "") Gson().fromJson(prefs.languageJson, HashMap::class.java) else HashMap<Any, Any>()
        prefs.languageJson = Gson().toJson((stored as HashMap<Any?, Any?>).apply { putAll(mapJson as Map<Any?, Any?>) })

    }

    /**
     * After one second, schedules this activity to start 100 ms later through AlarmManager, then
     * kills the process so the app comes back fresh.
     */
    private fun restartApp() {
        val handler = Handler()
        handler.postDelayed({
            val mStartActivity = Intent(this, LoginActivity::class.java)
            val mPendingIntentId = 123456
            // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code and
            // intent before a new one is created.
            val mPendingIntent = PendingIntent.getActivity(
                this,
                mPendingIntentId,
                mStartActivity,
                PendingIntent.FLAG_CANCEL_CURRENT
            )
            val mgr = getSystemService(ALARM_SERVICE) as AlarmManager
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent)
            exitProcess(0)
        }, 1000)

    }


    /**
     * Every empty field is marked, and so is the field the server names in message. For example,
     * message "password" with a blank board token marks both the password and board token fields.
     */
    override fun showFail(message: String) {
        hideProgress()
        showDialogNoUsername()
        if (usernameEditText.text.trim().isEmpty()) {
            usernameError()
        }
        if (passwordEditText.text.trim().isEmpty()) {
            passwordError()
        }
        if (pincodeEditText.text.trim().isEmpty()) {
            boardtokenError()
        }
        when (message) {
            "login_name" -> usernameError()
            "board_token" -> boardtokenError()
            "password" -> passwordError()
        }
    }

    /**
     * The three error helpers show the field's error icon and swap its frame to the error
     * background; onClick resets them before each login attempt.
     */
    private fun usernameError() {
        usernameErrorImageView.visibility = View.VISIBLE
        usernameLinearLayout.background =
            ContextCompat.getDrawable(this, R.drawable.bg_login_username_error)
    }

    private fun passwordError() {
        passwordErrorImageView.visibility = View.VISIBLE
        passwordLinearLayout.background =
            ContextCompat.getDrawable(this, R.drawable.bg_login_username_error)
    }

    private fun boardtokenError() {
        pincodeErrorImageView.visibility = View.VISIBLE
        pincodeLinearLayout.background =
            ContextCompat.getDrawable(this, R.drawable.bg_login_username_error)
    }

    /**
     * index must be a valid position in APP_LOCALES. The font path is saved at once, but the sheet
     * closes and the text is re-translated only after 300 ms.
     */
    override fun closeChangeLanguageDialog(index: Int) {
        val handler = Handler()
        handler.postDelayed({
            btChangeLanguageDialog!!.cancel()
            languageTextView.text = prefs.lstLanguage?.language_name

            // Restring.reword re-applies strings to the whole content view, so visible text
            // switches without recreating the activity.
            Restring.setLocale(APP_LOCALES[index])

            val rootView =
                (this@LoginActivity.window.decorView.findViewById(android.R.id.content) as ContentFrameLayout)
            Restring.reword(rootView)

        }, 300)

        // Japanese gets its own font; every other language code, including an unset one, gets the
        // default font.
        if (prefs.lstLanguage?.language_code == "ja") {
            prefs.fontPath = "fonts/SawarabiGothic-Regular.ttf"
        } else {
            prefs.fontPath = "fonts/RSU_Regular.ttf"
        }
    }

    override fun showSuccessfully() {
        //Delete Logo
        val imageFile = ImageFile()
        // Clears old logos and recreates the default folder before saving the new printer logo.
        imageFile.ClearAllLogo()
        imageFile.MakeDefaultFolder()

        // Both the counter detail and the service form must already be stored in Prefs; the !!
        // throws if either is missing.
        val serviceCounterDetailResponse = prefs.serviceCounterDetailResponse!!
        imageFile.SaveLogoPrinter(
            serviceCounterDetailResponse.detail.logo_img.replace(
                "http:",
                "https:"
            )
        )

        // Logs only whether a token exists, never the token itself.
        Timber.d("userToken present: ${prefs.userToken != ""}")
        //check phone pin
        val serviceFormResponse = prefs.serviceFormResponse!!
        // A form with any field whose keyboard type is "phone" sends the user to phone input
        // first; otherwise they go straight to service selection.
        val hasPin = serviceFormResponse.lstForm.any {
            it.keyboard_type == "phone"
        }

        val intent = if (hasPin) {
            Intent(this, InputPhoneActivity::class.java)
        } else {
            Intent(this, SelectServiceActivity::class.java)
        }

        // NEW_TASK with CLEAR_TOP plus finish() below keeps the login screen off the back stack
        // after a successful login.
        intent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        val options =
            ActivityOptions.makeCustomAnimation(
                this,
                R.anim.pull_in_right,
                R.anim.push_out_left
            )
        startActivity(intent, options.toBundle())
        this.finish()
    }

    override fun showErrorMessage(message: String) {
        // An empty message is treated as a lost connection and shows the no-internet text.
        if (message == "") {
            Toasty.error(this, resources.getString(R.string.app_no_internet), Toast.LENGTH_SHORT, true).show()
        } else {
            Toasty.error(this, message, Toast.LENGTH_SHORT, true).show()
        }
    }

    override fun showProgress() {
        // Guards against showing the loading dialog twice when several calls start the progress
        // indicator.
        if (!dialogLoadingProgressBar.isShowing) {
            dialogLoadingProgressBar.show()
        }
    }

    override fun hideProgress() {
        dialogLoadingProgressBar.dismiss()
    }

    override fun onClick(v: View?) {
        when (v) {
            loginButton -> {
                // The error markers from the previous attempt are cleared first, so only errors
                // from this attempt's response stay visible.
                usernameErrorImageView.visibility = View.INVISIBLE
                usernameLinearLayout.background =
                    ContextCompat.getDrawable(this, R.drawable.bg_login_username)

                passwordErrorImageView.visibility = View.INVISIBLE
                passwordLinearLayout.background =
                    ContextCompat.getDrawable(this, R.drawable.bg_login_username)

                pincodeErrorImageView.visibility = View.INVISIBLE
                pincodeLinearLayout.background =
                    ContextCompat.getDrawable(this, R.drawable.bg_login_username)

                // With no connection the presenter is not called; an alert is shown whose OK
                // button only closes it.
                if (ConnectivityReceiver.isConnected(this)) {
                    presenter.clickLogin(
                        usernameEditText.text.toString(),
                        passwordEditText.text.toString(),
                        pincodeEditText.text.toString()
                    )
                } else {
                    val builder = AlertDialog.Builder(this)
                    builder.setTitle(resources.getString(R.string.no_internet_title))
                    builder.setMessage(resources.getString(R.string.no_internet_detail))

                    builder.setPositiveButton(resources.getString(R.string.app_ok)) { dialog, which ->
                    }
                    builder.show()
                }

            }

            // The logo opens the server picker, and the language row opens the language picker.
            // Both sheets are built by setDialog in onCreate.
            logoImageView -> {
                bottomSheetDialog!!.show()
            }

            selectLanguageLinearLayout -> {
                btChangeLanguageDialog!!.show()
            }

        }
    }

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Starts the printer service every time the login screen is created.
        startService(Intent(this, ServicesPrinter::class.java))

        PushDownAnim.setPushDownAnimTo(loginButton, logoImageView, selectLanguageLinearLayout)
            .setScale(PushDownAnim.MODE_SCALE, 0.89f)

        val permissions = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Request code 0. The answer comes back in onRequestPermissionsResult, which starts the
        // language fetch.
        ActivityCompat.requestPermissions(this, permissions, 0)

        loginButton.setOnClickListener(this)
        logoImageView.setOnClickListener(this)
        selectLanguageLinearLayout.setOnClickListener(this)

        // Needs prefs.languageMaster to be set already, because setDialog unwraps its language
        // list with !!.
        setDialog()

        usernameEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Spaces are removed only when the first space sits after index 0. For example,
                // "ab c" becomes "abc" with the cursor at the end, while " abc" is kept. Calling
                // setText triggers this watcher again, but the cleaned text no longer matches, so
                // it stops.
                if (usernameEditText.text.indexOf(" ") > 0) {
                    usernameEditText.setText(usernameEditText.text.toString().replace(" ", ""))
                    usernameEditText.setSelection(usernameEditText.text.length)
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        // A pending logout clears the token after calling logout. A token alone resumes the
        // session by loading the service form. With no token, nothing is called and the user must
        // log in.
        if (prefs.userToken != "" && prefs.logout == true) {
            presenter.callLogout()
            prefs.logout = false
            prefs.userToken = ""
        } else if (prefs.userToken != "") {
            showProgress()
            presenter.callServiceForm()
        }
    }

    private fun setDialog() {
        dialogLoadingProgressBar.setContentView(R.layout.dialog_loading)
        dialogLoadingProgressBar.window!!.apply {
            setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            setBackgroundDrawableResource(R.color.mtrl_btn_transparent_bg_color)
        }
        dialogLoadingProgressBar.setCanceledOnTouchOutside(false)

        // The server sheet's close, production and demo rows are wired up here, and each choice
        // goes through setDemo or setProduction.
        bottomSheetView = layoutInflater.inflate(R.layout.view_select_server_bottom_sheet, null)
        bottomSheetDialog = BottomSheetDialog(this, R.style.SheetDialog)
        bottomSheetDialog!!.setContentView(bottomSheetView!!)

        bottomSheetDialog!!.findViewById<RelativeLayout>(R.id.cancelServerImageView)!!
            .setOnClickListener(View.OnClickListener {
                closeSelectServerDialog()
            })

        bottomSheetDialog!!.findViewById<LinearLayout>(R.id.productionLinearLayout)!!
            .setOnClickListener(View.OnClickListener {
                setProduction()
            })

        bottomSheetDialog!!.findViewById<LinearLayout>(R.id.demoLinearLayout)!!
            .setOnClickListener(View.OnClickListener {
                setDemo()
            })

        //BottomSheetDialog Change Language
        mLoginChangeLanguageAdapter.items = prefs.languageMaster?.lstLanguage!!.toMutableList()
        mLoginChangeLanguageAdapter.notifyDataSetChanged()

        bottomChangeLanguageSheetView =
            layoutInflater.inflate(R.layout.view_select_language_bottom_sheet, null)
        btChangeLanguageDialog = BottomSheetDialog(this, R.style.SheetDialog)
        btChangeLanguageDialog!!.setContentView(bottomChangeLanguageSheetView!!)

        val recyclerView: RecyclerView =
            btChangeLanguageDialog!!.findViewById<View>(R.id.buttonSheetRecyclerView) as RecyclerView
        recyclerView.setLayoutManager(LinearLayoutManager(recyclerView.getContext()))
        recyclerView.setAdapter(mLoginChangeLanguageAdapter)

        btChangeLanguageDialog!!.findViewById<ImageView>(R.id.cancelImageView)!!
            .setOnClickListener(View.OnClickListener {
                btChangeLanguageDialog!!.cancel()
            })

        // Any stored value but Status.demo, including an unset one, falls back to production.
        if (prefs.server == Status.demo) {
            setDemo()
        } else {
            setProduction()
        }
    }

    /**
     * Saves Status.demo, closes the server sheet, reloads the language master and refreshes the
     * header for the new server.
     */
    fun setDemo() {
        // The check mark and green text mark the chosen server, and the other option is greyed
        // out.
        bottomSheetDialog!!.findViewById<ImageView>(R.id.productionImageView)!!.visibility =
            View.GONE
        bottomSheetDialog!!.findViewById<ImageView>(R.id.demoImageView)!!.visibility = View.VISIBLE
        bottomSheetDialog!!.findViewById<TextView>(R.id.productionTextView)!!
            .setTextColor(ContextCompat.getColor(this, R.color.colorGray))
        bottomSheetDialog!!.findViewById<TextView>(R.id.demoTextView)!!
            .setTextColor(ContextCompat.getColor(this, R.color.colorGreen))

        prefs.server = Status.demo

        closeSelectServerDialog()
        // Reloads the language master from the newly chosen server.
        presenter.callLanguageMaster()

        // headerView is null until the first onResume, so the header is only refreshed after the
        // screen has resumed.
        headerView?.setBoardDetail()
    }

    /**
     * Same as setDemo but saves Status.production.
     */
    fun setProduction() {
        bottomSheetDialog!!.findViewById<ImageView>(R.id.productionImageView)!!.visibility =
            View.VISIBLE
        bottomSheetDialog!!.findViewById<ImageView>(R.id.demoImageView)!!.visibility = View.GONE
        bottomSheetDialog!!.findViewById<TextView>(R.id.productionTextView)!!
            .setTextColor(ContextCompat.getColor(this, R.color.colorGreen))
        bottomSheetDialog!!.findViewById<TextView>(R.id.demoTextView)!!
            .setTextColor(ContextCompat.getColor(this, R.color.colorGray))

        prefs.server = Status.production

        closeSelectServerDialog()
        presenter.callLanguageMaster()

        headerView?.setBoardDetail()

    }

    /**
     * The sheet closes 300 ms after the choice instead of at once.
     */
    fun closeSelectServerDialog() {
        val handler = Handler()
        handler.postDelayed({
            bottomSheetDialog!!.cancel()
        }, 300)
    }

    fun showDialogNoUsername() {
        // The layout is set and the button listener is attached again on every call, on the same
        // lazily created dialog.
        dialog.setContentView(R.layout.dialog_no_username)
        dialog.window!!.apply {
            setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
            setBackgroundDrawableResource(R.color.mtrl_btn_transparent_bg_color)
        }

        PushDownAnim.setPushDownAnimTo(dialog.findViewById<Button>(R.id.okNoUsernameButton)).setScale(PushDownAnim.MODE_SCALE, 0.89f)

        dialog.show()

        dialog.findViewById<Button>(R.id.okNoUsernameButton).setOnClickListener {
            dialog.dismiss()
        }
    }

    override fun onResume() {
        super.onResume()
        // The header is looked up again on each resume, and its location icon and text are hidden
        // on this screen.
        headerView = findViewById<HeaderView>(R.id.header)
        headerView?.setBoardDetail()
        headerView?.findViewById<ImageView>(R.id.ivLocation)?.visibility = View.GONE
        headerView?.findViewById<TextView>(R.id.tvBoardLocation)?.visibility = View.GONE

        // Re-applies the stored language on each resume. prefs.lstLanguage must be set, or the !!
        // throws.
        Restring.setLocale(Locale(prefs.lstLanguage!!.language_code))
        val rootView = (this.window.decorView.findViewById(android.R.id.content) as ContentFrameLayout)
        Restring.reword(rootView)

        languageTextView.text = prefs.lstLanguage?.language_name
    }

    private fun checkPermission() {
        // If storage is not granted and no rationale is required, the permission is requested. If
        // it is already granted, this only sets the loaded flag and starts no fetch.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
            ) {
                // No explanation needed, we can request the permission.
                val permissions = arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                ActivityCompat.requestPermissions(this, permissions, 0)
            }
        } else {
            if (!isLoadLanguage) {
                isLoadLanguage = true
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Checks the current permission state instead of grantResults, and fetches the language
        // list at most once per activity instance.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            if (!isLoadLanguage) {
                isLoadLanguage = true
                presenter.callJsonLanguage()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the loading dialog as the activity is destroyed.
        hideProgress()
    }
}
