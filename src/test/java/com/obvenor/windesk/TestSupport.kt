package com.obvenor.windesk

import com.obvenor.windesk.data.AppContainer

/** AppContainer keeps one AppStore per class loader; each test gets a fresh one on its own files. */
fun resetAppContainer() {
    AppContainer::class.java.getDeclaredField("store").apply { isAccessible = true }.set(AppContainer, null)
}
