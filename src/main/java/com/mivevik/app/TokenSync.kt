package com.mivevik.app

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.CookieManager
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * TokenSync — POSTs the FCM registration token to the backend
 * so the server can address this device for player notifications.
 */
object TokenSync {

    private const val TAG = "Play2N-Token"

    // Two keys in the secure store: one for the token we couldn't send yet, one
    // for the last token we successfully synced.
    private const val KEY_PENDING     = "fcm_pending_token"
    private const val KEY_LAST_SYNCED_TOKEN = "fcm_last_synced_token"

    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Re-sends the pending token, or else the last synced one.
     */
    fun resync(ctx: Context) {
        val token = SecureStore.getString(ctx, KEY_PENDING)
            ?: SecureStore.getString(ctx, KEY_LAST_SYNCED_TOKEN)
            ?: return
        send(ctx, token)
    }

    fun send(ctx: Context, token: String) {
        if (token.isBlank()) {
            Log.w(TAG, "send: empty token, skipping")
            return
        }
        SecureStore.putString(ctx, KEY_PENDING, token)

        val baseUrl = BuildConfig.BASE_URL.trimEnd('/')
        val registerUrl = "$baseUrl/api/fcm-register/"
        // CookieManager returns the full Cookie header for the URL.
        val cookies = listOfNotNull(
            runCatching { CookieManager.getInstance().getCookie(baseUrl) }.getOrNull()?.takeIf { it.isNotBlank() },
            runCatching { CookieManager.getInstance().getCookie("") }.getOrNull()?.takeIf { it.isNotBlank() },
        ).joinToString("; ")

        // Read the csrftoken cookie from the cookie jar.
        val csrf = extractCookie(cookies, "csrftoken")

        val form = FormBody.Builder()
            .add("token", token)
            .add("platform", "android")
            .add("flavor", BuildConfig.FLAVOR)
            .add("version", BuildConfig.VERSION_NAME)
            .add("device", (Build.MANUFACTURER + " " + Build.MODEL).take(80))
            .build()

        val req = Request.Builder()
            .url(registerUrl)
            .addHeader("Cookie", cookies)
            .addHeader("X-CSRFToken", csrf)
            .addHeader("Referer", baseUrl)
            .addHeader("X-App-Version", BuildConfig.VERSION_NAME)
            .post(form)
            .build()

        Log.i(TAG, "POST $registerUrl (cookies=${cookies.length}${csrf.take(8)}…, token=${token.take(20)}")

        runCatching {
            client.newCall(req).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    Log.e(TAG, "FCM token POST failed (network): ${e.message}")
                    CrashReporter.log("FCM token POST failed: ${e.message}")
                }
                override fun onResponse(call: Call, response: Response) {
                    response.use { r ->
                        val code = r.code
                        val success = r.isSuccessful
                        Log.i(TAG, "FCM token POST → $code (success=$success)")
                        when {
                            success -> {
                                SecureStore.remove(ctx, KEY_PENDING)
                                SecureStore.putString(ctx, KEY_LAST_SYNCED_TOKEN, token)
                            }
                            code == 401 || code == 403 || code == 302 -> {
                                // Not logged in yet. Pending flag stays so a re-sync on the next page load will fire.
                                Log.w(TAG, "user not logged in yet — will retry on next page load")
                            }
                            else -> {
                                val body = r.body?.string()?.take(200) ?: ""
                                Log.w(TAG, "FCM token POST got $code, body: $body")
                                CrashReporter.log("FCM token POST → $code: $body")
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Extract a single cookie value from a Cookie header.
     * Returns the raw value, or empty string if not present.
     */
    private fun extractCookie(cookieHeader: String, name: String): String {
        if (cookieHeader.isBlank()) return ""
        return cookieHeader.split(';')
            .map { it.trim() }
            .firstOrNull { it.startsWith("$name=") }
            ?.substringAfter('=')
            ?.trim() ?: ""
    }
}
