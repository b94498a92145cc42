package com.jalreno.app

import android.content.Context

/**
 * Keeps the access and refresh tokens in the app's private storage, so a session survives a
 * restart. A token that was never saved, or was cleared, loads as null.
 */
class TokenVault(context: Context) {
    private val prefs = context.getSharedPreferences("jalreno_tokens_v1", Context.MODE_PRIVATE)

    fun load(): String? = prefs.getString("token", null)
    fun loadRefresh(): String? = prefs.getString("refresh_token", null)?.ifBlank { null }
    fun save(token: String, refreshToken: String) { prefs.edit().putString("token", token).putString("refresh_token", refreshToken).apply() }
    fun clear() { prefs.edit().remove("token").remove("refresh_token").apply() }
}
