package com.quadabex.study.util

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * persist decides how edits are saved. The default commit() is synchronous, and its result is what
 * put and remove return.
 */
class KeyStore(
    context: Context,
    private val persist: (SharedPreferences.Editor) -> Boolean = { it.commit() },
) {
    // The master key and the encrypted file are created on first access, not in the constructor.
    private val prefs by lazy {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            "quadabex_keys",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun put(alias: String, key: String): Boolean = persist(prefs.edit().putString(alias, key))
    fun get(alias: String): String? = prefs.getString(alias, null)
    fun remove(alias: String): Boolean = persist(prefs.edit().remove(alias))
    // For example, "abcd1234" gives "****1234". Keys of four or fewer characters reveal nothing.
    fun mask(key: String): String = if (key.length > 4) "****" + key.takeLast(4) else "****"
}
