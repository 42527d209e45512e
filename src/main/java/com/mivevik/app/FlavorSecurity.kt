package com.mivevik.app

import androidx.appcompat.app.AppCompatActivity

/**
 * No-op in this flavor.
 */
fun AppCompatActivity.applyFlavorSecurity() {
}
