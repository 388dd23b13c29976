/*
 * Wraps the app's JSON HTTP backend so the rest of the program can make requests and get typed
 * results through callbacks. Each public method builds a path and an optional JSON body, then
 * hands them to requestJson together with a parser lambda that maps the response to a model
 * object. requestJson makes the blocking HttpURLConnection call on a cached thread pool, checks
 * the response envelope and posts an ApiResult to the main looper. Private parse helpers decode
 * the JSON shapes that several endpoints share, such as customers, products, orders, deposits, ad
 * campaigns and catalog pairs. Several endpoints choose a public or an authenticated path by
 * reading appConfig.isLoggedIn when called. fetchBitmap uses the same executor and main-thread
 * handoff for images, backed by an LruCache that every instance shares.
 */
package com.lorrelor.cash

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps no per-request state; appConfig is read at each call for login state, the token and URL
 * resolution, so changes to it only affect requests started afterwards.
 */
class PhoneCashApiClient(private val appConfig: AppConfig) {
    /**
     * A cached pool reuses idle threads or creates new ones, so blocking network calls run in
     * parallel and off the calling thread.
     */
    private val executor = Executors.newCachedThreadPool()
    /**
     * Bound to the main looper; every result from requestJson and fetchBitmap is posted through
     * it, so callbacks run on the UI thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Sends the credentials without a token and yields the session token paired with the parsed
     * customer. Storing that token for later authenticated calls is left to the caller, because
     * requestJson reads it from appConfig.
     */
    fun login(login: String, password: String, callback: (ApiResult<Pair<String, CustomerProfile>>) -> Unit) {
        val payload = JSONObject()
            .put("login", login)
            .put("password", password)

        requestJson("POST", "/auth/login", payload, authenticated = false, callback = callback) { root ->
            val data = root.getJSONObject("data")
            // getString and getJSONObject throw when data, token or customer is missing, and
            // requestJson turns that into the generic connection error instead of a success.
            data.getString("token") to parseCustomer(data.getJSONObject("customer"))
        }
    }

    /**
     * Exchanges an authorization code and its verifier for the same token-and-customer pair that
     * login returns, parsed in the same way.
     */
    fun loginGoogle(code: String, verifier: String, callback: (ApiResult<Pair<String, CustomerProfile>>) -> Unit) {
        val payload = JSONObject()
            .put("code", code)
            .put("verifier", verifier)
        requestJson("POST", "/auth/google", payload, authenticated = false, callback = callback) { root ->
            val data = root.getJSONObject("data")
            data.getString("token") to parseCustomer(data.getJSONObject("customer"))
        }
    }


    /**
     * Fetches one page of notifications; before is added as a query value only when non-null, so
     * 120 gives /notifications?before=120 and null asks for the first page.
     */
    fun messages(before: Long?, callback: (ApiResult<InboxPage>) -> Unit) {
        val query = before?.let { "?before=$it" }.orEmpty()
        requestJson("GET", "/notifications$query", null, authenticated = true, callback = callback) { root ->
            val data = root.getJSONObject("data")
            val array = data.getJSONArray("messages")
            val messages = buildList {
                for (index in 0 until array.length()) {
                    val item = array.getJSONObject(index)
                    // optString turns a JSON null into the text "null", so takeUnless followed by
                    // orEmpty maps both a missing url and a null url to an empty string; the same
                    // pattern recurs throughout this class.
                    add(
                        InboxMessage(
                            id = item.getLong("id"),
                            title = item.getString("title"),
                            body = item.getString("body"),
                            link = item.optString("url").takeUnless { it == "null" }.orEmpty(),
                            createdAt = item.optString("created_at"),
                            unread = item.isNull("read_at"),
                        ),
                    )
                }
            }
            // unread is mandatory and throws if absent, while hasMore falls back to false.
            InboxPage(
                messages = messages,
                unread = data.getInt("unread"),
                hasMore = data.optBoolean("has_more"),
            )
        }
    }

    /**
     * A null id uses the read-all path, and otherwise only that notification is marked. Both send
     * an empty {} body and return the server's new unread count.
     */
    fun markRead(id: Long?, callback: (ApiResult<Int>) -> Unit) {
        val path = if (id == null) "/notifications/read-all" else "/notifications/$id/read"
        requestJson("POST", path, JSONObject(), authenticated = true, callback = callback) { root ->
            root.getJSONObject("data").getInt("unread")
        }
    }

    /**
     * First step of sign-up: it returns a registration token and the email the server echoes back.
     * Both feed verifyRegistration, which is the step that yields the session token.
     */
    fun register(
        name: String,
        email: String,
        phone: String,
        password: String,
        inviteCode: String?,
        callback: (ApiResult<Pair<String, String>>) -> Unit,
    ) {
        val payload = JSONObject()
            .put("name", name)
            .put("email", email)
            .put("phone", phone)
            .put("password", password)
        // The invite code is trimmed and sent only when non-blank, so an empty or whitespace entry
        // leaves the field out of the payload entirely.
        if (!inviteCode.isNullOrBlank()) payload.put("invite_code", inviteCode.trim())

        requestJson("POST", "/auth/register", payload, authenticated = false, callback = callback) { root ->
            val data = root.getJSONObject("data")
            data.getString("registration_token") to data.getString("email")
        }
    }

    /**
     * Completes sign-up with the registration token from register and the emailed code, and
     * returns the same token-and-customer pair as login.
     */
    fun verifyRegistration(
        registrationToken: String,
        code: String,
        callback: (ApiResult<Pair<String, CustomerProfile>>) -> Unit,
    ) {
        requestJson(
            method = "POST",
            path = "/auth/register/verify",
            body = JSONObject()
                .put("registration_token", registrationToken)
                .put("verification_code", code),
            authenticated = false,
            callback = callback,
        ) { root ->
            val data = root.getJSONObject("data")
            data.getString("token") to parseCustomer(data.getJSONObject("customer"))
        }
    }

    /**
     * The profile here sits directly under data, unlike login, where it is nested under
     * data.customer.
     */
    fun fetchAccount(callback: (ApiResult<CustomerProfile>) -> Unit) {
        requestJson("GET", "/account", null, authenticated = true, callback = callback) { root ->
            parseCustomer(root.getJSONObject("data"))
        }
    }

    /**
     * Returns the updated profile parsed from data, so a caller can replace its copy without a
     * separate fetchAccount.
     */
    fun updateProfileName(name: String, callback: (ApiResult<CustomerProfile>) -> Unit) {
        requestJson(
            "PATCH",
            "/account/profile",
            JSONObject().put("name", name),
            authenticated = true,
            callback = callback,
        ) { root ->
            parseCustomer(root.getJSONObject("data"))
        }
    }

    /**
     * The old password goes as current_password and the new one as password. The result is the
     * server's message, or a fixed Arabic fallback when message is absent.
     */
    fun updatePassword(
        current: String,
        next: String,
        callback: (ApiResult<String>) -> Unit,
    ) {
        requestJson(
            "PUT",
            "/account/password",
            JSONObject()
                .put("current_password", current)
                .put("password", next),
            authenticated = true,
            callback = callback,
        ) { root ->
            root.optString("message", "تم تحديث كلمة المرور بنجاح")
        }
    }

