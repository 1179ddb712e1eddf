package com.obvenor.windesk.data

import android.content.Context

/**
 * Lazily creates and holds the singleton AppStore, bound to the application context.
 */
object AppContainer {
    @Volatile private var store: AppStore? = null

    fun get(context: Context): AppStore =
        store ?: synchronized(this) {
            // Rechecked under the lock so racing threads never build two stores.
            store ?: AppStore(context.applicationContext).also { store = it }
        }
}
