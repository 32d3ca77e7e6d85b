/*
 * Launches MainActivity on a 411×891 dp screen with native graphics. Once the map has data, it
 * prints the semantics tree and every map source with its feature count, then writes a PNG. The
 * rule chain lets Stand.use store the server setting before the activity rule starts the activity.
 */
package si.quanovio.antiguzba

import android.graphics.Bitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.maplibre.compose.map.MapState
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The README's start command: MainActivity against the traffic-server stand-in; prints what the
 *  screen shows and saves a screenshot (-Dshow.png=file). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ShowApp {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: TestRule = RuleChain.outerRule(Before { Stand.use() }).around(app)

    @Test fun show() {
        // Blocks until the runs source has features, so the dump shows loaded data rather than an
        // empty map.
        app.map()
        println(app.onRoot().printToString(maxDepth = 30))
        MapState.shown!!.sources.forEach { (id, _) -> println("map source $id: ${MapState.shown!!.features(id).size} features") }
        // Without -Dshow.png the file goes to target/screen.png, relative to the working
        // directory.
        val png = File(System.getProperty("show.png") ?: "target/screen.png")
        png.outputStream().use { app.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }
}