    /**
     * The email is trimmed before sending. As in the other calls that return a message, the parser
     * falls back to a fixed Arabic text when message is missing.
     */
    fun forgotPassword(
        email: String,
        callback: (ApiResult<String>) -> Unit,
    ) {
        requestJson(
            "POST",
            "/auth/forgot-password",
            JSONObject().put("email", email.trim()),
            authenticated = false,
            callback = callback,
        ) { root ->
            root.optString("message", "تم إرسال رمز استعادة كلمة المرور إلى بريدك الإلكتروني")
        }
    }

    /**
     * The email and code are trimmed but the password is sent exactly as typed, so any leading or
     * trailing spaces in it are kept.
     */
    fun resetPassword(
        email: String,
        code: String,
        password: String,
        callback: (ApiResult<String>) -> Unit,
    ) {
        requestJson(
            "POST",
            "/auth/reset-password",
            JSONObject()
                .put("email", email.trim())
                .put("code", code.trim())
                .put("password", password),
            authenticated = false,
            callback = callback,
        ) { root ->
            root.optString("message", "تمت استعادة كلمة المرور بنجاح")
        }
    }

    /**
     * The phone is trimmed and the updated profile is read from data.
     */
    fun updatePhone(
        phone: String,
        callback: (ApiResult<CustomerProfile>) -> Unit,
    ) {
        requestJson(
            "PUT",
            "/account/phone",
            JSONObject().put("phone", phone.trim()),
            authenticated = true,
            callback = callback,
        ) { root ->
            parseCustomer(root.getJSONObject("data"))
        }
    }

    /**
     * action defaults to reveal. Each optional setting goes into the body only when the caller
     * supplies it, so a null means the key is simply not sent, and rotate_webhook_secret is only
     * ever sent as true.
     */
    fun manageApiKey(action: String = "reveal", ipWhitelist: String? = null, webhookUrl: String? = null, enabled: Boolean? = null, rotateWebhookSecret: Boolean = false, callback: (ApiResult<ResellerApiInfo>) -> Unit) {
        requestJson("POST", "/account/api-key", JSONObject().put("action", action).apply {
            if (ipWhitelist != null) put("ip_whitelist", ipWhitelist)
            if (webhookUrl != null) put("webhook_url", webhookUrl)
            if (enabled != null) put("is_reseller_api_enabled", enabled)
            if (rotateWebhookSecret) put("rotate_webhook_secret", true)
        }, authenticated = true, callback = callback) { root ->
            val data = root.getJSONObject("data")
            // hasKey is fixed to true here, while parseCustomer reads has_key. enabled defaults to
            // true here but to false there. hasWebhookSecret is derived from whether
            // webhook_secret holds real text rather than read from a flag.
            ResellerApiInfo(
                enabled = data.optBoolean("enabled", true),
                hasKey = true,
                apiKey = data.optString("api_key").takeIf { it.isNotBlank() && it != "null" },
                ipWhitelist = data.optString("ip_whitelist").takeUnless { it == "null" }.orEmpty(),
                webhookUrl = data.optString("webhook_url").takeUnless { it == "null" }.orEmpty(),
                webhookSecret = data.optString("webhook_secret").takeIf { it.isNotBlank() && it != "null" },
                hasWebhookSecret = data.optString("webhook_secret").isNotBlank() && data.optString("webhook_secret") != "null",
                apiDocsUrl = data.optString("api_docs_url").takeUnless { it == "null" }.orEmpty(),
            )
        }
    }

    /**
     * placement is URL-encoded into the query. A missing ads array yields an empty list, and each
     * ad's placement falls back to all.
     */
    fun fetchPublicAds(placement: String = "home", callback: (ApiResult<List<StorefrontAdBanner>>) -> Unit) {
        requestJson("GET", "/public/ads?placement=${encode(placement)}", null, authenticated = false, callback = callback) { root ->
            val data = root.getJSONObject("data")
            val rows = data.optJSONArray("ads") ?: JSONArray()
            buildList {
                for (index in 0 until rows.length()) {
                    val item = rows.getJSONObject(index)
                    add(
                        StorefrontAdBanner(
                            id = item.getLong("id"),
                            title = item.optString("title"),
                            subtitle = item.optString("subtitle").takeUnless { it == "null" }.orEmpty(),
                            imageUrl = item.optString("image_url").takeIf { it.isNotBlank() && it != "null" },
                            linkUrl = item.optString("link_url").takeUnless { it == "null" }.orEmpty(),
                            placement = item.optString("placement", "all"),
                        ),
                    )
                }
            }
        }
    }

    /**
     * Fire-and-forget: both the callback and the parser do nothing, so the response and any
     * failure are discarded. The request still runs on the executor like every other call.
     */
    fun recordAdImpression(adId: Long) {
        requestJson("POST", "/public/ads/$adId/impression", JSONObject(), authenticated = false, callback = { }) { }
    }

    /**
     * These fields are read from the response root, not from a data object. found defaults to
     * false, and a blank or null name or photo becomes null.
     */
    fun lookupTelegram(username: String, callback: (ApiResult<TelegramLookupResult>) -> Unit) {
        requestJson("GET", "/public/telegram/lookup?username=${encode(username)}", null, authenticated = false, callback = callback) { root ->
            TelegramLookupResult(
                found = root.optBoolean("found", false),
                username = root.optString("username"),
                name = root.optString("name").takeIf { it.isNotBlank() && it != "null" },
                photo = root.optString("photo").takeIf { it.isNotBlank() && it != "null" },
            )
        }
    }

    /**
     * Each service's id becomes ServiceCategory.id and must be present, while the names and
     * description fall back to empty strings.
     */
    fun fetchPublicHome(callback: (ApiResult<List<ServiceCategory>>) -> Unit) {
        requestJson("GET", "/public/home", null, authenticated = false, callback = callback) { root ->
            val services = root.getJSONObject("data").optJSONArray("services") ?: JSONArray()
            buildList {
                for (index in 0 until services.length()) {
                    val item = services.getJSONObject(index)
                    add(
                        ServiceCategory(
                            id = item.getString("id"),
                            titleAr = item.optString("name_ar"),
                            titleEn = item.optString("name_en"),
                            description = item.optString("description"),
                        ),
                    )
                }
            }
        }
    }

    fun fetchProducts(service: String?, callback: (ApiResult<List<ProductItem>>) -> Unit) {
        // Login state is sampled once to choose both the path and whether the token is attached,
        // so a logged-in user hits /products and a guest hits /public/products.
        val authenticated = appConfig.isLoggedIn
        val basePath = if (authenticated) "/products" else "/public/products"
        // per_page is fixed at 40. For example, a guest asking for service "games" requests
        // /public/products?service=games&per_page=40, and a null or blank service drops the
        // filter.
        val query = if (service.isNullOrBlank()) "?per_page=40" else "?service=${encode(service)}&per_page=40"
        requestJson("GET", basePath + query, null, authenticated = authenticated, callback = callback) { root ->
            val products = root.getJSONObject("data").optJSONArray("products") ?: JSONArray()
            buildList {
                for (index in 0 until products.length()) add(parseProduct(products.getJSONObject(index)))
            }
        }
    }

    /**
     * The slug is URL-encoded as a path segment after the base path chosen by login state, and the
     * product is read from data.product.
     */
    fun fetchProductDetail(slug: String, callback: (ApiResult<ProductItem>) -> Unit) {
        val authenticated = appConfig.isLoggedIn
        val basePath = if (authenticated) "/products/" else "/public/products/"
        requestJson("GET", basePath + encode(slug), null, authenticated = authenticated, callback = callback) { root ->
            parseProduct(root.getJSONObject("data").getJSONObject("product"))
        }
    }

