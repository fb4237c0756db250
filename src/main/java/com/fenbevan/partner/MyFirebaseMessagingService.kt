/*
 * Receives Firebase push tokens and push messages and turns qualifying messages into system
 * notifications. New tokens go straight to PushRegistration.register. Each message must pass
 * several gates: a saved auth token, a matching user_id for account-scoped types, admin status for
 * subscription requests, and notification permission on Android 13 and later. A message that
 * passes gets a channel chosen by its type and a tap intent that opens MainActivity with the push
 * type and date. Its notification is keyed by the hash of the event id, and for account-scoped
 * types the last event id per channel is stored to skip repeats.
 */
package com.fenbevan.partner

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    
    override fun onNewToken(token: String) {
        PushRegistration.register(this@MyFirebaseMessagingService, token);
    }
    
    override fun onMessageReceived(message: RemoteMessage) {
        val p = getSharedPreferences("fenbevan_prefs", Context.MODE_PRIVATE)
        // Without a stored auth token, every push is dropped.
        if (p.getString("auth_token", null) == null) return;
        // Account-scoped push types are shown only to the account whose user_id they carry.
        val data = message.data
        val accountScopedTypes = setOf("planner", "service_center", "coach", "subscription_request");
        val pushUserId = data.get("user_id");
        val currentUserId = p.getInt("user_id", -1);
        // With no stored user_id, currentUserId is -1, so a scoped push is shown only if it
        // carries "-1". A push with no user_id at all is never shown for these types.
        if (data.get("type") in accountScopedTypes && pushUserId != currentUserId.toString()) return;
        // Subscription requests additionally require the stored is_admin flag.
        if (data.get("type") == "subscription_request" && !p.getBoolean("is_admin", false)) return;
        
        // On Android 13 and later a missing notification permission drops the push.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The service_center type and any unknown or missing type share the news channel.
        val channelId = when (data.get("type")) {
            "planner" -> "fenbevan_planner_v1";
            "service_center" -> "fenbevan_news_v1";
            "coach" -> "fenbevan_coach_v1";
            "subscription_request" -> "fenbevan_admin_v1";
            else -> "fenbevan_news_v1";
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelName = when (channelId) {
                "fenbevan_planner_v1" -> "Напоминания планера";
                "fenbevan_coach_v1" -> "Мой ассистент";
                "fenbevan_admin_v1" -> "Заявки на подписку";
                else -> "Новости Fenbevan";
            }
            // Recreating an existing channel id does not change its importance.
            val channel = NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
            nm.createNotificationChannel(channel);
        }
        
        // The event id comes from the push's event_id, then the Firebase message id, then the
        // current time. The time fallback makes such a push unlikely to match an earlier stored
        // id.
        val eventId = data.get("event_id") ?: message.messageId ?: System.currentTimeMillis().toString()
        // Skip an account-scoped event already shown on this channel.
        if (data.get("type") in accountScopedTypes &&
            p.getString("last_push_event_$channelId", null) == eventId) return;

        val intent = Intent(this@MyFirebaseMessagingService, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP

            putExtra("push_type", data.get("type"));

            putExtra("push_date", data.get("date"));
        }

        val pendingFlags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT;

        // Using the event id's hash as the request code separates pending intents per event.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same event arrives again.
        val pendingIntent = PendingIntent.getActivity(this@MyFirebaseMessagingService, eventId.hashCode(), intent, pendingFlags);

        
        val builder = NotificationCompat.Builder(this@MyFirebaseMessagingService, channelId)
            .setSmallIcon(R.drawable.logo)

            .setContentTitle(data.get("title") ?: message.notification?.title ?: "Fenbevan")

            .setContentText(data.get("body") ?: message.notification?.body ?: "Новое уведомление")

            .setStyle(NotificationCompat.BigTextStyle().bigText(data.get("body") ?: message.notification?.body))

            .setPriority(NotificationCompat.PRIORITY_HIGH)

            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)

            .setAutoCancel(true)

            .setContentIntent(pendingIntent);

        
        // Reusing the event hash as the notification id makes a repeated event replace its earlier
        // notification instead of adding another.
        nm.notify(eventId.hashCode(), builder.build());

        if (data.get("type") in accountScopedTypes) {
            // Only the latest id per channel is kept, so events A, B, A on one channel are shown
            // all three times.
            p.edit().putString("last_push_event_$channelId", eventId).apply();
        }
    }
}
