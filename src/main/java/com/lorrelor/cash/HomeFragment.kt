package com.lorrelor.cash

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton

/**
 * Home screen that shows the signed-in customer's summary or a guest welcome, a grid of service
 * tiles that hand navigation to the host activity, and one promoted ad with a collapsible badge;
 * pull-to-refresh reloads both the ad and the account.
 */
class HomeFragment : Fragment() {

    /**
     * Ad currently shown; the card's click handler reads this at click time, so after a refresh it
     * opens the newest ad's link.
     */
    private var activeAd: StorefrontAdBanner? = null
    /**
     * Whether the user has toggled the badge to its long text; the delayed collapse checks it
     * before shortening the text.
     */
    private var adBadgeExpanded: Boolean = false

    /**
     * Looked up on every access, so it is null when the fragment is detached or the activity is
     * not a NativeHost; every caller then skips its work through ?. or an early return.
     */
    private val host: NativeHost?
        get() = activity as? NativeHost

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val swipe: SwipeRefreshLayout = view.findViewById(R.id.homeSwipe)
        // The ad reload and the silent account refresh run side by side; only the account callback
        // stops the spinner, so the ad fetch never clears it.
        swipe.setOnRefreshListener {
            loadAds(view)
            host?.refreshAccountSilently {
                swipe.isRefreshing = false
                // The callback may arrive after the fragment left its activity; binding is skipped
                // then, but the spinner is still stopped.
                if (isAdded) {
                    bindAccountSummary(view)
                }
            }
        }

        view.findViewById<View>(R.id.homeTileTopup).setOnClickListener {
            host?.openMobileTopup()
        }
        view.findViewById<View>(R.id.homeTileSubscriptions).setOnClickListener {
            host?.openCatalog("subscriptions", getString(R.string.svc_subscriptions))
        }
        view.findViewById<View>(R.id.homeTileNumbers).setOnClickListener {
            host?.openVirtualNumbers()
        }
        view.findViewById<View>(R.id.homeTileWifi).setOnClickListener {
            host?.openWifi()
        }
        view.findViewById<View>(R.id.homeTilePubg).setOnClickListener {
            host?.openCatalog("pubg-uc", getString(R.string.svc_pubg))
        }
        view.findViewById<View>(R.id.homeTileTelegram).setOnClickListener {
            host?.openCatalog("telegram", getString(R.string.svc_telegram))
        }
        view.findViewById<View>(R.id.homeTileEsim).setOnClickListener {
            host?.openCatalog("esim", getString(R.string.svc_esim))
        }
        view.findViewById<View>(R.id.homeTileAdvertise).setOnClickListener {
            host?.openAdvertise()
        }
        view.findViewById<MaterialButton>(R.id.homeWifiVendorBtn).setOnClickListener {
            host?.openWifiVendor()
        }

        // Binds from cached account state first so the screen fills at once, before any network
        // refresh.
        bindAccountSummary(view)
        loadAds(view)

