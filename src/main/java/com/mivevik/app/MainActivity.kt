/*
 * Hosts the web portal in a WebView and wraps it in native chrome: a splash screen, a top bar with
 * balance, notification badge, avatar and theme toggle, a bottom tab bar, pull-to-refresh, a
 * progress bar, a loader overlay and an offline screen. onCreate installs a crash handler,
 * requests permissions, fetches the push token, binds the views, adds the JavaScript bridge and
 * then configures the WebView before the first load. On every page start and finish, the
 * WebViewClient callbacks decide whether the chrome is shown, which user agent and orientation
 * apply, which tab is highlighted and whether payment-gateway helpers are injected. The bridge
 * callbacks update the native views, and a document-start script routes the page's speech APIs to
 * the native text-to-speech and recognizer methods near the end of the class, whose results go
 * back through evaluateJavascript. A default-network callback is registered between onStart and
 * onStop so the page reloads when connectivity returns.
 */
package com.mivevik.app

import android.app.DownloadManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Nearly all view fields are lateinit and are bound in onCreate, so every method that touches them
 * may only run after setContentView and the findViewById calls there.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var swipe: SwipeRefreshLayout
    private lateinit var progress: ProgressBar
    private lateinit var offlineView: View
    private lateinit var loaderOverlay: View
    private lateinit var topBar: View
    private lateinit var bottomNav: View
    private lateinit var balanceText: TextView
    private lateinit var notifBadge: TextView
    private lateinit var avatarBtn: View
    private lateinit var avatarInitial: TextView
    private lateinit var avatarImage: ImageView
    private lateinit var themeBtn: View
    private lateinit var themeIcon: TextView
    /**
     * Holds the last theme accepted by applyTheme; that method only ever stores "light" or "dark".
     */
    private var currentTheme = "dark"
    private lateinit var tabHome: LinearLayout
    private lateinit var tabGames: LinearLayout
    private lateinit var tabTourneys: LinearLayout
    private lateinit var tabPlay: LinearLayout
    private lateinit var tabSupport: LinearLayout
    private lateinit var tabProfile: LinearLayout
    /**
     * Pending callback of the WebView file chooser. It is kept between onShowFileChooser and the
     * picker result, and it must be answered once and then cleared, because the WebView opens no
     * new chooser while one is unanswered.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the Activity Result API requires. parseResult gives null when the picker was cancelled, and
     * passing null still resolves the chooser.
     */
    private val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
        filePathCallback?.onReceiveValue(data)
        filePathCallback = null
    }

    /**
     * The engine is created in initNativeVoice. ttsReady only turns true in its init callback
     * after a SUCCESS status, and until then speakNative drops requests.
     */
    private var tts: TextToSpeech? = null
    private var ttsReady = false
    private var speech: SpeechRecognizer? = null

    // Ask Android's notification permission on first launch (API 33+).
    private val postNotifPermissionLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }
    /**
     * If permission is granted, startVoiceNative runs again and now passes its permission check.
     * If it is denied, the page's recognizer gets an error followed by an end event, matching the
     * order of a failed start.
     */
    private val audioPermLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startVoiceNative() else { jsVoiceError("not-allowed"); jsVoiceEnd() }
    }

    /**
     * The order matters: the splash must be installed before super.onCreate, the views must be
     * bound before wireNativeChrome, and the bridge and settings must be in place before loadStart
     * issues the first request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Log every crash with its full cause chain, show the root cause in a
        // toast, then kill the process.
        Thread.setDefaultUncaughtExceptionHandler { _, e ->
            val chain = generateSequence(e) { t -> t.cause?.takeIf { it !== t } }
            val chainNames = chain.joinToString("") { it.javaClass.simpleName }
            // The last element is the deepest cause. For a RuntimeException wrapping an
            // IOException, root is the IOException.
            val root = chain.last()
            Log.e(
                "Play2N-CRASH",
                "Play2N CRASH ROOT: ${root.javaClass.name}: ${root.message}\nChain: $chainNames",
                e
            )
            Log.e("Play2N-CRASH", "ROOT TRACE:", root)
            // The toast is wrapped because it can fail from the crashing thread. Either way the
            // process is still killed afterwards.
            runCatching {
                val rootMsg = root.javaClass.simpleName + ": " + root.message?.take(120)
                Toast.makeText(
                    applicationContext,
                    rootMsg,
                    Toast.LENGTH_LONG
                ).show()
                // Gives the toast time to appear before the process dies.
                Thread.sleep(2500)
            }
            android.os.Process.killProcess(android.os.Process.myPid())
        }

        // The splash-screen library requires this call before super.onCreate.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        applyFlavorSecurity()
        CrashReporter.init(this)

        // POST_NOTIFICATIONS must be requested at runtime on Android 13+.
        if (Build.VERSION.SDK_INT >= 33) {
            // Only asks when the permission is not held yet. The launcher's callback is empty, so
            // the user's answer is not acted on here.
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED
            ) {
                postNotifPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // FirebaseMessaging.getInstance() can throw when Firebase isn't configured,
        // so the whole token fetch is wrapped.
        runCatching {
            // The token arrives asynchronously. Only non-blank tokens are handed to
            // TokenSync.send, and logs carry just the first 20 characters.
            FirebaseMessaging.getInstance()
                .token
                .addOnSuccessListener { token ->
                    if (!token.isNullOrBlank()) {
                        CrashReporter.log("FCM token received: ${token.take(20)}")
                        Log.i("Play2N", "FCM token: ${token.take(20)}")
                        TokenSync.send(this, token)
                    } else {
                        CrashReporter.log("FCM token returned empty/null")
                        Log.w("Play2N", "FCM token is null/blank — push will fail")
                    }
                }
                .addOnFailureListener { e ->
                    CrashReporter.log("FCM token fetch failed: ${e.message}")
                    Log.e("Play2N", "FCM token fetch failed", e)
                }
        }.onFailure { e ->
            Log.e("Play2N", "FirebaseMessaging.getInstance() crashed — google-services.json may be missing/wrong", e)
        }

        // Keep the splash screen visible until the WebView draws its first frame.
        var contentReady = false
        // The condition is polled while the splash is shown. contentReady is a local captured by
        // both lambdas and flips on the WebView's first pre-draw.
        splash.setKeepOnScreenCondition { !contentReady }

        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webView)
        webView.viewTreeObserver.addOnPreDrawListener {
            contentReady = true
            // Returning true lets the pending draw go ahead. Returning false would cancel the
            // frame.
            true
        }
        topBar = findViewById(R.id.topBar)
        bottomNav = findViewById(R.id.bottomNav)
        balanceText = findViewById(R.id.balanceText)
        notifBadge = findViewById(R.id.notifBadge)
        avatarBtn = findViewById(R.id.avatarBtn)
        avatarInitial = findViewById(R.id.avatarInitial)
        avatarImage = findViewById(R.id.avatarImage)
        themeBtn = findViewById(R.id.themeBtn)
        themeIcon = findViewById(R.id.themeIcon)
        tabHome = findViewById(R.id.tabHome)
        tabGames = findViewById(R.id.tabGames)
        tabTourneys = findViewById(R.id.tabTourneys)
        tabPlay = findViewById(R.id.tabPlay)
        tabSupport = findViewById(R.id.tabSupport)
        tabProfile = findViewById(R.id.tabProfile)
        // Must run after the findViewById calls above, because it attaches listeners to those
        // views.
        wireNativeChrome()

        // Added before any page is loaded so the bridge object exists on the first page. A badge
        // count above 99 shows "99+", and zero or a negative count hides the badge, so 150 shows
        // "99+" and 0 hides it. The avatar initial keeps only the first character, uppercased, so
        // "m" becomes "M".
        webView.addJavascriptInterface(
            JsBridge(
                activity = this,
                webViewProvider = { webView },
                onBalance = { amt -> balanceText.text = amt },
                onNotifBadge = { count ->
                    if (count > 0) { notifBadge.visibility = View.VISIBLE; notifBadge.text = if (count > 99) "99+" else count.toString() }
                    else notifBadge.visibility = View.GONE
                },
                onAvatar = { url -> loadAvatar(url) },
                onAvatarInitial = { letter -> runCatching { if (::avatarInitial.isInitialized) avatarInitial.text = letter.take(1).uppercase() } },
                onTheme = { theme -> applyTheme(theme) }
            ),
            "Play2N"
        )

        swipe = findViewById(R.id.swipeRefresh)
        progress = findViewById(R.id.progressBar)
        offlineView = findViewById(R.id.offlineView)
        loaderOverlay = findViewById(R.id.loaderOverlay)
        // Retry reruns the whole start logic, including the online check and the deep-link choice.
        findViewById<Button>(R.id.retryBtn).setOnClickListener { loadStart() }

        configureWebView()
        // Remember the app's own UA (set in configureWebView) so that
        // applyAdaptiveUserAgent can switch back to it after Google sign-in.
        play2nUA = webView.settings.userAgentString ?: ""
        initNativeVoice()

        // Reload keeps the current URL. The spinner is cleared in onPageFinished or showOffline.
        swipe.setOnRefreshListener { webView.reload() }
        // Only allow pull-to-refresh when the page is scrolled to the top, and
        // never on auth or game pages.
        webView.viewTreeObserver.addOnScrollChangedListener {
            // Re-evaluated on every scroll change, so refresh turns off as soon as the page leaves
            // the top.
            swipe.isEnabled = webView.scrollY == 0 && !isAuthPage(webView.url) && !isGamePlayPage(webView.url)
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val url = webView.url.orEmpty()
                // On payment gateways, "back" always returns to the wallet.
                val isPayment = url.contains("seerbit", ignoreCase = true) ||
                                url.contains("paystack", ignoreCase = true)
                if (isPayment) {
                    webView.loadUrl(BuildConfig.BASE_URL.trimEnd('/') + "/wallet/")
                    return
                }
                // Without WebView history, back closes the activity.
                if (webView.canGoBack()) webView.goBack() else finish()
            }
        })

        loadStart()
        // Runs after the first load starts. A forced update replaces this activity.
        checkAppVersion()
    }

    // ---- Native chrome wiring (top bar + bottom nav drive the web app) ----
    private fun wireNativeChrome() {
        // The trailing slash is trimmed so each "$base/…/" path gets exactly one slash, whether or
        // not BASE_URL ends in '/'.
        val base = BuildConfig.BASE_URL.trimEnd('/')
        // The balance, bell and avatar do not pass a tab, so the highlight only changes when
        // onPageFinished maps the new URL.
        findViewById<View>(R.id.balancePill).setOnClickListener { goTo("$base/wallet/") }
        findViewById<View>(R.id.bellWrap).setOnClickListener { goTo("$base/notifications/") }
        avatarBtn.setOnClickListener { goTo("$base/profile/") }
        themeBtn.setOnClickListener {
            // Use the page's own toggleTheme() when present; otherwise flip
            // data-theme manually and report it back through the bridge.
            webView.evaluateJavascript(
                "(function(){if(typeof toggleTheme==='function'){toggleTheme();}else{var t=document.documentElement.getAttribute('data-theme')==='dark'?'light':'dark';document.documentElement.setAttribute('data-theme',t);try{localStorage.setItem('p2n_theme',t);}catch(e){};if(window.Play2N&&Play2N.setTheme)Play2N.setTheme(t);}})();",
                null
            )
        }
        // Each tab passes itself so it is highlighted at once, before the page finishes. The
        // tabPlay tab opens the wallet.
        tabHome.setOnClickListener { goTo("$base/dashboard/", tabHome) }
        tabGames.setOnClickListener { goTo("$base/games/", tabGames) }
        tabTourneys.setOnClickListener { goTo("$base/tournaments/", tabTourneys) }
        tabPlay.setOnClickListener { goTo("$base/wallet/", tabPlay) }
        tabSupport.setOnClickListener { goTo("$base/support/", tabSupport) }
        tabProfile.setOnClickListener { goTo("$base/profile/", tabProfile) }
    }

    // ── User-Agent: Google sign-in pages get a plain Chrome UA; every other
    // page keeps the app's own UA.
    private var play2nUA: String = ""
    /**
     * A fixed mobile Chrome agent with no WebView marker, used only for the sign-in hosts listed
     * in applyAdaptiveUserAgent.
     */
    private val CLEAN_CHROME_UA =
        "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) " +
        "Chrome/126.0.0.0 Mobile Safari/537.36"

    /**
     * Called from onPageStarted, so the agent is chosen per navigation by a substring match on the
     * URL. A null URL leaves the setting unchanged.
     */
    private fun applyAdaptiveUserAgent(url: String?) {
        if (url == null || play2nUA.isEmpty()) return
        val isGoogle = url.contains("accounts.google.com") ||
                       url.contains("accounts.youtube.com") ||
                       url.contains("oauth2.googleapis.com")
        val target = if (isGoogle) CLEAN_CHROME_UA else play2nUA
        // Only touch the setting when it actually changes.
        if (webView.settings.userAgentString != target) webView.settings.userAgentString = target
    }

    /**
     * A blank URL falls back to the letter avatar. Otherwise the download runs on a new thread
     * with its own client (10 s connect, 15 s read). Any failure, such as a network error, a
     * non-2xx status, an empty body or undecodable bytes, is swallowed and the current avatar
     * views stay as they are.
     */
    private fun loadAvatar(url: String) {
        if (url.isBlank()) { avatarImage.visibility = View.GONE; avatarInitial.visibility = View.VISIBLE; return }
        Thread {
            runCatching {
                val client = OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build()
                val req = Request.Builder().url(url).addHeader("Referer", "").build()
                // use closes the response whether or not decoding succeeds.
                client.newCall(req).execute().use { if (it.isSuccessful) {
                    val bytes = it.body?.bytes() ?: return@use
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return@use
                    // Views may only be touched on the main thread, so the result is posted back
                    // there.
                    runOnUiThread { avatarImage.setImageBitmap(circularBitmap(bmp)); avatarImage.visibility = View.VISIBLE; avatarInitial.visibility = View.GONE }
                } }
            }
        }.start()
    }

    /**
     * Crops the centred square with side min(width, height) and masks it with a circle. For
     * 200×120, size is 120, left is 40 and top is 0, so the source rect is (40, 0, 160, 120).
     */
    private fun circularBitmap(src: Bitmap): Bitmap {
        val size = minOf(src.width, src.height)
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output); val paint = Paint().apply { isAntiAlias = true }
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        // SRC_IN keeps source pixels only where the circle was already drawn, leaving the corners
        // transparent.
        paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
        val left = (src.width - size) / 2; val top = (src.height - size) / 2
        canvas.drawBitmap(src, Rect(left, top, left + size, top + size), Rect(0, 0, size, size), paint)
        return output
    }

    /**
     * Any value other than "light" or "dark" is ignored, so a bad value from the page leaves the
     * colours as they are.
     */
    private fun applyTheme(theme: String) {
        if (theme != "light" && theme != "dark") return
        currentTheme = theme
        val isDark = (theme == "dark")
        val bg = if (isDark) 0xFF0A0E1A.toInt() else 0xFFFFFFFF.toInt()
        val nav = if (isDark) 0xFF0E1320.toInt() else 0xFFF0F4FF.toInt()
        topBar.setBackgroundColor(bg); bottomNav.setBackgroundColor(nav)
        window.statusBarColor = bg; window.navigationBarColor = nav
        themeIcon.text = if (isDark) "" else ""
        // API 30+: dark status bar icons on the light theme
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.setSystemBarsAppearance(
                if (isDark) 0 else android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
            )
        }
    }

    /**
     * Loads the URL and, when a tab is given, highlights it before the page loads.
     */
    private fun goTo(url: String, tab: View? = null) {
        webView.loadUrl(url)
        if (tab != null) setActiveTab(tab)
    }

    // URLs the WebView keeps inside; anything else is opened externally.
    private fun isAllowedInWebView(url: String): Boolean {
        val u = url.lowercase()
        return u.contains("www.portal.example") ||
               u.startsWith("about:") || u.startsWith("blob:") || u.startsWith("data:") ||
               // Google sign-in
               u.contains("accounts.google.com") ||
               u.contains("accounts.youtube.com") ||
               u.contains("oauth2.googleapis.com") ||
               u.contains("ssl.gstatic.com") ||
               u.contains("apis.google.com") ||
               // ── Payment Gateways ──
               // Seerbit
               u.contains("seerbitapi.com") ||
               u.contains("seerbitgateway.com") ||
               u.contains("seerbitpay.com") ||
               u.contains("seerbit.com") ||
               // Paystack
               u.contains("paystack.com") ||
               u.contains("paystack.co") ||
               u.contains("interswitchng.com") ||
               u.contains("mastercard.com")
    }

    // Seerbit / Paystack checkout pages.
    private fun isPaymentGatewayPage(url: String?): Boolean {
        // Null or empty URLs never count as gateway pages.
        if (url.isNullOrEmpty()) return false
        val u = url.lowercase()
        return u.contains("seerbit") || u.contains("paystack")
    }

    // Inject JS helpers that intercept in-page close/cancel actions on payment
    // gateway pages and route the user back to the wallet, plus a floating
    // "Back" button.
    private fun injectPaymentGatewayHelpers() {
        // The wallet URL is built in Kotlin and put into the script as a string literal.
        val walletUrl = BuildConfig.BASE_URL.trimEnd('/') + "/wallet/"
        // Each hook sends the user to the wallet with location.replace, which swaps the current
        // history entry. The click hook listens in the capture phase, walks up to four ancestors
        // of the target, matches their trimmed lowercase text against close-like words and
        // navigates after 250 ms. The element id guard stops the floating link from being added
        // twice to the same document.
        val js = """
            (function(){
              var WALLET = "$walletUrl";
              function back(){ try{window.location.replace(WALLET);}catch(e){} }
              // 1. Hijack window.close()
              try{ window.close = back; }catch(e){}
              // 2. Hijack history.back if used as "cancel"
              try{ var hb = history.back; history.back = function(){back();}; }catch(e){}
              // 3. Catch postMessage close events
              try{
                window.addEventListener('message', function(ev){
                  var d = (ev && ev.data) || {};
                  var t = (d.type||d.event||'').toString().toLowerCase();
                  if(t.indexOf('close')>-1 || t.indexOf('cancel')>-1 || t.indexOf('abort')>-1 || t==='exit') back();
                });
              }catch(e){}
              // 4. Watch for any button labelled Close/Cancel/Exit being clicked
              try{
                document.addEventListener('click', function(ev){
                  var el = ev.target;
                  var depth = 0;
                  while(el && depth < 4){
                    var txt = (el.textContent||el.value||el.title||el.ariaLabel||'').trim().toLowerCase();
                    if(/^(×|x|close|cancel|exit|abort|done|back|return|go back)$/.test(txt)){
                      setTimeout(back, 250);
                      return;
                    }
                    el = el.parentElement; depth++;
                  }
                }, true);
              }catch(e){}
              // 5. Floating "Back to Play2N" button — always visible escape hatch
              if(!document.getElementById('__p2n_back')){
                var b = document.createElement('a');
                b.id = '__p2n_back';
                b.href = WALLET;
                b.textContent = '← Back to Play2N';
                b.style.cssText = 'position:fixed;top:12px;left:12px;z-index:2147483647;' +
                  'background:linear-gradient(135deg,#FF6B00,#FFD700);color:#000;' +
                  'font:700 13px -apple-system,Roboto,sans-serif;text-decoration:none;' +
                  'padding:8px 14px;border-radius:99px;box-shadow:0 6px 18px rgba(0,0,0,.35);' +
                  '-webkit-tap-highlight-color:transparent;letter-spacing:.2px;';
                (document.body || document.documentElement).appendChild(b);
              }
            })();
        """.trimIndent()
        webView.evaluateJavascript(js, null)
    }

    // Pages where native chrome must be hidden and pull-to-refresh disabled (login screens)
    private fun isAuthPage(url: String?): Boolean {
        // A case-insensitive substring match, so a path such as /verify-email also counts as an
        // auth page.
        if (url.isNullOrEmpty()) return false
        return listOf("/login", "/register", "/forgot-password", "/two-factor", "/verify", "/oauth")
            .any { url.contains(it, ignoreCase = true) }
    }

    // Active gameplay page (/game/<slug>/): native chrome is hidden and
    // pull-to-refresh disabled.
    private fun isGamePlayPage(url: String?): Boolean {
        // "/games/" does not contain "/game/", so the games list keeps its chrome while a single
        // game page hides it.
        if (url.isNullOrEmpty()) return false
        return url.contains("/game/", ignoreCase = true)
    }

    // Listed game pages run in landscape; everything else is portrait.
    private fun applyOrientationForUrl(url: String?) {
        // A null URL becomes "", which gives portrait.
        val u = (url ?: "").lowercase()
        val landscape = u.contains("/game/") &&
            (u.contains("/game/8-ball-pool/") ||
             u.contains("/game/pool/") ||
             u.contains("/game/mancala/") ||
             u.contains("/game/football-strike/") ||
             u.contains("/game/football/"))
        // Sensor landscape allows both landscape directions.
        val target = if (landscape) android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                     else android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Only assigns when the value differs, because a new requested orientation can rotate or
        // recreate the activity.
        if (requestedOrientation != target) requestedOrientation = target
    }

    // Map current URL → which bottom-nav tab should be highlighted
    private fun highlightActiveTabFromUrl(url: String) {
        // The first matching branch wins. A URL holding both "/tournament" and "/wallet"
        // highlights the tournaments tab, and a URL with no match yields null, which clears every
        // tab.
        val tab = when {
            url.contains("/dashboard") || url.endsWith("/mobile-portal/") -> tabHome
            url.contains("/tournament") -> tabTourneys
            url.contains("/wallet") || url.contains("/transaction") -> tabPlay
            url.contains("/games") || url.contains("/match") -> tabGames
            url.contains("/support") -> tabSupport
            url.contains("/profile") -> tabProfile
            else -> null
        }
        setActiveTab(tab)
    }

    /**
     * Expects child 0 of each tab to be the icon and child 1 the label. The safe casts skip
     * children that are not TextViews, and a null active view turns every tab off.
     */
    private fun setActiveTab(active: View?) {
        val tabs = listOf(tabHome, tabGames, tabTourneys, tabPlay, tabSupport, tabProfile)
        for (tab in tabs) {
            val txt = tab.getChildAt(1) as? TextView
            val ico = tab.getChildAt(0) as? TextView
            val on = tab == active
            txt?.setTextColor(getColor(if (on) R.color.play2n_orange else R.color.play2n_text_muted))
            ico?.alpha = if (on) 1f else 0.7f
        }
    }

    /**
     * A null policy or one without forceUpdate does nothing. With a forced update, the update
     * screen opens without a history entry and this activity finishes, so back cannot return to
     * the portal.
     */
    private fun checkAppVersion() {
        UpdateChecker.check(BuildConfig.BASE_URL, BuildConfig.FLAVOR, BuildConfig.VERSION_NAME) { policy ->
            if (policy != null && policy.forceUpdate) {
                val intent = Intent(this, UpdateRequiredActivity::class.java)
                intent.putExtra(UpdateRequiredActivity.EXTRA_MESSAGE, policy.message)
                intent.putExtra(UpdateRequiredActivity.EXTRA_LATEST, policy.latest)
                intent.putExtra(UpdateRequiredActivity.EXTRA_STORE_URL, policy.storeUrl)
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                startActivity(intent)
                finish()
            }
        }
    }

    @Suppress("DEPRECATION", "SetJavaScriptEnabled")
    private fun configureWebView() {
        // Settings must be applied before the first loadUrl to affect the initial page.
        with(webView.settings) {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mediaPlaybackRequiresUserGesture = false
            cacheMode = WebSettings.LOAD_DEFAULT
            useWideViewPort = true
            loadWithOverviewMode = true
            javaScriptCanOpenWindowsAutomatically = true
            val base = userAgentString
            // Removes the "; wv" token that marks the agent as a WebView.
            userAgentString = base.replace("; wv)", ")") + ""
            // Allows some insecure subresources on secure pages instead of blocking all of them.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }

        CookieManager.getInstance().setAcceptCookie(true)
        // A per-WebView setting, needed because third-party cookies are off by default in the
        // WebView.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClient() {
            // Runs before any content appears. The chrome is hidden here and only shown again in
            // onPageFinished once the URL is known.
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                if (url != null && url.contains("", ignoreCase = true)) {
                    loaderOverlay.visibility = View.VISIBLE
                }
                // Hide native chrome until we know the page type
                topBar.visibility = View.GONE
                bottomNav.visibility = View.GONE
                // Auth and game pages: disable pull-to-refresh
                swipe.isEnabled = !isAuthPage(url) && !isGamePlayPage(url)
                // Google gets a plain Chrome UA; everything else keeps the app UA.
                applyAdaptiveUserAgent(url)
                applyOrientationForUrl(url)
            }

            // Returning true means the app handled the URL and the WebView will not load it.
            // Returning false lets the WebView load it.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val url = req.url.toString()
                if (req.url.scheme == "play2n") {
                    if (req.url.host == "auth") {
                        // The token is the last path segment, or "" when there is none.
                        val token = req.url.lastPathSegment ?: ""
                        // Strips "/mobile-portal" and adds it back, so the redeem path is the same
                        // whether or not BASE_URL includes it. A base ending "/mobile-portal/" is
                        // first trimmed, then reduced to the bare origin, then gets
                        // "/mobile-portal/oauth/redeem/<token>/".
                        val base = BuildConfig.BASE_URL.trimEnd('/').replace("/mobile-portal", "")
                        webView.loadUrl("$base/mobile-portal/oauth/redeem/$token/")
                        return true
                    }
                }
                if (url.startsWith("mailto:") || url.startsWith("sms:")) {
                    // If no app handles the link, the failure is swallowed, and true still stops
                    // the WebView from trying to load it.
                    runCatching { startActivity(Intent(Intent.ACTION_VIEW, req.url)) }
                    return true
                }
                // Allowed hosts stay inside the WebView.
                if (isAllowedInWebView(url)) return false
                // Anything else is pushed to the external browser.
                return runCatching {
                    startActivity(Intent(Intent.ACTION_VIEW, req.url))
                    true
                }.getOrDefault(true)
            }

            // Restores everything onPageStarted changed and resyncs the native state with the
            // final URL.
            override fun onPageFinished(view: WebView?, url: String?) {
                swipe.isRefreshing = false
                loaderOverlay.visibility = View.GONE
                // Show native chrome only on non-auth, non-game pages
                val showChrome = !isAuthPage(url) && !isGamePlayPage(url)
                topBar.visibility = if (showChrome) View.VISIBLE else View.GONE
                bottomNav.visibility = if (showChrome) View.VISIBLE else View.GONE
                // Re-evaluate orientation (listed game pages → landscape, others → portrait)
                applyOrientationForUrl(url)
                // Sync bottom-nav highlight with current URL
                highlightActiveTabFromUrl(url.orEmpty())
                // Record the page for crash reports.
                runCatching { if (url != null) CrashReporter.trackPage(url) }
                // Re-sync the FCM token.
                runCatching { TokenSync.resync(this@MainActivity) }
                // Payment-gateway pages get the close/back helpers.
                if (isPaymentGatewayPage(url)) {
                    injectPaymentGatewayHelpers()
                }
            }

            // Only main-frame failures switch to the offline screen. Failed images, scripts and
            // frames are ignored.
            override fun onReceivedError(view: WebView?, req: WebResourceRequest?, err: WebResourceError?) {
                if (req?.isForMainFrame == true) {
                    loaderOverlay.visibility = View.GONE
                    showOffline()
                }
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // The bar shows only for progress 1 to 99, so 0 and 100 both hide it.
                progress.visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
                progress.progress = newProgress
            }

            // JS alert/confirm/prompt are shown as native dialogs.
            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                // Returning true means the page's script waits until the dialog calls confirm or
                // cancel on the result.
                NativeDialog.alert(this@MainActivity, message ?: "") { result?.confirm() }
                return true
            }
            override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                NativeDialog.confirm(this@MainActivity, message ?: "",
                    onOk = { result?.confirm() },
                    onCancel = { result?.cancel() })
                return true
            }
            override fun onJsPrompt(view: WebView?, url: String?, message: String?, default: String?, result: JsPromptResult?): Boolean {
                NativeDialog.prompt(this@MainActivity, message ?: "", default ?: "",
                    onOk = { value -> result?.confirm(value) },
                    onCancel = { result?.cancel() })
                return true
            }

            // window.close(): on payment gateways return to the wallet,
            // elsewhere go back in history.
            override fun onCloseWindow(window: WebView?) {
                runCatching {
                    val u = webView.url.orEmpty()
                    val isPayment = u.contains("seerbit", ignoreCase = true) ||
                                    u.contains("paystack", ignoreCase = true)
                    if (isPayment) {
                        // Land user back on the Wallet page so they can retry/verify.
                        webView.loadUrl(BuildConfig.BASE_URL.trimEnd('/') + "/wallet/")
                    } else if (webView.canGoBack()) {
                        webView.goBack()
                    }
                }
            }

            // Handle <input type="file"> — opens the system file picker.
            override fun onShowFileChooser(
                view: WebView?, cb: ValueCallback<Array<Uri>>?, params: FileChooserParams?
            ): Boolean {
                // Any earlier unanswered chooser is resolved with null first, so it is never left
                // pending.
                filePathCallback?.onReceiveValue(null)
                filePathCallback = cb
                // Without params there is no intent. The callback is cleared and false tells the
                // WebView no chooser was shown.
                val intent = params?.createIntent() ?: return false.also { filePathCallback = null }
                // If the launch throws, the callback is cleared and false is returned, so the
                // WebView does not wait for a result.
                return runCatching { filePicker.launch(intent); true }
                    .getOrElse { filePathCallback = null; false }
            }
        }

        // Downloads go through the system DownloadManager with the WebView's cookies.
        webView.setDownloadListener { url, _, contentDisposition, mimetype, _ ->
            runCatching {
                val request = DownloadManager.Request(Uri.parse(url))
                request.setMimeType(mimetype)
                val cookie = CookieManager.getInstance().getCookie(url)
                request.addRequestHeader("cookie", cookie ?: "")
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                request.setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimetype)
                )
                (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).enqueue(request)
            }
        }
    }

    /**
     * Always reads the activity's current intent, so a retry after offline reopens the same deep
     * link.
     */
    private fun loadStart() {
        if (!isOnline()) { showOffline(); return }
        offlineView.visibility = View.GONE
        webView.visibility = View.VISIBLE
        val intentData = intent?.data
        val startUrl = if (intentData == null) {
            BuildConfig.BASE_URL
        } else if (intentData.scheme == "play2n" && intentData.host == "auth") {
            // The token is appended to BASE_URL with no separator, so this path relies on BASE_URL
            // ending in '/'.
            val token = intentData.lastPathSegment ?: ""
            "${BuildConfig.BASE_URL}oauth/redeem/$token/"
        } else if (isPortalUri(intentData)) {
            // Portal links are loaded exactly as given. Any other URI falls back to the base page.
            intentData.toString()
        } else {
            BuildConfig.BASE_URL
        }
        webView.loadUrl(startUrl)
    }

    // Deep links are only opened in the WebView when they point at the portal itself.
    private fun isPortalUri(uri: Uri): Boolean {
        // Only scheme and host are compared, case-insensitively, so a different path or port on
        // the portal host still counts as a portal URI.
        val portal = Uri.parse(BuildConfig.BASE_URL)
        return uri.scheme.equals(portal.scheme, ignoreCase = true) &&
            uri.host.equals(portal.host, ignoreCase = true)
    }

    override fun onNewIntent(intent: Intent) {
        // setIntent must run before loadStart, because loadStart reads intent.data.
        super.onNewIntent(intent); setIntent(intent); loadStart()
    }

    // Default-network callback: when connectivity returns while the offline
    // screen is showing, retry the load.
    private val netCallback = object : ConnectivityManager.NetworkCallback() {
        // Network callbacks arrive on a connectivity thread, so the check and reload run on the
        // main thread. It only reloads while the offline screen is visible.
        override fun onAvailable(network: Network) {
            runOnUiThread {
                if (offlineView.visibility == View.VISIBLE) { loadStart() }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Paired with onStop, so the callback is active only while the activity is visible.
        runCatching {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.registerDefaultNetworkCallback(netCallback)
        }
    }

    override fun onStop() {
        super.onStop()
        // Unregistering a callback that was never registered throws, which runCatching absorbs
        // when registration failed in onStart.
        runCatching {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(netCallback)
        }
    }

    override fun onResume() {
        super.onResume()
        // Let the page know the app is back in the foreground.
        runCatching {
            // onResume can run before the WebView field is bound, hence the isInitialized check.
            if (::webView.isInitialized) webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('play2n:resume'));", null)
        }
            .onFailure { Log.w("Play2N", "onResume JS dispatch failed", it) }
    }

    private fun showOffline() {
        offlineView.visibility = View.VISIBLE
        webView.visibility = View.GONE
        // Stops a pull-to-refresh spinner that would otherwise keep spinning, since onPageFinished
        // may not run after an error.
        swipe.isRefreshing = false
    }

    private fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, or no capabilities for it, the device counts as offline.
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        // Checks only that the network claims internet capability, not that it has been validated.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // ===== Native voice: Android TTS + SpeechRecognizer =====
    // Injected at document start so it runs before the website's own scripts. When
    // the `Play2N` bridge is present it replaces `speechSynthesis` /
    // `SpeechRecognition` with versions backed by the native TTS and recognizer.
    companion object {
        /**
         * Installs itself only once per document, guarded by a window flag. speak forwards the
         * text and the volume (default 1) to the bridge. Rec.start records itself as the active
         * recognizer so the native callbacks can find it, and a second start replaces the first.
         * Results take the Web Speech shape results[0][0].transcript, and the end callback clears
         * the active recognizer.
         */
        private const val VOICE_SHIM_JS = """
(function(){
  try {
    if (!window.Play2N || typeof window.Play2N.ttsSpeak !== 'function') return;
    if (window.__p2nVoiceShim) return; window.__p2nVoiceShim = true;

    if (typeof window.SpeechSynthesisUtterance !== 'function') {
      window.SpeechSynthesisUtterance = function(t){ this.text = t || ''; this.volume = 1; this.rate = 1; this.pitch = 1; this.lang = 'en-US'; };
    }
    window.speechSynthesis = {
      speak: function(u){ try { window.Play2N.ttsSpeak((u && u.text) || '', (u && u.volume != null) ? u.volume : 1); } catch(e){} },
      cancel: function(){ try { window.Play2N.ttsStop(); } catch(e){} },
      pause: function(){}, resume: function(){}, getVoices: function(){ return []; },
      speaking: false, pending: false, paused: false, onvoiceschanged: null
    };

    function Rec(){ this.lang='en-US'; this.continuous=false; this.interimResults=false; this.maxAlternatives=1;
      this.onstart=null; this.onend=null; this.onerror=null; this.onresult=null; }
    Rec.prototype.start = function(){
      window.__p2nActiveRec = this;
      try { if (this.onstart) this.onstart(); } catch(e){}
      try { window.Play2N.startVoice(); } catch(e){ if (this.onerror) this.onerror({error:'not-allowed'}); }
    };
    Rec.prototype.stop = function(){ try { window.Play2N.stopVoice(); } catch(e){} };
    Rec.prototype.abort = function(){ try { window.Play2N.stopVoice(); } catch(e){} };
    window.SpeechRecognition = window.webkitSpeechRecognition = Rec;

    window.__p2nOnVoiceResult = function(text){
      var r = window.__p2nActiveRec;
      if (r && r.onresult) { try { r.onresult({ results: [[{ transcript: text, confidence: 1 }]], resultIndex: 0 }); } catch(e){} }
    };
    window.__p2nOnVoiceEnd = function(){
      var r = window.__p2nActiveRec; window.__p2nActiveRec = null;
      if (r && r.onend) { try { r.onend(); } catch(e){} }
    };
    window.__p2nOnVoiceError = function(err){
      var r = window.__p2nActiveRec;
      if (r && r.onerror) { try { r.onerror({ error: err || 'error' }); } catch(e){} }
    };
  } catch(e){}
})();
"""
    }

    /**
     * The engine initialises asynchronously, and the US locale is only set after a successful
     * status. The script is added for every origin ("*"). When the WebView lacks document-start
     * scripts, no shim is installed and the page keeps its own speech APIs.
     */
    private fun initNativeVoice() {
        runCatching {
            tts = TextToSpeech(applicationContext) { status ->
                ttsReady = (status == TextToSpeech.SUCCESS)
                if (ttsReady) runCatching { tts?.language = Locale.US }
            }
        }
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            runCatching {
                WebViewCompat.addDocumentStartJavaScript(webView, VOICE_SHIM_JS, setOf("*"))
            }
        }
    }

    /**
     * Blank text is ignored. QUEUE_FLUSH cuts off anything already being spoken, and the volume is
     * clamped, so 1.5 is spoken at 1.0 and -0.2 at 0.
     */
    fun speakNative(text: String, volume: Float) {
        if (text.isBlank()) return
        runOnUiThread {
            if (!ttsReady) return@runOnUiThread
            val params = Bundle().apply { putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, volume.coerceIn(0f, 1f)) }
            @Suppress("DEPRECATION")
            runCatching { tts?.speak(text, TextToSpeech.QUEUE_FLUSH, params, "p2n-voice") }
        }
    }

    fun stopSpeakNative() { runOnUiThread { runCatching { tts?.stop() } } }

    /**
     * Without the microphone permission it only launches the request. The launcher's callback
     * calls this method again after a grant. Any previous recognizer is destroyed before a new one
     * is created, and it is asked for a single free-form US English result.
     */
    fun startVoiceNative() {
        runOnUiThread {
            if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                audioPermLauncher.launch(android.Manifest.permission.RECORD_AUDIO); return@runOnUiThread
            }
            // Reports the error before the end event, so the page sees onerror and then onend.
            if (!SpeechRecognizer.isRecognitionAvailable(this)) { jsVoiceError("not-available"); jsVoiceEnd(); return@runOnUiThread }
            runCatching {
                speech?.destroy()
                speech = SpeechRecognizer.createSpeechRecognizer(this).also { sr ->
                    sr.setRecognitionListener(VoiceRecognitionListener(this))
                }
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.US.toString())
                    putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
                }
                speech?.startListening(intent)
            }.onFailure { jsVoiceError("start-failed"); jsVoiceEnd() }
        }
    }

    fun stopVoiceNative() { runOnUiThread { runCatching { speech?.stopListening() } } }

    /**
     * JSONObject.quote turns the text into a quoted, escaped literal, so quotes or newlines cannot
     * break the script: he said "hi" becomes "he said \"hi\"". The && guard skips the call when
     * the shim is missing.
     */
    fun jsVoiceResult(text: String) {
        val safe = JSONObject.quote(text)
        runOnUiThread { runCatching { webView.evaluateJavascript("window.__p2nOnVoiceResult && window.__p2nOnVoiceResult($safe);", null) } }
    }
    fun jsVoiceError(err: String) {
        val safe = JSONObject.quote(err)
        runOnUiThread { runCatching { webView.evaluateJavascript("window.__p2nOnVoiceError && window.__p2nOnVoiceError($safe);", null) } }
    }
    /**
     * The shim's end handler also clears the active recognizer, so later results are dropped until
     * the next start.
     */
    fun jsVoiceEnd() {
        runOnUiThread { runCatching { webView.evaluateJavascript("window.__p2nOnVoiceEnd && window.__p2nOnVoiceEnd();", null) } }
    }

    /**
     * Releases the text-to-speech engine and the recognizer before super.onDestroy. Each release
     * is wrapped on its own so a failure in one does not skip the other.
     */
    override fun onDestroy() {
        runCatching { tts?.shutdown() }; runCatching { speech?.destroy() }
        super.onDestroy()
    }
}
