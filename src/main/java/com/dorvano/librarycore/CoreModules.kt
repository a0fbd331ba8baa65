/*
 * Defines two Koin modules that wire the app's shared singletons. coreModule supplies JSON,
 * analytics, email, logging, two coroutine scopes, an image loader and a carousel helper.
 * networkModule builds one Ktor HTTP client and the data-access objects layered on it. Koin builds
 * each single on its first get() and reuses it afterwards, and the parameterless get() calls
 * resolve their arguments by type from these or other loaded modules.
 */
package com.dorvano.librarycore

import android.content.Context
import android.util.Log
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.dorvano.librarycore.biz.SQLDataStore
import com.dorvano.librarycore.dependency.Cache
import com.dorvano.librarycore.dependency.Preference
import com.dorvano.librarycore.dependency.accessor.CloudDataAccessor
import com.dorvano.librarycore.dependency.email.EmailService
import com.dorvano.librarycore.dependency.log.LogService
import com.dorvano.librarycore.ui.widget.CarouselHelper
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.GsonBuilder
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.HttpRequestRetry
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.observer.ResponseObserver
import io.ktor.client.request.header
import io.ktor.client.statement.request
import io.ktor.http.HttpHeaders
import io.ktor.serialization.gson.gson
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.qualifier.named
import org.koin.dsl.module

val coreModule = module {

    // Shared by both scopes below, so an uncaught exception in a coroutine launched on either
    // scope is printed with its stack trace instead of reaching the thread's default handler.
    val coroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler),
        CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            println("CoroutineExceptionHandler got $exception")
            exception.printStackTrace()
        }
    }

    single { GsonBuilder().setPrettyPrinting().create() }
    single { FirebaseAnalytics.getInstance(get()) }
    single { EmailService(get()) }



    // Both scopes have the same type, so the named qualifiers are what let a caller pick one.
    single(named("IO")) {
        CoroutineScope(Dispatchers.IO + coroutineExceptionHandler)
    }
    single(named("Main")) {
        CoroutineScope(Dispatchers.Main + coroutineExceptionHandler)
    }
    // The third argument is resolved to the "IO" scope, so LogService's background work runs on
    // Dispatchers.IO.
    single { LogService(get(), get(), get(named("IO"))) }

    // The memory cache may use up to 25% of the app's available memory, and the disk cache up to
    // 2% of the space under cacheDir/image_cache.
    single<ImageLoader> {
        val context = get<Context>()
        ImageLoader.Builder(context)
            .crossfade(true)
            .error(R.drawable.error)
            .placeholder(R.drawable.loader)
            .memoryCache(
                MemoryCache.Builder(context)
                    .maxSizePercent(0.25)
                    .build()
            )
            .diskCache(
                DiskCache.Builder()
                    .directory(context.cacheDir.resolve("image_cache"))
                    .maxSizePercent(0.02)
                    .build()
            )
            .build()
    }

    single {
        CarouselHelper(get(), get())
    }
}

val networkModule = module {
    single {
        HttpClient(Android) {
            defaultRequest {
                // The base URL is read only once, when the client singleton is first created, so a
                // later change to the preference does not reach this client.
                url(Preference.getString("API_BACKEND", "https://backend.example")!!)
                header(HttpHeaders.Authorization, "YOUR_AUTH_TOKEN")
            }
            engine {
                // The engine may use at most 20 IO threads at a time, with timeouts in
                // milliseconds: 10 s for socket reads and 5 s for connecting.
                dispatcher = Dispatchers.IO.limitedParallelism(20)
                pipelining = true
                socketTimeout = 10_000
                connectTimeout = 5_000
            }
            install(ContentNegotiation){
                gson()
            }
            // A 5xx response is retried up to twice, and the wait grows exponentially between
            // attempts.
            install(HttpRequestRetry){
                retryOnServerErrors(2)
                exponentialDelay()
            }
            install(ResponseObserver){
                onResponse { response ->
                    val time = response.responseTime.timestamp - response.requestTime.timestamp
                    val urlPath = response.request.url.pathSegments
                    val status = response.status

                    Log.i("DG_LOG", "HTTP REQUEST - $urlPath, status[$status] $time")
                }
            }

        }
    }

    // The Cache instance is created inline, so it belongs to this accessor alone and is not shared
    // through Koin.
    single { CloudDataAccessor(get(), Cache(1), get()) }
    single { SQLDataStore(get()) }
}
