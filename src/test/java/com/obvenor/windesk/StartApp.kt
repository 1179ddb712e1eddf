package com.obvenor.windesk

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.obvenor.windesk.data.AppContainer
import com.obvenor.windesk.stubs.GeminiStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (`mvn test -Dtest=StartApp`), not part of the test suite: runs
 * MainActivity under Robolectric, its host here, against the Gemini stand-in; types the API key
 * (-Dwindesk.apiKey) in Settings and a question (-Dwindesk.ask) in Live, asks it, and saves the
 * main screen with its answer to target/windesk-main.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun start(): Unit = GeminiStandIn().start().use { standIn ->
        System.setProperty("windesk.gemini.url", standIn.url)
        fun type(label: String, text: String) = compose.onNode(hasSetTextAction() and hasText(label)).performScrollTo().performTextReplacement(text)
        compose.onNodeWithText("Settings").performScrollTo().performClick()
        type("Gemini API key", System.getProperty("windesk.apiKey", "local-key"))
        compose.onNodeWithText("Live").performScrollTo().performClick()
        type("Keyword or question", System.getProperty("windesk.ask", "How would you roll out Conditional Access?"))
        compose.onNodeWithText("Ask").performScrollTo().performClick()
        val store = AppContainer.get(compose.activity)
        compose.waitUntil(15_000) { store.answers.value.any { !it.isStreaming } }
        compose.onNodeWithText(store.answers.value.first().answer.ifEmpty { store.answers.value.first().error!! }).performScrollTo()
        File("target/windesk-main.png").outputStream().use {
            compose.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
    }
}
