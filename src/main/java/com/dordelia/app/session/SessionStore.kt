package com.dordelia.app.session

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** The session that the app's login saved in FlutterSharedPreferences, under keys with the prefix "flutter.". */
class SessionStore {
    private var preferences: SharedPreferences? = null
    private var values: Map<String, *> = emptyMap<String, Any>()

    fun init(context: Context) {
        preferences = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        refresh()
    }

    fun refresh() {
        values = preferences?.all ?: emptyMap<String, Any>()
    }

    fun get(key: String): String? = values["flutter.$key"]?.toString()

    /** The token, "." and its HMAC-SHA256 keyed with the session's secret, in URL-safe Base64 without padding. */
    fun sign(token: String?): String {
        val secret = get("secret")
        check(token != null && secret != null) { "The session has no token or secret to sign with" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
        val signature = mac.doFinal(token.toByteArray())
        return token + "." + Base64.encodeToString(signature, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }
}
