/*
 * Fetches the US dollar exchange rate, current weather and the device location as suspend calls
 * that throw on failure. Network calls run on the IO dispatcher through one lazily built HTTP
 * client with a disk cache. Locating runs on the main thread, so listener callbacks arrive on the
 * main looper. The weather call needs a Location, which locate can supply. The currency feed is
 * the only call with a fallback source.
 */
package com.fenbevan.partner.data.api

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.util.Xml
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser

object OrganizerRepository {
    /**
     * This client is shared by every request once it is built. It is only reached through http,
     * which is synchronized so that concurrent first calls create a single client.
     */
    private var client: OkHttpClient? = null

    /**
     * The 4 MiB cache lives under the app cache directory, and the context is only read on the
     * first call.
     */
    @Synchronized
    private fun http(context: Context): OkHttpClient = client ?: OkHttpClient.Builder()
        .cache(Cache(File(context.cacheDir, "organizer_http"), 4 * 1024 * 1024))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()
        .also { client = it }

    /**
     * Only an IOException, including a non-success HTTP status, switches to the mirror. Parse
     * errors and a missing rate propagate to the caller.
     */
    suspend fun dollar(context: Context): DollarRate = withContext(Dispatchers.IO) {
        try {
            readDollar(context, System.getProperty("fenbevan.cbr.url", "https://www.cbr.ru/scripts/XML_daily.asp"), "ЦБ РФ")
        } catch (e: IOException) {
            // Network failures fall back to the mirror of the same daily feed
            readDollar(context, System.getProperty("fenbevan.cbr.mirror.url", "https://www.cbr-xml-daily.ru/daily_utf8.xml"), "ЦБ РФ · зеркало")
        }
    }

    /**
     * Streams the XML with a pull parser and returns as soon as the USD entry closes, so later
     * currencies are never read.
     */
    private fun readDollar(context: Context, url: String, source: String): DollarRate {
        http(context).newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("Currency source unavailable")
            val parser = Xml.newPullParser().apply { setInput(response.body!!.byteStream(), null) }
            var date = ""; var code = ""; var nominal = 1.0; var value = 0.0
            while (parser.eventType != XmlPullParser.END_DOCUMENT) {
                // Each Valute start resets code, nominal and value, so figures from an earlier
                // currency cannot carry into USD.
                if (parser.eventType == XmlPullParser.START_TAG) when (parser.name) {
                    "ValCurs" -> date = parser.getAttributeValue(null, "Date").orEmpty()
                    "Valute" -> { code = ""; nominal = 1.0; value = 0.0 }
                    "CharCode" -> code = parser.nextText()
                    "Nominal" -> nominal = parser.nextText().trim().toDouble()
                    "Value" -> value = parser.nextText().replace(',', '.').trim().toDouble()
                }
                // The rate is quoted per "Nominal" units, so it is normalised to a single dollar
                if (parser.eventType == XmlPullParser.END_TAG && parser.name == "Valute" && code == "USD") {
                    // A Value left at 0.0 because it was missing, or a non-positive Nominal, fails
                    // here instead of dividing. For example, Nominal 10 with Value "925,00" gives
                    // 92.5 per dollar.
                    check(nominal > 0.0 && value > 0.0)
                    return DollarRate(value / nominal, date, source)
                }
                parser.next()
            }
            // This is reached when the document ends without a USD entry. It raises an
            // IllegalStateException, so dollar does not retry with the mirror.
            error("USD rate missing")
        }
    }

    suspend fun weather(context: Context, location: Location): LocalWeather = withContext(Dispatchers.IO) {
        // Locale.ROOT keeps a dot as the decimal separator, so 55.7512 becomes "55.75" whatever
        // the device locale is.
        val latitude = "%.2f".format(Locale.ROOT, location.latitude)
        val longitude = "%.2f".format(Locale.ROOT, location.longitude)
        val request = Request.Builder()
            .url(System.getProperty("fenbevan.weather.url", "https://api.met.no/weatherapi/locationforecast/2.0/compact") + "?lat=$latitude&lon=$longitude")
            .header("User-Agent", "OrganizerClient/1.2 (https://organizer.example)")
            .build()
        http(context).newCall(request).execute().use { response ->
            check(response.isSuccessful)
            // Only the first timeseries entry is used as the current conditions. An empty array or
            // a missing field throws.
            val current = JSONObject(response.body!!.string())
                .getJSONObject("properties")
                .getJSONArray("timeseries")
                .getJSONObject(0)
            val data = current.getJSONObject("data")
            // Temperature and time are required, but the symbol becomes empty when the entry has
            // no next_1_hours summary.
            LocalWeather(
                temperature = data.getJSONObject("instant").getJSONObject("details").getDouble("air_temperature"),
                symbol = data.optJSONObject("next_1_hours")?.optJSONObject("summary")?.optString("symbol_code").orEmpty(),
                forecastTime = current.getString("time")
            )
        }
    }

    /**
     * The 20 second limit covers both the cached-fix check and the wait for a fresh update. On
     * timeout, the cancellation handler unregisters the listener.
     */
    suspend fun locate(context: Context): Location = withTimeout(20_000) {
        withContext(Dispatchers.Main.immediate) {
            val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            // Newest last known fix of the enabled providers, if it is at most 20 minutes old
            manager.getProviders(true).mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
                .filter { SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos in 0..TimeUnit.MINUTES.toNanos(20) }
                .maxByOrNull { it.elapsedRealtimeNanos }
                ?: suspendCancellableCoroutine { continuation ->
                val listener = object : LocationListener {
                    // The listener unregisters before resuming. The isActive checks prevent a
                    // second resume when callbacks race with each other or with cancellation.
                    override fun onLocationChanged(location: Location) {
                        manager.removeUpdates(this)
                        if (continuation.isActive) continuation.resume(location)
                    }
                    override fun onProviderEnabled(provider: String) = Unit
                    // The wait ends with an error if any provider is disabled, not only the
                    // network provider.
                    override fun onProviderDisabled(provider: String) {
                        manager.removeUpdates(this)
                        if (continuation.isActive) continuation.resumeWithException(IllegalStateException("Location disabled"))
                    }
                    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
                }
                continuation.invokeOnCancellation { manager.removeUpdates(listener) }
                try {
                    // Only the network provider is asked for a fresh fix. A thrown failure, such
                    // as a missing permission or an absent provider, reaches the caller at once
                    // instead of waiting for the timeout.
                    manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper())
                } catch (error: Exception) {
                    if (continuation.isActive) continuation.resumeWithException(error)
                }
            }
        }
    }
}
