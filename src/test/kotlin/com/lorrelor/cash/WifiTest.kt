/*
 * Covers buying a Wi-Fi card. The first test fakes a GPS position near a network, picks the first
 * package from the dialog, and expects the receipt to show the card credentials and the price
 * taken from the wallet. The other tests check that leaving while networks load clears the loading
 * bar, that a denied location permission is reported by toast, and that a guest who picks a
 * package lands on the account screen.
 */
package com.lorrelor.cash

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class WifiTest : AppTest() {
    private fun openWifi(): RecyclerView {
        screen<HomeFragment>()
        click(R.id.homeTileWifi)
        screen<WifiFragment>()
        return view(R.id.wifiRecycler)
    }

    /**
     * Waits until the recycler has bound a holder for row 0, so the click lands on a real network
     * row rather than a missing one.
     */
    private fun firstRow(list: RecyclerView) = waitFor("networks") { list.findViewHolderForAdapterPosition(0) }.itemView

    private fun pickFirstPackage() {
        val packages = dialog()
        // The package dialog can open before its items exist, so the click waits for its list view
        // to hold at least one row.
        waitFor("packages") { packages.listView?.takeIf { it.count > 0 } }.performItemClick(null, 0, 0)
        settle()
    }

    @Test
    fun aCardIsBoughtFromANetworkNearTheUser() {
        launch()
        signIn()
        activity.openHome()
        val list = openWifi()
        // The permission and the last known GPS fix are both in place before the nearby button is
        // clicked. The wait below then expects the first row to show a distance ending in كم.
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 33.51; longitude = 36.28 }
        val locations = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here)
        click(R.id.wifiNearbyBtn)
        waitFor("distance") { list.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<TextView>(R.id.itemWifiDistance)?.text?.toString()?.takeIf { it.endsWith("كم") } }
        firstRow(list).performClick()
        pickFirstPackage()
        screen<OrderReceiptFragment>()
        waitFor("card") { text(R.id.wifiCardCredentialsText).takeIf { it.contains("user1") } }
        assertEquals(BigDecimal("49.50"), server.customer("demo@phonecash.test").wallets["USD"])
    }

    @Test
    fun leavingBeforeTheNetworksArriveClearsTheLoadingBar() {
        launch()
        leaveWhileLoading { activity.openWifi() }
    }

    @Test
    fun aRefusedLocationPermissionIsReported() {
        launch()
        openWifi()
        click(R.id.wifiNearbyBtn)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0])
        // Denies the last permission request by calling the activity's result callback directly
        // with that request's own code and permissions.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        settle()
        assertEquals(activity.getString(R.string.location_denied), toast())
    }

    @Test
    fun guestsPickingAPackageAreSentToSignIn() {
        launch()
        val list = openWifi()
        firstRow(list).performClick()
        pickFirstPackage()
        screen<AccountFragment>()
        assertEquals("يرجى تسجيل الدخول لإتمام الشراء", toast())
    }
}
