/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on this machine that
 * answers every call PhoneCashApiClient, RemoteSettingsClient, GoogleLogin and UpdateDownload make,
 * under {baseUrl}/api/v1 and {baseUrl}/api/app-settings. All data lives in memory and every reply
 * is computed from the request: sign-in checks the password, orders debit the wallet, cancels
 * refund it. Mail that the real server would send (verification and reset codes) lands in outbox.
 * Start it with start(); point the app at baseUrl through the phonecash.server system property.
 * The update archive alone is served over https, as the app downloads it: from secureUrl, with a
 * certificate for 127.0.0.1 that the JDK's keytool makes on first use and that this JVM then trusts,
 * as a device trusts its server's.
 */
package com.lorrelor.cash.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.json.JSONArray
import org.json.JSONObject

class PhoneCashStubServer(port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}"
    private val secure = lazy {
        HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/phonecash.apk") { exchange -> synchronized(lock) { serve(exchange) } }
            start()
        }
    }
    val secureUrl: String get() = "https://127.0.0.1:${secure.value.address.port}"

    /** Mail the server sent: recipient to the code in it. */
    val outbox = mutableListOf<Pair<String, String>>()
    /** The update the app-settings endpoint announces; null announces none. */
    var update: Release? = null
    var pushAppId = ""
    val impressions = mutableMapOf<Long, Int>()
    /** "manual": deposits are made in the app and wait for review; "sync_claim": received transfers are claimed by reference. */
    var shamCashMode = "manual"
    /** Transfers that reached the Sham Cash account, as its payment network would report them: reference to currency and amount. */
    val shamCashTransfers = mutableMapOf<String, Pair<String, BigDecimal>>()

    class Release(val versionCode: Int, val apk: ByteArray, val link: String? = null)

    private val random = SecureRandom()
    private val ids = AtomicLong(1000)
    private val lock = Any()
    private val rate = BigDecimal(13000)

    class Customer(
        val id: Long, var name: String, val email: String, var phone: String, var password: String,
        val wallets: MutableMap<String, BigDecimal>, val wifiOwner: Boolean = false,
    ) {
        val spent = mutableMapOf("USD" to BigDecimal.ZERO, "SYP" to BigDecimal.ZERO)
        var apiKey: String? = null
        val inbox = mutableListOf<JSONObject>()
    }

    private val customers = mutableListOf<Customer>()
    private val tokens = mutableMapOf<String, Customer>()
    private val registrations = mutableMapOf<String, Pair<JSONObject, String>>()
    private val resets = mutableMapOf<String, String>()
    private val googleCodes = mutableMapOf<String, String>()
    private val orders = mutableListOf<Pair<Customer, JSONObject>>()
    private val quotes = mutableMapOf<String, JSONObject>()
    private val deposits = mutableListOf<Pair<Customer, JSONObject>>()
    private val exchanges = mutableMapOf<String, JSONObject>()
    private val campaigns = mutableListOf<Pair<Customer, JSONObject>>()
    private val networks = mutableListOf<JSONObject>()

    private val wifiCards = mutableMapOf<Long, ArrayDeque<String>>()
    private val soldCards = mutableMapOf<Long, Int>()

    private val products = listOf(
        product("netflix-premium", "Netflix Premium", "نتفليكس بريميوم", "subscriptions", "manual", listOf("email" to "البريد الإلكتروني"), "Premium 1 month" to "8.50"),
        product("pubg-uc-60", "PUBG UC", "شدات ببجي", "pubg-uc", "automated", listOf("player_id" to "معرّف اللاعب"), "60 UC" to "1.10", "325 UC" to "5.20"),
        product("telegram-premium", "Telegram Premium", "تيليجرام بريميوم", "telegram", "manual", listOf("username" to "اسم المستخدم"), "3 months" to "13.00"),
        product("esim-europe", "eSIM Europe", "شريحة أوروبا", "esim", "automated", emptyList(), "5 GB" to "9.00"),
    )
    private val countries = listOf(row("SY", "سوريا", "syria", "SY"), row("TR", "تركيا", "turkey", "TR"), row("DE", "ألمانيا", "germany", "DE"))
    private val services = listOf(row("telegram", "Telegram", "telegram", ""), row("whatsapp", "WhatsApp", "whatsapp", ""))

    init {
        val demo = Customer(1, "Demo", "demo@phonecash.test", "0933000000", "password123",
            mutableMapOf("USD" to BigDecimal("50.00"), "SYP" to BigDecimal("500000")), wifiOwner = true)
        customers += demo
        notify(demo, "مرحباً", "أهلاً بك في فون كاش", "")
        notify(demo, "تحديث", "يتوفر إصدار جديد", "$baseUrl/app/update")
        networks += JSONObject().put("id", 7).put("name", "Sham Net").put("governorate", "دمشق").put("district", "المزة")
            .put("locality", "فيلات").put("contact_phone", "0944000000").put("owner_name", "Demo")
            .put("whatsapp_url", "https://wa.me/963944000000").put("latitude", 33.5).put("longitude", 36.27).put("owner", 1L)
            .put("packages", JSONArray().put(wifiPackage(1, "باقة يوم", "2 GB", 1, "0.50", "6500")))
        wifiCards[1L] = ArrayDeque(listOf("user1:pass1", "user2:pass2"))
        campaigns += demo to JSONObject().put("id", ids.incrementAndGet()).put("title", "عرض الأسبوع").put("subtitle", "خصم على الشحن")
            .put("link_url", "https://t.me/phonecash").put("placement", "home").put("display_days", 7).put("impression_count", 0)
            .put("currency", "USD").put("budget", "5.00").put("total_price", "5.00").put("status", "running").put("created_at", now())
        http.createContext("/") { exchange -> synchronized(lock) { serve(exchange) } }
    }

    fun start() = apply { http.start() }
    fun stop() {
        http.stop(0)
        if (secure.isInitialized()) secure.value.stop(0)
    }

    fun customer(email: String) = customers.first { it.email == email }

    // ---- plumbing ----

    private class Call(
        val method: String, val path: String, val query: Map<String, String>, val body: JSONObject,
        val customer: Customer?, var groups: List<String> = emptyList(),
    )

    private class Reply(val status: Int, val body: ByteArray, val type: String = "application/json", val location: String? = null)

    private class Failure(val status: Int, message: String, val field: String? = null) : Exception(message)

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            val raw = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            val call = Call(
                exchange.requestMethod, exchange.requestURI.rawPath,
                exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                    .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") },
                if (raw.isBlank()) JSONObject() else JSONObject(raw), tokens[token],
            )
            route(call)
        } catch (failure: Failure) {
            val body = JSONObject().put("ok", false).put("message", failure.message)
            failure.field?.let { body.put("errors", JSONObject().put(it, JSONArray().put(failure.message))) }
            Reply(failure.status, body.toString().toByteArray())
        }
        reply.location?.let { exchange.responseHeaders.add("Location", it) }
        exchange.responseHeaders.add("Content-Type", reply.type)
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    private fun ok(data: JSONObject = JSONObject(), message: String? = null) =
        Reply(200, JSONObject().put("ok", true).put("data", data).apply { message?.let { put("message", it) } }.toString().toByteArray())

    private fun Call.user() = customer ?: throw Failure(401, "Unauthenticated.")
    private fun Call.text(key: String) = body.optString(key).trim().takeIf { it.isNotEmpty() }
        ?: throw Failure(422, "The $key field is required.", key)
    private fun Call.money(key: String) = text(key).toBigDecimalOrNull()?.takeIf { it.signum() > 0 }
        ?: throw Failure(422, "The $key must be a positive amount.", key)

    private val routes = mutableListOf<Triple<String, Regex, (Call) -> Reply>>()
    private fun on(method: String, pattern: String, handler: (Call) -> Reply) {
        routes += Triple(method, Regex(pattern), handler)
    }

    private fun route(call: Call): Reply {
        for ((method, pattern, handler) in routes) {
            val match = pattern.matchEntire(call.path) ?: continue
            if (method != call.method) continue
            call.groups = match.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            return handler(call)
        }
        throw Failure(404, "Not found.")
    }

    private fun secret(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun digits(count: Int) = (1..count).joinToString("") { random.nextInt(10).toString() }
    private fun now() = java.time.Instant.now().toString()

    // ---- data shapes ----

    private fun customerJson(c: Customer) = JSONObject().put("id", c.id).put("name", c.name).put("email", c.email)
        .put("phone", c.phone).put("customer_number", (10000 + c.id).toString()).put("tier", "Standard")
        .put("wallets", JSONObject().apply { c.wallets.forEach { (cur, v) -> put(cur, JSONObject().put("balance", v.toPlainString()).put("available", v.toPlainString())) } })
        .put("unread_notifications", c.inbox.count { it.isNull("read_at") })
        .put("push_id", sha256(c.email)).put("is_wifi_owner", c.wifiOwner)
        .put("total_spent", JSONObject().apply { c.spent.forEach { (cur, v) -> put(cur, v.setScale(2).toPlainString()) } })
        .put("referral", JSONObject().put("enabled", true).put("code", "PC${c.id}").put("invite_url", "$baseUrl/r/PC${c.id}"))
        .put("reseller_api", JSONObject().put("enabled", c.apiKey != null).put("has_key", c.apiKey != null).put("api_docs_url", "$baseUrl/api-docs"))

    private fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    private fun session(c: Customer) = JSONObject().put("token", secret(20).also { tokens[it] = c }).put("customer", customerJson(c))

    private fun notify(c: Customer, title: String, body: String, url: String) {
        c.inbox += JSONObject().put("id", ids.incrementAndGet()).put("title", title).put("body", body).put("url", url)
            .put("created_at", now()).put("read_at", JSONObject.NULL)
    }

    private fun product(slug: String, name: String, nameAr: String, type: String, fulfillment: String, fields: List<Pair<String, String>>, vararg variants: Pair<String, String>) =
        JSONObject().put("id", ids.incrementAndGet()).put("slug", slug).put("name", name).put("name_ar", nameAr)
            .put("product_type", type).put("fulfillment_type", fulfillment).put("description", "$nameAr · $name")
            .put("image_url", "$baseUrl/images/$slug.png")
            .put("required_fields", JSONArray().apply { fields.forEach { (key, label) -> put(JSONObject().put("key", key).put("label_ar", label).put("type", "text").put("required", true)) } })
            .put("variants", JSONArray().apply { variants.forEach { (v, price) -> put(JSONObject().put("id", ids.incrementAndGet()).put("name", v).put("price", price).put("currency", "USD").put("in_stock", true)) } })

    private fun row(id: String, label: String, search: String, iso: String) =
        JSONObject().put("id", id).put("label", label).put("search", search).put("iso", iso)

    private fun wifiPackage(id: Long, name: String, allowance: String, days: Int, usd: String, syp: String) =
        JSONObject().put("id", id).put("name", name).put("allowance", allowance).put("valid_days", days)
            .put("prices", JSONObject().put("USD", usd).put("SYP", syp))

    /** Charges the customer's wallet, or refuses as the client's payment issues name it. */
    private fun charge(c: Customer, currency: String, amount: BigDecimal) {
        val balance = c.wallets[currency] ?: throw Failure(422, "Unsupported currency.", "currency")
        if (balance < amount) throw Failure(422, "رصيد المحفظة غير كافٍ", "wallet")
        c.wallets[currency] = balance - amount
        c.spent[currency] = c.spent.getValue(currency) + amount
    }

    private fun refund(c: Customer, currency: String, amount: BigDecimal) {
        c.wallets[currency] = c.wallets.getValue(currency) + amount
        c.spent[currency] = c.spent.getValue(currency) - amount
    }

    private fun order(c: Customer, name: String, type: String, status: String, price: BigDecimal, currency: String) =
        JSONObject().put("order_number", "PC-${ids.incrementAndGet()}").put("product_name", name).put("fulfillment_type", type)
            .put("status", status).put("total_price", price.toPlainString()).put("currency", currency).put("created_at", now())
            .put("delivery", JSONObject()).put("customer_inputs", JSONObject())
            .also { orders += c to it }

    private fun findOrder(c: Customer, number: String) =
        orders.firstOrNull { it.first == c && it.second.getString("order_number") == number }?.second ?: throw Failure(404, "Order not found.")

    private fun paymentIssue(c: Customer?, currency: String, price: BigDecimal) =
        if (c != null && c.wallets.getValue(currency) < price) "wallet_insufficient" else JSONObject.NULL

    private fun quote(c: Customer?, kind: String, currency: String, price: BigDecimal, extra: JSONObject): String? {
        c ?: return null
        return secret(16).also { quotes[it] = extra.put("kind", kind).put("currency", currency).put("price", price.toPlainString()).put("customer", c.id).put("at", System.currentTimeMillis()) }
    }

    private fun takeQuote(c: Customer, kind: String, key: String): JSONObject {
        val quote = quotes.remove(key)?.takeIf { it.getString("kind") == kind && it.getLong("customer") == c.id }
            ?: throw Failure(422, "Quote expired.", "quote")
        if (System.currentTimeMillis() - quote.getLong("at") > 180_000) throw Failure(422, "Quote expired.", "quote")
        return quote
    }

    private fun price(usd: BigDecimal, currency: String) = if (currency == "SYP") (usd * rate).setScale(0, RoundingMode.HALF_UP) else usd

    private fun deposit(c: Customer, method: String, label: String, currency: String, amount: BigDecimal) =
        JSONObject().put("public_id", "D${ids.incrementAndGet()}").put("method", method).put("method_label", label)
            .put("destination", "PC-WALLET-${c.id}").put("payment_amount", amount.toPlainString()).put("wallet_amount", amount.toPlainString())
            .put("currency", currency).put("status", "pending").put("expires_at", java.time.Instant.now().plusSeconds(3600).toString())
            .put("checkout_url", "").also { deposits += c to it }

    private fun campaignJson(o: JSONObject) = o.put("can_cancel", o.getString("status") in setOf("pending", "running"))
        .put("can_delete", o.getString("status") in setOf("cancelled", "rejected"))

    private fun vendorNetwork(n: JSONObject): JSONObject {
        val packs = n.getJSONArray("packages")
        val out = JSONArray()
        for (i in 0 until packs.length()) {
            val p = packs.getJSONObject(i)
            out.put(JSONObject(p.toString()).put("available_cards", wifiCards[p.getLong("id")]?.size ?: 0)
                .put("sold_cards", soldCards[p.getLong("id")] ?: 0).put("disabled_cards", 0))
        }
        return JSONObject(n.toString()).put("packages", out).put("is_active", true)
            .put("earnings", JSONObject().put("USD", (n.optDouble("earn_usd", 0.0)).toString()).put("SYP", "0"))
    }

    // ---- endpoints ----

    init {
        on("GET", "/api/app-settings") {
            val release = update
            val body = JSONObject()
                .put("app", JSONObject().put("rtl", true).put("maintenance", false).put("google_login", true))
                .put("notification", JSONObject().put("app_id", pushAppId))
                .put("general", JSONObject().put("support_url", "$baseUrl/support").put("contact", "0933 000 000")
                    .put("developed_by", "$baseUrl/developer").put("author", "$baseUrl/author"))
                .put("support_channels", JSONArray().put(JSONObject().put("type", "whatsapp").put("display", "واتساب").put("href", "https://wa.me/963933000000")))
            if (release != null) body.put("update", JSONObject().put("enabled", true).put("version_code", release.versionCode)
                .put("version_name", "1.${release.versionCode}").put("description", "إصلاحات وتحسينات")
                .put("download_url", release.link ?: "$secureUrl/phonecash.apk").put("size_bytes", release.apk.size).put("sha256", sha256Bytes(release.apk)))
            Reply(200, body.toString().toByteArray())
        }
        on("GET", "/phonecash.apk") { Reply(200, update?.apk ?: throw Failure(404, "No update.")) }
        on("GET", "/images/([a-z0-9-]+)\\.png") { Reply(200, png(it.groups[0].hashCode()), "image/png") }
        on("GET", "/login/google") {
            val challenge = it.query["app_challenge"] ?: throw Failure(422, "Missing challenge.")
            val code = (1..64).map { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"[random.nextInt(62)] }.joinToString("")
            googleCodes[code] = challenge
            Reply(302, ByteArray(0), location = "com.phone-chash.cash://auth/google?code=$code&state=$challenge")
        }

        // auth
        on("POST", "/api/v1/auth/login") { call ->
            val c = customers.firstOrNull { it.email.equals(call.text("login"), true) || it.phone == call.text("login") }
            if (c == null || c.password != call.body.optString("password")) throw Failure(401, "بيانات الدخول غير صحيحة")
            ok(session(c))
        }
        on("POST", "/api/v1/auth/google") { call ->
            val challenge = googleCodes.remove(call.text("code")) ?: throw Failure(422, "Invalid code.", "code")
            val expected = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(call.text("verifier").toByteArray()))
            if (expected != challenge) throw Failure(422, "Invalid verifier.", "verifier")
            val c = customers.firstOrNull { it.email == "google.user@phonecash.test" }
                ?: Customer(ids.incrementAndGet(), "Google User", "google.user@phonecash.test", "", secret(8), mutableMapOf("USD" to BigDecimal.ZERO, "SYP" to BigDecimal.ZERO)).also { customers += it }
            ok(session(c))
        }
        on("POST", "/api/v1/auth/register") { call ->
            val email = call.text("email").lowercase()
            if (customers.any { it.email == email }) throw Failure(422, "البريد الإلكتروني مستخدم مسبقاً", "email")
            if (call.text("password").length < 8) throw Failure(422, "كلمة المرور قصيرة", "password")
            val code = digits(6)
            outbox += email to code
            val token = secret(16)
            registrations[token] = JSONObject(call.body.toString()).put("email", email) to code
            ok(JSONObject().put("registration_token", token).put("email", email))
        }
        on("POST", "/api/v1/auth/register/verify") { call ->
            val (data, code) = registrations[call.text("registration_token")] ?: throw Failure(422, "انتهت صلاحية التسجيل", "registration_token")
            if (call.text("verification_code") != code) throw Failure(422, "رمز التحقق غير صحيح", "verification_code")
            registrations.remove(call.text("registration_token"))
            val c = Customer(ids.incrementAndGet(), data.getString("name"), data.getString("email"), data.getString("phone"), data.getString("password"),
                mutableMapOf("USD" to BigDecimal.ZERO, "SYP" to BigDecimal.ZERO))
            customers += c
            ok(session(c))
        }
        on("POST", "/api/v1/auth/forgot-password") { call ->
            val email = call.text("email").lowercase()
            if (customers.any { it.email == email }) resets[email] = digits(6).also { outbox += email to it }
            ok(message = "إن كان البريد مسجلاً فستصلك رسالة بالرمز")
        }
        on("POST", "/api/v1/auth/reset-password") { call ->
            val email = call.text("email").lowercase()
            if (resets[email] == null || resets[email] != call.text("code")) throw Failure(422, "رمز الاستعادة غير صحيح", "code")
            if (call.text("password").length < 8) throw Failure(422, "كلمة المرور قصيرة", "password")
            resets.remove(email)
            customer(email).password = call.body.getString("password")
            ok(message = "تم تغيير كلمة المرور")
        }

        // notifications
        on("GET", "/api/v1/notifications") { call ->
            val before = call.query["before"]?.toLongOrNull() ?: Long.MAX_VALUE
            val list = call.user().inbox.sortedByDescending { it.getLong("id") }.filter { it.getLong("id") < before }
            ok(JSONObject().put("messages", JSONArray(list.take(20))).put("has_more", list.size > 20)
                .put("unread", call.user().inbox.count { it.isNull("read_at") }))
        }
        on("POST", "/api/v1/notifications/read-all") { call ->
            call.user().inbox.forEach { if (it.isNull("read_at")) it.put("read_at", now()) }
            ok(JSONObject().put("unread", 0))
        }
        on("POST", "/api/v1/notifications/(\\d+)/read") { call ->
            val message = call.user().inbox.firstOrNull { it.getLong("id") == call.groups[0].toLong() } ?: throw Failure(404, "Not found.")
            if (message.isNull("read_at")) message.put("read_at", now())
            ok(JSONObject().put("unread", call.user().inbox.count { it.isNull("read_at") }))
        }

        // account
        on("GET", "/api/v1/account") { ok(customerJson(it.user())) }
        on("PATCH", "/api/v1/account/profile") { call -> call.user().name = call.text("name"); ok(customerJson(call.user())) }
        on("PUT", "/api/v1/account/phone") { call -> call.user().phone = call.text("phone"); ok(customerJson(call.user())) }
        on("PUT", "/api/v1/account/password") { call ->
            if (call.user().password != call.body.optString("current_password")) throw Failure(422, "كلمة المرور الحالية غير صحيحة", "current_password")
            if (call.text("password").length < 8) throw Failure(422, "كلمة المرور قصيرة", "password")
            call.user().password = call.body.getString("password")
            ok(message = "تم تحديث كلمة المرور")
        }
        on("POST", "/api/v1/account/api-key") { call ->
            val c = call.user()
            if (call.body.optString("action") == "rotate" || c.apiKey == null) c.apiKey = "pc_" + secret(16)
            ok(JSONObject().put("enabled", true).put("api_key", c.apiKey).put("api_docs_url", "$baseUrl/api-docs"))
        }

        // public
        on("GET", "/api/v1/public/ads") { call ->
            val placement = call.query["placement"] ?: "all"
            val ads = campaigns.map { it.second }.filter { it.getString("status") == "running" && it.getString("placement") in setOf(placement, "all") }
            ok(JSONObject().put("ads", JSONArray(ads.map { JSONObject().put("id", it.getLong("id")).put("title", it.getString("title"))
                .put("subtitle", it.optString("subtitle")).put("image_url", "$baseUrl/images/ad-${it.getLong("id")}.png")
                .put("link_url", it.optString("link_url")).put("placement", it.getString("placement")) })))
        }
        on("POST", "/api/v1/public/ads/(\\d+)/impression") { call ->
            val id = call.groups[0].toLong()
            val ad = campaigns.firstOrNull { it.second.getLong("id") == id }?.second ?: throw Failure(404, "Not found.")
            impressions[id] = (impressions[id] ?: 0) + 1
            ad.put("impression_count", impressions[id])
            ok()
        }
        on("GET", "/api/v1/public/telegram/lookup") { call ->
            val name = call.query["username"].orEmpty().trimStart('@')
            val found = Regex("[A-Za-z][A-Za-z0-9_]{3,31}").matches(name)
            Reply(200, JSONObject().put("ok", true).put("found", found).put("username", name)
                .put("name", if (found) name.replaceFirstChar(Char::uppercase) else JSONObject.NULL).toString().toByteArray())
        }
        on("GET", "/api/v1/public/home") {
            ok(JSONObject().put("services", JSONArray(products.map { it.getString("product_type") }.distinct().map { JSONObject().put("id", it).put("name_ar", it).put("name_en", it) })))
        }
        for (prefix in listOf("/api/v1/products", "/api/v1/public/products")) {
            on("GET", prefix) { call ->
                val service = call.query["service"]
                ok(JSONObject().put("products", JSONArray(products.filter { service == null || it.getString("product_type") == service })))
            }
            on("GET", "$prefix/([^/]+)") { call ->
                ok(JSONObject().put("product", products.firstOrNull { it.getString("slug") == call.groups[0] } ?: throw Failure(404, "المنتج غير موجود")))
            }
        }

        // orders
        on("POST", "/api/v1/orders") { call ->
            val c = call.user()
            val product = products.firstOrNull { it.getString("slug") == call.text("product_slug") } ?: throw Failure(404, "المنتج غير موجود")
            val variants = product.getJSONArray("variants")
            val variant = (0 until variants.length()).map(variants::getJSONObject).firstOrNull { it.getLong("id") == call.body.optLong("variant_id") }
                ?: throw Failure(422, "الباقة غير متوفرة", "variant_id")
            val inputs = call.body.optJSONObject("inputs") ?: JSONObject()
            val fields = product.getJSONArray("required_fields")
            for (i in 0 until fields.length()) {
                val key = fields.getJSONObject(i).getString("key")
                if (inputs.optString(key).isBlank()) throw Failure(422, "الحقل $key مطلوب", key)
            }
            val price = BigDecimal(variant.getString("price"))
            charge(c, "USD", price)
            val automated = product.getString("fulfillment_type") == "automated"
            val o = order(c, product.getString("name_ar") + " · " + variant.getString("name"), product.getString("fulfillment_type"),
                if (automated) "fulfilled" else "processing", price, "USD").put("customer_inputs", inputs)
            if (automated) o.getJSONObject("delivery").put("pin", digits(12))
            ok(JSONObject().put("order", o))
        }
        on("GET", "/api/v1/orders") { call -> ok(JSONObject().put("orders", JSONArray(orders.filter { it.first == call.user() }.map { it.second }.reversed()))) }
        on("GET", "/api/v1/orders/([^/]+)") { call -> ok(JSONObject().put("order", findOrder(call.user(), call.groups[0]))) }

        // mobile top-up
        val carriers = mapOf("syriatel" to listOf("093", "098", "099"), "mtn" to listOf("094", "095", "096"))
        val amounts = listOf("1000", "2000", "5000", "10000", "25000")
        on("GET", "/api/v1/public/mobile-topup/options") {
            ok(JSONObject().put("currencies", JSONArray(listOf("USD", "SYP"))).put("carriers", JSONObject().apply {
                carriers.forEach { (k, p) -> put(k, JSONObject().put("amounts", JSONArray(amounts)).put("prefixes", JSONArray(p))) }
            }))
        }
        for (path in listOf("/api/v1/mobile-topup/quote", "/api/v1/public/mobile-topup/quote")) on("POST", path) { call ->
            val carrier = call.text("carrier").takeIf { it in carriers } ?: throw Failure(422, "Unknown carrier.", "carrier")
            val amount = call.text("amount").takeIf { it in amounts } ?: throw Failure(422, "Unknown amount.", "amount")
            val currency = call.text("currency")
            val sypPrice = BigDecimal(amount) * BigDecimal("1.05")
            val price = if (currency == "USD") sypPrice.divide(rate, 2, RoundingMode.UP) else sypPrice.setScale(0, RoundingMode.UP)
            val c = if (path.contains("public")) null else call.user()
            ok(JSONObject().put("price", price.toPlainString()).put("rate", rate.toPlainString()).put("currency", currency)
                .put("quote", quote(c, "topup", currency, price, JSONObject().put("carrier", carrier).put("amount", amount)) ?: JSONObject.NULL)
                .put("payment_issue", paymentIssue(c, currency, price)))
        }
        on("POST", "/api/v1/mobile-topup/orders") { call ->
            val c = call.user()
            val quote = takeQuote(c, "topup", call.text("quote"))
            if (quote.getString("carrier") != call.text("carrier") || quote.getString("amount") != call.text("amount") || quote.getString("currency") != call.text("currency"))
                throw Failure(422, "Quote does not match.", "quote")
            val phone = call.text("phone")
            if (carriers.getValue(quote.getString("carrier")).none(phone::startsWith) || phone.length != 10) throw Failure(422, "رقم الهاتف غير صالح", "phone")
            val price = BigDecimal(quote.getString("price"))
            charge(c, quote.getString("currency"), price)
            val o = order(c, "شحن ${quote.getString("amount")} · $phone", "mobile_topup", "fulfilled", price, quote.getString("currency"))
            o.getJSONObject("delivery").put("phone", phone)
            ok(JSONObject().put("order", o))
        }

        // virtual numbers
        on("GET", "/api/v1/public/virtual-numbers/catalog") { call ->
            if (call.query["server"] !in setOf("auto", "1", "2", "3")) throw Failure(422, "Unknown server.", "server")
            val country = call.query["country"]
            ok(JSONObject().put("catalog", JSONObject().put("countries", JSONArray(countries))
                .put("services", JSONArray(if (countries.any { it.getString("id") == country }) services else emptyList()))))
        }
        on("POST", "/api/v1/virtual-numbers/quote") { call ->
            val c = call.user()
            if (countries.none { it.getString("id") == call.text("country") }) throw Failure(422, "Unknown country.", "country")
            if (services.none { it.getString("id") == call.text("application") }) throw Failure(422, "Unknown application.", "application")
            val currency = call.text("currency")
            val price = price(BigDecimal("0.80"), currency)
            ok(JSONObject().put("quote", JSONObject().put("price", price.toPlainString()).put("currency", currency)
                .put("key", quote(c, "number", currency, price, JSONObject().put("country", call.text("country")).put("application", call.text("application"))))
                .put("payment_issue", paymentIssue(c, currency, price))))
        }
        on("POST", "/api/v1/virtual-numbers/orders") { call ->
            val c = call.user()
            val quote = takeQuote(c, "number", call.text("quote"))
            val price = BigDecimal(quote.getString("price"))
            charge(c, quote.getString("currency"), price)
            val o = order(c, "رقم ${quote.getString("application")} · ${quote.getString("country")}", "virtual_number", "processing", price, quote.getString("currency"))
            o.getJSONObject("delivery").put("phone", "+963" + digits(9))
            ok(JSONObject().put("order", o))
        }
        on("POST", "/api/v1/virtual-numbers/orders/([^/]+)/refresh") { call ->
            val o = findOrder(call.user(), call.groups[0])
            if (o.getString("status") == "processing") o.put("status", "fulfilled").getJSONObject("delivery").put("code", digits(6))
            ok(JSONObject().put("order", o))
        }
        on("POST", "/api/v1/virtual-numbers/orders/([^/]+)/cancel") { call ->
            val o = findOrder(call.user(), call.groups[0])
            if (o.getString("status") != "processing") throw Failure(422, "لا يمكن إلغاء هذا الطلب")
            refund(call.user(), o.getString("currency"), BigDecimal(o.getString("total_price")))
            ok(JSONObject().put("order", o.put("status", "refunded")))
        }

        // wifi cards
        for (prefix in listOf("/api/v1/wifi/networks", "/api/v1/public/wifi/networks")) {
            on("GET", prefix) { call ->
                val search = call.query["search"]?.lowercase()
                val lat = call.query["latitude"]?.toDoubleOrNull()
                val lng = call.query["longitude"]?.toDoubleOrNull()
                val list = networks.filter { search == null || it.getString("name").lowercase().contains(search) }.mapNotNull { n ->
                    val out = JSONObject(n.toString()).apply { remove("packages"); remove("owner") }
                    if (lat == null || lng == null) return@mapNotNull out
                    val km = Math.hypot(n.getDouble("latitude") - lat, (n.getDouble("longitude") - lng) * Math.cos(Math.toRadians(lat))) * 111.2
                    if (km > (call.query["radius"]?.toDoubleOrNull() ?: 15.0)) null else out.put("distance_km", BigDecimal(km).setScale(1, RoundingMode.HALF_UP).toDouble())
                }
                ok(JSONObject().put("networks", JSONArray(list)))
            }
            on("GET", "$prefix/(\\d+)/packages") { call ->
                val n = networks.firstOrNull { it.getLong("id") == call.groups[0].toLong() } ?: throw Failure(404, "Not found.")
                val packs = n.getJSONArray("packages")
                val c = if (prefix.contains("public")) null else call.user()
                ok(JSONObject().put("packages", JSONArray((0 until packs.length()).map(packs::getJSONObject).map { p ->
                    val prices = p.getJSONObject("prices")
                    JSONObject(p.toString()).apply { remove("prices") }.put("available_cards", wifiCards[p.getLong("id")]?.size ?: 0)
                        .put("offers", JSONObject().apply {
                            prices.keys().forEach { cur ->
                                val price = BigDecimal(prices.getString(cur))
                                put(cur, JSONObject().put("price", price.toPlainString())
                                    .put("quote", quote(c, "wifi", cur, price, JSONObject().put("package", p.getLong("id")).put("network", n.getLong("id"))) ?: JSONObject.NULL))
                            }
                        })
                })))
            }
        }
        on("POST", "/api/v1/wifi/networks/(\\d+)/packages/(\\d+)/buy") { call ->
            val c = call.user()
            val quote = takeQuote(c, "wifi", call.text("quote"))
            if (quote.getLong("package") != call.groups[1].toLong()) throw Failure(422, "Quote does not match.", "quote")
            val card = wifiCards[quote.getLong("package")]?.removeFirstOrNull() ?: throw Failure(422, "نفدت البطاقات", "package")
            soldCards.merge(quote.getLong("package"), 1, Int::plus)
            val n = networks.first { it.getLong("id") == quote.getLong("network") }
            val packs = n.getJSONArray("packages")
            val p = (0 until packs.length()).map(packs::getJSONObject).first { it.getLong("id") == quote.getLong("package") }
            val price = BigDecimal(quote.getString("price"))
            charge(c, quote.getString("currency"), price)
            if (quote.getString("currency") == "USD") n.put("earn_usd", n.optDouble("earn_usd", 0.0) + price.toDouble())
            val o = order(c, "${n.getString("name")} · ${p.getString("name")}", "wifi_card", "fulfilled", price, quote.getString("currency"))
            o.put("wifi_card", JSONObject().put("network_name", n.getString("name")).put("package_name", p.getString("name"))
                .put("allowance", p.getString("allowance")).put("valid_days", p.getInt("valid_days")).put("purchased_at", now())
                .put("username", card.substringBefore(':')).put("password", card.substringAfter(':')))
            ok(JSONObject().put("order", o))
        }

        // wallet
        on("GET", "/api/v1/wallet/deposits") { call ->
            val c = call.user()
            ok(JSONObject().put("methods", JSONArray().put(JSONObject().put("method", "syriatel_cash").put("label", "سيريتل كاش").put("destination", "0933000000").put("rate", rate.toPlainString())))
                .put("deposits", JSONArray(deposits.filter { it.first == c }.map { it.second }.reversed()))
                .put("sham_cash", JSONObject().put("mode", shamCashMode).put("destination", "SHAM-PC-${c.id}").put("currencies", JSONArray(listOf("USD", "SYP"))))
                .put("exchange", JSONObject().put("available", true).put("syp_per_usd", rate.toPlainString()))
                .put("usd_enabled", true).put("syp_enabled", true))
        }
        on("POST", "/api/v1/wallet/sham-cash") { call ->
            val currency = call.text("currency").takeIf { it == "USD" || it == "SYP" } ?: throw Failure(422, "Unsupported currency.", "currency")
            ok(JSONObject().put("deposit", deposit(call.user(), "sham_cash", "شام كاش", currency, call.money("amount"))))
        }
        on("POST", "/api/v1/wallet/sham-cash/claim") { call ->
            val c = call.user()
            val reference = call.text("reference")
            if (deposits.any { it.second.optString("reference") == reference }) throw Failure(422, "تم استخدام هذا المرجع مسبقاً", "reference")
            val (currency, amount) = shamCashTransfers[reference] ?: throw Failure(422, "لم يتم العثور على الحوالة", "reference")
            val d = deposit(c, "sham_cash", "شام كاش", currency, amount).put("status", "completed").put("reference", reference)
            c.wallets.merge(currency, amount, BigDecimal::add)
            ok(JSONObject().put("deposit", d), "تم شحن الرصيد بنجاح")
        }
        on("POST", "/api/v1/wallet/exchange") { call ->
            val c = call.user()
            exchanges[call.text("idempotency_key")]?.let { return@on ok(it, "تم التحويل بنجاح") }
            val from = call.text("from_currency")
            val to = call.text("to_currency")
            if (setOf(from, to) != setOf("USD", "SYP")) throw Failure(422, "Unsupported exchange.", "to_currency")
            val amount = call.money("amount")
            if (c.wallets.getValue(from) < amount) throw Failure(422, "رصيد المحفظة غير كافٍ", "amount")
            val received = if (from == "USD") amount * rate else amount.divide(rate, 2, RoundingMode.DOWN)
            c.wallets[from] = c.wallets.getValue(from) - amount
            c.wallets[to] = c.wallets.getValue(to) + received
            val data = JSONObject().put("from", "${amount.toPlainString()} $from").put("to", "${received.toPlainString()} $to").put("rate", rate.toPlainString())
            exchanges[call.body.getString("idempotency_key")] = data
            ok(data, "تم التحويل بنجاح")
        }
        on("POST", "/api/v1/wallet/deposits") { call ->
            if (call.text("method") != "syriatel_cash") throw Failure(422, "Unknown method.", "method")
            ok(JSONObject().put("deposit", deposit(call.user(), "syriatel_cash", "سيريتل كاش", "USD", call.money("amount"))))
        }
        on("POST", "/api/v1/wallet/deposits/([^/]+)/submit") { call ->
            val d = deposits.firstOrNull { it.first == call.user() && it.second.getString("public_id") == call.groups[0] }?.second ?: throw Failure(404, "Not found.")
            ok(JSONObject().put("deposit", d.put("status", "submitted").put("reference", call.text("reference"))))
        }

        // advertising
        on("GET", "/api/v1/ads/campaigns") { call ->
            ok(JSONObject().put("currencies", JSONArray(listOf("USD", "SYP"))).put("default_currency", "USD").put("markup", "10")
                .put("min_cpv", JSONObject().put("USD", "0.01").put("SYP", "130")).put("placements", JSONArray(listOf("home", "all")))
                .put("campaigns", JSONArray(campaigns.filter { it.first == call.user() }.map { campaignJson(it.second) }.reversed())))
        }
        on("POST", "/api/v1/ads/campaigns") { call ->
            val c = call.user()
            if (campaigns.any { it.second.optString("submission_key") == call.text("submission_key") }) throw Failure(409, "تم إرسال الحملة مسبقاً")
            runCatching { Base64.getDecoder().decode(call.text("image_base64")) }.getOrNull()?.takeIf { it.isNotEmpty() } ?: throw Failure(422, "الصورة غير صالحة", "image_base64")
            val currency = call.text("currency")
            val budget = call.money("budget")
            charge(c, currency, budget)
            val o = JSONObject().put("id", ids.incrementAndGet()).put("title", call.text("title")).put("subtitle", call.body.optString("subtitle"))
                .put("link_url", call.body.optString("link_url")).put("placement", call.text("placement")).put("display_days", call.body.optInt("display_days"))
                .put("impression_count", 0).put("currency", currency).put("budget", budget.toPlainString()).put("total_price", budget.toPlainString())
                .put("status", "pending").put("created_at", now()).put("submission_key", call.body.getString("submission_key"))
            call.body.optString("cost_per_view").takeIf { it.isNotBlank() }?.let { o.put("cost_per_view", it) }
            if (call.body.has("impression_limit")) o.put("impression_limit", call.body.getInt("impression_limit"))
            campaigns += c to o
            ok(JSONObject().put("campaign", campaignJson(o)))
        }
        on("POST", "/api/v1/ads/campaigns/(\\d+)/cancel") { call ->
            val o = campaigns.firstOrNull { it.first == call.user() && it.second.getLong("id") == call.groups[0].toLong() }?.second ?: throw Failure(404, "Not found.")
            if (!campaignJson(o).getBoolean("can_cancel")) throw Failure(422, "لا يمكن إلغاء الحملة")
            refund(call.user(), o.getString("currency"), BigDecimal(o.getString("budget")))
            ok(JSONObject().put("campaign", campaignJson(o.put("status", "cancelled").put("refunded_amount", o.getString("budget")))))
        }
        on("DELETE", "/api/v1/ads/campaigns/(\\d+)") { call ->
            val entry = campaigns.firstOrNull { it.first == call.user() && it.second.getLong("id") == call.groups[0].toLong() } ?: throw Failure(404, "Not found.")
            if (!campaignJson(entry.second).getBoolean("can_delete")) throw Failure(422, "لا يمكن حذف حملة نشطة")
            campaigns.remove(entry)
            ok(message = "تم حذف الحملة")
        }

        // wifi vendor
        fun ownNetwork(call: Call) = networks.firstOrNull { it.getLong("id") == call.groups[0].toLong() && it.getLong("owner") == call.user().id }
            ?: throw Failure(403, "This network is not yours.")
        on("GET", "/api/v1/wifi/vendor/networks") { call ->
            if (!call.user().wifiOwner) throw Failure(403, "This account has no networks.")
            ok(JSONObject().put("networks", JSONArray(networks.filter { it.getLong("owner") == call.user().id }.map(::vendorNetwork))))
        }
        on("POST", "/api/v1/wifi/vendor/networks/(\\d+)/packages") { call ->
            val n = ownNetwork(call)
            val usd = call.body.optString("usd_price").takeIf { it.isNotBlank() }
            val syp = call.body.optString("syp_price").takeIf { it.isNotBlank() }
            if (usd == null && syp == null) throw Failure(422, "A price is required.", "usd_price")
            n.getJSONArray("packages").put(JSONObject().put("id", ids.incrementAndGet()).put("name", call.text("name")).put("allowance", call.text("allowance"))
                .put("valid_days", call.body.optInt("valid_days", 30)).put("prices", JSONObject().apply { usd?.let { put("USD", it) }; syp?.let { put("SYP", it) } }))
            ok(message = "تمت إضافة الباقة")
        }
        on("POST", "/api/v1/wifi/vendor/networks/(\\d+)/packages/(\\d+)/cards") { call ->
            val packs = ownNetwork(call).getJSONArray("packages")
            val id = call.groups[1].toLong()
            if ((0 until packs.length()).none { packs.getJSONObject(it).getLong("id") == id }) throw Failure(404, "Not found.")
            val cards = call.text("cards_text").lines().map { it.trim() }.filter { it.isNotEmpty() }
                .map { line -> line.split(Regex("[\\s,:;]+")).let { if (it.size >= 2) "${it[0]}:${it[1]}" else "${it[0]}:${it[0]}" } }
            wifiCards.getOrPut(id) { ArrayDeque() }.addAll(cards)
            ok(message = "تم استيراد ${cards.size} بطاقة")
        }
    }

    private fun sha256Bytes(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** A one-colour 8x8 PNG whose colour comes from the seed. */
    private fun png(seed: Int): ByteArray {
        fun chunk(type: String, data: ByteArray): ByteArray {
            val crc = java.util.zip.CRC32().apply { update(type.toByteArray()); update(data) }.value
            return java.nio.ByteBuffer.allocate(12 + data.size).putInt(data.size).put(type.toByteArray()).put(data).putInt(crc.toInt()).array()
        }
        val rowBytes = byteArrayOf(0) + ByteArray(24) { i -> (seed shr (8 * (i % 3))).toByte() }
        val pixels = java.io.ByteArrayOutputStream().apply { repeat(8) { write(rowBytes) } }.toByteArray()
        val header = java.nio.ByteBuffer.allocate(13).putInt(8).putInt(8).put(byteArrayOf(8, 2, 0, 0, 0)).array()
        val deflated = java.io.ByteArrayOutputStream().also { out -> java.util.zip.DeflaterOutputStream(out).use { it.write(pixels) } }.toByteArray()
        return byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10) + chunk("IHDR", header) + chunk("IDAT", deflated) + chunk("IEND", ByteArray(0))
    }

    companion object {
        const val PASSWORD = "phonecash"

        /** A new RSA key and self-signed certificate for name (valid for 127.0.0.1), under alias "key". */
        fun keyStore(name: String): KeyStore {
            val file = File.createTempFile("stub", ".p12").apply { delete() }
            val keytool = ProcessBuilder(File(System.getProperty("java.home"), "bin/keytool").path, "-genkeypair",
                "-keystore", file.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "key",
                "-keyalg", "RSA", "-dname", "CN=$name", "-ext", "SAN=ip:127.0.0.1", "-validity", "30").redirectErrorStream(true).start()
            keytool.inputStream.readBytes()
            check(keytool.waitFor() == 0) { "keytool failed" }
            return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASSWORD.toCharArray()) } }.also { file.delete() }
        }

        private val tls: SSLContext by lazy {
            val keys = keyStore("127.0.0.1")
            SSLContext.getInstance("TLS").apply {
                init(KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASSWORD.toCharArray()) }.keyManagers,
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(keys) }.trustManagers, null)
                HttpsURLConnection.setDefaultSSLSocketFactory(socketFactory)
            }
        }

        /** Runs the stub on its own: `java ... com.lorrelor.cash.stub.PhoneCashStubServer [port]`. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = PhoneCashStubServer(args.firstOrNull()?.toInt() ?: 8080).start()
            println("PhoneCash stub server on ${server.baseUrl}")
        }
    }
}
