/*
 * Stores the app's settings and cached server responses in one private SharedPreferences file.
 * They are exposed as properties whose getters read the file on every access and whose setters
 * write through apply, which commits in the background. Strings, ints and booleans are stored as
 * they are; response and language objects are turned into JSON with Gson on write and parsed back
 * on each read. Nothing is cached in memory, so every Prefs instance built from any Context of the
 * app sees the same values and no call order is required.
 */
package com.mivovel.counter.selfservice.manager

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.mivovel.counter.selfservice.model.BoardDetailResponse
import com.mivovel.counter.selfservice.model.CounterDetailResponse
import com.mivovel.counter.selfservice.model.JsonLanguageResponse
import com.mivovel.counter.selfservice.model.LanguageResponse
import com.mivovel.counter.selfservice.model.LstLanguage
import com.mivovel.counter.selfservice.model.ServiceFormResponse

class Prefs(context: Context) {
    private val PREFS_FILENAME = "com.example.myapp.prefs"
    private val SERVER = "server"
    /**
     * Renaming this file or any key below leaves values stored under the old name unread.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE)

    /**
     * Defaults to Status.production until a value is stored.
     */
    var server: Int
        get() = prefs.getInt(SERVER, Status.production)
        set(value) = prefs.edit().putInt(SERVER, value).apply()

    /**
     * Returns an empty string until set; assigning null removes the entry, so the empty default is
     * read again.
     */
    private val BOARD_TOKEN = "board_token"
    var boardToken: String?
        get() = prefs.getString(BOARD_TOKEN, "")
        set(value) = prefs.edit().putString(BOARD_TOKEN, value).apply()

    private val LANGUAGE_MASTER = "language_master"
    /**
     * Read only when nothing is stored under LANGUAGE_MASTER: parsing it gives a response with
     * return code Status.success and a single Thai language entry.
     */
    private val DEFAULT_LANGUAGE_MASTER =
        "    {\n" +
        "    \"return_code\": \"0000\",\n" +
        "    \"return_message\": \"Success\",\n" +
        "    \"lstLanguage\": [\n" +
        "        {\n" +
        "            \"language_code\": \"th\",\n" +
        "            \"language_name\": \"ไทย\"\n" +
        "        }\n" +
        "    ]\n" +
        "}"
    /**
     * Each read parses the stored JSON afresh, so edits to the returned object are lost unless it
     * is assigned back. A stored value that is not valid JSON makes the getter throw.
     */
    var languageMaster: LanguageResponse?
        get() = Gson().fromJson(prefs.getString(LANGUAGE_MASTER, DEFAULT_LANGUAGE_MASTER), LanguageResponse::class.java)
        set(value) = prefs.edit().putString(LANGUAGE_MASTER, Gson().toJson(value)).apply()

    private val LANGUAGE_JSON = "language_json"
    /**
     * Raw JSON text read by StringsLoader; assigning null throws at the !! before anything is
     * written.
     */
    var languageJson: String?
        get() = prefs.getString(LANGUAGE_JSON, "")
        set(value) = prefs.edit().putString(LANGUAGE_JSON, value!!).apply()

    private val LANGUAGE_VERSION = "language_version"

    private val LST_LANGUAGE = "lst_language"
    /**
     * Default for both lstLanguage and lstLanguageDefault, so both report Thai until set.
     */
    private val DEFAULT_LST_LANGUAGE =
        "        {\n" +
        "            \"language_code\": \"th\",\n" +
        "            \"language_name\": \"ไทย\"\n" +
        "        }"
    var lstLanguage: LstLanguage?
        get() = Gson().fromJson(prefs.getString(LST_LANGUAGE, DEFAULT_LST_LANGUAGE), LstLanguage::class.java)
        set(value) = prefs.edit().putString(LST_LANGUAGE, Gson().toJson(value)).apply()

    private val LST_LANGUAGE_DEFAULT = "lst_language_default"
    /**
     * The language picked on the login screen, which a finished ticket returns to.
     */
    var lstLanguageDefault: LstLanguage?
        get() = Gson().fromJson(prefs.getString(LST_LANGUAGE_DEFAULT, DEFAULT_LST_LANGUAGE), LstLanguage::class.java)
        set(value) = prefs.edit().putString(LST_LANGUAGE_DEFAULT, Gson().toJson(value)).apply()