    fun placeCatalogOrder(
        productSlug: String,
        variantId: Long,
        inputs: Map<String, String>,
        callback: (ApiResult<OrderItemSummary>) -> Unit,
    ) {
        // Each input pair is copied into a nested inputs object with string values; an empty map
        // sends inputs as {}.
        val inputsJson = JSONObject()
        inputs.forEach { (key, value) -> inputsJson.put(key, value) }
        requestJson(
            method = "POST",
            path = "/orders",
            body = JSONObject()
                .put("product_slug", productSlug)
                .put("variant_id", variantId)
                .put("inputs", inputsJson),
            authenticated = true,
            callback = callback,
        ) { root ->
            parseOrder(root.getJSONObject("data").getJSONObject("order"))
        }
    }

    fun mobileTopupOptions(callback: (ApiResult<MobileTopupOptions>) -> Unit) {
        requestJson("GET", "/public/mobile-topup/options", null, authenticated = false, callback = callback) { root ->
            val data = root.getJSONObject("data")
            // Both carrier keys must exist under data.carriers, each with non-empty amounts and
            // prefixes. A missing key makes getJSONObject throw and an empty list makes require
            // throw, and requestJson reports either one as the generic connection error instead of
            // returning partial options.
            val carriers = listOf("syriatel", "mtn").associateWith { key ->
                val carrier = data.getJSONObject("carriers").getJSONObject(key)
                CarrierOptions(
                    amounts = carrier.getJSONArray("amounts").strings(),
                    prefixes = carrier.getJSONArray("prefixes").strings(),
                ).also { require(it.amounts.isNotEmpty() && it.prefixes.isNotEmpty()) }
            }
            // Only USD and SYP are kept, in server order; if neither is present, require fails the
            // whole call.
            val currencies = data.getJSONArray("currencies").strings().filter { it == "USD" || it == "SYP" }
            require(currencies.isNotEmpty())
            MobileTopupOptions(carriers, currencies)
        }
    }

    /**
     * Reads every element by index as a string; an empty array gives an empty list.
     */
    private fun JSONArray.strings(): List<String> = List(length()) { getString(it) }

    /**
     * Quoting and ordering both build their body here, so they send the same carrier, amount and
     * currency fields; placeMobileTopup adds phone and quote on top.
     */
    private fun TopupSelection.toJson(): JSONObject = JSONObject()
        .put("carrier", carrier)
        .put("amount", amount)
        .put("currency", currency)

    /**
     * Guests can quote too, through the public path. The quote string in the result is what
     * placeMobileTopup later sends back.
     */
    fun quoteMobileTopup(selection: TopupSelection, callback: (ApiResult<MobileTopupQuoteResult>) -> Unit) {
        val authenticated = appConfig.isLoggedIn
        requestJson(
            method = "POST",
            path = if (authenticated) "/mobile-topup/quote" else "/public/mobile-topup/quote",
            body = selection.toJson(),
            authenticated = authenticated,
            callback = callback,
        ) { root ->
            val data = root.getJSONObject("data")
            // Rejects a quote in a currency other than the one requested. For example, a USD
            // selection answered in SYP throws here and reaches the caller as the generic
            // connection error.
            require(data.getString("currency") == selection.currency)
            MobileTopupQuoteResult(
                price = data.getString("price"),
                rate = data.getString("rate"),
                currency = data.getString("currency"),
                basePrice = data.optionalString("base_price"),
                discountPercentage = data.optionalString("discount_percentage"),
                quote = data.optionalString("quote"),
                paymentIssue = data.optionalString("payment_issue"),
            )
        }
    }

    /**
     * Maps a missing, empty, blank or literal "null" value to null.
     */
    private fun JSONObject.optionalString(key: String): String? =
        optString(key).takeIf { it.isNotBlank() && it != "null" }

    /**
     * Always authenticated. Takes the same selection that was quoted, plus the quote string from
     * quoteMobileTopup and the phone number.
     */
    fun placeMobileTopup(selection: TopupSelection, phone: String, quote: String, callback: (ApiResult<OrderItemSummary>) -> Unit) {
        requestJson("POST", "/mobile-topup/orders", selection.toJson().put("phone", phone).put("quote", quote), authenticated = true, callback = callback) { root ->
            parseOrder(root.getJSONObject("data").getJSONObject("order"))
        }
    }

    fun fetchVirtualNumberCatalog(
        server: String,
        country: String? = null,
        callback: (ApiResult<Pair<List<CatalogPair>, List<CatalogPair>>>) -> Unit,
    ) {
        // Builds /public/virtual-numbers/catalog?server=…; country is appended only when
        // non-blank, and both values are URL-encoded.
        val path = buildString {
            append("/public/virtual-numbers/catalog?server=").append(encode(server))
            if (!country.isNullOrBlank()) append("&country=").append(encode(country))
        }
        requestJson("GET", path, null, authenticated = false, callback = callback) { root ->
            val catalog = root.getJSONObject("data").getJSONObject("catalog")
            // The first element holds countries and the second holds services; a missing array on
            // either side becomes an empty list in parseCatalogPairs.
            parseCatalogPairs(catalog.optJSONArray("countries")) to
                parseCatalogPairs(catalog.optJSONArray("services"))
        }
    }

    fun quoteVirtualNumber(
        server: String,
        country: String,
        application: String,
        currency: String,
        callback: (ApiResult<VirtualNumberQuoteResult>) -> Unit,
    ) {
        // Unlike the mobile top-up quote, this path has no public variant and always sends the
        // token.
        requestJson(
            method = "POST",
            path = "/virtual-numbers/quote",
            body = JSONObject()
                .put("server", server)
                .put("country", country)
                .put("application", application)
                .put("currency", currency),
            authenticated = true,
            callback = callback,
        ) { root ->
            val quote = root.getJSONObject("data").getJSONObject("quote")
            // The quote key is read from key, then from quote, and is null if both are blank; for
            // example, {"key":"","quote":"q1"} yields q1.
            val key = quote.optString("key").takeIf { it.isNotBlank() && it != "null" }
                ?: quote.optString("quote").takeIf { it.isNotBlank() && it != "null" }
            // A missing currency falls back to the requested one and passes. Only an explicitly
            // different currency fails the call, through the generic error path.
            require(quote.optString("currency", currency) == currency)
            VirtualNumberQuoteResult(
                quote = key,
                price = quote.getString("price"),
                currency = currency,
                paymentIssue = quote.optString("payment_issue")
                    .takeIf { it.isNotBlank() && it != "null" },
            )
        }
    }

    /**
     * Sends the quote key obtained from quoteVirtualNumber and returns the order it creates.
     */
    fun buyVirtualNumber(
        quote: String,
        callback: (ApiResult<OrderItemSummary>) -> Unit,
    ) {
        requestJson(
            method = "POST",
            path = "/virtual-numbers/orders",
            body = JSONObject().put("quote", quote),
            authenticated = true,
            callback = callback,
        ) { root ->
            parseOrder(root.getJSONObject("data").getJSONObject("order"))
        }
    }

