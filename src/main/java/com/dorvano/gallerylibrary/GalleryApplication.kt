/*
 * Application subclass whose onCreate only defers to LibraryCoreApplication's startup.
 */
package com.dorvano.gallerylibrary

import com.dorvano.librarycore.LibraryCoreApplication

open class GalleryApplication : LibraryCoreApplication() {
	override fun onCreate() {
		super.onCreate()
	}
}