    private val JSON_LANGUAGE_RESPONSE = "json_language_response"
    /**
     * This and the response properties below have no JSON default: with nothing stored the getter
     * hands Gson an empty string, for which Gson returns null, so callers must handle null.
     */
    var jsonLanguageResponse: JsonLanguageResponse?
        get() = Gson().fromJson(prefs.getString(JSON_LANGUAGE_RESPONSE, ""), JsonLanguageResponse::class.java)
        set(value) = prefs.edit().putString(JSON_LANGUAGE_RESPONSE, Gson().toJson(value)).apply()

    private val LANGUAGE_RESPONSE = "language_response"
    var languageResponse: LanguageResponse?
        get() = Gson().fromJson(prefs.getString(LANGUAGE_RESPONSE, ""), LanguageResponse::class.java)
        set(value) = prefs.edit().putString(LANGUAGE_RESPONSE, Gson().toJson(value)).apply()

    private val BOARD_DETAIL = "board_detail"
    var boardDetail: BoardDetailResponse?
        get() = Gson().fromJson(prefs.getString(BOARD_DETAIL, ""), BoardDetailResponse::class.java)
        set(value) = prefs.edit().putString(BOARD_DETAIL, Gson().toJson(value)).apply()

    private val SERVICE_FORM_RESPONSE = "service_form_response"
    var serviceFormResponse: ServiceFormResponse?
        get() = Gson().fromJson(prefs.getString(SERVICE_FORM_RESPONSE, ""), ServiceFormResponse::class.java)
        set(value) = prefs.edit().putString(SERVICE_FORM_RESPONSE, Gson().toJson(value)).apply()

    private val COUNTER_DETAIL_RESPONSE = "counter_detail_response"
    var serviceCounterDetailResponse: CounterDetailResponse?
        get() = Gson().fromJson(prefs.getString(COUNTER_DETAIL_RESPONSE, ""), CounterDetailResponse::class.java)
        set(value) = prefs.edit().putString(COUNTER_DETAIL_RESPONSE, Gson().toJson(value)).apply()

    private val OLD_LANGUAGE_CODE = "old_language_code"
    var oldLanguageCode: String?
        get() = prefs.getString(OLD_LANGUAGE_CODE, "")
        set(value) = prefs.edit().putString(OLD_LANGUAGE_CODE, value).apply()

    private val USER_TOKEN = "token"
    var userToken: String?
        get() = prefs.getString(USER_TOKEN, "")
        set(value) = prefs.edit().putString(USER_TOKEN, value).apply()

    private val LOGOUT = "logout"
    /**
     * Declared nullable, but the getter never returns null, and assigning null throws at the !!;
     * the same holds for isFinish.
     */
    var logout: Boolean?
        get() = prefs.getBoolean(LOGOUT, false)
        set(value) = prefs.edit().putBoolean(LOGOUT, value!!).apply()

    private val FONT_PATH = "font_path"
    /**
     * Falls back to a fixed font path when nothing is stored, so callers get a path even before
     * one is set.
     */
    var fontPath: String?
        get() = prefs.getString(FONT_PATH, "fonts/RSU_Regular.ttf")
        set(value) = prefs.edit().putString(FONT_PATH, value).apply()

    private val LOCATION_NAME = "location_name"
    /**
     * locationName and phoneNumber reject null at the !!, while printerName, serviceMore and the
     * tokens accept it and remove the key.
     */
    var locationName: String?
        get() = prefs.getString(LOCATION_NAME, "")
        set(value) = prefs.edit().putString(LOCATION_NAME, value!!).apply()

    private val PHONE_NUMBER = "phone_number"
    var phoneNumber: String?
        get() = prefs.getString(PHONE_NUMBER, "")
        set(value) = prefs.edit().putString(PHONE_NUMBER, value!!).apply()

    private val PRINTER_NAME = "printer_name"
    var printerName: String?
        get() = prefs.getString(PRINTER_NAME, "")
        set(value) = prefs.edit().putString(PRINTER_NAME, value).apply()

    private val IS_FINISH = "is_finish"
    var isFinish: Boolean?
        get() = prefs.getBoolean(IS_FINISH, false)
        set(value) = prefs.edit().putBoolean(IS_FINISH, value!!).apply()

    private val SERVICE_MORE = "service_more"
    var serviceMore: String?
        get() = prefs.getString(SERVICE_MORE, "")
        set(value) = prefs.edit().putString(SERVICE_MORE, value).apply()
}
