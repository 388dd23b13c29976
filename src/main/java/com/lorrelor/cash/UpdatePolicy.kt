/*
 * Holds the rules an update must pass: a size cap, allowed download URLs, and whether an archive
 * matches the installed app.
 */
package com.lorrelor.cash

import java.net.URI

object UpdatePolicy {
    /**
     * 128 shl 20 is 128 × 1,048,576 = 134,217,728 bytes.
     */
    const val MAX_BYTES = 128L shl 20

    // Accepts https only, or plain http in debug builds when it points at the same http server
    fun allows(url: String, server: String, debug: Boolean) = runCatching {
        // A malformed URL throws here, and getOrDefault turns that into false.
        val asset = URI(url)
        val api = URI(server)
        asset.host != null && asset.userInfo == null && asset.fragment == null && (
            asset.scheme == "https" || (debug && asset.scheme == "http" && api.scheme == "http" && asset.host == api.host && asset.port == api.port))
    }.getOrDefault(false)

    /**
     * Requires the same package and signer set, exactly the advertised version, and a newer
     * version; an empty installed signer set always fails.
     */
    fun matches(
        installedPackage: String, installedVersion: Long, installedSigners: Set<String>,
        archivePackage: String, archiveVersion: Long, archiveSigners: Set<String>,
        advertisedVersion: Int,
    ) = archivePackage == installedPackage && archiveVersion == advertisedVersion.toLong() &&
        archiveVersion > installedVersion && installedSigners.isNotEmpty() &&
        installedSigners == archiveSigners
}
