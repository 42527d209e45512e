/*
 * Asks the server for an update policy and hands the result to a caller-supplied callback. check
 * builds a GET URL from the base URL, flavor and current version, then enqueues it on a shared
 * OkHttp client. The response is parsed into Policy; a network failure, non-2xx status, missing
 * body or bad JSON all become null. Every outcome goes through postMain, so onResult runs on the
 * main looper.
 */
package com.mivevik.app

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Version check against the server's /api/app-version/ endpoint.
 *
 * onResult receives the parsed policy, or null on any failure.
 */
object UpdateChecker {

    private const val TAG = "UpdateChecker"

    data class Policy(
        val forceUpdate: Boolean,
        val min: String,
        val latest: String,
        val storeUrl: String,
        val message: String,
    )

    private val client = OkHttpClient.Builder()
        // Tight timeout: give up after 5s.
        .callTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * Run the check on a background thread. Callback is always invoked on the
     * main thread and is safe to touch views.
     */
    fun check(
        baseUrl: String,
        flavor: String,
        currentVersion: String,
        onResult: (Policy?) -> Unit,
    ) {
        val url = "${baseUrl.trimEnd('/')}/api/app-version/" +
                  "?flavor=$flavor&current=$currentVersion"
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, "version check failed: ${e.message}")
                postMain { onResult(null) }
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every path; return@use null leaves only the lambda,
                // so policy becomes null and is still posted.
                val policy = response.use { r ->
                    if (!r.isSuccessful) return@use null
                    try {
                        val body = r.body?.string() ?: return@use null
                        val json = JSONObject(body)
                        // Absent keys fall back to defaults, so {"force_update":true} yields
                        // Policy(true, "0", "0", "", "").
                        Policy(
                            forceUpdate = json.optBoolean("force_update", false),
                            min = json.optString("min", "0"),
                            latest = json.optString("latest", "0"),
                            storeUrl = json.optString("store_url", ""),
                            message = json.optString("message", ""),
                        )
                    } catch (t: Throwable) {
                        // Any throwable is reported like a network failure, so a null result
                        // cannot tell the caller why the check failed.
                        null
                    }
                }
                postMain { onResult(policy) }
            }
        })
    }

    private fun postMain(block: () -> Unit) {
        // post queues the block, so even a main-thread caller gets onResult on a later loop pass.
        Handler(Looper.getMainLooper()).post { block() }
    }
}
