/*
 * A callback that shares a note as plain text through the system chooser, with the note title as
 * the subject.
 */
package com.obvenor.windesk.ui

import android.content.Context
import android.content.Intent
import com.obvenor.windesk.data.CallNoteRecord

internal class ShareNoteAction(private val context: Context, private val note: CallNoteRecord) : (() -> Unit) {
    override fun invoke() {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, note.title)
            // The body is a title heading, the summary markdown, a --- rule, then the transcript,
            // with blank lines between them.
            putExtra(Intent.EXTRA_TEXT, "# ${note.title}\n\n${note.summaryMarkdown}\n\n---\n\n${note.transcriptText}")
        }
        context.startActivity(Intent.createChooser(sendIntent, "Export WinDesk Notes"))
    }
}
