/*
 * Activates the typed license key, passes the result to the store, clears the key only when the
 * status is active, then clears busy.
 */
package com.obvenor.windesk.ui

import androidx.compose.runtime.MutableState
import com.obvenor.windesk.data.AppStore

internal suspend fun activateLicense(
    store: AppStore,
    keyInput: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val result = store.licenseManager.activate(keyInput.value)
    store.refreshLicense(result)
    if (result.status == "active") keyInput.value = ""
    busy.value = false
}
