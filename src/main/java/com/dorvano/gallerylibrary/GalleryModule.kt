/*
 * Koin module that registers three singletons: the recent and favorite data providers and the
 * image handler. Each is built lazily on first request from dependencies that must already be
 * resolvable in the Koin graph.
 */
package com.dorvano.gallerylibrary

import android.content.Context
import coil.ImageLoader
import com.dorvano.librarycore.biz.data.FavDataProvider
import com.dorvano.librarycore.biz.data.RecDataProvider
import com.dorvano.librarycore.biz.handler.ImageHandler
import com.dorvano.librarycore.biz.handler.YouImageHandler
import com.dorvano.librarycore.dependency.accessor.CloudDataAccessor
import com.google.gson.Gson
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import org.koin.core.qualifier.named
import org.koin.dsl.module

val galleryModule = module {
    // Both providers share the injected Gson. The "Favorite" string matches the name the
    // navigation listener publishes in its ViewAllEvent.
    single { RecDataProvider(get<Gson>(), "Recently") }
    single { FavDataProvider(get<Gson>(), "Favorite") }
    // Bound to the ImageHandler interface, so consumers request ImageHandler. Resolution throws
    // unless a CoroutineScope qualified as "IO" is registered.
    single<ImageHandler> {
        YouImageHandler(
            get<CloudDataAccessor>(),
            get<HttpClient>(),
            get<CoroutineScope>(named("IO")),
            get<ImageLoader>(),
            get<Context>()
        )
    }
}
