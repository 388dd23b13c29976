/*
 * Holds app-wide settings with a default for every field, so a snapshot can be built from partial
 * data; hasUpdate combines the update flag with the version code.
 */
package com.lorrelor.cash

data class AppSettingsSnapshot(
    val rtl: Boolean = true,
    val maintenance: Boolean = false,
    val firstOpenLogin: Boolean = false,
    val googleLogin: Boolean = false,
    val pushAppId: String = "",
    val updateEnabled: Boolean = false,
    val updateVersionCode: Int = 0,
    val updateDescription: String = "",
    val updateLink: String = "",
    val updateVersionName: String = "",
    val updateBytes: Long = 0L,
    val updateSha256: String = "",
    val supportUrl: String = "",
    val supportChannels: List<SupportChannel> = emptyList(),
    val contactPhone: String = "",
    val author: String = "",
    val developedBy: String = "",
    val apiDocsUrl: String = "",
) {
    /**
     * True only when enabled and the code exceeds the installed one, so over version code 5, 6
     * qualifies while 5 does not.
     */
    val hasUpdate: Boolean get() = updateEnabled && updateVersionCode > BuildConfig.VERSION_CODE
}
