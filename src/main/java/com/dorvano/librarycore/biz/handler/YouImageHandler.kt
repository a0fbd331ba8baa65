/*
 * Builds image URLs for media items: it resolves video thumbnails itself and passes every other
 * type to ImageHandler. For MediaType.YVid, get fills the THUMB_HOST preference into a URL
 * template with the key and its recorded quality, or maxres if none is recorded. onError probes
 * the hq image in the background, records hq or sd for the key and saves the map through the data
 * accessor. Later get calls then use the recorded variant, and init loads the saved map when the
 * next instance is built.
 */
package com.dorvano.librarycore.biz.handler

import android.content.Context
import coil.ImageLoader
import com.dorvano.librarycore.biz.data.MediaType
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.accessor.CloudDataAccessor
import com.dorvano.librarycore.dependency.log.Log
import com.google.gson.reflect.TypeToken
import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ConcurrentHashMap

class YouImageHandler(
    private val dataAccessor: CloudDataAccessor,
    private val httpClient: HttpClient,
    private val ioScope: CoroutineScope,
    imageLoader: ImageLoader,
    context: Context
) : ImageHandler(imageLoader, context) {

    private val thumbQualities: MutableMap<String, String>

    override fun get(key: String, type: MediaType?): String {
        return if (type == MediaType.YVid) {
            String.format(
                Preference.getString("THUMB_HOST", "https://i.ytimg.com") + "/vi/%s/%sdefault.jpg",
                key, if (thumbQualities.containsKey(key)) thumbQualities[key] else "maxres"
            )
        } else super.get(key, type)
    }

    override fun onError(imageKey: String, type: MediaType?) {
        // Runs for every media type, not just YVid. A network or HTTP failure is logged and leaves
        // the map unchanged.
        ioScope.launch {
            try {
                val thumbUrl = String.format(
                    Preference.getString("THUMB_HOST", "https://i.ytimg.com") + "/vi/%s/hqdefault.jpg", imageKey
                )
                val req: HttpResponse = HttpStatement(
                    HttpRequestBuilder().apply {
                        url(thumbUrl)
                        method = HttpMethod.Get
                    },
                    httpClient
                ).execute()

                // Fall back to the standard-definition thumbnail when the high-quality one is missing
                if (req.status.value < 300) {
                    thumbQualities[imageKey] = "hq"
                } else {
                    thumbQualities[imageKey] = "sd"
                }

                // Saves under the same key that init reads, so the recorded qualities carry over
                // to the next instance.
                dataAccessor.putData("thumb_info", thumbQualities)
            } catch (e: Exception) {
                Log.error("YouImageHandler: Unable to find image thumb-$imageKey", e)
            }
        }
    }

    init {
        // Blocks the constructing thread until the stored map loads, since get reads it directly.
        // Without stored thumb info it starts empty. onError coroutines write it in parallel while
        // get reads it, so it is a concurrent map.
        thumbQualities = ConcurrentHashMap(runBlocking {
            try {
                dataAccessor.getData<MutableMap<String, String>>("thumb_info", TYPE_MAP_STRING)
            } catch (e: Exception) {
                HashMap()
            }
        })
    }

    companion object {
        private val TYPE_MAP_STRING = object : TypeToken<MutableMap<String, String>>() {}.type
    }
}
