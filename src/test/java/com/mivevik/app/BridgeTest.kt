/*
 * Exercises the JavaScript bridge that MainActivity's WebView exposes as "Play2N" by calling its
 * methods directly, as page script would, and checking the native result: views, window colours,
 * system services, Crashlytics files, dialogs, speech and the biometric prompt. Work the bridge
 * finishes off the main thread is awaited with idleUntil, which idles the main looper until a
 * condition holds. Answers sent back to the page are read from the scripts list that
 * ScriptLogWebView keeps in evaluation order, usually as its last one or two entries.
 */
package com.mivevik.app

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.hardware.biometrics.BiometricManager
import android.os.Bundle
import android.os.Looper
import android.os.VibratorManager
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.FirebaseApp
import java.io.File
import kotlin.math.abs
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    /**
     * JUnit applies this rule around every test here, although no test in this class reads its
     * fields.
     */
    @get:Rule val portal = PortalStandIn()

    /**
     * Lazy, so the activity starts on the first use of a or bridge inside a test; JUnit builds a
     * new BridgeTest for each test method, so each test gets its own activity.
     */
    private val a by lazy { launch().get() }
    /**
     * The interface is looked up by the name the activity registers with the WebView, and the cast
     * fails if that name or the registered type changes.
     */
    private val bridge by lazy { shadowOf(a.web).getJavascriptInterface("Play2N") as JsBridge }
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as false.
     */
    private fun shown(id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun bridgeDrivesTheTopBar() {
        bridge.setBalance("NGN 1,250")
        assertEquals("NGN 1,250", text(R.id.balanceText))
        // The test pins the badge rules: 0 hides it, 150 is shown capped as "99+", and 7 is shown
        // as written.
        bridge.setNotifBadge(0); assertFalse(shown(R.id.notifBadge))
        bridge.setNotifBadge(150); assertTrue(shown(R.id.notifBadge)); assertEquals("99+", text(R.id.notifBadge))
        bridge.setNotifBadge(7); assertEquals("7", text(R.id.notifBadge))
        // The initial is the first letter, upper-cased, so "kay" gives "K".
        bridge.setAvatarInitial("kay"); assertEquals("K", text(R.id.avatarInitial))

        // The image arrives asynchronously, so the test waits for the image view to appear, then
        // expects a 48 by 48 bitmap and the initial hidden.
        bridge.setAvatar("https://www.portal.example/media/avatars/7.png")
        idleUntil("avatar") { shown(R.id.avatarImage) }
        val bmp = (a.findViewById<ImageView>(R.id.avatarImage).drawable as BitmapDrawable).bitmap
        assertEquals(48, bmp.width); assertEquals(48, bmp.height)
        assertFalse(shown(R.id.avatarInitial))
        // An empty URL drops the image and brings the initial back, with no wait needed.
        bridge.setAvatar("")
        assertFalse(shown(R.id.avatarImage)); assertTrue(shown(R.id.avatarInitial))

        val top = a.findViewById<View>(R.id.topBar)
        val nav = a.findViewById<ViewGroup>(R.id.bottomNav)
        // Pairs each word-bearing view with the bar whose background it is read against: balance,
        // theme icon and the bell's first child on the top bar, then the first child of every
        // bottom-nav tab.
        val words = listOf<Pair<View, TextView>>(top to a.findViewById(R.id.balanceText), top to a.findViewById(R.id.themeIcon),
            top to a.findViewById<ViewGroup>(R.id.bellWrap).getChildAt(0) as TextView) +
            (0 until nav.childCount).map { nav to (nav.getChildAt(it) as ViewGroup).getChildAt(0) as TextView }
        // Legibility is the sum over red, green and blue of the absolute difference between bar
        // and text colour, which must exceed 150; white text on the dark bar 0xFF0A0E1A gives 245
        // + 241 + 229 = 715.
        fun wordsReadOnTheirBars(theme: String) = words.forEach { (bar, word) ->
            val bg = (bar.background as ColorDrawable).color; val fg = word.currentTextColor
            // Shifting by 16, 8 and 0 and masking with 255 picks the red, green and blue bytes, so
            // alpha never counts.
            assertTrue("$theme: ${word.text}", listOf(16, 8, 0).sumOf { abs((bg shr it and 255) - (fg shr it and 255)) } > 150)
        }
        bridge.setTheme("light"); assertEquals(0xFFFFFFFF.toInt(), (top.background as ColorDrawable).color)
        wordsReadOnTheirBars("light")
        // "purple" gives the same white top bar as "light".
        bridge.setTheme("purple"); assertEquals(0xFFFFFFFF.toInt(), (top.background as ColorDrawable).color)
        bridge.setTheme("dark"); assertEquals(0xFF0A0E1A.toInt(), (top.background as ColorDrawable).color)
        wordsReadOnTheirBars("dark")
        // A parseable ARGB string sets the status bar; an unparseable one leaves the previous
        // colour, so the second assert still sees 0xFF112233.
        bridge.setStatusBarColor("#FF112233"); assertEquals(0xFF112233.toInt(), a.window.statusBarColor)
        bridge.setStatusBarColor("not-a-colour"); assertEquals(0xFF112233.toInt(), a.window.statusBarColor)
    }

    @Test
    fun bridgeReachesDeviceAndAccount() {
        val vibrator = shadowOf(a.getSystemService(VibratorManager::class.java).defaultVibrator)
        // Durations are clamped: 5 ms is raised to 10 and 5000 ms is cut to 1000.
        bridge.vibrate(5); assertEquals(10, vibrator.milliseconds)
        bridge.vibrate(5000); assertEquals(1000, vibrator.milliseconds)
        // share starts a chooser whose wrapped intent carries the text as EXTRA_TEXT;
        // nextStartedActivity takes it off the shadow's queue.
        bridge.share("Join me")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Join me", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("1.0.0", bridge.appVersion()); assertEquals("player", bridge.flavor())
        // The device id must not change between calls.
        assertEquals(bridge.deviceId(), bridge.deviceId())
        bridge.openGoogleSignIn()
        // Google sign-in loads the portal's OAuth login in the WebView, with next set to the
        // percent-encoded mobile-portal handoff path.
        assertEquals("https://www.portal.example/oauth/login/google-oauth2/?next=%2Fmobile-portal%2Foauth%2Fhandoff%2F", a.loaded)
    }

    @Test
    fun crashReportsKeepWhatTheAppAndThePageSend() {
        // A finished page comes first, so its URL is what the crash keys record as last_url.
        shadowOf(a.web).webViewClient.onPageFinished(a.web, "${PORTAL}wallet/")
        bridge.crashLog("TypeError: x"); bridge.setUser("u-1", "ada")
        // Firebase starts once per test JVM, on the first test's application.
        val session = File(FirebaseApp.getInstance().applicationContext.filesDir, ".crashlytics.v3")
        // Joins the text of every file with this name anywhere under the session directory, so
        // data written into several session folders is read as one string.
        fun read(name: String) = session.walk().filter { it.name == name }.joinToString("") { it.readText() }
        // The page's log line gets a "WEB: " prefix; all three files are polled because the writes
        // land asynchronously.
        idleUntil("reports") { "WEB: TypeError: x" in read("userlog") && "ada" in read("keys") && "u-1" in read("user-data") }
        // The log also holds the getToken failure that FcmTokenStandIn raises when its token is
        // unset.
        assertTrue("FCM token fetch failed: MISSING_INSTANCEID_SERVICE" in read("userlog"))
        // user-data holds only the id; the username goes into keys.
        assertEquals("{\"userId\":\"u-1\"}", read("user-data"))
        val keys = JSONObject(read("keys"))
        // Keys pair up by position: username, flavor, version name and code, the bridge's device
        // id and the last finished page.
        assertEquals(listOf("ada", "player", "1.0.0", "1", bridge.deviceId(), "${PORTAL}wallet/"),
            listOf("username", "flavor", "version_name", "version_code", "device_id", "last_url").map { keys.getString(it) })
        // Empty strings clear the stored user id.
        bridge.setUser("", "")
        idleUntil("user cleared") { "u-1" !in read("user-data") }
    }

    @Test
    fun jsDialogsAnswerThePage() {
        val chrome = shadowOf(a.web).webChromeClient
        val results = mutableListOf<JsResult>()
        val confirmed = mutableMapOf<JsResult, Any?>()
        // The receiver records true when the result is confirmed; answers checks the shadow's
        // wasCancelled first, so a cancel reads as "cancel" whatever the receiver holds.
        fun result() = JsResult { confirmed[it] = true }.also { results += it }
        // A prompt records the text it was confirmed with.
        fun prompt() = JsPromptResult { confirmed[it] = (it as JsPromptResult).stringResult }.also { results += it }
        fun answers() = results.map { if (shadowOf(it).wasCancelled()) "cancel" else confirmed[it] }.also { results.clear() }
        fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
        // Idling after the click lets the handlers posted by the click run before the next step.
        fun tap(button: Int) { dialog().getButton(button).performClick(); shadowOf(Looper.getMainLooper()).idle() }

        // Returning true means the app shows its own dialog instead of the WebView's default.
        assertTrue(chrome.onJsAlert(a.web, PORTAL, "Hi", result()))
        tap(AlertDialog.BUTTON_POSITIVE)
        chrome.onJsConfirm(a.web, PORTAL, "Sure?", result())
        tap(AlertDialog.BUTTON_NEGATIVE)
        chrome.onJsConfirm(a.web, PORTAL, "Sure?", result())
        tap(AlertDialog.BUTTON_POSITIVE)
        chrome.onJsPrompt(a.web, PORTAL, "Name?", "Ka", prompt())
        // The prompt's EditText sits in a FrameLayout inside the dialog's custom panel, pre-filled
        // with the page's default "Ka".
        val input = (dialog().findViewById<FrameLayout>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as FrameLayout).getChildAt(0) as EditText
        assertEquals("Ka", input.text.toString())
        input.setText("Kay")
        tap(AlertDialog.BUTTON_POSITIVE)
        chrome.onJsPrompt(a.web, PORTAL, "Name?", "", prompt())
        tap(AlertDialog.BUTTON_NEGATIVE)
        // In order: alert OK, confirm Cancel, confirm OK, prompt OK with the edited "Kay", and
        // prompt Cancel.
        assertEquals(listOf(true, "cancel", true, "Kay", "cancel"), answers())

        // Once the activity is finishing, the callbacks must answer without showing anything:
        // alert confirms, confirm and prompt cancel, and the shown-dialog count stays the same.
        val shown = ShadowDialog.getShownDialogs().size
        a.finish()
        chrome.onJsAlert(a.web, PORTAL, "Hi", result())
        chrome.onJsConfirm(a.web, PORTAL, "Sure?", result())
        chrome.onJsPrompt(a.web, PORTAL, "Name?", "x", prompt())
        assertEquals(listOf(true, "cancel", "cancel"), answers())
        assertEquals(shown, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun voiceSpeaksAndListensThroughThePage() {
        // Reading the lazy bridge launches the activity here, so its TextToSpeech exists when the
        // next line fetches the last instance.
        val bridge = bridge
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The test reports a successful init itself before asking for speech.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        bridge.ttsSpeak("Your turn", 0.5)
        assertEquals("Your turn", tts.lastSpokenText)
        bridge.ttsStop(); assertTrue(tts.isStopped)

        // Without RECORD_AUDIO, startVoice asks for that one permission; a denial is sent to the
        // page as a "not-allowed" error followed by an end call, each guarded so a page without
        // the handler is skipped.
        bridge.startVoice()
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf("window.__p2nOnVoiceError && window.__p2nOnVoiceError(\"not-allowed\");",
            "window.__p2nOnVoiceEnd && window.__p2nOnVoiceEnd();"), a.scripts.takeLast(2))

        // With the permission granted and a service registered for the recognition interface,
        // startVoice creates a recognizer, which appears only after the looper runs.
        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val asr = ComponentName("com.example.asr", "com.example.asr.Service")
        shadowOf(a.packageManager).addServiceIfNotPresent(asr)
        shadowOf(a.packageManager).addIntentFilterForService(asr, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        bridge.startVoice()
        idleUntil { ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        // The first result is passed to the page as a quoted string, then the session end is
        // reported.
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("deposit")) })
        assertEquals(listOf("window.__p2nOnVoiceResult && window.__p2nOnVoiceResult(\"deposit\");",
            "window.__p2nOnVoiceEnd && window.__p2nOnVoiceEnd();"), a.scripts.takeLast(2))
        recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        // Errors reach the page as "err" plus the SpeechRecognizer code, so ERROR_NO_MATCH gives
        // "err7"; it is the second-to-last script, ahead of the end call.
        assertEquals("window.__p2nOnVoiceError && window.__p2nOnVoiceError(\"err7\");", a.scripts.takeLast(2)[0])
    }

    @Test
    fun biometricLoginReportsUnavailableOrStartsThePrompt() {
        val manager = Shadow.extract<ShadowBiometricManager>(a.getSystemService(BiometricManager::class.java))
        manager.setCanAuthenticate(false)
        bridge.biometricLogin()
        // When the device cannot authenticate, the page is told at once with a single-quoted
        // message and no prompt is built.
        assertEquals("window.onBiometricError && onBiometricError('Biometric not available');", a.scripts.last())
        manager.setCanAuthenticate(true)
        bridge.biometricLogin()
        // The prompt is shown through the fragment androidx.biometric adds under this tag, which
        // exists only after the looper runs.
        idleUntil("prompt") { a.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null }
        assertNotNull(a.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment"))
    }
}
