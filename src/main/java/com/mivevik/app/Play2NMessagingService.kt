package com.mivevik.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM messages and posts them as Android tray notifications.
 *
 * Data payload fields read: "title", "body", "url" (or "link") and "type".
 */
class Play2NMessagingService : FirebaseMessagingService() {

    companion object {
        const val CHANNEL_ID = "play2n_default"
    }

    override fun onNewToken(token: String) {
        // Forward the rotated token to the server so push routing keeps working.
        TokenSync.send(applicationContext, token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // Notification fields win over data fields. A missing title becomes "Play2N" and a missing
        // body becomes empty.
        val title = msg.notification?.title
            ?: msg.data["title"]
            ?: "Play2N"
        val body  = msg.notification?.body
            ?: msg.data["body"]
            ?: ""
        val url   = msg.data["url"] ?: msg.data["link"]   // server may send either name
        val type  = msg.data["type"] ?: ""

        showNotification(title, body, url, type)
    }

    private fun showNotification(title: String, body: String, deepLink: String?, type: String) {
        ensureChannel()

        val intent = Intent(this, MainActivity::class.java).apply {
            // An existing MainActivity is reused and gets the new intent instead of a second copy
            // being stacked.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (deepLink != null) {
                // Build an absolute URL from a relative path against the portal base URL.
                val absUrl = when {
                    // Any value starting with "http" is used unchanged, including https links.
                    deepLink.startsWith("http") -> deepLink   // already absolute
                    // A leading slash keeps only the base scheme and host and drops the
                    // /mobile-portal/ path, so "/games/7" resolves to the site root.
                    deepLink.startsWith("/")    ->
                        // server gave us an absolute path — keep the base URL's host
                        run {
                            val base = Uri.parse(BuildConfig.BASE_URL)
                            "${base.scheme}://${base.host}${deepLink}"
                        }
                    else -> BuildConfig.BASE_URL.trimEnd('/') + "/" + deepLink
                }
                data = Uri.parse(absUrl)
            }
            putExtra("notif_type", type)
        }
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. The request code
        // differs per post, so each notification keeps its own extras.
        val pending = PendingIntent.getActivity(
            this, System.currentTimeMillis().toInt(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(getColor(R.color.play2n_orange))
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH) // pops up heads-up when screen is on
            .setCategory(notifCategory(type))
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()

        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The id is the millisecond clock cut to Int, so each post adds a new entry. Two posts in
        // the same millisecond share an id and the later one replaces the earlier.
        nm.notify(System.currentTimeMillis().toInt(), notification)
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Once a channel exists, its importance and other settings belong to the user. Edits below
        // only reach fresh installs.
        if (nm.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(CHANNEL_ID, "Play2N alerts", NotificationManager.IMPORTANCE_HIGH)
        ch.description = "Wins, deposits, withdrawals, KYC, tournaments"
        ch.enableVibration(true)
        ch.enableLights(true)
        ch.lightColor = 0xFFFF6B00.toInt()
        nm.createNotificationChannel(ch)
    }

    /**
     * These are substring checks in order, so "deposit_match" is STATUS. An empty type falls
     * through to MESSAGE.
     */
    private fun notifCategory(type: String): String = when {
        type.contains("deposit") || type.contains("withdraw") ||
        type.contains("wallet")  -> NotificationCompat.CATEGORY_STATUS
        type.contains("match")   || type.contains("tournament") -> NotificationCompat.CATEGORY_SOCIAL
        type.contains("kyc")     -> NotificationCompat.CATEGORY_STATUS
        else -> NotificationCompat.CATEGORY_MESSAGE
    }
}
