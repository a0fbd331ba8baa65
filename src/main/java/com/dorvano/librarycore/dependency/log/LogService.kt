/*
 * Collects log events in memory and sends them in batches as JSON posts to the log endpoint. add
 * builds each event under a lock on the pending list. flush runs in the given scope and takes the
 * pending events out of the list. When offline, it adds them as one request to the list stored in
 * preferences. When online, it resends the stored requests, stores again only those not answered
 * with status 200, and then posts the new batch.
 */
package com.dorvano.librarycore.dependency.log

import android.os.Build
import com.dorvano.librarycore.configuration.AppConfig
import com.dorvano.librarycore.configuration.NetworkMonitor
import com.dorvano.librarycore.dependency.Preference
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.PrintWriter
import java.io.StringWriter
import java.lang.reflect.Type
import java.util.UUID

class LogService(
    private val client: HttpClient,
    private val gson: Gson,
    private val scope: CoroutineScope
) {
    /**
     * Shared by add callers and the flush coroutine, so every access is synchronized on this list.
     */
    private val pendingEvents = ArrayList<LogEvent>()

    private fun stackTraceOf(throwable: Throwable?): String? {
        if (throwable == null) return null
        val sw = StringWriter()
        throwable.printStackTrace(PrintWriter(sw))
        // Keeps only the first 980 characters of the printed trace.
        return sw.toString().take(980)
    }

    /**
     * Each request gets a fresh random UUID, so a stored batch keeps the identifier it was given
     * when it was built.
     */
    private fun buildRequest(events: List<LogEvent>): LogRequest = LogRequest(
        AppConfig.appName,
        AppConfig.appVersion,
        Build.MODEL,
        Build.MANUFACTURER,
        "${Build.VERSION.SDK_INT}_${Build.VERSION.RELEASE}",
        events,
        UUID.randomUUID().toString()
    )

    private suspend fun sendRequest(request: LogRequest): LogResponse {
        return try {
            client.post(API_LOG) {
                header(HttpHeaders.ContentType, ContentType.Application.Json)
                setBody(request)
            }.body<LogResponse>()
        } catch (e: Exception) {
            // Any thrown exception becomes a 404 response, so flush treats the batch as unsent.
            LogResponse(404, "Exception", "Exception received from server.")
        }
    }

    fun add(message: String, severity: Severity, throwable: Throwable? = null) {
        val event = LogEvent(severity.name, message, stackTraceOf(throwable))
        synchronized(pendingEvents) { pendingEvents += event }
    }

    fun flush() {
        scope.launch {
            // Events logged from here on wait for the next flush.
            val events = synchronized(pendingEvents) { pendingEvents.toList().also { pendingEvents.clear() } }
            val storedJson = Preference.getString(PREF_LOG, "[]")
            // The TypeToken type lets Gson build LogRequest objects instead of generic maps.
            val stored: List<LogRequest> = gson.fromJson(storedJson, logRequestListType)

            // No network connection — persist and bail
            if (!NetworkMonitor.isNetworkConnected()) {
                if (events.isNotEmpty()) {
                    val updated = stored + buildRequest(events)
                    Preference.putString(PREF_LOG, gson.toJson(updated))
                }
                // Stored requests are left unsent until a flush runs while connected.
                return@launch
            }

            // Flush stored logs first; those that fail to send stay stored for the next flush
            val unsent = stored.filter { sendRequest(it).statusCode != 200 }
            Preference.putString(PREF_LOG, gson.toJson(unsent))

            // Then send any new pending events
            if (events.isNotEmpty()) sendRequest(buildRequest(events))
        }
    }

    private companion object {
        private const val API_LOG = "/api/v1/log"
        private const val PREF_LOG = "PREF_LOG"

        private val logRequestListType: Type = object : TypeToken<List<LogRequest>>() {}.type
    }
}
