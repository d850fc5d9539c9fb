package app.baseline

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.SemanticsMatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The README's launch example, not part of the test suite: starts MainActivity against the server that
 * -Dapi.base.url names, prints the texts the first screen shows and, under -Drobolectric.graphicsMode=NATIVE,
 * saves a screenshot to target/screenshots/launch.png.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun launch() {
        rule.waitUntil(10_000) { texts().any { it != "Shelf" && it != "Wishlist" && it != "Play" } }
        println("First screen (server ${System.getProperty("api.base.url")}):")
        texts().forEach { println("  $it") }
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = rule.activity.window.decorView
            val bmp = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            rule.runOnUiThread { view.draw(Canvas(bmp)) }
            val out = File("target/screenshots/launch.png").apply { parentFile!!.mkdirs() }
            out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: ${out.absolutePath}")
        }
    }

    private fun texts(): List<String> =
        rule.onAllNodes(SemanticsMatcher("any node") { true }, useUnmergedTree = true).fetchSemanticsNodes().flatMap { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                listOfNotNull(node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString())
        }.distinct()
}
