/*
 * Hosts every screen as a Fragment in one container and implements NativeHost so those screens can
 * navigate, sign in, request location, copy text and show messages through it. onCreate wires the
 * navigation buttons, the floating support layer, a fragment callback that binds account links,
 * the push hook and a remote settings fetch. The fetched snapshot is kept in settings, and
 * bindLinks reuses it. Each sign-in path, the Google redirect or a screen asking for login, ends
 * in signedIn, which stores the token and customer and runs any pending afterLogin action once.
 * Permission results come back through activity result launchers registered as fields.
 */
package com.lorrelor.cash

import android.Manifest
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * The app's one host activity: every screen is a Fragment in its container, and each reaches the
 * app through NativeHost.
 */
class MainActivity : AppCompatActivity(), NativeHost {
    /**
     * Lazy, so AppConfig is built on first use rather than at construction; apiClient is built
     * from it the same way.
     */
    override val appConfig by lazy { AppConfig(this) }
    override val apiClient by lazy { PhoneCashApiClient(appConfig) }
    /**
     * Set by signedIn and by a successful refreshAccountSilently, and cleared by signOut.
     */
    override var currentCustomer: CustomerProfile? = null

    private val app get() = application as PhoneCashApplication
    private lateinit var support: FloatingSupport
    /** Where a sign-in asked for by a screen returns to. */
    private var afterLogin: (() -> Unit)? = null
    /**
     * Callback waiting for a fix; deliverLocation clears it before calling it, so each request is
     * answered at most once.
     */
    private var onLocation: ((Double, Double) -> Unit)? = null
    /**
     * Registered as a field because result launchers must be registered before the activity is
     * started; a refusal shows the same message as a missing fix.
     */
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) deliverLocation() else showMessage(getString(R.string.location_denied))
    }
    /**
     * The grant result is ignored, and the push preference is resynced either way.
     */
    private val notificationPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        app.syncPushPreference()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Each navigation view id maps to the function that opens its screen.
        mapOf(R.id.navHome to ::openHome, R.id.navOrders to ::openOrders, R.id.navWallet to ::openWallet,
            R.id.navInbox to ::openInbox, R.id.navAccount to ::openAccount)
            .forEach { (id, open) -> findViewById<View>(id).setOnClickListener { open() } }
        // FloatingSupport gets the layer to draw in, openExternalUrl for its links and a lambda
        // that shows the support-unavailable message.
        support = FloatingSupport(findViewById<FrameLayout>(R.id.supportLayer), ::openExternalUrl) {
            showMessage(getString(R.string.support_unavailable))
        }
        // Binds links each time an AccountFragment view is created, covering settings that arrived
        // earlier; false leaves nested child fragments unobserved.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, saved: Bundle?) {
                if (f is AccountFragment) bindLinks(v)
            }
        }, false)
        // Only on a fresh start; after recreation the FragmentManager restores the existing stack.
        if (savedInstanceState == null) openHome()
        app.onPush = ::openPushDestination
        // The callback may run off the main thread, so it moves to the UI thread, and a null
        // snapshot is ignored.
        RemoteSettingsClient.fetch(appConfig.baseUrl) { snapshot -> runOnUiThread { snapshot?.let(::applySettings) } }
        refreshAccountSilently()
        // Consumes any destination already pending when the activity is created.
        openPushDestination()
        // The launching intent may carry the Google redirect; onNewIntent covers redirects that
        // arrive while the activity exists.
        handleGoogleRedirect(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleGoogleRedirect(intent)
    }

    override fun onDestroy() {
        // Bound function references compare equal for the same receiver and function, so the hook
        // is cleared only if it still points at this instance.
        if (app.onPush == ::openPushDestination) app.onPush = null
        super.onDestroy()
    }

    @Deprecated("Closes the support panel first.")
    override fun onBackPressed() {
        // The back press goes on to the default handling only when support.close() returns false.
        if (!support.close()) super.onBackPressed()
    }

    private var settings: AppSettingsSnapshot? = null

    private fun applySettings(snapshot: AppSettingsSnapshot) {
        settings = snapshot
        // Direction follows the snapshot flag and is set on the root view.
        findViewById<View>(R.id.hostRoot).layoutDirection = if (snapshot.rtl) View.LAYOUT_DIRECTION_RTL else View.LAYOUT_DIRECTION_LTR
        app.configure(snapshot.pushAppId)
        support.update(snapshot)
        // Account screens already showing when the snapshot arrives are bound here; later ones are
        // bound by the lifecycle callback.
        supportFragmentManager.fragments.filterIsInstance<AccountFragment>().forEach { it.view?.let(::bindLinks) }
        if (snapshot.hasUpdate) {
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.update_available)
                .setMessage(snapshot.updateDescription)
                .setPositiveButton(R.string.download_update) { _, _ -> openUpdates() }
                .setNegativeButton(R.string.later, null)
                .show()
        }
    }

    /** The contact, developed-by and author links from the remote settings, under the account. */
    private fun bindLinks(root: View) {
        // Until settings arrive nothing is bound, and the views keep their layout visibility.
        val links = settings ?: return
        mapOf(R.id.contactLink to links.contactPhone, R.id.developedByLink to links.developedBy, R.id.authorLink to links.author)
            .forEach { (id, link) ->
                root.findViewById<TextView>(id).apply {
                    visibility = if (link.isBlank()) View.GONE else View.VISIBLE
                    setOnClickListener {
                        // A value without "://" that SupportChannel.phone accepts opens its href.
                        // A value containing a scheme, or one phone returns null for, is opened
                        // unchanged.
                        openExternalUrl(SupportChannel.phone(link)?.href?.takeUnless { link.contains("://") } ?: link)
                    }
                }
            }
    }

    private fun openPushDestination() {
        // "update" and "inbox" open those screens. Any other value, including null, refreshes the
        // inbox when it is current and otherwise refreshes the account quietly.
        when (app.consumeDestination()) {
            "update" -> openUpdates()
            "inbox" -> openInbox()
            else -> (current() as? InboxFragment)?.refresh() ?: refreshAccountSilently()
        }
    }

    private fun current() = supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    /**
     * Each screen is pushed onto the back stack, so back returns to the previous one.
     */
    private fun show(fragment: Fragment, title: CharSequence = getString(R.string.app_name)) {
        setTitle(title)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragmentContainer, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun openHome() {
        // Pops the whole stack; home is added without a back stack entry, so back from home leaves
        // the activity.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, HomeFragment()).commit()
    }

    override fun openAdvertise() = show(AdvertiseFragment())
    /**
     * When an UpdateFragment is already current, refresh is called instead of stacking a second
     * copy; account and inbox behave the same way.
     */
    override fun openUpdates() = (current() as? UpdateFragment)?.refresh() ?: show(UpdateFragment())
    override fun openCatalog(service: String, title: String) = show(CatalogFragment.newInstance(service), title)
    override fun openProductDetail(slug: String, title: String) = show(ProductDetailFragment.newInstance(slug), title)
    override fun openWifi() = show(WifiFragment())
    override fun openWifiVendor() = show(WifiVendorFragment())
    override fun openOrders() = show(OrdersFragment())
    override fun openMobileTopup() = show(MobileTopupFragment())
    override fun openOrderReceipt(order: OrderItemSummary) = show(OrderReceiptFragment.newInstance(order))
    override fun openAccount() = (current() as? AccountFragment)?.refreshProfile() ?: show(AccountFragment())
    override fun openWallet() = show(WalletFragment())
    override fun openVirtualNumbers() = show(VirtualNumbersFragment())
    override fun openInbox() = (current() as? InboxFragment)?.refresh() ?: show(InboxFragment())

    override fun setUnread(count: Int) {
        // For example, a count of 3 shows the inbox label followed by " (3)"; zero or less shows
        // the bare label.
        findViewById<TextView>(R.id.navInbox).text =
            if (count > 0) "${getString(R.string.nav_inbox)} ($count)" else getString(R.string.nav_inbox)
    }

    override fun requestLocation(onLocation: (Double, Double) -> Unit) {
        this.onLocation = onLocation
        // With the permission already granted the fix is delivered at once; otherwise the launcher
        // result decides.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            deliverLocation()
        } else {
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    @Suppress("MissingPermission")
    private fun deliverLocation() {
        val callback = onLocation ?: return
        onLocation = null
        val manager = getSystemService(LOCATION_SERVICE) as LocationManager
        // Tries the GPS last-known fix, then the network one; a provider that throws counts as
        // having no fix.
        val location = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstNotNullOfOrNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
        if (location == null) showMessage(getString(R.string.location_denied))
        else callback(location.latitude, location.longitude)
    }

    override fun startGoogleLogin() = openExternalUrl(GoogleLogin.start(appConfig).toString())

    private fun handleGoogleRedirect(intent: Intent?) {
        // Stops quietly when there is no data URI, no stored verifier, or validate rejects the
        // URI.
        val uri = intent?.data ?: return
        val verifier = appConfig.googleVerifier ?: return
        val code = GoogleLogin.validate(uri, verifier) ?: return
        // Clears the data so a later pass over the same intent, such as after recreation, does not
        // exchange the code twice.
        intent.data = null
        setLoading(true)
        apiClient.loginGoogle(code, verifier) { result ->
            setLoading(false)
            when (result) {
                is ApiResult.Success -> signedIn(result.data)
                is ApiResult.Error -> showMessage(result.message)
            }
        }
    }

    override fun loginForInbox() {
        afterLogin = ::openInbox
        openAccount()
    }

    override fun loginForService() {
        // Captures the current screen's class before openAccount replaces it. After login the user
        // returns to top-up or virtual numbers, and to home otherwise.
        val screen = current()?.javaClass
        afterLogin = {
            when (screen) {
                MobileTopupFragment::class.java -> openMobileTopup()
                VirtualNumbersFragment::class.java -> openVirtualNumbers()
                else -> openHome()
            }
        }
        openAccount()
    }

    override fun refreshAccountSilently(onDone: (() -> Unit)?) {
        // When logged out, onDone runs at once and no request is made.
        if (!appConfig.isLoggedIn) {
            onDone?.invoke()
            return
        }
        apiClient.fetchAccount { result ->
            when {
                result is ApiResult.Success -> {
                    currentCustomer = result.data
                    setUnread(result.data.unread)
                    app.identify(result.data.pushId)
                }
                // A 401 signs out; other errors leave the state as it is, and onDone runs in every
                // case.
                result is ApiResult.Error && result.statusCode == 401 -> signOut()
            }
            onDone?.invoke()
        }
    }

    override fun signedIn(session: Pair<String, CustomerProfile>) {
        appConfig.authToken = session.first
        currentCustomer = session.second
        setUnread(session.second.unread)
        app.identify(session.second.pushId)
        // A pending action is cleared before it runs, so it fires once; with none pending, an open
        // account screen reloads its profile.
        afterLogin?.also { afterLogin = null }?.invoke() ?: (current() as? AccountFragment)?.refreshProfile()
    }

    override fun signOut() {
        // Clears the stored session and the badge; openHome then drops the whole back stack.
        appConfig.logout()
        currentCustomer = null
        setUnread(0)
        app.identify("")
        openHome()
    }

    override fun bindPushPreference(root: View) {
        val toggle = root.findViewById<CompoundButton>(R.id.pushSwitch) ?: return
        // Detaching the listener first keeps the programmatic isChecked change from writing the
        // preference back.
        toggle.setOnCheckedChangeListener(null)
        toggle.isChecked = app.pushState == PushState.ENABLED
        toggle.setOnCheckedChangeListener { _, checked ->
            appConfig.pushEnabled = checked
            // The POST_NOTIFICATIONS runtime permission exists only from Android 13 (TIRAMISU);
            // its result resyncs the preference again.
            if (checked && app.pushState == PushState.NEEDS_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            app.syncPushPreference()
        }
    }

    override fun copyToClipboard(text: String) {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text))
        showMessage(getString(R.string.copied))
    }

    override fun openExternalUrl(url: String) {
        // When no activity can open the URI, the URL text itself is shown as a toast.
        runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            .onFailure { showMessage(url) }
    }

    override fun setLoading(loading: Boolean) {
        findViewById<View>(R.id.hostLoading).visibility = if (loading) View.VISIBLE else View.GONE
    }

    override fun showMessage(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
