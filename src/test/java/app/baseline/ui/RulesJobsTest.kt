/*
 * Tests Azul's rulebook, FAQ and question screens. pdf is a two-page rulebook built in memory with
 * PDFBox, and its first page holds the two sentences the Ask test depends on. The upload test
 * hands the PDF to the app through a registered content URI and the picker result. It then checks
 * the viewer's page list through the scrollable node's IndexForKey semantics, and deletes the
 * rulebook. Each screen action is checked against the server's rulesDocs or faqs lists read
 * through the repository.
 */
package app.baseline.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// The default 320dp width: wider, a text field in a dialog never gets idle under Robolectric (robolectric#8460).
@Config(qualifiers = "h2000dp")
class RulesJobsTest : AzulJobs() {
    /** A two-page rulebook whose first page holds two rules. */
    private val pdf = PDDocument().use { doc ->
        repeat(2) { doc.addPage(PDPage()) }
        // Writes only to the first page; the second stays blank but still counts as a page.
        PDPageContentStream(doc, doc.getPage(0)).use {
            it.beginText()
            it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
            // PDF coordinates start at the bottom left, so the first line sits 50 points in and
            // 700 up.
            it.newLineAtOffset(50f, 700f)
            it.showText("Each player draws four tiles at the start of a round.")
            // The offset is relative to the previous line, so the second sentence is 20 points
            // below the first.
            it.newLineAtOffset(0f, -20f)
            it.showText("The game ends after a row is complete.")
            it.endText()
        }
        // The saved bytes are used both as the picked file's content and for the direct upload in
        // the Ask test.
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    /** The index the open list gives the item keyed [key] (-1: none); PdfViewer keys its pages 0, 1, ... */
    private fun listIndexOf(key: Int) = rule.onAllNodes(hasScrollToIndexAction()).fetchSemanticsNodes()
        .singleOrNull()?.config?.getOrNull(SemanticsProperties.IndexForKey)?.invoke(key)

    @Test fun uploadOpenAndDeleteARulebook() {
        val picked = Uri.parse("content://picker/azul.pdf")
        // The app's contentResolver returns these PDF bytes when it opens the picked URI.
        shadowOf(rule.activity.contentResolver).registerInputStream(picked, pdf.inputStream())
        openAzul("Rules & FAQs")
        waitFor("No rulebook yet")
        click("Upload rulebook PDF")
        val activity = shadowOf(rule.activity)
        until { activity.peekNextStartedActivityForResult() != null }
        val picker = activity.nextStartedActivityForResult.intent
        // The picker must ask for content of type application/pdf.
        assertEquals(Intent.ACTION_GET_CONTENT to "application/pdf", picker.action to picker.type)
        rule.runOnUiThread { activity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(picked)) }
        // The upload is listed as rules.pdf, not under the picked URI's last segment.
        waitFor("rules.pdf")
        assertEquals(2, server { rulesDocs(it) }.single().pages)

        click("rules.pdf")
        // The viewer keys pages 0 and 1, so key 1 maps to index 1 once the list holds both pages.
        until { listIndexOf(1) == 1 }
        // There is no third page, so key 2 has no index.
        assertEquals(-1, listIndexOf(2))
        click(" Rulebook")
        clickDesc("Delete rulebook")
        waitFor("No rulebook yet")
        // Deleting from the viewer removes the document on the server too.
        assertEquals(0, server { rulesDocs(it) }.size)
    }

    @Test fun addEditAndDeleteAFaq() {
        openAzul("Rules & FAQs")
        click("FAQs")
        // The empty FAQ state shows this prompt.
        waitFor("Pin the rules you always forget")
        click("Pin a FAQ")
        type("Question", "Can you pass?")
        type("Answer", "No, you must take tiles.")
        click("Save")
        waitFor("Pinned")
        rule.onNodeWithText("No, you must take tiles.").assertExists()

        click("Can you pass?")
        waitFor("Edit FAQ")
        field("Answer").performTextReplacement("Yes, once per round.")
        click("Save")
        // The edit dialog has closed once its title is gone.
        waitGone("Edit FAQ")
        waitFor("Yes, once per round.")
        rule.onNodeWithText("No, you must take tiles.").assertDoesNotExist()
        // The server holds a single FAQ with the edited answer, not a second one.
        assertEquals(listOf("Can you pass?" to "Yes, once per round."), server { faqs(it) }.map { it.question to it.answer })

        clickDesc("Delete FAQ")
        // Deleting asks for confirmation first, and the second tap is that dialog's Delete.
        waitFor("Delete this FAQ?")
        click("Delete")
        waitFor("Pin the rules you always forget")
        assertEquals(0, server { faqs(it) }.size)
    }

    @Test fun askARulesQuestionAndPinTheAnswerAsAFaq() {
        // The rulebook is uploaded before the screen opens, so Ask has a document to answer from.
        runBlocking { games.uploadRules(azulId, "rules.pdf", pdf) }
        val question = "How many tiles does each player draw?"
        // The expected answer quotes the first page's first sentence after the file name.
        val answer = "From rules.pdf: Each player draws four tiles at the start of a round."
        openAzul("Rules & FAQs")
        click("Ask")
        waitFor("Ask a question about the rules.")
        // The Ask tab has only one text field, so no label is needed to find it.
        rule.onNode(hasSetTextAction()).performTextInput(question)
        clickDesc("Send")
        waitFor(answer)
        click("Pin to FAQs")
        waitFor("Pinned to FAQs")
        // Pinning stores the question and answer as one FAQ with pinned set.
        assertEquals(listOf(Triple(question, answer, true)), server { faqs(it) }.map { Triple(it.question, it.answer, it.pinned) })
        click("FAQs")
        waitFor(question)
        rule.onNodeWithText("Pinned").assertExists()
    }
}
