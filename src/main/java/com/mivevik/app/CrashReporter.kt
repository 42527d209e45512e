/*
 * Sends diagnostics to Firebase Crashlytics. init tags reports with flavor, version and device id,
 * and setUser attaches the user identity. The other methods add log lines, non-fatal exceptions
 * and the last page URL. No state is kept here; values live in the Crashlytics instance.
 */
package com.mivevik.app

import android.content.Context
import com.google.firebase.crashlytics.ktx.crashlytics
import com.google.firebase.ktx.Firebase

// Every call is wrapped in runCatching so reporting failures never crash the app.
object CrashReporter {
    fun init(ctx: Context) {
        runCatching {
            Firebase.crashlytics.apply {
                setCustomKey("flavor", BuildConfig.FLAVOR)
                setCustomKey("version_name", BuildConfig.VERSION_NAME)
                setCustomKey("version_code", BuildConfig.VERSION_CODE)
                setCustomKey("device_id", SecureStore.deviceId(ctx))
            }
        }
    }

    fun setUser(userId: String?, username: String? = null) {
        runCatching {
            val crashlytics = Firebase.crashlytics
            // A null or blank id sends an empty user id and leaves any earlier username key as it
            // was.
            if (userId.isNullOrBlank()) {
                crashlytics.setUserId("")
            } else {
                crashlytics.setUserId(userId)
                username?.let { crashlytics.setCustomKey("username", it) }
            }
        }
    }

    fun log(message: String) {
        runCatching { Firebase.crashlytics.log(message) }
    }

    fun recordError(throwable: Throwable) {
        runCatching { Firebase.crashlytics.recordException(throwable) }
    }

    fun trackPage(url: String) {
        // Only the first 150 characters are kept, e.g. a 400-character URL is stored as its first
        // 150.
        runCatching { Firebase.crashlytics.setCustomKey("last_url", url.take(150)) }
    }
}