    /**
     * The order number is URL-encoded into the path. This call and cancelVirtualNumber both post
     * an empty {} body and return the updated order.
     */
    fun refreshVirtualNumber(orderNumber: String, callback: (ApiResult<OrderItemSummary>) -> Unit) {
        requestJson(
            method = "POST",
            path = "/virtual-numbers/orders/${encode(orderNumber)}/refresh",
            body = JSONObject(),
            authenticated = true,
            callback = callback,
        ) { root ->
            parseOrder(root.getJSONObject("data").getJSONObject("order"))
        }
    }

    fun cancelVirtualNumber(orderNumber: String, callback: (ApiResult<OrderItemSummary>) -> Unit) {
        requestJson(
            method = "POST",
            path = "/virtual-numbers/orders/${encode(orderNumber)}/cancel",
            body = JSONObject(),
            authenticated = true,
            callback = callback,
        ) { root ->
            parseOrder(root.getJSONObject("data").getJSONObject("order"))
        }
    }

    fun fetchWifiNetworks(
        search: String? = null,
        lat: Double? = null,
        lng: Double? = null,
        callback: (ApiResult<List<WifiNetworkItem>>) -> Unit,
    ) {
        // As in fetchProducts, login state picks both the path prefix and whether the token is
        // sent.
        val authenticated = appConfig.isLoggedIn
        var path = if (authenticated) "/wifi/networks" else "/public/wifi/networks"
        val params = mutableListOf<String>()
        if (!search.isNullOrBlank()) params.add("search=${encode(search)}")
        // Location is sent only when both coordinates exist, and always with radius=15. For
        // example, searching "net" at 33.5, 36.3 gives
        // ?search=net&latitude=33.5&longitude=36.3&radius=15.
        if (lat != null && lng != null) {
            params.add("latitude=$lat")
            params.add("longitude=$lng")
            params.add("radius=15")
        }
        // With neither search nor location, the path carries no query string at all.
        if (params.isNotEmpty()) path += "?" + params.joinToString("&")

        requestJson("GET", path, null, authenticated = authenticated, callback = callback) { root ->
            val networks = root.getJSONObject("data").optJSONArray("networks") ?: JSONArray()
            buildList {
                for (index in 0 until networks.length()) {
                    val item = networks.getJSONObject(index)
                    // distanceKm stays null unless distance_km is present and non-null.
                    // whatsappUrl and logoUrl become null when blank, and ownerName becomes an
                    // empty string.
                    add(
                        WifiNetworkItem(
                            id = item.getLong("id"),
                            name = item.getString("name"),
                            governorate = item.optString("governorate"),
                            district = item.optString("district"),
                            locality = item.optString("locality"),
                            contactPhone = item.optString("contact_phone"),
                            distanceKm = if (item.has("distance_km") && !item.isNull("distance_km")) item.getDouble("distance_km") else null,
                            ownerName = item.optString("owner_name").takeUnless { it == "null" }.orEmpty(),
                            whatsappUrl = item.optString("whatsapp_url").takeIf { it.isNotBlank() && it != "null" },
                            logoUrl = item.optString("logo_url").takeIf { it.isNotBlank() && it != "null" },
                        ),
                    )
                }
            }
        }
    }

    fun fetchWifiPackages(networkId: Long, callback: (ApiResult<List<WifiPackageItem>>) -> Unit) {
        val authenticated = appConfig.isLoggedIn
        val basePath = if (authenticated) "/wifi/networks" else "/public/wifi/networks"
        requestJson("GET", "$basePath/$networkId/packages", null, authenticated = authenticated, callback = callback) { root ->
            val packages = root.getJSONObject("data").optJSONArray("packages") ?: JSONArray()
            buildList {
                for (index in 0 until packages.length()) {
                    val item = packages.getJSONObject(index)
                    // offers is an object keyed by currency code, and each key becomes one
                    // WifiOfferItem in the order the iterator yields. Values that are not objects
                    // are skipped, and a blank or null quote becomes null.
                    val offersJson = item.optJSONObject("offers") ?: JSONObject()
                    val offers = mutableListOf<WifiOfferItem>()
                    val iterator = offersJson.keys()
                    while (iterator.hasNext()) {
                        val currency = iterator.next()
                        val offer = offersJson.optJSONObject(currency) ?: continue
                        offers.add(WifiOfferItem(
                            currency = currency,
                            price = offer.optString("price"),
                            quote = offer.optString("quote").takeIf { it.isNotBlank() && it != "null" }
                        ))
                    }
                    // validDays stays null when valid_days is missing or null, and availableCards
                    // defaults to 0.
                    add(
                        WifiPackageItem(
                            id = item.getLong("id"),
                            name = item.getString("name"),
                            validDays = if (item.has("valid_days") && !item.isNull("valid_days")) item.optInt("valid_days") else null,
                            allowance = item.optString("allowance").takeIf { it.isNotBlank() && it != "null" },
                            availableCards = item.optInt("available_cards", 0),
                            offers = offers,
                        ),
                    )
                }
            }
        }
    }

    /**
     * The quote comes from the chosen package offer, and the network and package ids are placed in
     * the path.
     */
    fun buyWifiCard(networkId: Long, packageId: Long, quote: String, callback: (ApiResult<OrderItemSummary>) -> Unit) {
        requestJson(
            "POST",
            "/wifi/networks/$networkId/packages/$packageId/buy",
            JSONObject().put("quote", quote),
            authenticated = true,
            callback = callback,
        ) { root ->
            parseOrder(root.getJSONObject("data").getJSONObject("order"))
        }
    }

    /**
     * Reads the same /wallet/deposits endpoint as fetchWalletDeposits, but also parses the
     * sham_cash and exchange blocks and the per-currency enable flags.
     */
    fun fetchWalletOverview(callback: (ApiResult<WalletOverview>) -> Unit) {
        requestJson("GET", "/wallet/deposits", null, authenticated = true, callback = callback) { root ->
            val data = root.getJSONObject("data")
            val methodsJson = data.optJSONArray("methods") ?: JSONArray()
            val depositsJson = data.optJSONArray("deposits") ?: JSONArray()
            val methods = buildList {
                for (index in 0 until methodsJson.length()) {
                    val item = methodsJson.getJSONObject(index)
                    // Each method's rate falls back to the string 1 when absent, while method and
                    // label are mandatory.
                    add(DepositMethodItem(item.getString("method"), item.getString("label"), item.optString("destination"), item.optString("rate", "1")))
                }
            }
            val deposits = buildList {
                for (index in 0 until depositsJson.length()) add(parseDeposit(depositsJson.getJSONObject(index)))
            }
            val shamJson = data.optJSONObject("sham_cash")
            // shamCash stays null when the response has no sham_cash object. Otherwise mode
            // defaults to manual, and a blank or null payment code or QR data becomes null.
            val sham = shamJson?.let {
                val currenciesJson = it.optJSONArray("currencies") ?: JSONArray()
                ShamCashConfig(
                    mode = it.optString("mode", "manual"),
                    destination = it.optString("destination"),
                    currencies = currenciesJson.strings(),
                    paymentCode = it.optString("payment_code").takeIf { value -> value.isNotBlank() && value != "null" },
                    qrDataUri = it.optString("qr_data_uri").takeIf { value -> value.isNotBlank() && value != "null" },
                )
            }
            val exchangeJson = data.optJSONObject("exchange")
            // exchangeAvailable is true only when an exchange object exists and its available flag
            // is true. usdEnabled and sypEnabled default to true when absent.
            WalletOverview(
                methods = methods,
                deposits = deposits,
                shamCash = sham,
                exchangeAvailable = exchangeJson?.optBoolean("available", false) == true,
                sypPerUsd = exchangeJson?.optString("syp_per_usd")?.takeIf { it.isNotBlank() && it != "null" },
                usdEnabled = data.optBoolean("usd_enabled", true),
                sypEnabled = data.optBoolean("syp_enabled", true),
            )
        }
    }

