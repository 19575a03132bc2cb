/*
 * Exercises LoginPresenter one branch at a time. The view is a dynamic proxy that records every
 * call it receives as "method:args". Answers is an interactor whose Flowables each case sets, and
 * whose token-taking calls add "name:token" to the same list. run builds fresh Answers, applies
 * the case's settings, makes a new presenter and invokes one method. Each assertion can then
 * compare the exact order of interactor and view calls. Afterwards, Prefs on the application
 * context is read to see what the presenter saved or left unset.
 */
package com.mivovel.counter.selfservice.login

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.mivovel.counter.selfservice.R
import com.mivovel.counter.selfservice.login.presenter.LoginContractor
import com.mivovel.counter.selfservice.login.presenter.LoginPresenter
import com.mivovel.counter.selfservice.manager.Prefs
import com.mivovel.counter.selfservice.model.CounterDetailResponse
import com.mivovel.counter.selfservice.model.Detail
import com.mivovel.counter.selfservice.model.JsonLanguageResponse
import com.mivovel.counter.selfservice.model.LanguageResponse
import com.mivovel.counter.selfservice.model.LoginResponse
import com.mivovel.counter.selfservice.model.LogoutResponse
import com.mivovel.counter.selfservice.model.LstLanguage
import com.mivovel.counter.selfservice.model.ServiceFormResponse
import io.reactivex.Flowable
import java.io.IOException
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** LoginPresenter's return-code branches, with answers handed in directly (no server, no threads). */
@RunWith(RobolectricTestRunner::class)
class LoginPresenterTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = Prefs(context)
    private val seen = mutableListOf<String>()
    /**
     * The handler joins arguments with "," behind a ":" prefix, so showFail("x") records
     * "showFail:x". A method without arguments gets null args and records just its name.
     */
    private val view = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LoginContractor.View::class.java)) { _, m, args ->
        seen.add(m.name + (args?.joinToString(",", ":") ?: "")); null
    } as LoginContractor.View

    /**
     * Answers is inner so it can append to the outer seen list. Unset calls return Flowable.empty,
     * which completes without emitting.
     */
    private inner class Answers : LoginContractor.Interactor {
        var login: Flowable<LoginResponse> = Flowable.empty()
        var form: Flowable<ServiceFormResponse> = Flowable.empty()
        var master: Flowable<LanguageResponse> = Flowable.empty()
        /**
         * The default detail answer has code "0000", so a successful login can run through to
         * showSuccessfully without any per-case setup.
         */
        var detail = Flowable.just(CounterDetailResponse(Detail("logo", "#000000", "#FFFFFF", null), "0000"))
        override fun callLoginService(username: String, password: String, pincode: String) = login
        override fun callLanguageMasterService(token: String) = master.also { seen.add("master:$token") }
        override fun callServiceForm(token: String) = form.also { seen.add("form:$token") }
        override fun callLogout(token: String) = Flowable.just(LogoutResponse())
        override fun callCounterDetail(token: String) = detail.also { seen.add("detail:$token") }
        override fun callJsonLanguage() = Flowable.empty<JsonLanguageResponse>()
        override fun callJsonLanguageJson(url: String) = Flowable.empty<String>()
    }

    /**
     * seen is cleared first because one test makes several runs and each trace must hold only its
     * own calls.
     */
    private fun run(set: Answers.() -> Unit, call: LoginPresenter.() -> Unit): List<String> {
        seen.clear()
        val answers = Answers().apply(set)
        LoginPresenter(context, view, answers).call()
        return seen.toList()
    }

    @Test
    fun loginSucceedsOnlyWithCode0000AndAToken() {
        // Code "0000" without a token fails, as does any other code. Either way showFail gets the
        // field the response names, and no hideProgress is recorded.
        assertEquals(listOf("showProgress", "showFail:board_token"),
            run({ login = Flowable.just(LoginResponse("0000", "", "board_token", "")) }) { clickLogin("u", "p", "1") })
        assertEquals(listOf("showProgress", "showFail:password"),
            run({ login = Flowable.just(LoginResponse("9001", "t", "password", "")) }) { clickLogin("u", "p", "1") })
        // Neither failed login stored a token.
        assertEquals("", prefs.userToken)
        // A network error takes a different path: hideProgress, then the app's no-internet text.
        assertEquals(listOf("showProgress", "hideProgress", "showFail:" + context.getString(R.string.app_no_internet)),
            run({ login = Flowable.error(IOException()) }) { clickLogin("u", "p", "1") })
        val ok = ServiceFormResponse("0000", "", listOf())
        // On success the token T1 is passed to the service form call and then to the counter
        // detail call, before showSuccessfully.
        assertEquals(listOf("showProgress", "form:T1", "detail:T1", "showSuccessfully"),
            run({ login = Flowable.just(LoginResponse("0000", "T1", "", "Hall")); form = Flowable.just(ok) }) {
                clickLogin("u", "p", "5678")
            })
        // The PIN becomes the board token and the response's last field becomes the location name.
        assertEquals(listOf("T1", "5678", "Hall"), listOf(prefs.userToken, prefs.boardToken, prefs.locationName))
        assertEquals(ok, prefs.serviceFormResponse)
        assertEquals("logo", prefs.serviceCounterDetailResponse!!.detail.logo_img)
    }

    @Test
    fun aFailedServiceFormOrCounterDetailEndsTheLoginWithAMessage() {
        // A saved token lets the form and detail calls run on their own and shows up in the trace
        // as T3.
        prefs.userToken = "T3"
        // Both network failures record hideProgress and then showErrorMessage with an argument
        // that prints as empty.
        val noInternet = listOf("hideProgress", "showErrorMessage:")
        assertEquals(listOf("form:T3") + noInternet, run({ form = Flowable.error(IOException()) }) { callServiceForm() })
        assertEquals(listOf("detail:T3") + noInternet, run({ detail = Flowable.error(IOException()) }) { callCounterDetail() })
        // A detail answer with a non-"0000" code goes to showErrorService with the response's
        // message. It records no hideProgress and saves no detail.
        assertEquals(listOf("detail:T3", "showErrorService:down"), run({
            detail = Flowable.just(CounterDetailResponse(Detail("logo", "#000000", "#FFFFFF", null), "9999", "down"))
        }) { callCounterDetail() })
        assertNull(prefs.serviceCounterDetailResponse)
    }

    @Test
    fun serviceFormAndLanguageMasterTell9006FromOtherFailures() {
        // For both the service form and the language master, code 9006 goes to
        // showErrorService9006 and any other failing code goes to showErrorService. Nothing is
        // saved on failure.
        prefs.userToken = "T2"
        assertEquals(listOf("form:T2", "showErrorService9006:gone"),
            run({ form = Flowable.just(ServiceFormResponse("9006", "gone")) }) { callServiceForm() })
        assertEquals(listOf("form:T2", "showErrorService:down"),
            run({ form = Flowable.just(ServiceFormResponse("9999", "down")) }) { callServiceForm() })
        assertNull(prefs.serviceFormResponse)
        // The language master call uses the fixed token "YOUR_MASTER_TOKEN", not the saved user
        // token.
        assertEquals(listOf("master:YOUR_MASTER_TOKEN", "showErrorService9006:gone"),
            run({ master = Flowable.just(LanguageResponse(listOf(), "9006", "gone")) }) { callLanguageMaster() })
        assertEquals(listOf("master:YOUR_MASTER_TOKEN", "showErrorService:down"),
            run({ master = Flowable.just(LanguageResponse(listOf(), "9999", "down")) }) { callLanguageMaster() })
        assertNull(prefs.languageResponse)
        val master = LanguageResponse(listOf(LstLanguage("en", "English")), "0000", "")
        assertEquals(listOf("master:YOUR_MASTER_TOKEN", "showLanguageMaster"),
            run({ this.master = Flowable.just(master) }) { callLanguageMaster() })
        assertEquals(master, prefs.languageResponse)
    }
}
