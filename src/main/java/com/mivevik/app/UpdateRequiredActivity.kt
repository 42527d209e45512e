package com.mivevik.app

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/**
 * Blocks the app until the user updates. Shows the server's message, the
 * latest version and, if a store URL was given, a button that opens it.
 */
class UpdateRequiredActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_MESSAGE  = "message"
        const val EXTRA_LATEST   = "latest"
        const val EXTRA_STORE_URL = "store_url"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_required)

        findViewById<TextView>(R.id.updateMessage)
            .text = intent.getStringExtra(EXTRA_MESSAGE)?.takeIf { it.isNotBlank() }
                ?: "A newer version of Play2N is required to continue."

        intent.getStringExtra(EXTRA_LATEST)?.takeIf { it.isNotBlank() }?.let {
            findViewById<TextView>(R.id.updateVersion).text = "Latest version: $it"
        }

        val storeUrl = intent.getStringExtra(EXTRA_STORE_URL) ?: ""

        findViewById<Button>(R.id.updateBtn).apply {
            if (storeUrl.isNotBlank()) {
                setOnClickListener {
                    runCatching {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)))
                    }
                }
            } else {
                visibility = android.view.View.GONE
                this@UpdateRequiredActivity.findViewById<TextView>(R.id.updateNoLink).visibility = android.view.View.VISIBLE
            }
        }
    }

    @Suppress("DEPRECATION")
    @SuppressLint("MissingSuperCall")
    override fun onBackPressed() {
        // Bail the whole app. The user shouldn't be able to get past this
        // screen until they update.
        finishAffinity()
    }
}
