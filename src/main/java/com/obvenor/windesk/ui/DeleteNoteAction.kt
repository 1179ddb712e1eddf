/*
 * A no-argument callback that deletes the captured note from the store by its id.
 */
package com.obvenor.windesk.ui

import com.obvenor.windesk.data.AppStore
import com.obvenor.windesk.data.CallNoteRecord

internal class DeleteNoteAction(private val store: AppStore, private val note: CallNoteRecord) : (() -> Unit) {
    override fun invoke() {
        store.deleteNote(note.id)
    }
}
