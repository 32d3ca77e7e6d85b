/*
 * Compose tests of the Bonus screen's account code: creating one, copying it as a link and
 * deleting it, adopting another by typing or scanning, and dropping a code the server no longer
 * knows. Each result is checked both on screen and against the server through Api.summary.
 */
package si.quanovio.antiguzba

import android.content.ClipboardManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BonusTest {
    private val app = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: TestRule = RuleChain.outerRule(Before { d ->
        L.set("en"); Stand.use()
        // A random UUID the server never issued, set before the activity starts.
        if (d.methodName == "aCodeTheServerNoLongerKnowsIsLost") Prefs.set("agz_code", UUID.randomUUID().toString())
    }).around(app)

    /**
     * Scrolling is tried first and its failure ignored, so nodes outside a scroll container still
     * get clicked.
     */
    private fun click(t: String) = app.onNodeWithText(t).apply { runCatching { performScrollTo() } }.performClick()
    /**
     * Passes only if the server answers the code with CodeLost.
     */
    private fun gone(code: String) = runBlocking { try { Api().summary(code); fail() } catch (_: CodeLost) {} }
    private fun adopt(other: String) {
        // Only the Use button inside the dialog is tapped.
        app.onNode(hasText("Use") and hasAnyAncestor(isDialog())).performClick()
        app.waitText("Done: the bonus is moved", substring = true)
        app.waitText("trips")
        // Adopting moves the other account's data, so its code must be gone on the server.
        gone(other)
    }

    @Test fun createCopyAndDeleteACode() {
        click("Bonus")
        click("I agree — create a code")
        app.waitText("trips")
        val code = Prefs.get("agz_code")!!
        app.onNodeWithText(code).assertExists()
        app.onNodeWithContentDescription("QR").assertExists()
        click("Copy the link with the code")
        app.waitText("Copied")
        val clip = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        // The clipboard holds the code as codeLink builds it.
        assertEquals(codeLink(code), clip.primaryClip!!.getItemAt(0).text.toString())
        click("Delete the code and all data")
        click("Really delete? This cannot be undone.")
        app.waitText("The code and all data are deleted.")
        assertNull(Prefs.get("agz_code"))
        gone(code)
    }

    @Test fun adoptATypedCode() {
        val other = runBlocking { Api().createCode() }
        click("Bonus")
        click("I already have a code")
        app.onNode(hasSetTextAction()).performTextInput("not a code")
        click("Use")
        app.waitText("This is not a code — check it.")
        // A prefix and upper case are accepted where free text was rejected.
        app.onNode(hasSetTextAction()).performTextReplacement("code: ${other.uppercase()}")
        click("Use")
        adopt(other)
    }

    @Test fun adoptAScannedCode() {
        val other = runBlocking { Api().createCode() }
        click("Bonus")
        click("I already have a code")
        // The scanner hands back this link; it is cleared again in finally.
        GmsBarcodeScanning.inFront = codeLink(other)
        try { click("📷 Scan the QR code"); adopt(other) } finally { GmsBarcodeScanning.inFront = null }
    }

    @Test fun aCodeTheServerNoLongerKnowsIsLost() {
        click("Bonus")
        app.waitText("The code is no longer valid", substring = true)
        // Besides the message, the lost code is removed from Prefs.
        assertNull(Prefs.get("agz_code"))
    }
}
