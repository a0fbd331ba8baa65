/*
 * Remembers a thumbnail quality for each video id and builds thumbnail URLs from it. getThumbUrl
 * fills a host URL template with an id and its recorded quality, or maxres if none is recorded.
 * When an image fails to load, onError probes the hq variant in the background, records hq or sd,
 * saves the whole map as JSON in preferences and reloads the view. Builder restores that JSON
 * before it constructs the handler.
 */
package com.dorvano.librarycore.biz.handler

import android.widget.ImageView
import coil.Coil
import coil.request.ImageRequest
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.accessor.CloudDataAccessor
import com.dorvano.librarycore.dependency.log.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Deprecated("No longer needed.")
class ThumbHandler private constructor(
    private val thumbQualities: MutableMap<String, String>,
    private val httpClient: HttpClient,
    private val ioScope: CoroutineScope,
    private val gson: Gson
) {

    private fun extractVideoId(url: String): String {
        // Takes the text between "vi/" and "/maxres", so ".../vi/abc123/maxresdefault.jpg" yields
        // "abc123". If either marker is absent, substring throws, and resolveThumbUrl's catch
        // returns the URL unchanged.
        return url.substring(url.indexOf("vi/") + 3, url.indexOf("/maxres"))
    }

    internal suspend fun resolveThumbUrl(url: String): String {
        try {
            val videoKey = extractVideoId(url)

            val thumbHqUrl = String.format("https://i.ytimg.com/vi/%s/hqdefault.jpg", videoKey)

            // Only the status code of this GET is used, to choose the quality stored for the id.
            val response: HttpResponse = HttpStatement(
                HttpRequestBuilder().apply {
                    url(thumbHqUrl)
                    method = HttpMethod.Get
                },
                httpClient
            ).execute()

            // Fall back to the standard-definition thumbnail when the high-quality one is missing
            if (response.status.value < 300) {
                thumbQualities[videoKey] = "hq"
            } else {
                thumbQualities[videoKey] = "sd"
            }

            // Writing the whole map keeps the stored JSON in step with memory, which Builder reads
            // on the next build.
            Preference.putString("thumb_info", gson.toJson(thumbQualities))

            // Passing the bare id lets getThumbUrl apply the quality just recorded.
            return getThumbUrl(videoKey)
        } catch (e: Exception) {
            Log.error("Unable to find image thumb-$url", e)
        }
        return url
    }

    fun getThumbUrl(url: String): String {
        // For id "abc", no entry gives .../vi/abc/maxresdefault.jpg, and "sd" gives
        // .../vi/abc/sddefault.jpg.
        if (url.startsWith("http")) return url

        return String.format(
            "https://i.ytimg.com/vi/%s/%sdefault.jpg",
            url, if (thumbQualities.containsKey(url)) thumbQualities[url] else "maxres"
        )
    }

    fun onError(imageView: ImageView, url: String) {
        // Only thumbnail-host URLs are retried, and the new request targets the same view through
        // Coil's shared loader.
        if (url.startsWith("https://i.ytimg.com")) ioScope.launch {
            val thumbUrl = resolveThumbUrl(url)
            Coil.imageLoader(imageView.context).enqueue(
                ImageRequest.Builder(imageView.context)
                    .data(thumbUrl)
                    .target(imageView)
                    .build()
            )
        }
    }

    class Builder(
        private val dataAccessor: CloudDataAccessor,
        private val httpClient: HttpClient,
        private val ioScope: CoroutineScope,
        private val gson: Gson
    ) {
        private fun loadThumbInfo(): MutableMap<String, String> {
            val thumbInfoJson = Preference.getString("thumb_info", "{}")

            if (thumbInfoJson != null) {
                // Copies into a mutable map so resolveThumbUrl can add entries.
                return gson.fromJson<Map<String, String>>(thumbInfoJson, typeMapString)
                    .toMutableMap()
            }
            return mutableMapOf()
        }

        suspend fun build(): ThumbHandler {
            val info = loadThumbInfo()

            return ThumbHandler(info, httpClient, ioScope, gson)
        }
    }

    companion object {
        /**
         * Keeps the generic map type at runtime for Gson.
         */
        private val typeMapString = object : TypeToken<Map<String, String>>() {}.type
    }
}
