/*
 * Fetches a video's format list from the backend and builds from it either a DASH manifest or the
 * URL of its best audio stream. Both public methods go through getFormats, catch any exception,
 * log it and return null.
 */
package com.dorvano.player.you

import com.dorvano.librarycore.dependency.log.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess

/**
 * Asks the backend for a video's stream formats and turns them into a DASH manifest or an audio
 * stream URL. Both return null when the formats can't be had.
 */
class DashProcessor(private val httpClient: HttpClient, private val gson: Gson) {

    private suspend fun getFormats(key: String): List<DashFormat> {
        val response = httpClient.get("$API_VIDEO/$key")
        // A failed status yields an empty list, which both callers turn into null.
        if (!response.status.isSuccess()) return emptyList()
        return gson.fromJson(response.bodyAsText(), formatListType)
    }

    /**
     * A null mimeType counts as not audio.
     */
    private fun isAudio(format: DashFormat) = format.mimeType?.startsWith("audio/") == true

    /**
     * Duration comes from the longest format: an approxDurationMs of 125000 gives "PT125.0S". An
     * empty list gives null; video and audio are split by mimeType prefix.
     */
    suspend fun parseAsDASH(key: String): String? = try {
        val formats = getFormats(key)
        if (formats.isEmpty()) null else DashGenerator.prepareDash(
            "PT${formats.maxOf { it.approxDurationMs } / 1000.0}S",
            0,
            formats.filter { it.mimeType?.startsWith("video/") == true },
            formats.filter(::isAudio)
        )
    } catch (e: Exception) {
        Log.error("DashProcessor: Unable to build DASH for $key", e)
        null
    }

    suspend fun parseAsAudio(key: String): String? = try {
        // Picks the audio format with the highest bitrate; null when there is none.
        getFormats(key).filter(::isAudio).maxByOrNull { it.bitrate }?.baseURL
    } catch (e: Exception) {
        Log.error("DashProcessor: Unable to find audio for $key", e)
        null
    }

    private companion object {
        private const val API_VIDEO = "/api/v1/video"
        /**
         * The TypeToken keeps the list's element type, so Gson builds DashFormat objects.
         */
        private val formatListType = object : TypeToken<List<DashFormat>>() {}.type
    }
}
