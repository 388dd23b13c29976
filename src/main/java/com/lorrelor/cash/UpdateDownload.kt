/*
 * Drives an in-app update through the `state` LiveData. Construction fetches the release snapshot,
 * and `download()` queues one job on a background thread that streams, hashes and checks the APK,
 * posting progress along the way. `cancel()` only raises a flag that the job polls between reads
 * and again after verification. Main-thread callers set `state.value` directly, while the worker
 * thread uses `postValue`.
 */
package com.lorrelor.cash

import android.app.Application
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Checks the server for an app update, downloads the APK into the private cache while hashing it,
 * and verifies the declared digest, package name, version and signers before offering the file.
 */
@Suppress("DEPRECATION")
class UpdateDownload(app: Application) : AndroidViewModel(app) {
    sealed class State {
        data object Checking : State()
        data object Available : State()
        data class Progress(val downloaded: Long, val total: Long) : State()
        data object Verifying : State()
        data class Ready(val file: File) : State()
        /**
         * `message` holds a string resource id such as `R.string.download_error`, not literal
         * text.
         */
        data class Error(val message: Int) : State()
    }

    val state = MutableLiveData<State>(State.Checking)
    /**
     * A single thread means a second queued job cannot run alongside an active download.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Volatile because `cancel()` writes it on the caller's thread while the worker reads it
     * inside the copy loop.
     */
    @Volatile private var cancelled = false
    private val server = AppConfig(app).baseUrl

    /**
     * Null until the fetch callback delivers a snapshot, and stays null if the fetch fails, so
     * `download()` does nothing in that case.
     */
    var release: AppSettingsSnapshot? = null
        private set

    init {
        checkForUpdate()
    }

    fun checkForUpdate() {
        // Clearing `release` first makes `download()` a no-op until the new snapshot arrives.
        release = null
        state.value = State.Checking
        RemoteSettingsClient.fetch(server) { snapshot ->
            release = snapshot
            state.postValue(if (snapshot == null) State.Error(R.string.offline_title) else State.Available)
        }
    }

