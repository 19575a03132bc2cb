// Stand-in for the queue server the app calls through com.mivovel.self.kotlinmvp.ApiClient and
// ApiInterface (the production and demo APIs, the QueqPortal master API and the language-file
// host), which cannot be had here. Own code written from the app's callers: a small JDK HttpServer
// on 127.0.0.1 at a free port that works from queue-server.json beside this file and from its own
// state. Nothing is canned.
//
// QueueServer.start(File("stubs/com/mivovel/stub/queue-server.json")) starts it and points
// ApiClient at it: BASE_URL_PRODUCTION = <url>prod/, BASE_URL_DEMO = <url>demo/,
// BASE_URL_MASTER_PRODUCTION = <url>master-prod/, BASE_URL_MASTER_DEMO = <url>master-demo/,
// BASE_URL_JSON = <url>json/. `calls` lists every path asked for, so a test can tell which was hit.
//
// Return codes: "0000" success; "9006" unknown token (a token is known only on the server, prod or
// demo, that issued it, until logout); "9001" login refused, with incorrect_field "login_name",
// "password" or "board_token" (checked in that order); "9005" unknown service or appointment, or
// an appointment already confirmed; "8004" / "8005" appointment confirmed too early / too late.
//
// Queues are numbered per server, board and service (the service's prefix and three digits).
// waiting_queue counts the queues of that service on that board issued before; nothing calls
// queues here, so all of them still wait. waitingQueue in the service list is that count (a
// service with children: the sum of theirs).
// Appointments: an appointment's time is the moment the data file was loaded plus its
// minutes_from_now; it may be confirmed from confirm_window.minutes_before before that time to
// minutes_after after it. 'Now' is the system clock (Instant.now(), which Robolectric leaves alone).
// Texts in the data file are a string or an object by language code.
package com.mivovel.stub

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mivovel.self.kotlinmvp.ApiClient
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

class QueueServer private constructor(dataFile: File) {

    private val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject
    private val dir: File = dataFile.absoluteFile.parentFile
    private val loadedAt = now()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    private class Session(val env: String, val board: JsonObject)

    private val sessions = HashMap<String, Session>()
    private val issued = HashMap<String, Int>()
    private val confirmed = HashSet<String>()
    private val day = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    private val shownDay = SimpleDateFormat("dd/MM/yyyy", Locale.US)
    private val clock = SimpleDateFormat("HH:mm", Locale.US)

    /** Paths asked for, e.g. "prod/CS_SelfService/Authen/reqLogin". */
    val calls = CopyOnWriteArrayList<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    private val tokenCalls: Map<String, (String, Session, JsonObject) -> JsonObject> = mapOf(
        "CS_SelfService/Authen/reqLogout" to { token, _, _ -> sessions.remove(token); reply() },
        "CS_SelfService/Counter/reqServiceForm" to { _, s, req ->
            reply().apply { add("lstForm", form(s.board, lang(req))) }
        },
        "CS_SelfService/Counter/reqCounterDetail" to { _, s, _ ->
            reply().apply { add("detail", detail(s.board)) }
        },
        "CS_SelfService/Counter/reqServiceList" to { _, s, req ->
            reply().apply { add("lstService", services(s, data.list("services"), lang(req))) }
        },
        "CS_SelfService/Queue/SubmitQueue" to { _, s, req -> submit(s, req) },
        "CS_SelfService/Queue/ConfirmQueue" to { _, s, req -> confirm(s, req) }
    )

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun stop() = server.stop(0)

    private fun pointApiClientAtMe() {
        ApiClient.BASE_URL_PRODUCTION = url + "prod/"
        ApiClient.BASE_URL_DEMO = url + "demo/"
        ApiClient.BASE_URL_MASTER_PRODUCTION = url + "master-prod/"
        ApiClient.BASE_URL_MASTER_DEMO = url + "master-demo/"
        ApiClient.BASE_URL_JSON = url + "json/"
    }