    /**
     * The amount is sent as the given string, and the new deposit is read from data.deposit.
     */
    fun createShamCashDeposit(currency: String, amount: String, callback: (ApiResult<WalletDepositItem>) -> Unit) {
        requestJson(
            "POST",
            "/wallet/sham-cash",
            JSONObject().put("currency", currency).put("amount", amount),
            authenticated = true,
            callback = callback,
        ) { root -> parseDeposit(root.getJSONObject("data").getJSONObject("deposit")) }
    }

    /**
     * The reference is trimmed. The result pairs the server message, or a fixed Arabic fallback,
     * with the deposit from data.deposit.
     */
    fun claimShamCash(reference: String, callback: (ApiResult<Pair<String, WalletDepositItem>>) -> Unit) {
        requestJson(
            "POST",
            "/wallet/sham-cash/claim",
            JSONObject().put("reference", reference.trim()),
            authenticated = true,
            callback = callback,
        ) { root ->
            val message = root.optString("message", "تم شحن الرصيد بنجاح")
            message to parseDeposit(root.getJSONObject("data").getJSONObject("deposit"))
        }
    }

    /**
     * The idempotency key comes from the caller and is forwarded unchanged; this client neither
     * generates nor stores it. message is read from the root, while from, to and rate are read
     * from data.
     */
    fun exchangeWallet(
        fromCurrency: String,
        toCurrency: String,
        amount: String,
        idempotencyKey: String,
        callback: (ApiResult<WalletExchangeResult>) -> Unit,
    ) {
        requestJson(
            "POST",
            "/wallet/exchange",
            JSONObject()
                .put("from_currency", fromCurrency)
                .put("to_currency", toCurrency)
                .put("amount", amount)
                .put("idempotency_key", idempotencyKey),
            authenticated = true,
            callback = callback,
        ) { root ->
            val data = root.getJSONObject("data")
            WalletExchangeResult(
                message = root.optString("message", "تم التحويل بنجاح"),
                from = data.optString("from"),
                to = data.optString("to"),
                rate = data.optString("rate"),
            )
        }
    }

    /**
     * min_cpv becomes a currency-to-string map. The currency defaults to USD and markup to 0, and
     * a missing array gives an empty list.
     */
    fun fetchAdCampaigns(callback: (ApiResult<AdCampaignsOverview>) -> Unit) {
        requestJson("GET", "/ads/campaigns", null, authenticated = true, callback = callback) { root ->
            val data = root.getJSONObject("data")
            val currencies = data.optJSONArray("currencies") ?: JSONArray()
            val placements = data.optJSONArray("placements") ?: JSONArray()
            val minCpvJson = data.optJSONObject("min_cpv") ?: JSONObject()
            val minCpv = mutableMapOf<String, String>()
            minCpvJson.keys().forEach { currency -> minCpv[currency] = minCpvJson.optString(currency) }
            val campaigns = data.optJSONArray("campaigns") ?: JSONArray()
            AdCampaignsOverview(
                currencies = currencies.strings(),
                defaultCurrency = data.optString("default_currency", "USD"),
                markup = data.optString("markup", "0"),
                minCpv = minCpv,
                placements = placements.strings(),
                campaigns = buildList { for (index in 0 until campaigns.length()) add(parseAdCampaign(campaigns.getJSONObject(index))) },
            )
        }
    }

    fun createAdCampaign(
        title: String,
        subtitle: String?,
        imageBase64: String,
        linkType: String,
        linkUrl: String?,
        placement: String,
        displayDays: Int,
        impressionLimit: Int?,
        costPerView: String?,
        currency: String,
        budget: String,
        submissionKey: String,
        callback: (ApiResult<AdCampaignItem>) -> Unit,
    ) {
        // The required fields are always added, and the image goes inline as base64 text.
        // submissionKey is forwarded exactly as given.
        val body = JSONObject()
            .put("title", title)
            .put("image_base64", imageBase64)
            .put("link_type", linkType)
            .put("placement", placement)
            .put("display_days", displayDays)
            .put("currency", currency)
            .put("budget", budget)
            .put("submission_key", submissionKey)
        // Optional text fields are left out when null or blank, but impressionLimit is left out
        // only when null, so a limit of 0 is still sent.
        if (!subtitle.isNullOrBlank()) body.put("subtitle", subtitle)
        if (!linkUrl.isNullOrBlank()) body.put("link_url", linkUrl)
        if (impressionLimit != null) body.put("impression_limit", impressionLimit)
        if (!costPerView.isNullOrBlank()) body.put("cost_per_view", costPerView)
        requestJson("POST", "/ads/campaigns", body, authenticated = true, callback = callback) { root ->
            parseAdCampaign(root.getJSONObject("data").getJSONObject("campaign"))
        }
    }

    /**
     * Returns the campaign as the server reports it after cancelling, parsed by parseAdCampaign.
     */
    fun cancelAdCampaign(id: Long, callback: (ApiResult<AdCampaignItem>) -> Unit) {
        requestJson("POST", "/ads/campaigns/$id/cancel", JSONObject(), authenticated = true, callback = callback) { root ->
            parseAdCampaign(root.getJSONObject("data").getJSONObject("campaign"))
        }
    }

    /**
     * Uses DELETE with a null body, so requestJson writes nothing. The result is the server
     * message, or a fixed Arabic fallback.
     */
    fun deleteAdCampaign(id: Long, callback: (ApiResult<String>) -> Unit) {
        requestJson("DELETE", "/ads/campaigns/$id", null, authenticated = true, callback = callback) { root ->
            root.optString("message", "تم حذف الحملة")
        }
    }

    /**
     * Each network carries its packages inline. Per-currency earnings default to 0 when the
     * earnings object or a currency is missing, and card counts default to 0.
     */
    fun fetchWifiVendorNetworks(callback: (ApiResult<List<WifiVendorNetworkItem>>) -> Unit) {
        requestJson("GET", "/wifi/vendor/networks", null, authenticated = true, callback = callback) { root ->
            val list = root.getJSONObject("data").optJSONArray("networks") ?: JSONArray()
            buildList {
                for (index in 0 until list.length()) {
                    val item = list.getJSONObject(index)
                    val earnings = item.optJSONObject("earnings")
                    val packages = item.optJSONArray("packages") ?: JSONArray()
                    add(WifiVendorNetworkItem(
                        id = item.getLong("id"),
                        name = item.optString("name"),
                        governorate = item.optString("governorate"),
                        district = item.optString("district"),
                        locality = item.optString("locality"),
                        isActive = item.optBoolean("is_active", true),
                        earningsUsd = earnings?.optString("USD", "0") ?: "0",
                        earningsSyp = earnings?.optString("SYP", "0") ?: "0",
                        packages = buildList {
                            for (pIndex in 0 until packages.length()) {
                                val p = packages.getJSONObject(pIndex)
                                // allowance keeps an empty string as it is and turns only the
                                // literal "null" into an empty string.
                                add(WifiVendorPackageItem(
                                    id = p.getLong("id"),
                                    name = p.optString("name"),
                                    allowance = p.optString("allowance").takeIf { it != "null" } ?: "",
                                    validDays = if (p.has("valid_days") && !p.isNull("valid_days")) p.optInt("valid_days") else null,
                                    availableCards = p.optInt("available_cards"),
                                    soldCards = p.optInt("sold_cards"),
                                    disabledCards = p.optInt("disabled_cards")
                                ))
                            }
                        }
                    ))
                }
            }
        }
    }

