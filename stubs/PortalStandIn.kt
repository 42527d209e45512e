/*
 * Stand-in for the portal web server (https://www.portal.example), which can't be had here.
 * It serves only what the app calls, on okhttp's MockWebServer:
 *   GET  /mobile-portal/api/app-version/?flavor=F&current=V  the update policy for V against F's minimum
 *   POST /mobile-portal/api/fcm-register/                    records a push token (session + CSRF checked)
 *   GET  any *.png path                                       a small PNG (avatars)
 * The app reaches it with its own URLs through settings alone: https.proxyHost/https.proxyPort point
 * at this server, which tunnels CONNECT and answers with TLS for www.portal.example under a CA that
 * javax.net.ssl.trustStore trusts. Used as a JUnit rule: it starts before a test and stops after.
 */
package com.mivevik.app

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer
import org.junit.rules.ExternalResource

class PortalStandIn(
    /** Lowest version each flavor may still run. */
    val minVersion: MutableMap<String, String> = mutableMapOf("player" to "1.0.0"),
    var latestVersion: String = "1.0.0",
    var storeUrl: String = "https://play.google.com/store/apps/details?id=com.mivevik.app",
) : ExternalResource() {

    private val server = MockWebServer()

    /** The forms of the tokens registered so far, in order. */
    val registered = CopyOnWriteArrayList<Map<String, String>>()

    val requestCount get() = server.requestCount

    public override fun before() {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(site).build().sslSocketFactory(), true)
        server.dispatcher = object : Dispatcher() {
            override fun peek() = MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start()
        System.setProperty("javax.net.ssl.trustStore", trustStore.path)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", server.port.toString())
    }

    public override fun after() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        if (request.method == "CONNECT") return MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END)
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        return when {
            request.method == "GET" && url.encodedPath == "/mobile-portal/api/app-version/" ->
                appVersion(url.queryParameter("flavor") ?: "", url.queryParameter("current") ?: "0")
            request.method == "POST" && url.encodedPath == "/mobile-portal/api/fcm-register/" -> register(request)
            request.method == "GET" && url.encodedPath.endsWith(".png") ->
                MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png()))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun appVersion(flavor: String, current: String): MockResponse {
        val min = minVersion[flavor] ?: "0"
        val latest = if (compareVersions(latestVersion, min) < 0) min else latestVersion
        val force = compareVersions(current, min) < 0
        val message = if (force) "Version $current is no longer supported. Please update to $latest." else ""
        val json = org.json.JSONObject()
            .put("force_update", force).put("min", min).put("latest", latest)
            .put("store_url", storeUrl).put("message", message)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())
    }

    private fun register(request: RecordedRequest): MockResponse {
        val cookies = parsePairs(request.getHeader("Cookie") ?: "", ";")
        val csrf = cookies["csrftoken"]
        if (cookies["sessionid"].isNullOrEmpty() || csrf.isNullOrEmpty() || request.getHeader("X-CSRFToken") != csrf) {
            return MockResponse().setResponseCode(403).setBody("CSRF verification failed")
        }
        val form = parsePairs(request.body.readUtf8(), "&").mapValues { URLDecoder.decode(it.value, "UTF-8") }
        if (form["token"].isNullOrBlank()) return MockResponse().setResponseCode(400)
        registered += form.filterKeys { it in listOf("token", "platform", "flavor", "version", "device") }
        return MockResponse().setBody("{\"ok\":true}")
    }

    private fun parsePairs(text: String, separator: String): Map<String, String> =
        text.split(separator).map { it.trim() }.filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }

    private fun png(): ByteArray {
        val image = BufferedImage(64, 48, BufferedImage.TYPE_INT_ARGB)
        for (x in 0 until 64) for (y in 0 until 48) image.setRGB(x, y, 0xFF4F46E5.toInt())
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    companion object {
        private const val PASSWORD = "changeit"
        private val ca = HeldCertificate.Builder().certificateAuthority(0).build()
        private val site = HeldCertificate.Builder().addSubjectAlternativeName("www.portal.example").signedBy(ca).build()
        // Written once, so that a client built under an earlier stand-in still trusts a later one.
        private val trustStore: File by lazy {
            val ks = KeyStore.getInstance("PKCS12").apply { load(null, null); setCertificateEntry("ca", ca.certificate) }
            File.createTempFile("portal-trust", ".p12").apply {
                deleteOnExit()
                outputStream().use { ks.store(it, PASSWORD.toCharArray()) }
            }
        }

        /** Compares dotted versions part by part; a missing part counts as 0. */
        private fun compareVersions(a: String, b: String): Int {
            val x = a.split('.').map { it.toIntOrNull() ?: 0 }
            val y = b.split('.').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (d != 0) return d
            }
            return 0
        }
    }
}
