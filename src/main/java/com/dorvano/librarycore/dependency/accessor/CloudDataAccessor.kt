/*
 * Keeps key-based data in a local cache and syncs it with a remote HTTP datastore, using Gson for
 * JSON. A read tries the cache first. On a miss it does a GET, caches the raw data string and
 * parses it. A write either stays local or fetches the remote copy, merges the value into it,
 * caches the result and POSTs it. Both network helpers turn any thrown error into a fixed 500
 * response, so only getData throws.
 */
package com.dorvano.librarycore.dependency.accessor

import com.dorvano.librarycore.configuration.NetworkMonitor
import com.dorvano.librarycore.dependency.Cache
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.log.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import java.lang.reflect.Type

class CloudDataAccessor(
    private val httpClient: HttpClient,
    private val cache: Cache,
    private val gson: Gson
) {

    private companion object {
        /**
         * The base URL is read from Preference again on every request.
         */
        @Deprecated("Deprecated.")
        val API_DATASTORE get() = Preference.getString("API_DATASTORE", "https://datastore.example/api/v1/datastore")

        /**
         * Shared result of both network helpers on any error. Callers only check for status 200,
         * so this 500 counts as failure.
         */
        private val FAILURE_MESSAGE = CloudDataResponse(
            statusCode = 500,
            status = "FAILURE",
            data = "Unable to perform network connectivity."
        )

        /**
         * Parses cloud data as an untyped map so that mergeData can merge it.
         */
        private val mapType = object : TypeToken<Map<String, *>>() {}.type
    }

    enum class STATUS {
        FAILURE,
        SUCCESS,
    }

    private suspend fun fetchData(key: String): CloudDataResponse {
        return try {
            httpClient.get("$API_DATASTORE/$key").body<CloudDataResponse>()
        } catch (exception: Throwable) {
            Log.error("CloudDataAccessor: Unable to get cloud data.", exception)
            FAILURE_MESSAGE
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun mergeData(localData: Any, cloudData: Any): Any {
        // Merges only when both sides are maps. Otherwise the local value is kept as it is and the
        // cloud data is dropped.
        return if (localData is Map<*, *> && cloudData is Map<*, *>) {
            mergeMaps(localData as Map<Any?, Any?>, cloudData as Map<Any?, Any?>)
        } else {
            Log.warn("CloudDataAccessor: Unable to put cloud data.")
            localData
        }
    }

    /**
     * Lists under a shared key are joined with value1's items first. Nested maps are merged
     * recursively. Other shared keys keep value1's value. Example: {a:[1], b:2} with {a:[3], b:5,
     * c:1} gives {a:[1,3], b:2, c:1}.
     */
    private fun mergeMaps(value1: Map<Any?, *>, value2: Map<Any?, *>): Map<Any?, Any?> {
        val merged = value1.toMutableMap()
        value2.entries.forEach {
            if (merged.containsKey(it.key)) {
                // Merge the lists
                if (it.value is List<*>) {
                    merged[it.key] =
                        (merged[it.key] as List<Any?>).plus(it.value as List<Any?>)
                }

                // Merge the nested maps
                if (it.value is Map<*, *>) {
                    merged[it.key] = mergeMaps(
                        merged[it.key] as Map<Any?, *>,
                        it.value as Map<Any?, *>
                    )
                }
            } else {
                merged[it.key] = it.value
            }
        }
        return merged
    }

    private suspend fun uploadData(key: String, value: Any): CloudDataResponse = try {
        httpClient.post("$API_DATASTORE/$key") {
            setBody(value)
            header(HttpHeaders.ContentType, ContentType.Application.Json)
        }.body<CloudDataResponse>()
    } catch (exception: Throwable) {
        Log.error("CloudDataAccessor: Unable to put cloud data.", exception)
        FAILURE_MESSAGE
    }

    /**
     * A cached entry whose parse yields null falls through to the network. A response counts as
     * success only with status 200 and non-null data.
     */
    suspend fun <T> getData(key: String, type: Type): T {
        val cachedData = cache.get(key)

        if (cachedData != null) {
            val cachedValue = gson.fromJson<T>(cachedData, type)
            if (cachedValue != null) {
                return cachedValue
            }
        }

        val cloudDataResponse = fetchData(key)
        val success =
            cloudDataResponse.statusCode == 200 && cloudDataResponse.data != null

        if (success) {
            cache.put(key, cloudDataResponse.data!!)
            return gson.fromJson(cloudDataResponse.data, type)
        }

        throw RuntimeException("Unable to get Data from cloud.")
    }

    suspend fun putData(key: String, value: Any, canCache: Boolean = true): Boolean {
        if (canCache) {
            // While the cache entry is unexpired, or the device is offline, the write stays local
            // and returns true without calling the server.
            if (!cache.isExpired(key) || !NetworkMonitor.isNetworkConnected()) {
                cache.put(key, gson.toJson(value))
                return true
            }

            val cloudDataResponse = fetchData(key)
            val fetchSuccess =
                cloudDataResponse.statusCode == 200 && cloudDataResponse.data != null

            if (fetchSuccess) {
                val cloudData = gson.fromJson<Any>(cloudDataResponse.data, mapType)
                // The local value is passed first, so its lists come first and its plain values
                // win.
                val data = mergeData(value, cloudData)
                cache.put(key, gson.toJson(data))

                val uploadResponse = uploadData(key, data)
                return uploadResponse.statusCode == 200
            }

            return false
        }

        // Without caching, the value is uploaded and then cached whatever the upload returned.
        val cloudDataResponse = uploadData(key, value)
        cache.put(key, gson.toJson(value))
        return cloudDataResponse.statusCode == 200
    }
}
