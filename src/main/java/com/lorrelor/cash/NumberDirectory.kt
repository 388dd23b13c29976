/*
 * Loads virtual-number country and service lists in two deliveries. The first answer is local,
 * built from a gzip cache in no-backup storage or, when that cache is empty, from packaged TSV
 * assets. If the cache is stale or a refresh is forced, a second answer follows from the server,
 * and that server data is written back to the cache. File work runs on one shared single-thread
 * executor, and every callback is posted to the main thread.
 */
package com.lorrelor.cash

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AtomicFile
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/** Stale-while-refresh local cache plus a packaged baseline for numbers. */
class NumberDirectory(
    context: Context,
    private val api: PhoneCashApiClient,
) {
    /**
     * localOnly is true when the services shown did not come from the server; refreshing tells the
     * caller whether a second delivery will follow.
     */
    data class Result(
        val countries: List<CatalogPair>,
        val services: List<CatalogPair>,
        val localOnly: Boolean,
        val refreshing: Boolean,
    )

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val folder = File(app.noBackupFilesDir, "numbers-v1")

    fun load(server: String, country: String?, force: Boolean = false, deliver: (Result) -> Unit) {
        // Invalid arguments throw IllegalArgumentException on the caller's thread, before any
        // background work is queued.
        require(server in setOf("auto", "1", "2", "3"))
        require(country == null || NumberCatalog.validId(country))
        io.execute {
            val bundledCountries = bundled("countries").filter { server == "auto" || server in it.servers }
            val countriesFile = File(folder, "countries-$server.gz")
            val servicesFile = country?.let { File(folder, "services-$server-$it.gz") }
            // A missing, unreadable or empty cache file falls back to the bundled countries,
            // filtered to the requested server.
            val countries = read(countriesFile).takeUnless(List<*>::isEmpty) ?: bundledCountries
            val cachedServices = servicesFile?.let(::read).orEmpty()
            val selected = countries.firstOrNull { it.id == country }
            val offlineServices = cachedServices.ifEmpty {
                selected?.let { NumberCatalog.resolve(server, it, bundled("services")) }.orEmpty()
            }
            // The services file's age decides freshness whenever a country is given. lastModified
            // is 0 for a missing file, which makes it stale.
            val stamp = (servicesFile ?: countriesFile).lastModified()
            val age = System.currentTimeMillis() - stamp
            // Cached data counts as fresh for six hours.
            val fresh = stamp > 0 && age in 0L until 21_600_000L &&
                (country == null || cachedServices.isNotEmpty())
            // Example: a file written 7 hours ago has age 25,200,000 ms, outside the window, so a
            // refresh starts. A future timestamp gives a negative age and counts as stale too.
            val refreshing = force || !fresh
            val first = Result(countries, offlineServices, localOnly = true, refreshing = refreshing)
            main.post { deliver(first) }
            if (!refreshing) return@execute

            api.fetchVirtualNumberCatalog(server, country) { outcome ->
                io.execute {
                    val remote = (outcome as? ApiResult.Success)?.data
                    // When the call fails or returns no countries, the local result is
                    // re-delivered with refreshing cleared.
                    if (remote == null || remote.first.isEmpty()) {
                        main.post { deliver(first.copy(refreshing = false)) }
                        return@execute
                    }
                    val bundledById = bundledCountries.associateBy { it.id }
                    // Duplicate ids keep their first row, and each row is enriched with the
                    // bundled row of the same id.
                    val liveCountries = remote.first.distinctBy { it.id }
                        .map { NumberCatalog.enrich(it, bundledById[it.id]) }
                    // Services are kept only if the requested country is in the live list.
                    val liveServices = remote.second.takeIf { country != null && liveCountries.any { item -> item.id == country } }
                        .orEmpty()
                    write(countriesFile, liveCountries)
                    if (servicesFile != null && liveServices.isNotEmpty()) write(servicesFile, liveServices)
                    // If the country is live but the server sent no services, the offline services
                    // are delivered instead and marked localOnly.
                    val success = country != null && liveServices.isEmpty() && liveCountries.any { it.id == country }
                    main.post { deliver(Result(liveCountries, if (success) offlineServices else liveServices, success, false)) }
                }
            }
        }
    }

    /**
     * The map is unsynchronized but is only touched inside io tasks, and parsed assets are reused
     * for the process lifetime.
     */
    private fun bundled(name: String): List<CatalogPair> = packaged.getOrPut(name) {
        app.assets.open("numbers/$name.tsv").bufferedReader().useLines { lines ->
            lines.mapNotNull(NumberCatalog::row).toList()
        }
    }

    /**
     * Any failure, including a missing file, yields an empty list, which callers treat as no
     * cache.
     */
    private fun read(file: File): List<CatalogPair> = runCatching {
        GZIPInputStream(AtomicFile(file).openRead()).bufferedReader().useLines { lines ->
            lines.mapNotNull(NumberCatalog::row).toList()
        }
    }.getOrDefault(emptyList())

    private fun write(file: File, rows: List<CatalogPair>) {
        // An empty list never overwrites an existing cache.
        if (rows.isEmpty()) return
        folder.mkdirs()
        val atomic = AtomicFile(file)
        val stream = runCatching { atomic.startWrite() }.getOrNull() ?: return
        try {
            val gzip = GZIPOutputStream(stream)
            val writer = gzip.bufferedWriter()
            rows.forEach { pair -> writer.append(NumberCatalog.encode(pair)).append('\n') }
            writer.flush()
            // The gzip trailer must be flushed before finishWrite commits the file, or the cached
            // file would be truncated.
            gzip.finish()
            atomic.finishWrite(stream)
            gzip.close()
        } catch (_: Exception) {
            // failWrite discards the partial file, leaving the previous cache intact.
            atomic.failWrite(stream)
        }
    }

    companion object {
        /**
         * One thread serializes all cache reads and writes and all access to the packaged map.
         */
        private val io: ExecutorService = Executors.newSingleThreadExecutor()
        private val packaged = mutableMapOf<String, List<CatalogPair>>()
    }
}
