/*
 * Application subclass whose onCreate only calls the superclass implementation.
 */
package com.dorvano.librarycore

import android.app.Application

open class LibraryCoreApplication : Application() {

    override fun onCreate() {
        super.onCreate()
    }

}
