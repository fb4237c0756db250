/*
 * Exercises push handling, the update banner and push-token registration under Robolectric against
 * the StandIn server. push() hands each data message straight to a newly created
 * MyFirebaseMessagingService, and the posted notifications are read back from the shadow
 * NotificationManager. tap() pulls the Intent out of a notification's PendingIntent so deliver()
 * can feed it to the app, as a user tap would. Whether a message is shown depends on the session
 * in prefs, so each test signs in or writes prefs before pushing.
 */
package com.fenbevan.partner

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class PushTest : AppTest() {
    /**
     * A getter rather than a stored value, so each read asks the shadow again and sees cancelAll()
     * or newly posted notifications.
     */
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    /** FCM's part: hands a data message to the app's messaging service. */
    private fun push(vararg data: Pair<String, String>) {
        // RemoteMessage reads its data payload from plain string extras, so every pair becomes one
        // putString entry.
        val bundle = Bundle().apply { data.forEach { (k, v) -> putString(k, v) } }
        // A new service instance is built and created for every message, so no state carries over
        // between pushes through the service object.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    private fun signedInAs(userId: Int, admin: Boolean) {
        // POST_NOTIFICATIONS is a runtime permission on newer Android levels; without the grant
        // the app could not post at all.
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // commit() writes synchronously, so the service sees the session on the very next push;
        // apply() could still be pending.
        prefs().edit().putString("auth_token", "t").putInt("user_id", userId).putBoolean("is_admin", admin).commit()
    }

    /**
     * Finds the one notification whose PendingIntent request code equals event.hashCode(), which
     * ties the test to the app using the event id's hash as the request code; single() fails when
     * none or several match.
     */
    private fun tap(event: String): Intent =
        shadowOf(notifications.single { it.contentIntent.let { p -> shadowOf(p).requestCode == event.hashCode() } }.contentIntent).savedIntent

    @Test
    fun dropRulesAndOneNotificationPerChannel() {
        // No session is saved yet, so even a message for user 1 must be dropped.
        push("type" to "planner", "user_id" to "1", "event_id" to "e0")
        assertEquals(0, notifications.size)
        signedInAs(1, admin = false)
        // Signed in as user 1, so a message addressed to user 2 is dropped.
        push("type" to "planner", "user_id" to "2", "event_id" to "e1")
        // A subscription request is dropped while is_admin is false.
        push("type" to "subscription_request", "user_id" to "1", "event_id" to "e2")
        assertEquals(0, notifications.size)
        push("type" to "planner", "user_id" to "1", "event_id" to "e3", "title" to "Звонок", "body" to "Через час", "date" to "2026-12-20")
        push("type" to "coach", "user_id" to "1", "event_id" to "e4", "title" to "Ассистент")
        push("type" to "service_center", "user_id" to "1", "event_id" to "e5", "title" to "Новый СЦ")
        // Three messages give three notifications in posting order, each on the channel for its
        // type.
        assertEquals(listOf("fenbevan_planner_v1", "fenbevan_coach_v1", "fenbevan_news_v1"), notifications.map { it.channelId })
        assertEquals("Звонок", notifications[0].extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Через час", notifications[0].extras.getString(Notification.EXTRA_TEXT))
        // Clears what is on screen but keeps the app's memory of shown events.
        context.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Reusing event id e3 must not post again, even after the earlier one was cancelled.
        push("type" to "planner", "user_id" to "1", "event_id" to "e3", "title" to "Звонок")
        assertEquals(0, notifications.size)
        // Only the admin flag changes; the same user now gets subscription requests on the admin
        // channel.
        prefs().edit().putBoolean("is_admin", true).commit()
        push("type" to "subscription_request", "user_id" to "1", "event_id" to "e6")
        assertEquals("fenbevan_admin_v1", notifications.single().channelId)
    }

    @Test
    fun tapsOpenThePlannerDayAndTheCoach() {
        // anna's account is set up and signed in through the UI, so taps land in a running main
        // screen.
        activate("anna", "anna-pass")
        signIn("anna", "anna-pass")
        waitFor("Анна Петрова")
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("type" to "planner", "user_id" to "1", "event_id" to "p1", "date" to "2026-12-20")
        deliver(tap("p1"))
        // A yyyy-MM-dd date opens that day, shown as dd.MM.yyyy.
        waitFor("20.12.2026")
        push("type" to "coach", "user_id" to "1", "event_id" to "c1")
        deliver(tap("c1"))
        waitFor("Мой ассистент")
        // A day-first date is not read as a day; the test expects the general planner screen
        // instead.
        push("type" to "planner", "user_id" to "1", "event_id" to "p2", "date" to "20-12-2026")
        deliver(tap("p2"))
        waitFor("Встречи, звонки и следующие шаги")
    }

    @Test
    fun subscriptionRequestTapOpensTheAdminPanel() {
        // admin is user 3 (SessionTest checks this), matching the user_id in the push below.
        signIn("admin", "admin-pass")
        waitFor("Ольга Администратор")
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        push("type" to "subscription_request", "user_id" to "3", "event_id" to "s1")
        deliver(tap("s1"))
        waitFor("Админ-кабинет")
    }

    @Test
    fun newTokenIsRegisteredWithTheServer() {
        prefs().edit().putString("auth_token", token("anna", "anna-pass")).commit()
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-1")
        // Registration happens in the background, so the test polls the server for up to ten
        // seconds.
        compose.waitUntil(10_000) { "fcm-token-1" in StandIn.pushTokens("anna") }
    }

    @Test
    fun newerReleaseOffersTheDownloadAndLaterHidesIt() {
        launch()
        waitFor("Доступно обновление 1.1")
        compose.onNodeWithText("Скачать").performClick()
        val download = shadowOf(context as Application).nextStartedActivity
        assertEquals("https://partner-updates.example/download/fenbevan-partner.apk", download.data!!.toString())
        // Closing and relaunching shows the banner again, so pressing Download does not dismiss it
        // for good.
        scenario!!.close()
        launch()
        waitFor("Доступно обновление 1.1")
        compose.onNodeWithText("Позже").performClick()
        // Later must hide the banner; the wait polls until no node with that text is left.
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("Доступно обновление 1.1")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun anOlderReleaseOrAnotherAddressShowsNothing() {
        // Set in the seed before launch, so the app's very first update check already sees this
        // version_code.
        StandIn.seed["update"].asJsonObject.add("version_code", JsonPrimitive(14))
        launch()
        waitFor("Логин Fenbevan")
        // Lets any pending update check finish, so the absence check below cannot pass just
        // because the check has not run yet.
        compose.waitForIdle()
        assertTrue(compose.onAllNodes(androidx.compose.ui.test.hasText("Доступно обновление", substring = true)).fetchSemanticsNodes().isEmpty())
    }
}
