package com.obvenor.windesk

import com.obvenor.windesk.data.AppContainer
import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.sin

/** AppContainer keeps one AppStore per class loader; each test gets a fresh one on its own files. */
fun resetAppContainer() {
    AppContainer::class.java.getDeclaredField("store").apply { isAccessible = true }.set(AppContainer, null)
}

/** Feeds the microphone 100 ms reads in real time: a tone for the first [toneReads], then silence. */
fun feedMicrophone(toneReads: Int) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
    private var reads = 0

    override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
        Thread.sleep(100)
        val loud = reads++ < toneReads
        for (i in 0 until sizeInShorts) audioData[offsetInShorts + i] = if (loud) (sin(i * 0.2) * 8000).toInt().toShort() else 0
        return sizeInShorts
    }
})
