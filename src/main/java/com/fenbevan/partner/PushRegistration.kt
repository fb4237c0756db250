/*
 * Sends this device's Firebase messaging token to the backend, and asks the backend to remove it.
 * Registration runs only when a stored auth token exists. If no push token is passed in, it
 * fetches one and calls itself again with the result. Both network calls run on one shared IO
 * scope, and runCatching swallows any errors.
 */
package com.fenbevan.partner

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.fenbevan.partner.data.api.RetrofitClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Registers / removes this device's FCM token with the backend. */
object PushRegistration {
    /**
     * SupervisorJob keeps one failed request from cancelling later launches on this shared scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun register(context: Context, token: String? = null) {
        val app = context.applicationContext
        val auth = app.getSharedPreferences("fenbevan_prefs", Context.MODE_PRIVATE).getString("auth_token", null)
            ?: return // not signed in
        // The first pass only fetches the token asynchronously; the request is sent on the second
        // pass, when a non-null token arrives.
        if (token == null) {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { t -> register(app, t) }
            return
        }
        RetrofitClient.init(app)
        scope.launch {
            runCatching {
                RetrofitClient.apiService.registerPush(mapOf("token" to token), "Bearer $auth")
            }
        }
    }

    /**
     * The auth value comes from the caller rather than from prefs, so this works even after the
     * stored token is cleared.
     */
    fun unregister(context: Context, auth: String) {
        FirebaseMessaging.getInstance().token.addOnSuccessListener { t ->
            scope.launch {
                runCatching {
                    RetrofitClient.apiService.unregisterPush(mapOf("token" to t), "Bearer $auth")
                }
            }
        }
    }
}