    private fun handle(exchange: HttpExchange) = synchronized(this) {
        val path = exchange.requestURI.path.trimStart('/')
        calls.add(path)
        val (status, answer) = try {
            val body = exchange.requestBody.reader(Charsets.UTF_8).readText()
            val req = if (body.isBlank()) JsonObject() else JsonParser.parseString(body).asJsonObject
            val call = path.substringAfter('/')
            val found = when (path.substringBefore('/')) {
                "prod", "demo" -> api(path.substringBefore('/'), call, req,
                    exchange.requestHeaders.getFirst("X-QueQCounterService-StaffToken") ?: "")?.toString()
                "master-prod", "master-demo" -> if (call != "QueqPortal/Master/ReqLanguage") null
                    else master(exchange.requestHeaders.getFirst("X-QueqPortal-SystemToken") ?: "").toString()
                "json" -> languageFile(call)
                else -> null
            }
            if (found == null) 404 to "{}" else 200 to found
        } catch (e: Exception) {
            500 to reply("9999", e.toString()).toString()
        }
        val bytes = answer.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun api(env: String, call: String, req: JsonObject, token: String): JsonObject? {
        if (call == "CS_SelfService/Authen/reqLogin") return login(env, req)
        val answer = tokenCalls[call] ?: return null
        val session = sessions[token]?.takeIf { it.env == env } ?: return reply("9006", "Unknown token")
        return answer(token, session, req)
    }

    private fun login(env: String, req: JsonObject): JsonObject {
        val staff = data.list("staff").find { it.str("login_name") == req.str("login_name") }
        val board = data.list("boards").find { it.str("board_token") == req.str("board_token") }
        val wrong = when {
            staff == null -> "login_name"
            staff.str("password") != req.str("password") -> "password"
            board == null -> "board_token"
            else -> ""
        }
        if (wrong != "") return reply("9001", "Incorrect $wrong").apply {
            addProperty("token", "")
            addProperty("incorrect_field", wrong)
            addProperty("location", "")
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(env, board!!)
        return reply().apply {
            addProperty("token", token)
            addProperty("incorrect_field", "")
            addProperty("location", board.str("location_name"))
        }
    }

    private fun master(systemToken: String): JsonObject {
        if (systemToken != data.str("system_token")) return reply("9006", "Unknown system token")
        val list = JsonArray()
        data.list("languages").forEach {
            list.add(JsonObject().apply {
                addProperty("language_code", it.str("code"))
                addProperty("language_name", it.str("name"))
            })
        }
        return reply().apply { add("lstLanguage", list) }
    }

    /** The language index (cs/cs_self_service.txt) and the language files it names. */
    private fun languageFile(path: String): String? {
        val languages = data.list("languages")
        if (path == "cs/cs_self_service.txt") {
            val lang = JsonArray()
            languages.forEach {
                lang.add(JsonObject().apply {
                    addProperty("code", it.str("code"))
                    addProperty("label", it.str("name"))
                    addProperty("link", url + "json/" + it.str("file"))
                    addProperty("version", it.str("version"))
                })
            }
            return JsonObject().apply { add("lang", lang) }.toString()
        }
        return languages.find { it.str("file") == path }?.let { File(dir, path).readText(Charsets.UTF_8) }
    }

    private fun form(board: JsonObject, lang: String): JsonArray {
        val list = JsonArray()
        board.list("form").forEach {
            list.add(JsonObject().apply {
                addProperty("form_content", text(it["form_content"], lang))
                addProperty("form_type", it.str("form_type"))
                addProperty("is_require", it["is_require"]?.asBoolean ?: false)
                addProperty("keyboard_type", it.str("keyboard_type"))
            })
        }
        return list
    }

    private fun detail(board: JsonObject) = JsonObject().apply {
        addProperty("logo_img", fileUrl(board.str("logo_img")))
        addProperty("printer_img", fileUrl(board.str("printer_img")))
        addProperty("main_color", board.str("main_color"))
        addProperty("secondary_color", board.str("secondary_color"))
    }

    private fun services(s: Session, services: List<JsonObject>, lang: String): JsonArray {
        val list = JsonArray()
        services.forEach {
            list.add(JsonObject().apply {
                addProperty("service_code", it.str("service_code"))
                addProperty("service_name", text(it["service_name"], lang))
                add("lstChildService", services(s, it.list("children"), lang))
                addProperty("waitingQueue", waiting(s, it))
                addProperty("isHerder", 0)
            })
        }
        return list
    }

    /** Queues waiting for the service, or for all its children. */
    private fun waiting(s: Session, service: JsonObject): Int {
        val children = service.list("children")
        return if (children.isEmpty()) issued[key(s, service.str("service_code"))] ?: 0
        else children.sumOf { waiting(s, it) }
    }

    private fun submit(s: Session, req: JsonObject): JsonObject {
        val service = leaf(req.str("service_code")) ?: return reply("9005", "Unknown service")
        return ticket(s, service, lang(req), req.str("phone"), "walkin", null, now())
    }

    private fun confirm(s: Session, req: JsonObject): JsonObject {
        val code = req.str("queue_code")
        val appointment = data.list("appointments").find { it.str("queue_code") == code }
            ?: return reply("9005", "Unknown appointment")
        if (code in confirmed) return reply("9005", "Appointment already confirmed")
        val at = loadedAt + (appointment["minutes_from_now"]?.asLong ?: 0L) * 60_000L
        val window = data.getAsJsonObject("confirm_window")
        val now = now()
        if (now < at - window["minutes_before"].asLong * 60_000L) return reply("8004", "Too early for the appointment")
        if (now > at + window["minutes_after"].asLong * 60_000L) return reply("8005", "The appointment time has passed")
        val service = leaf(appointment.str("service_code")) ?: return reply("9005", "Unknown service")
        confirmed.add(code)
        return ticket(s, service, lang(JsonObject()), appointment.str("data_value"), "appointment", code, at)
    }

    /** Issues the next queue of the service on the session's board. */
    private fun ticket(s: Session, service: JsonObject, lang: String, phone: String, type: String,
                       code: String?, queueAt: Long): JsonObject {
        val key = key(s, service.str("service_code"))
        val waiting = issued[key] ?: 0
        issued[key] = waiting + 1
        val queueNo = service.str("prefix") + "%03d".format(waiting + 1)
        val queueCode = code ?: "${s.env}-${s.board.str("board_token")}-$queueNo"
        val title = data.list("languages").find { it.str("code") == lang }?.str("waiting_queue_title") ?: ""
        val now = Date(now())
        return reply().apply {
            addProperty("board_location", s.board.str("location_name"))
            addProperty("board_name", s.board.str("board_name"))
            addProperty("board_picture_url", fileUrl(s.board.str("logo_img")))
            addProperty("note", "")
            addProperty("qr_code", queueCode)
            addProperty("queue_code", queueCode)
            addProperty("queue_date", day.format(Date(queueAt)))
            addProperty("queue_no", queueNo)
            addProperty("queue_time", clock.format(Date(queueAt)))
            addProperty("service_name", text(service["service_name"], lang))
            addProperty("service_type", type)
            addProperty("transaction_date", shownDay.format(now))
            addProperty("transaction_time", clock.format(now))
            addProperty("waiting_queue", waiting)
            addProperty("print_msg_1", text(s.board["print_msg_1"], lang))
            addProperty("print_msg_2", text(s.board["print_msg_2"], lang))
            addProperty("waiting_queue_title", title)
            addProperty("waiting_queue_title_print", title)
            addProperty("data_value", phone)
            addProperty("printer_language_code", lang)
            addProperty("show_privacy_data", s.board["show_privacy_data"]?.asBoolean ?: false)
        }
    }

    /** A service that can be queued for: one with this code and no children. */
    private fun leaf(code: String, services: List<JsonObject> = data.list("services")): JsonObject? {
        for (service in services) {
            val children = service.list("children")
            if (service.str("service_code") == code && children.isEmpty()) return service
            leaf(code, children)?.let { return it }
        }
        return null
    }

    private fun key(s: Session, serviceCode: String) = "${s.env}|${s.board.str("board_token")}|$serviceCode"

    private fun lang(req: JsonObject) = req.str("language_code").ifEmpty { data.list("languages").first().str("code") }

    private fun text(element: JsonElement?, lang: String): String = when {
        element == null || element.isJsonNull -> ""
        element.isJsonObject -> element.asJsonObject.let { (it[lang] ?: it.entrySet().first().value).asString }
        else -> element.asString
    }

    /** A name of a file beside the data file becomes its file: URL; URLs and "" stay. */
    private fun fileUrl(name: String) = if (name == "" || ':' in name) name else File(dir, name).toURI().toString()

    private fun reply(code: String = "0000", message: String = "Success") = JsonObject().apply {
        addProperty("return_code", code)
        addProperty("return_message", message)
    }

    private fun JsonObject.str(name: String): String = get(name)?.takeUnless { it.isJsonNull }?.asString ?: ""

    private fun JsonObject.list(name: String): List<JsonObject> =
        getAsJsonArray(name)?.map { it.asJsonObject } ?: emptyList()

    companion object {
        private fun now() = Instant.now().toEpochMilli()

        /** Starts the server on 127.0.0.1 at a free port and points ApiClient's URLs at it. */
        fun start(dataFile: File): QueueServer =
            QueueServer(dataFile).apply {
                server.start()
                pointApiClientAtMe()
            }
    }
}
