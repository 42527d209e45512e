package com.mivevik.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

const val PORTAL = "https://www.portal.example/mobile-portal/"

/** Starts MainActivity as the launcher (or a deep link) does: online, notifications already allowed. */
fun launch(data: String? = null): ActivityController<MainActivity> {
    StartApp.online()
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val intent = if (data == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(data))
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

val MainActivity.web: WebView get() = findViewById(R.id.webView)
val MainActivity.loaded: String? get() = shadowOf(web).lastLoadedUrl

/** Runs the main looper until the condition holds (background threads post to it), up to 10 s. */
fun idleUntil(what: String = "condition", cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
    }
}

fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

/** ShadowWebView that also keeps every script evaluated, in order (robolectric.properties installs it). */
@Implements(WebView::class)
class ScriptLogWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

val MainActivity.scripts: List<String> get() = (shadowOf(web) as ScriptLogWebView).scripts

/** The device's WebView provider parses the file picker's answer; Robolectric has none. */
@Implements(WebChromeClient.FileChooserParams::class)
class FileChooserResultParser {
    companion object {
        @JvmStatic @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            if (resultCode == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null
    }
}

/**
 * Android creates the manifest's content providers before Application.onCreate; Robolectric does
 * not. This application (robolectric.properties names it) does, so FirebaseInitProvider starts Firebase.
 */
class ManifestProvidersApp : Application() {
    override fun onCreate() {
        packageManager.getPackageInfo(packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            (Class.forName(it.name).getDeclaredConstructor().newInstance() as ContentProvider).attachInfo(this, it)
        }
        super.onCreate()
    }
}
