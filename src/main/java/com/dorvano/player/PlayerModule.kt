/*
 * Registers one shared DashProcessor in a Koin module, built from the HttpClient and Gson already
 * registered.
 */
package com.dorvano.player

import com.dorvano.player.you.DashProcessor
import com.google.gson.Gson
import io.ktor.client.HttpClient
import org.koin.dsl.module

val exoPlayerModule = module {
    single {
        DashProcessor(
            get<HttpClient>(),
            get<Gson>()
        )
    }
}
