/*
 * Declares what a screen can call on its host: shared config, an API client and a current customer
 * that any caller may read or replace. It also covers navigation to each section, sign-in and
 * sign-out, location, clipboard, links, loading state and messages. Results come back through
 * callbacks, as in requestLocation, not through return values.
 */
package com.lorrelor.cash

import android.view.View

internal interface NativeHost {
    val appConfig: AppConfig
    val apiClient: PhoneCashApiClient
    var currentCustomer: CustomerProfile?
    fun openHome()
    fun openAdvertise()
    fun requestLocation(onLocation: (Double, Double) -> Unit)
    fun openUpdates()
    fun openCatalog(service: String, title: String)
    fun openProductDetail(slug: String, title: String)
    fun openWifi()
    fun openWifiVendor()
    fun openOrders()
    fun openMobileTopup()
    fun openOrderReceipt(order: OrderItemSummary)
    fun openAccount()
    fun openWallet()
    fun openVirtualNumbers()
    fun openInbox()
    fun setUnread(count: Int)
    fun startGoogleLogin()
    fun loginForInbox()
    fun loginForService()
    fun refreshAccountSilently(onDone: (() -> Unit)? = null)
    fun signedIn(session: Pair<String, CustomerProfile>)
    fun signOut()
    fun bindPushPreference(root: View)
    fun copyToClipboard(text: String)
    fun openExternalUrl(url: String)
    fun setLoading(loading: Boolean)
    fun showMessage(message: String)
}
