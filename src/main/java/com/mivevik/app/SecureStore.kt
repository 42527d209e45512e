package com.mivevik.app

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.security.KeyStore
import java.util.UUID

/**
 * Encrypted SharedPreferences wrapper that recovers from a corrupted
 * preferences file or Keystore master key.
 *
 * If opening the encrypted store fails, the backing file and the master key
 * are deleted and the store is built again; if that also fails, plain
 * SharedPreferences are used instead.
 */
object SecureStore {

    private const val TAG = "Play2N-SecureStore"
    private const val FILE_NAME = "play2n_secure"
    private const val PREFS_BACKUP_NAME = "play2n_fallback"   // unencrypted but local

    @Volatile private var cached: SharedPreferences? = null

    /** Always returns SOMETHING usable, even if Keystore is broken. */
    fun get(ctx: Context): SharedPreferences {
        // This is double-checked locking. The @Volatile field makes the instance set under the
        // lock visible to threads reading without it.
        cached?.let { return it }
        synchronized(this) {
            cached?.let { return it }
            val instance = openEncryptedOrRecover(ctx)
            cached = instance
            return instance
        }
    }

    private fun openEncryptedOrRecover(ctx: Context): SharedPreferences {
        // Pass 1 — try the normal path.
        try {
            return buildEncrypted(ctx)
        } catch (e: Throwable) {
            Log.w(TAG, "EncryptedSharedPreferences open failed: ${e.javaClass.simpleName}: ${e.message}. " +
                       "Nuking corrupted file + master key, then retrying.")
        }

        // Pass 2 — delete the underlying file (forces a fresh creation) AND
        //          delete the Keystore master key so it gets recreated.
        try {
            // filesDir's parent is the app data directory, where SharedPreferences keeps
            // shared_prefs/<name>.xml.
            File(ctx.filesDir.parentFile, "shared_prefs/${FILE_NAME}.xml")
                .takeIf { it.exists() }?.delete()
        } catch (_: Throwable) { /* fs may be protected; ignore */ }
        try {
            val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            // Delete the master key alias that androidx-security writes
            val alias = MasterKey.DEFAULT_MASTER_KEY_ALIAS
            // Dropping the master key makes every value encrypted before unreadable, so recovery
            // loses all stored entries.
            if (ks.containsAlias(alias)) ks.deleteEntry(alias)
        } catch (_: Throwable) { /* Keystore may itself be broken */ }

        try {
            return buildEncrypted(ctx)
        } catch (e: Throwable) {
            Log.e(TAG, "Recovery failed, falling back to plain SharedPreferences", e)
            // Pass 3 — give up on encryption, but keep the app running.
            return ctx.getSharedPreferences(PREFS_BACKUP_NAME, Context.MODE_PRIVATE)
        }
    }

    private fun buildEncrypted(ctx: Context): SharedPreferences {
        val master = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        return EncryptedSharedPreferences.create(
            ctx,
            FILE_NAME,
            master,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }

    /** Always-safe wrapper — silently no-ops on a half-broken store. */
    fun putString(ctx: Context, key: String, value: String?) {
        // apply() writes asynchronously. A null value removes the key, as in plain
        // SharedPreferences.
        try { get(ctx).edit().putString(key, value).apply() }
        catch (_: Throwable) {}
    }
    fun getString(ctx: Context, key: String): String? =
        try { get(ctx).getString(key, null) } catch (_: Throwable) { null }
    fun remove(ctx: Context, key: String) {
        try { get(ctx).edit().remove(key).apply() } catch (_: Throwable) {}
    }

    /** Returns a stable device id, generating one only on the first call. */
    fun deviceId(ctx: Context): String {
        val store = get(ctx)
        var id = store.getString("device_id", null)
        if (id == null) {
            id = UUID.randomUUID().toString()
            // If this write fails, the id is returned but not kept, so the next call makes a new
            // one.
            try { store.edit().putString("device_id", id).apply() }
            catch (_: Throwable) {}
        }
        return id
    }
}
