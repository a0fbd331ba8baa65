/*
 * Rebuilds the home rows in order: removes the old rows, then adds favorites, categories and
 * related apps.
 */
package com.dorvano.gallerylibrary.ui

internal class RefreshHomeRunnable(private val activity: HomeActivity) : Runnable {
    override fun run() {
        activity.removeRowFragments()
        activity.addFavoriteRow()
        activity.addCategoryRows()
        activity.addRelatedAppsRow()
    }
}
