/*
 * The app's start on its host, Robolectric: MainActivity built through its lifecycle with the portal
 * stand-in up and the network online, then what the screen holds is printed.
 * Run: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.mivevik.app

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val portal = PortalStandIn()

    @Test
    fun start() {
        online()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // The host renders no page: report it loaded, as the WebView would.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        println("WebView URL: ${shadowOf(webView).lastLoadedUrl}")
        println("Shown: " + shown(activity.window.decorView).joinToString(", "))
        println("Next screen: ${shadowOf(activity).nextStartedActivity?.component?.className ?: "none"}")
        println("Portal requests: ${portal.requestCount}")
    }

    private fun shown(v: View): List<String> = if (v.visibility != View.VISIBLE) emptyList() else
        listOfNotNull(listOfNotNull(
            if (v.id ushr 24 == 0x7f) v.resources.getResourceEntryName(v.id) else null,
            (v as? TextView)?.text?.let { "\"$it\"" }).joinToString("=").ifEmpty { null }) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    companion object {
        /** Robolectric's default network lacks NET_CAPABILITY_INTERNET: add it, as a device online has. */
        fun online() {
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }
}