    /**
     * Each price is sent only when non-null and non-blank, so the body can carry one price, both
     * or neither.
     */
    fun createWifiVendorPackage(networkId: Long, name: String, allowance: String, validDays: Int, usdPrice: String?, sypPrice: String?, callback: (ApiResult<String>) -> Unit) {
        val body = JSONObject()
            .put("name", name)
            .put("allowance", allowance)
            .put("valid_days", validDays)
        usdPrice?.takeIf { it.isNotBlank() }?.let { body.put("usd_price", it) }
        sypPrice?.takeIf { it.isNotBlank() }?.let { body.put("syp_price", it) }
        requestJson("POST", "/wifi/vendor/networks/$networkId/packages", body, authenticated = true, callback = callback) { root ->
            root.optString("message", "تمت إضافة الباقة")
        }
    }

    /**
     * The cards are sent as a single raw cards_text string, and no splitting happens on this side.
     */
    fun importWifiVendorCards(networkId: Long, packageId: Long, cardsText: String, callback: (ApiResult<String>) -> Unit) {
        val body = JSONObject().put("cards_text", cardsText)
        requestJson("POST", "/wifi/vendor/networks/$networkId/packages/$packageId/cards", body, authenticated = true, callback = callback) { root ->
            root.optString("message", "تم استيراد البطاقات")
        }
    }

    /**
     * The callback is delivered asynchronously on the main thread in every branch, even for a
     * blank URL or a cache hit, so callers see the same ordering in each case.
     */
    fun fetchBitmap(rawUrl: String?, callback: (Bitmap?) -> Unit) {
        if (rawUrl.isNullOrBlank()) {
            mainHandler.post { callback(null) }
            return
        }
        // let is inline, so this return exits fetchBitmap itself, and no download is queued on a
        // cache hit.
        bitmapCache.get(rawUrl)?.let { bitmap ->
            mainHandler.post { callback(bitmap) }
            return
        }
        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(rawUrl).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 7_000
                    readTimeout = 10_000
                    setRequestProperty("User-Agent", "PhoneCashNativeAndroid/${BuildConfig.VERSION_NAME}")
                }

                // A non-2xx response yields null without reading the body.
                if (connection.responseCode !in 200..299) {
                    mainHandler.post { callback(null) }
                    return@execute
                }

