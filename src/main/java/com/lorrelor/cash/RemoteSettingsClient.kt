/*
 * Downloads the app settings JSON from a server and turns it into an AppSettingsSnapshot, which it
 * passes to a callback. Each fetch runs on one shared background thread, so requests are served
 * one at a time in the order they were submitted. The callback runs on that thread, not on the
 * caller's. Any connection error, non-2xx status or parse failure ends in a null result. Missing
 * sections and keys fall back to defaults through the nullable lookups and the stringOrEmpty
 * helper.
 */
package com.lorrelor.cash

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONObject

object RemoteSettingsClient {
    /**
     * All fetch calls share this one worker thread, which keeps requests sequential.
     */
    private val executor = Executors.newSingleThreadExecutor()

    fun fetch(baseUrl: String, onComplete: (AppSettingsSnapshot?) -> Unit) {
        executor.execute {
            val connection = try {
                (URL("${baseUrl.trimEnd('/')}/api/app-settings").openConnection() as HttpURLConnection).apply {
                    // With redirects off, a 3xx reply falls outside 200..299 and yields null.
                    instanceFollowRedirects = false
                    requestMethod = "GET"
                    connectTimeout = 5_000
                    readTimeout = 5_000
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("User-Agent", "PhoneCashAndroid/${BuildConfig.VERSION_NAME}")
                }
            } catch (e: Exception) {
                onComplete(null)
                return@execute
            }
            try {
                // A return inside this try still runs the finally block, so the connection is
                // disconnected.
                if (connection.responseCode !in 200..299) {
                    onComplete(null)
                    return@execute
                }
                val response = BufferedReader(InputStreamReader(connection.inputStream))
                    .use { it.readText() }
                // Invalid JSON throws here and is caught below as a null result.
                val json = JSONObject(response)
                val app = json.optJSONObject("app")
                val update = json.optJSONObject("update")
                val general = json.optJSONObject("general")
                val updateLink = update.stringOrEmpty("link")
                onComplete(
                    AppSettingsSnapshot(
                        rtl = app?.optBoolean("rtl", true) ?: true,
                        maintenance = app?.optBoolean("maintenance", false) ?: false,
                        firstOpenLogin = app?.optBoolean("first_open_login", false) ?: false,
                        googleLogin = json.optBoolean(
                            "google_available",
                            app?.optBoolean("google_login", false) ?: false
                        ),
                        pushAppId = json.optJSONObject("notification").stringOrEmpty("app_id"),
                        updateEnabled = update?.optBoolean("enabled", false) ?: false,
                        updateVersionCode = update?.optInt("version_code", 0) ?: 0,
                        updateDescription = update?.optString("description", "")?.takeUnless {
                            // The literal text "null" is treated as an empty description.
                            it == "null"
                        } ?: "",
                        // Without a direct download URL, a link that only points to the
                        // update page falls back to the APK on the base URL.
                        updateLink = update.stringOrEmpty("download_url").ifBlank {
                            if (
                                updateLink.isNotBlank() &&
                                updateLink == update.stringOrEmpty("page_url")
                            ) {
                                "${baseUrl.trimEnd('/')}/phonecash.apk"
                            } else {
                                updateLink
                            }
                        },
                        updateVersionName = update.stringOrEmpty("version_name"),
                        updateBytes = update?.optLong("size_bytes") ?: 0L,
                        updateSha256 = update.stringOrEmpty("sha256"),
                        supportUrl = general?.optString("support_url", "")?.takeUnless {
                            it == "null"
                        } ?: "",
                        supportChannels = FloatingSupport.parse(
                            json.optJSONArray("support_channels")
                        ),
                        contactPhone = general?.optString("contact", "")?.takeUnless { it == "null" }
                            ?: "",
                        developedBy = general?.optString("developed_by", "")?.takeUnless {
                            it == "null"
                        } ?: "",
                        author = general?.optString("author", "")?.takeUnless { it == "null" }
                            ?: "",
                        apiDocsUrl = json.optString("api_docs_url", "").takeUnless {
                            it == "null"
                        } ?: ""
                    )
                )
            } catch (e: Exception) {
                onComplete(null)
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * A null section, a missing key (optString then gives an empty string) or the text "null" all
     * give an empty string.
     */
    private fun JSONObject?.stringOrEmpty(key: String): String =
        this?.optString(key)?.takeUnless { it == "null" }.orEmpty()
}