        // A refresh on open is made only for logged-in users; guests keep the welcome text without
        // a network call.
        if (host?.appConfig?.isLoggedIn == true) {
            host?.refreshAccountSilently {
                if (isAdded) {
                    bindAccountSummary(view)
                }
            }
        }
    }

    private fun loadAds(view: View) {
        val h = host ?: return
        h.apiClient.fetchPublicAds("home") { res ->
            if (!isAdded) return@fetchPublicAds
            if (res is ApiResult.Success) {
                // Only the first ad is used; an empty list or any non-success result leaves the
                // card as it was.
                val ad = res.data.firstOrNull() ?: return@fetchPublicAds
                activeAd = ad
                val adCard = view.findViewById<View>(R.id.homeAdCard)
                val adBadge = view.findViewById<TextView>(R.id.homeAdBadge)
                val adImage = view.findViewById<ImageView>(R.id.homeAdImage)
                view.findViewById<TextView>(R.id.homeAdTitle).text = ad.title
                view.findViewById<TextView>(R.id.homeAdSubtitle).apply {
                    text = ad.subtitle
                    visibility = if (ad.subtitle.isNotBlank()) View.VISIBLE else View.GONE
                }
                adCard.visibility = View.VISIBLE

                // Badge starts expanded and collapses after a short delay unless the user toggled it
                adBadgeExpanded = false
                adBadge.text = "ⓘ إعلان فون كاش"
                adBadge.postDelayed({
                    if (isAdded && !adBadgeExpanded) {
                        adBadge.text = "ⓘ إعلان"
                    }
                }, 2200)
                adBadge.setOnClickListener {
                    adBadgeExpanded = !adBadgeExpanded
                    adBadge.text = if (adBadgeExpanded) {
                        "ⓘ إعلان فون كاش"
                    } else {
                        "ⓘ إعلان"
                    }
                }

                val imageUrl = ad.imageUrl
                // The image view is hidden, then made visible only once a non-null bitmap arrives,
                // so an ad without a URL or with a failed download shows text only.
                adImage.visibility = View.GONE
                if (!imageUrl.isNullOrBlank()) {
                    h.apiClient.fetchBitmap(imageUrl) { bmp: Bitmap? ->
                        if (!isAdded || bmp == null) return@fetchBitmap
                        adImage.setImageBitmap(bmp)
                        adImage.visibility = View.VISIBLE
                    }
                }
                adCard.setOnClickListener {
                    activeAd?.linkUrl?.takeIf { it.isNotBlank() }?.let { h.openExternalUrl(it) }
                }
                // An impression is recorded each time an ad is bound, so every pull-to-refresh
                // that returns an ad records another.
                h.apiClient.recordAdImpression(ad.id)
            }
        }
    }

    private fun bindAccountSummary(view: View) {
        val h = host ?: return
        val customer = h.currentCustomer
        val hero = view.findViewById<TextView>(R.id.homeHeroTitle)
        val heroSub = view.findViewById<TextView>(R.id.homeHeroSubtitle)
        val stats = view.findViewById<View>(R.id.homeWalletStats)
        val usd = view.findViewById<TextView>(R.id.homeUsdText)
        val syp = view.findViewById<TextView>(R.id.homeSypText)
        val primary = view.findViewById<MaterialButton>(R.id.homePrimaryBtn)
        val secondary = view.findViewById<MaterialButton>(R.id.homeSecondaryBtn)
        val wifiVendor = view.findViewById<MaterialButton>(R.id.homeWifiVendorBtn)

        // Both a cached customer and the logged-in flag are needed; if either is missing the guest
        // layout is shown.
        if (customer != null && h.appConfig.isLoggedIn) {
            hero.text = "مرحباً ${customer.name}"
            val tierLine = buildString {
                append("الفئة: ")
                append(customer.tier)
                // The number is appended only when present, e.g. tier Gold with number 42 gives
                // "Gold · #42" after the label.
                val num = customer.customerNumber
                if (num != null) {
                    append(" · #").append(num)
                }
            }
            heroSub.text = tierLine
            stats.visibility = View.VISIBLE
            // The first $ is a literal dollar sign before the template, so an amount of 12.5
            // renders as $12.5 USD.
            usd.text = "$${customer.usdAvailable} USD"
            syp.text = "${customer.sypBalance} SYP"
            primary.text = getString(R.string.action_topup_wallet)
            primary.setOnClickListener { h.openWallet() }
            secondary.text = getString(R.string.nav_orders)
            secondary.setOnClickListener { h.openOrders() }
            // Only wifi owners see the vendor button; its click handler is set once in
            // onViewCreated, so only its visibility changes here.
            wifiVendor.visibility = if (customer.isWifiOwner) View.VISIBLE else View.GONE
        } else {
            hero.text = "أهلاً بك في فون كاش"
            heroSub.text = "شحن أرصدة، اشتراكات رقمية، أرقام تفعيل SMS وبطاقات واي فاي بضغطة واحدة."
            stats.visibility = View.GONE
            primary.text = getString(R.string.wallet_sign_in)
            primary.setOnClickListener { h.openAccount() }
            secondary.text = getString(R.string.svc_topup)
            secondary.setOnClickListener { h.openMobileTopup() }
            wifiVendor.visibility = View.GONE
        }
    }
}