    fun download() {
        val offer = release ?: return
        // Setting `Progress` synchronously below makes a repeated tap see `Progress` here and
        // return, instead of starting a second job.
        if (!offer.hasUpdate || state.value is State.Progress || state.value is State.Verifying) return
        cancelled = false
        state.value = State.Progress(0L, offer.updateBytes)
        worker.execute {
            val directory = File(getApplication<Application>().cacheDir, "updates")
            // The random UUID gives every attempt its own file, so a stale file never collides
            // with a new one.
            val file = File(directory, "phonecash-${offer.updateVersionCode}-${UUID.randomUUID()}.apk")
            try {
                directory.mkdirs()
                // Remove leftover downloads older than a day.
                directory.listFiles()
                    ?.filter { it.name.startsWith("phonecash-") && it.extension == "apk" }
                    ?.filter { it.lastModified() < System.currentTimeMillis() - 24L * 3_600_000L }
                    ?.forEach { it.delete() }
                // The hash is computed from the same bytes written to disk, so the file is never
                // re-read.
                val digest = MessageDigest.getInstance("SHA-256")
                val connection = open(offer.updateLink)
                try {
                    val announced = connection.contentLengthLong
                    // The declared size wins when positive. For example, declared 0 and
                    // Content-Length 5000000 gives a total of 5000000. If both are unknown, total
                    // stays at or below zero and only the 128 MiB limit applies.
                    val total = offer.updateBytes.takeIf { it > 0L } ?: announced
                    // Updates are capped at 128 MiB.
                    require(total <= UpdatePolicy.MAX_BYTES && (announced <= 0L || announced == total))
                    var downloaded = 0L
                    var lastPublished = 0L
                    file.outputStream().buffered().use { output ->
                        connection.inputStream.buffered().use { input ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE * 4)
                            while (true) {
                                if (cancelled) break
                                val count = input.read(buffer)
                                if (count < 0) break
                                downloaded += count
                                // The cap is enforced while streaming as well, because a server
                                // may omit Content-Length. Exceeding it raises
                                // `IllegalArgumentException`, which becomes `invalid_update`.
                                if (downloaded > UpdatePolicy.MAX_BYTES ||
                                    (total > 0L && downloaded > total)
                                ) throw IllegalArgumentException()
                                digest.update(buffer, 0, count)
                                output.write(buffer, 0, count)
                                // Progress is posted at most once per 131072 bytes, so a 10 MiB
                                // file yields about 80 updates.
                                if (downloaded - lastPublished >= 128L * 1024L) {
                                    lastPublished = downloaded
                                    state.postValue(State.Progress(downloaded, total))
                                }
                            }
                        }
                    }
                    // A cancelled, empty or truncated body becomes an `IOException` and is
                    // reported as `download_error`, unless the job was cancelled.
                    if (cancelled || downloaded == 0L || (total > 0L && downloaded != total)) {
                        throw IOException()
                    }
                } finally {
                    connection.disconnect()
                }

                state.postValue(State.Verifying)
                if (offer.updateSha256.isNotBlank()) {
                    // Formats the 32 digest bytes as 64 lowercase hex characters. A blank declared
                    // hash skips this comparison.
                    val hash = digest.digest().joinToString("") { "%02x".format(it) }
                    require(hash.equals(offer.updateSha256, ignoreCase = true))
                }
                require(verify(file, offer.updateVersionCode))
                // A cancel that arrives during verification still discards the file.
                if (cancelled) throw IOException()
                state.postValue(State.Ready(file))
            } catch (error: Exception) {
                // Any failure removes the partial or rejected file.
                file.delete()
                state.postValue(
                    when {
                        // Cancellation is checked first, so a user-initiated stop returns to
                        // `Available` rather than showing an error.
                        cancelled -> State.Available
                        error is IllegalArgumentException -> State.Error(R.string.invalid_update)
                        else -> State.Error(R.string.download_error)
                    }
                )
            }
        }
    }

    fun cancel() { cancelled = true }

    private fun open(initial: String): HttpURLConnection {
        var target = initial
        // At most five hops are tried. Every hop, including the first, must pass
        // `UpdatePolicy.allows`. Running out of hops throws at the end.
        repeat(5) {
            require(UpdatePolicy.allows(target, server, false))
            val connection = URL(target).openConnection() as HttpURLConnection
            try {
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 12_000
                connection.readTimeout = 20_000
                // Requesting uncompressed bytes keeps Content-Length equal to the byte count that
                // is counted and hashed.
                connection.setRequestProperty("Accept-Encoding", "identity")
                when (connection.responseCode) {
                    HttpURLConnection.HTTP_OK -> return connection
                    HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP,
                    HttpURLConnection.HTTP_SEE_OTHER, 307, 308 -> {
                        val location = connection.getHeaderField("Location") ?: throw IOException()
                        // A relative Location header is resolved against the URL just requested.
                        val resolved = URL(connection.url, location).toExternalForm()
                        // Never allow a redirect to downgrade from HTTPS.
                        require(connection.url.protocol != "https" || resolved.startsWith("https://"))
                        connection.disconnect()
                        target = resolved
                    }
                    else -> throw IOException()
                }
            } catch (error: Exception) {
                // The connection is closed here only on failure. On success the caller owns it and
                // disconnects it after reading.
                connection.disconnect()
                throw error
            }
        }
        throw IOException()
    }

    @Suppress("DEPRECATION")
    private fun verify(file: File, declaredVersionCode: Int): Boolean {
        val application = getApplication<Application>()
        val packageManager = application.packageManager
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }
        val installed = packageManager.getPackageInfo(application.packageName, flags)
        val archive = packageManager.getPackageArchiveInfo(file.path, flags) ?: return false
        return UpdatePolicy.matches(
            application.packageName,
            PackageInfoCompat.getLongVersionCode(installed),
            verifySigners(installed),
            archive.packageName,
            PackageInfoCompat.getLongVersionCode(archive),
            verifySigners(archive),
            declaredVersionCode
        )
    }

    @Suppress("DEPRECATION")
    private fun verifySigners(packageInfo: PackageInfo): Set<String> = (
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.signingInfo?.apkContentsSigners
        } else {
            packageInfo.signatures
        } ?: emptyArray()
        ).map { it.toCharsString() }.toSet()

    override fun onCleared() {
        // Setting the flag stops the loop at its next check, and `shutdownNow` interrupts the
        // worker thread.
        cancel()
        worker.shutdownNow()
    }
}
