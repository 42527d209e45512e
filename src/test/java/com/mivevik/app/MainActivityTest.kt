/*
 * Drives MainActivity through the WebView's clients, as the WebView itself would, and checks what
 * the app does in reply: offline screen and retry, deep-link routing, which bars, tab and
 * orientation each portal page gets, when pull-to-refresh is allowed, which links leave the app,
 * back handling around payment gateways, file picking, downloads, user agent and the resume event.
 * Most tests start through launch(), which marks the device online and notifications granted
 * first; the one that must begin offline builds the activity itself. The URL last loaded is read
 * through loaded and evaluated scripts through scripts.
 */
package com.mivevik.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val portal = PortalStandIn()

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both read as false.
     */
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun startShowsOfflineUntilRetryOrNetworkReturns() {
        // Built without launch(), so the app is not yet marked online and notifications are not
        // granted: the offline view shows, nothing loads, and POST_NOTIFICATIONS is requested.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(a.shown(R.id.offlineView)); assertNull(a.loaded)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).lastRequestedPermission.requestedPermissions.single())
        val cm = a.getSystemService(ConnectivityManager::class.java)
        StartApp.online()
        // Once online, a network callback's onAvailable loads the portal home and swaps the
        // offline view for the WebView.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        assertEquals(PORTAL, a.loaded)
        assertFalse(a.shown(R.id.offlineView)); assertTrue(a.shown(R.id.webView))

        // Empty capabilities make the active network count as offline, so retry shows the offline
        // view again until StartApp.online() is called.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance())
        a.findViewById<View>(R.id.retryBtn).performClick()
        assertTrue(a.shown(R.id.offlineView))
        StartApp.online()
        a.findViewById<View>(R.id.retryBtn).performClick()
        assertFalse(a.shown(R.id.offlineView)); assertTrue(a.shown(R.id.webView))
        // A main-frame load error (request() marks every request as main frame) falls back to the
        // offline view and hides the WebView.
        shadowOf(a.web).webViewClient.onReceivedError(a.web, request(PORTAL), null)
        assertTrue(a.shown(R.id.offlineView)); assertFalse(a.shown(R.id.webView))
    }

    @Test
    fun deepLinksOpenPortalPagesAndAuthRedeem() {
        assertEquals(PORTAL, launch().get().loaded)
        assertEquals("${PORTAL}wallet/?tab=1", launch("${PORTAL}wallet/?tab=1").get().loaded)
        val c = launch("play2n://auth/TOKEN1")
        assertEquals("${PORTAL}oauth/redeem/TOKEN1/", c.get().loaded)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("${PORTAL}games/")))
        assertEquals("${PORTAL}games/", c.get().loaded)
        c.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://elsewhere.example/mobile-portal/")))
        assertEquals(PORTAL, c.get().loaded)
    }

    @Test
    fun pageChromeFollowsPageAndButtonsLoadTheirPages() {
        val a = launch().get()
        val client = shadowOf(a.web).webViewClient
        // Dashboard shows both bars in portrait; login and chess hide them and stay portrait,
        // while 8-ball-pool turns to sensor landscape.
        client.onPageFinished(a.web, "${PORTAL}dashboard/")
        assertTrue(a.shown(R.id.topBar)); assertTrue(a.shown(R.id.bottomNav))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        for (page in listOf("login/", "game/chess/")) {
            client.onPageFinished(a.web, PORTAL + page)
            assertFalse(page, a.shown(R.id.topBar)); assertFalse(page, a.shown(R.id.bottomNav))
            assertEquals(page, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
        }
        client.onPageFinished(a.web, "${PORTAL}game/8-ball-pool/")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)

        // The Play tab and the balance pill both load wallet/, and the Profile tab and the avatar
        // both load profile/.
        val targets = mapOf(R.id.tabHome to "dashboard/", R.id.tabGames to "games/", R.id.tabPlay to "wallet/",
            R.id.tabTourneys to "tournaments/", R.id.tabSupport to "support/", R.id.tabProfile to "profile/",
            R.id.balancePill to "wallet/", R.id.bellWrap to "notifications/", R.id.avatarBtn to "profile/")
        for ((id, page) in targets) {
            a.findViewById<View>(id).performClick()
            assertEquals(PORTAL + page, a.loaded)
        }
        // The last click, on the avatar, leaves Profile as the only orange tab.
        assertEquals(listOf(R.id.tabProfile), activeTabs(a))
    }

    /**
     * Returns the tabs whose label, the second child, is orange, and fails if any label is neither
     * orange nor muted.
     */
    private fun activeTabs(a: MainActivity) =
        listOf(R.id.tabHome, R.id.tabGames, R.id.tabPlay, R.id.tabTourneys, R.id.tabSupport, R.id.tabProfile).filter {
            val label = a.findViewById<LinearLayout>(it).getChildAt(1) as TextView
            val colour = label.currentTextColor
            assertTrue(colour == a.getColor(R.color.play2n_orange) || colour == a.getColor(R.color.play2n_text_muted))
            colour == a.getColor(R.color.play2n_orange)
        }

    @Test
    fun activeTabAndPullToRefreshFollowTheUrl() {
        val a = launch().get()
        val client = shadowOf(a.web).webViewClient
        // Subpages light their section's tab: tournaments/5/ lights Tourneys, transactions/ lights
        // Play, match/3/ lights Games.
        val tabs = mapOf(PORTAL to R.id.tabHome, "tournaments/5/" to R.id.tabTourneys, "transactions/" to R.id.tabPlay,
            "match/3/" to R.id.tabGames, "support/faq/" to R.id.tabSupport, "profile/edit/" to R.id.tabProfile)
        for ((page, tab) in tabs) {
            client.onPageFinished(a.web, if (page == PORTAL) page else PORTAL + page)
            assertEquals(page, listOf(tab), activeTabs(a))
        }
        client.onPageFinished(a.web, "${PORTAL}notifications/")
        // notifications/ belongs to no tab, so none is lit.
        assertEquals(emptyList<Int>(), activeTabs(a))

        val swipe = a.findViewById<View>(R.id.swipeRefresh)
        // Pull-to-refresh is turned off as soon as an auth, verify, OAuth or game page starts, and
        // back on for other pages such as the wallet.
        for (page in listOf("register/", "forgot-password/", "two-factor/", "verify/", "oauth/x/", "game/ludo/")) {
            client.onPageStarted(a.web, PORTAL + page, null)
            assertFalse(page, swipe.isEnabled)
        }
        client.onPageStarted(a.web, "${PORTAL}wallet/", null)
        assertTrue(swipe.isEnabled)
    }

    @Test
    fun linkPolicyKeepsPortalGoogleAndGatewaysInsideAndSendsTheRestOut() {
        val a = launch().get()
        val client = shadowOf(a.web).webViewClient
        assertTrue(client.shouldOverrideUrlLoading(a.web, request("play2n://auth/T9")))
        assertEquals("${PORTAL}oauth/redeem/T9/", a.loaded)
        // mailto, sms, tel and other hosts are overridden and handed to the system as ACTION_VIEW
        // with the same URL.
        for (url in listOf("mailto:help@portal.example", "sms:123", "tel:123", "https://elsewhere.example/")) {
            assertTrue(url, client.shouldOverrideUrlLoading(a.web, request(url)))
            val out = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, out.action); assertEquals(url, out.dataString)
        }
        // The portal, Google accounts, the payment gateways and about:blank stay in the WebView:
        // false is returned and no activity is started.
        for (url in listOf("${PORTAL}games/", "https://accounts.google.com/o/oauth2/auth", "https://checkout.paystack.com/x",
                "https://seerbitapi.com/pay", "https://webpay.interswitchng.com/", "about:blank")) {
            assertFalse(url, client.shouldOverrideUrlLoading(a.web, request(url)))
            assertNull(url, shadowOf(a).nextStartedActivity)
        }
    }

    @Test
    fun paymentGatewaysReturnToWalletElsewhereBackGoesBack() {
        val a = launch().get()
        val client = shadowOf(a.web).webViewClient
        client.onPageFinished(a.web, "${PORTAL}wallet/")
        // A portal page gets no __p2n_back script; a gateway page does, with WALLET set to the
        // portal's wallet URL.
        assertFalse(a.scripts.any { "__p2n_back" in it })
        client.onPageFinished(a.web, "https://checkout.paystack.com/x")
        assertTrue(a.scripts.last().contains("var WALLET = \"${PORTAL}wallet/\";"))

        a.web.loadUrl("https://checkout.paystack.com/x")
        // Back on a gateway page returns to the wallet instead of going back through the gateway's
        // history.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals("${PORTAL}wallet/", a.loaded)
        a.web.loadUrl("https://pay.seerbit.example/x")
        // A gateway closing its window also lands on the wallet.
        shadowOf(a.web).webChromeClient.onCloseWindow(a.web)
        assertEquals("${PORTAL}wallet/", a.loaded)

        a.web.loadUrl("${PORTAL}games/")
        shadowOf(a.web).setCanGoBack(true)
        // On a portal page with history, back calls goBack once and keeps the activity; with no
        // history it finishes.
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(a.web).goBackInvocations); assertFalse(a.isFinishing)
        shadowOf(a.web).setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(a.isFinishing)
    }

    @Test
    fun fileChooserHandsPickedFileBackAndDownloadsAreEnqueued() {
        val a = launch().get()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle(): CharSequence? = null
            override fun getFilenameHint(): String? = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        var picked: Array<Uri>? = null
        // Returning true takes ownership of the callback; the picked Uri comes back through
        // FileChooserResultParser, which turns RESULT_OK data into a one-element array.
        assertTrue(shadowOf(a.web).webChromeClient.onShowFileChooser(a.web, { picked = it }, params))
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        val file = Uri.parse("content://media/external/images/1")
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), picked)

        shadowOf(a.web).downloadListener.onDownloadStart("${PORTAL}statements/1.pdf", "ua",
            "attachment; filename=statement.pdf", "application/pdf", 100)
        val dm = shadowOf(a.getSystemService(DownloadManager::class.java))
        assertEquals(1, dm.requestCount)
    }

    @Test
    fun googleSignInGetsChromeUserAgentOtherPagesTheAppsOwn() {
        val a = launch().get()
        val appUa = a.web.settings.userAgentString
        // The app's own user agent is the WebView default with the "; wv" marker removed.
        assertEquals(WebView(a).settings.userAgentString.replace("; wv)", ")"), appUa)
        val client = shadowOf(a.web).webViewClient
        client.onPageStarted(a.web, "https://accounts.google.com/signin", null)
        // Google's sign-in pages get a desktop-Chrome-like Android user agent, and the next portal
        // page restores the app's own.
        assertTrue(a.web.settings.userAgentString.startsWith("Mozilla/5.0 (Linux; Android 13; Pixel 7)"))
        client.onPageStarted(a.web, "${PORTAL}dashboard/", null)
        assertEquals(appUa, a.web.settings.userAgentString)
    }

    @Test
    fun resumeTellsThePage() {
        val c = launch()
        c.pause().resume()
        // The resume event is the last script after a pause and resume.
        assertEquals("window.dispatchEvent(new CustomEvent('play2n:resume'));", c.get().scripts.last())
    }
}
