/*
 * Checks the dashboard after sign-in: profile, balances, today's tasks and the dollar rate. It
 * also covers the weather tile with a granted or denied location and the links to the cabinet and
 * the transfer. Server data is changed beforehand through the seed or the API, and device
 * behaviour through Robolectric shadows.
 */
package com.fenbevan.partner

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.google.gson.JsonPrimitive
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class DashboardTest : AppTest() {
    /**
     * Formats today's date in the Asia/Irkutsk zone, so the seeded task carries the date the test
     * expects on the dashboard.
     */
    private fun today() = SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("Asia/Irkutsk") }.format(Date())

    private fun signInActive() {
        activate("anna", "anna-pass")
        signIn("anna", "anna-pass")
    }

    @Test
    fun showsProfileBalancesTodaysTasksAndTheRatePerOneDollar() {
        val usd = StandIn.seed["rates"].asJsonArray.map { it.asJsonObject }.first { it["code"].asString == "USD" }
        // The USD entry now quotes 923,40 per 10 units, so the tile must divide: 923,40 / 10 =
        // 92,34 per one dollar.
        usd.add("nominal", JsonPrimitive(10))
        usd.add("value", JsonPrimitive("923,40"))
        val anna = token("anna", "anna-pass")
        activate("anna", "anna-pass")
        api("POST", "api/planner/tasks", anna, JSONObject().put("title", "Звонок Виктору").put("task_date", today()).put("task_time", "10:30:00"))
        signIn("anna", "anna-pass")
        waitFor("Анна Петрова")
        waitFor("15000.00 RUB")
        waitFor("250.00")
        waitFor("10:30 · Звонок Виктору")
        waitFor("92,34")
        waitFor("ЦБ РФ · 16.12.2026")
    }

    @Test
    fun rateOffersARetryWhenBothFeedsFailThenUsesTheMirror() {
        // With both rate feeds down, the tile offers a retry instead of a rate.
        StandIn.down += listOf("cbr", "cbr-mirror")
        signInActive()
        waitFor("Повторить обновление")
        // Restores only the mirror, so the retried value must be labelled as coming from the
        // mirror.
        StandIn.down -= "cbr-mirror"
        waitFor("Повторить").performScrollTo().performClick()
        waitFor("ЦБ РФ · зеркало · 16.12.2026")
        waitFor("92,34")
    }

    @Test
    fun weatherTileShowsTheForecastForTheDeviceLocation() {
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = context.getSystemService(LocationManager::class.java)
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        // Simulates a network fix near 52.3, 104.3, stamped with the current elapsed realtime,
        // after the coarse-location permission and the provider are enabled.
        shadowOf(manager).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 52.3; longitude = 104.3; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        signInActive()
        waitFor("Разрешить").performScrollTo().performClick()
        waitFor("-18 °C")
        waitFor("Ясно")
    }

    @Test
    fun deniedLocationShowsItsMessage() {
        signInActive()
        waitFor("Разрешить").performScrollTo().performClick()
        // The tap's permission request must be issued before it can be read back as the last
        // requested one.
        compose.waitForIdle()
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            // Answers the app's own request, under its own request code, with a denial.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        }
        waitFor("Для погоды разрешите геолокацию")
    }

    @Test
    fun cabinetAndTransferOpenFromTheDashboard() {
        signInActive()
        waitFor("Кабинет").performScrollTo().performClick()
        waitFor("Мой Fenbevan")
        waitFor("120,5 PV")
        compose.onNodeWithText("Назад").performClick()
        waitFor("Перевести →").performScrollTo().performClick()
        waitFor("Перевод партнёру")
    }
}
