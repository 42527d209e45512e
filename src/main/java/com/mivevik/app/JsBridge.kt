/*
 * Exposes native functions to the page in a WebView as a JavaScript interface. The page pushes
 * header state (balance, badge count, avatar, theme), requests vibration, sharing, biometric
 * login, speech and status bar colour, and reads build and device values. JavaScript calls arrive
 * off the UI thread, so methods that touch views switch to it with runOnUiThread before invoking
 * the constructor's optional callbacks; a null callback makes the call do nothing. Outcomes of
 * asynchronous work return to the page by evaluating script in the WebView that webViewProvider
 * gives at that moment.
 */
package com.mivevik.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.fragment.app.FragmentActivity

/**
 * webViewProvider is invoked each time a script must run, so the bridge targets whatever WebView
 * the provider currently returns.
 */
class JsBridge(
    private val activity: FragmentActivity,
    private val webViewProvider: () -> WebView,
    private val onBalance:     ((String) -> Unit)? = null,
    private val onNotifBadge:  ((Int) -> Unit)?    = null,
    private val onAvatar:      ((String) -> Unit)? = null,
    private val onAvatarInitial: ((String) -> Unit)? = null,
    private val onTheme:       ((String) -> Unit)? = null,
    private val onHapticOnly:  (() -> Unit)?       = null
) {

    @JavascriptInterface
    fun setAvatar(url: String) { activity.runOnUiThread { onAvatar?.invoke(url) } }

    @JavascriptInterface
    fun setAvatarInitial(letter: String) { activity.runOnUiThread { onAvatarInitial?.invoke(letter) } }

    @JavascriptInterface
    fun setTheme(mode: String) { activity.runOnUiThread { onTheme?.invoke(mode) } }

    @JavascriptInterface
    fun setBalance(amountFormatted: String) {
        activity.runOnUiThread { onBalance?.invoke(amountFormatted) }
    }

    @JavascriptInterface
    fun setNotifBadge(count: Int) {
        activity.runOnUiThread { onNotifBadge?.invoke(count) }
    }

    @JavascriptInterface
    fun vibrate(ms: Long) {
        // On API 31 and newer the default vibrator comes from VibratorManager; older versions use
        // the deprecated VIBRATOR_SERVICE.
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (activity.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            activity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        }
        // The duration is clamped to 10..1000 ms, so vibrate(5) buzzes for 10 ms and vibrate(5000)
        // for 1000 ms.
        v.vibrate(VibrationEffect.createOneShot(ms.coerceIn(10, 1000), VibrationEffect.DEFAULT_AMPLITUDE))
    }

    @JavascriptInterface
    fun share(text: String) {
        activity.runOnUiThread {
            // Any exception while starting the chooser is discarded, and the page gets no result
            // either way.
            runCatching {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                }
                activity.startActivity(Intent.createChooser(intent, "Share via"))
            }
        }
    }

    @JavascriptInterface
    fun biometricLogin() {
        activity.runOnUiThread {
            // When the device cannot authenticate, the page's onBiometricError is called at once
            // and no prompt appears; each script first checks that the window handler exists.
            if (!BiometricHelper.isAvailable(activity)) {
                webViewProvider().evaluateJavascript(
                    "window.onBiometricError && onBiometricError('Biometric not available');", null)
                return@runOnUiThread
            }
            // In onError, apostrophes are removed from the message because it is placed inside a
            // single-quoted JavaScript string literal.
            BiometricHelper.authenticate(
                activity = activity,
                onSuccess = {
                    webViewProvider().evaluateJavascript(
                        "window.onBiometricSuccess && onBiometricSuccess();", null)
                },
                onError = { msg ->
                    val safe = msg.replace("'", "")
                    webViewProvider().evaluateJavascript(
                        "window.onBiometricError && onBiometricError('$safe');", null)
                }
            )
        }
    }

    @JavascriptInterface
    fun appVersion(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun flavor(): String = BuildConfig.FLAVOR

    /**
     * Returns the same id that CrashReporter attaches to reports.
     */
    @JavascriptInterface
    fun deviceId(): String = SecureStore.deviceId(activity)

    @JavascriptInterface
    fun openGoogleSignIn() {
        activity.runOnUiThread {
            runCatching {
                // Uri.encode percent-encodes the slashes, so the whole return path travels as one
                // next query value.
                val next = "/mobile-portal/oauth/handoff/"
                val url  = "https://www.portal.example/oauth/login/google-oauth2/?next=${Uri.encode(next)}"
                webViewProvider().loadUrl(url)
            }
        }
    }

    @JavascriptInterface
    fun crashLog(message: String) {
        // Page messages are prefixed with WEB: and cut to 300 characters.
        CrashReporter.log("WEB: ${message.take(300)}")
    }

    @JavascriptInterface
    fun setUser(userId: String, username: String) {
        // Blank strings from JavaScript become null, so a blank userId takes CrashReporter's
        // blank-id branch and a blank username sets no key.
        CrashReporter.setUser(userId.ifBlank { null }, username.ifBlank { null })
    }

    // ── TTS ────────────────────────────────────────────────────────────────────
    @JavascriptInterface
    fun ttsSpeak(text: String, volume: Double) {
        (activity as? MainActivity)?.speakNative(text, volume.toFloat())
    }

    /**
     * As with ttsSpeak, the as? cast makes these calls do nothing when the host activity is not
     * MainActivity.
     */
    @JavascriptInterface
    fun ttsStop() {
        (activity as? MainActivity)?.stopSpeakNative()
    }

    // ── STT / Voice commands ───────────────────────────────────────────────────
    @JavascriptInterface
    fun startVoice() {
        (activity as? MainActivity)?.startVoiceNative()
    }

    @JavascriptInterface
    fun stopVoice() {
        (activity as? MainActivity)?.stopVoiceNative()
    }

    // ── Dynamic status bar colour ──────────────────────────────────────────────
    @JavascriptInterface
    fun setStatusBarColor(hex: String) {
        activity.runOnUiThread {
            runCatching {
                // Unparseable input makes parseColor throw IllegalArgumentException, which
                // runCatching discards, leaving the status bar colour unchanged.
                val colour = Color.parseColor(hex)
                activity.window.statusBarColor = colour
            }
        }
    }
}
