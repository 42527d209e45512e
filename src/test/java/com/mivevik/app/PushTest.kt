/*
 * Checks Play2NMessagingService's notifications, push token registration and SecureStore. post
 * clears all notifications, feeds a data message built from the given pairs into onMessageReceived
 * and returns the single notification posted. Token tests sign in by setting session and CSRF
 * cookies for the portal, then wait until portal.registered lists the token.
 */
package com.mivevik.app

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.webkit.CookieManager
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val portal = PortalStandIn()

    /**
     * A getter, so each read goes back to RuntimeEnvironment for the current test's application.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so the service is set up once per test, on first use.
     */
    private val service by lazy { Robolectric.setupService(Play2NMessagingService::class.java) }

    private fun post(vararg fields: Pair<String, String>): Notification {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Clearing first lets single() see only this message's notification, and fail if none or
        // several are posted.
        nm.cancelAll()
        service.onMessageReceived(RemoteMessage(Bundle().apply { fields.forEach { (k, v) -> putString(k, v) } }))
        return shadowOf(nm).allNotifications.single()
    }

    private fun signIn() {
        CookieManager.getInstance().setCookie(PORTAL, "sessionid=s1")
        CookieManager.getInstance().setCookie(PORTAL, "csrftoken=c1")
    }

    @Test
    fun messageIsPostedAndItsTapOpensThePortalPage() {
        // A relative url resolves against PORTAL, and "deposit_ok" maps to the status category.
        val n = post("title" to "You won", "body" to "NGN 500 credited", "url" to "wallet/", "type" to "deposit_ok")
        assertEquals(Play2NMessagingService.CHANNEL_ID, n.channelId)
        assertEquals("You won", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("NGN 500 credited", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(NotificationCompat.CATEGORY_STATUS, n.category)
        assertEquals("${PORTAL}wallet/", shadowOf(n.contentIntent).savedIntent.dataString)

        // A link starting with "/" resolves against the host root, and an absolute url is kept as
        // given.
        assertEquals("https://www.portal.example/games/7", shadowOf(post("link" to "/games/7").contentIntent).savedIntent.dataString)
        assertEquals("https://x.example/a", shadowOf(post("url" to "https://x.example/a").contentIntent).savedIntent.dataString)
        // An empty message falls back to the title "Play2N" and an intent with no data.
        val plain = post()
        assertEquals("Play2N", plain.extras.getString(Notification.EXTRA_TITLE))
        assertNull(shadowOf(plain.contentIntent).savedIntent.data)
        // When gcm.n.e is "1", the notification payload's title wins over the data title.
        assertEquals("Tourney", post("gcm.n.e" to "1", "gcm.n.title" to "Tourney", "title" to "data").extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun categoryFollowsTheTypeInOrder() {
        // "deposit_match" gives status, not social, so the wallet words are checked before
        // "match"; an empty type gives the message category.
        val cases = mapOf("withdraw_ok" to NotificationCompat.CATEGORY_STATUS, "wallet" to NotificationCompat.CATEGORY_STATUS,
            "deposit_match" to NotificationCompat.CATEGORY_STATUS, "match_start" to NotificationCompat.CATEGORY_SOCIAL,
            "tournament" to NotificationCompat.CATEGORY_SOCIAL, "kyc_approved" to NotificationCompat.CATEGORY_STATUS,
            "" to NotificationCompat.CATEGORY_MESSAGE)
        for ((type, category) in cases) assertEquals(type, category, post("type" to type).category)
    }

    @Test
    fun newTokenIsRegisteredWithSessionAndCsrfCookie() {
        signIn()
        // With cookies set, the new token is registered and stored as last synced, and no pending
        // token is left.
        service.onNewToken("tok-1")
        idleUntil("sync") { SecureStore.getString(ctx, "fcm_last_synced_token") == "tok-1" }
        assertEquals(mapOf("token" to "tok-1", "platform" to "android", "flavor" to "player", "version" to "1.0.0"),
            portal.registered.last().filterKeys { it != "device" })
        assertNull(SecureStore.getString(ctx, "fcm_pending_token"))
    }

    @Test
    fun tokenWithoutSessionStaysPendingUntilAPageLoads() {
        // With no cookies the send is refused: the test waits for two portal requests plus a short
        // sleep, then expects the token kept as pending and nothing registered.
        TokenSync.send(ctx, "tok-2")
        idleUntil("refusal") { portal.requestCount >= 2 }
        Thread.sleep(300)
        assertEquals("tok-2", SecureStore.getString(ctx, "fcm_pending_token"))
        assertTrue(portal.registered.isEmpty())
        signIn()
        val a = launch().get()
        // A finished page on a signed-in activity resends the pending token.
        shadowOf(a.web).webViewClient.onPageFinished(a.web, "${PORTAL}dashboard/")
        idleUntil("resync") { portal.registered.any { it["token"] == "tok-2" } }
    }

    @Test
    fun launchRegistersTheDevicesPushToken() {
        signIn()
        // The token is static shadow state that outlives the test, so finally resets it to null.
        FcmTokenStandIn.token = "fcm-1"
        try {
            launch()
            idleUntil("token sync") { portal.registered.any { it["token"] == "fcm-1" } }
        } finally { FcmTokenStandIn.token = null }
    }

    @Test
    fun secureStoreKeepsValuesAndOneDeviceId() {
        SecureStore.putString(ctx, "k", "v"); assertEquals("v", SecureStore.getString(ctx, "k"))
        // Storing null removes the key, as remove does.
        SecureStore.putString(ctx, "k", null); assertNull(SecureStore.getString(ctx, "k"))
        SecureStore.putString(ctx, "k", "v2"); SecureStore.remove(ctx, "k"); assertNull(SecureStore.getString(ctx, "k"))
        val id = SecureStore.deviceId(ctx)
        // deviceId returns the same value each call, and UUID.fromString throws if it is not a
        // UUID.
        assertEquals(id, SecureStore.deviceId(ctx)); UUID.fromString(id)
    }
}