                // decodeStream returns null for data it cannot decode. Only real bitmaps are
                // cached, so a URL that failed is fetched again on the next call.
                val bitmap = BitmapFactory.decodeStream(connection.inputStream)
                if (bitmap != null) bitmapCache.put(rawUrl, bitmap)
                mainHandler.post { callback(bitmap) }
            } catch (error: Exception) {
                // Malformed URLs, network errors and timeouts all end as a null bitmap.
                mainHandler.post { callback(null) }
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Returns only the methods and deposits from /wallet/deposits, parsed the same way as in
     * fetchWalletOverview.
     */
    fun fetchWalletDeposits(callback: (ApiResult<Pair<List<DepositMethodItem>, List<WalletDepositItem>>>) -> Unit) {
        requestJson("GET", "/wallet/deposits", null, authenticated = true, callback = callback) { root ->
            val data = root.getJSONObject("data")
            val methods = data.optJSONArray("methods") ?: JSONArray()
            val deposits = data.optJSONArray("deposits") ?: JSONArray()
            val methodItems = buildList {
                for (index in 0 until methods.length()) {
                    val item = methods.getJSONObject(index)
                    add(DepositMethodItem(item.getString("method"), item.getString("label"), item.optString("destination"), item.optString("rate", "1")))
                }
            }
            val depositItems = buildList {
                for (index in 0 until deposits.length()) add(parseDeposit(deposits.getJSONObject(index)))
            }
            methodItems to depositItems
        }
    }

    /**
     * Starts a deposit for the given method and amount and returns it parsed from data.deposit;
     * its publicId is what submitDepositReference takes.
     */
    fun createDeposit(method: String, amount: String, callback: (ApiResult<WalletDepositItem>) -> Unit) {
        requestJson(
            method = "POST",
            path = "/wallet/deposits",
            body = JSONObject().put("method", method).put("amount", amount),
            authenticated = true,
            callback = callback,
        ) { root ->
            parseDeposit(root.getJSONObject("data").getJSONObject("deposit"))
        }
    }

    /**
     * Posts the payment reference for one deposit identified by its publicId, and returns the
     * updated deposit.
     */
    fun submitDepositReference(publicId: String, reference: String, callback: (ApiResult<WalletDepositItem>) -> Unit) {
        requestJson(
            method = "POST",
            path = "/wallet/deposits/$publicId/submit",
            body = JSONObject().put("reference", reference),
            authenticated = true,
            callback = callback,
        ) { root ->
            parseDeposit(root.getJSONObject("data").getJSONObject("deposit"))
        }
    }

    /**
     * Asks for 30 orders per request and sends no paging parameter.
     */
    fun fetchOrders(callback: (ApiResult<List<OrderItemSummary>>) -> Unit) {
        requestJson("GET", "/orders?per_page=30", null, authenticated = true, callback = callback) { root ->
            val orders = root.getJSONObject("data").optJSONArray("orders") ?: JSONArray()
            buildList {
                for (index in 0 until orders.length()) add(parseOrder(orders.getJSONObject(index)))
            }
        }
    }

    /**
     * The order number is URL-encoded into the path, and the full order is read from data.order.
     */
    fun fetchOrderReceipt(orderNumber: String, callback: (ApiResult<OrderItemSummary>) -> Unit) {
        requestJson("GET", "/orders/${encode(orderNumber)}", null, authenticated = true, callback = callback) { root ->
            parseOrder(root.getJSONObject("data").getJSONObject("order"))
        }
    }

    /**
     * The shared request path. It captures the URL and token on the calling thread, performs the
     * exchange on the executor and posts exactly one ApiResult back to the main thread. parser
     * runs on the worker thread, and only for successful envelopes; anything it throws becomes the
     * generic connection error.
     */
    private fun <T> requestJson(
        method: String,
        path: String,
        body: JSONObject?,
        authenticated: Boolean,
        callback: (ApiResult<T>) -> Unit,
        parser: (JSONObject) -> T,
    ) {
        val url = appConfig.resolveApiV1(path)
        // The token is read before the request is queued, so the request uses the session that was
        // current at call time even if appConfig changes before the worker runs.
        val token = if (authenticated) appConfig.authToken else null

        executor.execute {
            var connection: HttpURLConnection? = null
            try {
                connection = (URL(url).openConnection() as HttpURLConnection).apply {
                    // Redirects are not followed, so a 3xx status reaches the status check below
                    // and is reported as an error carrying that code.
                    instanceFollowRedirects = false
                    requestMethod = method
                    connectTimeout = 9_000
                    readTimeout = 15_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "PhoneCashNativeAndroid/${BuildConfig.VERSION_NAME}")
                    if (authenticated && !token.isNullOrBlank()) {
                        setRequestProperty("Authorization", "Bearer $token")
                    }
                    // GET requests never carry a body even if one is passed. Writing to
                    // outputStream sends the request before responseCode is read.
                    if (body != null && method != "GET") {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        OutputStreamWriter(outputStream, Charsets.UTF_8).use { it.write(body.toString()) }
                    }
                }

                val status = connection.responseCode
                // errorStream can be null, for example when there is no body; the resulting text
                // is then empty.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val responseText = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // A body that does not start with { becomes an empty object, so a 2xx reply that
                // is not JSON passes the success check. Parsers that need data then throw, while
                // parsers that use optString on the root return their fallback message.
                val root = if (responseText.trimStart().startsWith("{")) JSONObject(responseText) else JSONObject()
                // Success needs a 2xx status and an ok field that is not false, and a missing ok
                // counts as true. For example, 200 with {"ok":false,"message":"x"} becomes
                // Error("x", 200).
                val success = status in 200..299 && root.optBoolean("ok", true)

                if (success) {
                    val value = parser(root)
                    mainHandler.post { callback(ApiResult.Success(value)) }
                } else {
                    val message = extractErrorMessage(root, status)
                    mainHandler.post { callback(ApiResult.Error(message, status)) }
                }
            } catch (error: Exception) {
                mainHandler.post {
                    callback(ApiResult.Error("تعذّر الاتصال بالخادم، تحقق من الشبكة أو رابط الخادم."))
                }
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Prefers the first validation message, which is the first element of the array under the
     * first key of errors; otherwise it uses message, then a fixed Arabic text for 401, 429 or
     * 503, or a text that embeds the code. For example,
     * {"message":"Invalid","errors":{"email":["taken"]}} gives taken, and {} with 500 gives the
     * generic text containing 500.
     */
    private fun extractErrorMessage(root: JSONObject, code: Int): String {
        val primary = root.optString("message").takeIf { it.isNotBlank() && it != "null" }
        val errors = root.optJSONObject("errors")
        if (errors != null) {
            val firstKey = errors.keys().asSequence().firstOrNull()
            if (firstKey != null) {
                // If the first key's value is not an array or its first element is blank, the
                // method falls back to message instead of trying later keys.
                val firstValue = errors.optJSONArray(firstKey)?.optString(0)
                if (!firstValue.isNullOrBlank()) return firstValue
            }
        }
        return primary ?: when (code) {
            401 -> "انتهت الجلسة أو يلزم تسجيل الدخول"
            429 -> "طلبات كثيرة جداً، انتظر لحظة"
            503 -> "الخدمة غير متاحة حالياً"
            else -> "فشل الطلب ($code)"
        }
    }

    /**
     * Nearly every field has a default, so a sparse customer object still parses. Wallet balances
     * default to 0 and spend totals to 0.00 when their objects are absent.
     */
    private fun parseCustomer(obj: JSONObject): CustomerProfile {
        val wallets = obj.optJSONObject("wallets")
        val usd = wallets?.optJSONObject("USD")
        val syp = wallets?.optJSONObject("SYP")
        val spent = obj.optJSONObject("total_spent")
        
        val referralJson = obj.optJSONObject("referral")
        val referral = if (referralJson != null) {
            ReferralSummary(
                enabled = referralJson.optBoolean("enabled", false),
                code = referralJson.optString("code").takeUnless { it == "null" }.orEmpty(),
                inviteUrl = referralJson.optString("invite_url").takeUnless { it == "null" }.orEmpty(),
                rewardAmountUsd = referralJson.optString("reward_amount_usd", "0"),
                minSpendUsd = referralJson.optString("min_spend_usd", "5"),
                invitedCount = referralJson.optInt("invited_count"),
                friendsTotalSpendUsd = referralJson.optString("friends_total_spend_usd", "0"),
                rewardsEarnedUsd = referralJson.optString("rewards_earned_usd", "0")
            )
        } else {
            // Without a referral object, the default ReferralSummary is used; likewise
            // ResellerApiInfo below.
            ReferralSummary()
        }

        val resellerApiJson = obj.optJSONObject("reseller_api")
        val resellerApi = if (resellerApiJson != null) {
            ResellerApiInfo(
                enabled = resellerApiJson.optBoolean("enabled", false),
                hasKey = resellerApiJson.optBoolean("has_key", false),
                ipWhitelist = resellerApiJson.optString("ip_whitelist").takeUnless { it == "null" }.orEmpty(),
                webhookUrl = resellerApiJson.optString("webhook_url").takeUnless { it == "null" }.orEmpty(),
                hasWebhookSecret = resellerApiJson.optBoolean("has_webhook_secret", false),
                apiDocsUrl = resellerApiJson.optString("api_docs_url").takeUnless { it == "null" }.orEmpty()
            )
        } else {
            ResellerApiInfo()
        }

        // pushId is kept only when it is exactly 64 lowercase hex characters, so an uppercase or
        // shorter value becomes empty. phone and customerNumber become null when blank or "null".
        return CustomerProfile(
            id = obj.optLong("id"),
            name = obj.optString("name"),
            email = obj.optString("email"),
            phone = obj.optString("phone").takeUnless { it.isBlank() || it == "null" },
            customerNumber = obj.optString("customer_number").takeUnless { it.isBlank() || it == "null" },
            tier = obj.optString("tier", "Standard"),
            usdBalance = usd?.optString("balance", "0") ?: "0",
            usdAvailable = usd?.optString("available", "0") ?: "0",
            sypBalance = syp?.optString("balance", "0") ?: "0",
            unread = obj.optInt("unread_notifications"),
            pushId = obj.optString("push_id").takeIf { it.matches(Regex("[a-f0-9]{64}")) }.orEmpty(),
            isWifiOwner = obj.optBoolean("is_wifi_owner", false),
            spentUsd = spent?.optString("USD", "0.00") ?: "0.00",
            spentSyp = spent?.optString("SYP", "0.00") ?: "0.00",
            referral = referral,
            resellerApi = resellerApi,
        )
    }

    private fun parseProduct(obj: JSONObject): ProductItem {
        val fields = obj.optJSONArray("required_fields") ?: JSONArray()
        val requiredFields = buildList {
            for (index in 0 until fields.length()) {
                // Entries that are not objects or have a blank key are skipped. The label prefers
                // label_ar, then label, then the key itself, so {"key":"uid"} alone gets the label
                // uid. type defaults to text and required to true.
                val field = fields.optJSONObject(index) ?: continue
                val key = field.optString("key")
                if (key.isBlank()) continue
                add(
                    RequiredFieldSchema(
                        key = key,
                        labelAr = field.optString("label_ar").ifBlank { field.optString("label", key) },
                        type = field.optString("type", "text"),
                        required = field.optBoolean("required", true),
                    ),
                )
            }
        }
        val variantsJson = obj.optJSONArray("variants") ?: JSONArray()
        val variants = buildList {
            for (index in 0 until variantsJson.length()) {
                // getJSONObject and getLong make each variant object and its id mandatory, so one
                // bad variant fails the product and with it the whole response. currency defaults
                // to USD and inStock to true.
                val item = variantsJson.getJSONObject(index)
                add(
                    ProductVariantItem(
                        id = item.getLong("id"),
                        name = item.optString("name"),
                        price = item.optString("price"),
                        currency = item.optString("currency", "USD"),
                        inStock = item.optBoolean("in_stock", true),
                        hasWarranty = item.optBoolean("has_warranty", false),
                        warrantyDays = if (item.has("warranty_days") && !item.isNull("warranty_days")) item.optInt("warranty_days") else null,
                        isFeatured = item.optBoolean("is_featured", false),
                    ),
                )
            }
        }

        // slug is the only mandatory top-level field. nameAr falls back to name when blank, and
        // service is read from product_type.
        return ProductItem(
            id = obj.optLong("id"),
            slug = obj.getString("slug"),
            name = obj.optString("name"),
            nameAr = obj.optString("name_ar").ifBlank { obj.optString("name") },
            productType = obj.optString("product_type"),
            fulfillmentType = obj.optString("fulfillment_type", "manual"),
            description = obj.optString("description"),
            purchaseNotesAr = obj.optString("purchase_notes_ar").takeUnless { it == "null" }.orEmpty(),
            imageUrl = obj.optString("image_url").takeIf { it.isNotBlank() && it != "null" },
            requiredFields = requiredFields,
            variants = variants,
        )
    }

    private fun parseOrder(obj: JSONObject): OrderItemSummary {
        val deliveryJson = obj.optJSONObject("delivery")
        val delivery = mutableMapOf<String, String>()
        // delivery and customer_inputs are flattened into string maps; optString renders nested
        // values as their JSON text, and blank or "null" entries are dropped.
        if (deliveryJson != null) {
            val iterator = deliveryJson.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = deliveryJson.optString(key)
                if (value.isNotBlank() && value != "null") delivery[key] = value
            }
        }
        val customerInputsJson = obj.optJSONObject("customer_inputs")
        val customerInputs = mutableMapOf<String, String>()
        if (customerInputsJson != null) {
            val iterator = customerInputsJson.keys()
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = customerInputsJson.optString(key)
                if (value.isNotBlank() && value != "null") customerInputs[key] = value
            }
        }
        
        val wifiCardJson = obj.optJSONObject("wifi_card")
        // wifiCard is null unless the order has a wifi_card object. Inside it, validDays is null
        // when valid_days is missing or null.
        val wifiCard = if (wifiCardJson != null) {
            WifiCardReceipt(
                networkName = wifiCardJson.optString("network_name"),
                packageName = wifiCardJson.optString("package_name"),
                allowance = wifiCardJson.optString("allowance"),
                validDays = if (wifiCardJson.has("valid_days") && !wifiCardJson.isNull("valid_days")) wifiCardJson.optInt("valid_days") else null,
                purchasedAt = wifiCardJson.optString("purchased_at").takeIf { it.isNotBlank() && it != "null" },
                username = wifiCardJson.optString("username"),
                password = wifiCardJson.optString("password"),
                logoUrl = wifiCardJson.optString("logo_url").takeIf { it.isNotBlank() && it != "null" }
            )
        } else null

        // order_number is mandatory, while the other fields fall back to empty strings, USD or
        // null.
        return OrderItemSummary(
            orderNumber = obj.getString("order_number"),
            productName = obj.optString("product_name"),
            status = obj.optString("status"),
            fulfillmentType = obj.optString("fulfillment_type"),
            totalPrice = obj.optString("total_price"),
            currency = obj.optString("currency", "USD"),
            providerReference = obj.optString("provider_reference").takeIf { it.isNotBlank() && it != "null" },
            createdAt = obj.optString("created_at").takeIf { it.isNotBlank() && it != "null" },
            delivery = delivery,
            customerInputs = customerInputs,
            failureReason = obj.optString("failure_reason").takeIf { it.isNotBlank() && it != "null" },
            wifiCard = wifiCard,
        )
    }

    /**
     * Only id is mandatory. impressionLimit is null when absent or null, status defaults to
     * pending, and canCancel and canDelete default to false.
     */
    private fun parseAdCampaign(o: JSONObject) = AdCampaignItem(
        id = o.getLong("id"),
        title = o.optString("title"),
        subtitle = o.optString("subtitle").takeUnless { it == "null" }.orEmpty(),
        linkUrl = o.optString("link_url").takeIf { it.isNotBlank() && it != "null" },
        placement = o.optString("placement", "all"),
        displayDays = o.optInt("display_days"),
        impressionLimit = if (o.has("impression_limit") && !o.isNull("impression_limit")) o.optInt("impression_limit") else null,
        impressionCount = o.optInt("impression_count"),
        costPerView = o.optString("cost_per_view").takeIf { it.isNotBlank() && it != "null" },
        currency = o.optString("currency", "USD"),
        budget = o.optString("budget", "0"),
        totalPrice = o.optString("total_price", "0"),
        refundedAmount = o.optString("refunded_amount").takeIf { it.isNotBlank() && it != "null" },
        status = o.optString("status", "pending"),
        rejectionReason = o.optString("rejection_reason").takeIf { it.isNotBlank() && it != "null" },
        canCancel = o.optBoolean("can_cancel", false),
        canDelete = o.optBoolean("can_delete", false),
        createdAt = o.optString("created_at").takeIf { it.isNotBlank() && it != "null" },
    )

    /**
     * public_id is mandatory, and expiresAt becomes null when blank or "null"; checkoutUrl keeps
     * whatever text optString returns.
     */
    private fun parseDeposit(obj: JSONObject): WalletDepositItem {
        return WalletDepositItem(
            publicId = obj.getString("public_id"),
            method = obj.optString("method"),
            methodLabel = obj.optString("method_label"),
            destination = obj.optString("destination"),
            paymentAmount = obj.optString("payment_amount"),
            walletAmount = obj.optString("wallet_amount"),
            currency = obj.optString("currency", "USD"),
            status = obj.optString("status"),
            expiresAt = obj.optString("expires_at").takeIf { it.isNotBlank() && it != "null" },
            checkoutUrl = obj.optString("checkout_url"),
        )
    }

    private fun parseCatalogPairs(arr: JSONArray?): List<CatalogPair> {
        // A null array gives an empty list, which covers a catalog missing countries or services.
        if (arr == null) return emptyList()
        return buildList {
            for (index in 0 until arr.length()) {
                val item = arr.getJSONObject(index)
                // The id falls back to code, and the label to label, name_ar, name and finally the
                // id. For example, {"code":"7","name":"X"} yields id 7 and label X. Entries whose
                // id fails NumberCatalog.validId are left out.
                val id = item.optString("id").ifBlank { item.optString("code") }
                val label = item.optString("label").ifBlank {
                    item.optString("name_ar").ifBlank { item.optString("name", id) }
                }
                if (NumberCatalog.validId(id)) {
                    add(CatalogPair(id, label, item.optString("search"), item.optString("iso")))
                }
            }
        }
    }

    /**
     * Applies form-style encoding, so a space becomes + and a slash becomes %2F; it is used for
     * both query values and path segments.
     */
    private fun encode(raw: String): String = URLEncoder.encode(raw, "UTF-8")

    companion object {
        // Holds up to 24 bitmaps by entry count, since LruCache counts each entry as 1 unless
        // sizeOf is overridden. It lives in the companion object, so all client instances share
        // it, keyed by the exact URL string.
        private val bitmapCache = LruCache<String, Bitmap>(24)
    }
}
