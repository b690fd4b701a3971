/*
 * Tests the signature library screen. Library.fill seeds SignatureStore with signatures made by
 * Library.sig, the screen is mounted, and each click's effect is read back from SignatureStore.
 * Export and import go through the system document picker, which the test answers itself.
 * document() serves a content URI from a local file, and pick() returns that URI as the picker's
 * result. Sharing is checked through the chooser intent and the FileProvider URI it carries, and
 * the shared file is decoded with ApxFile.read.
 */
package ru.melvelix.app.apexdsp

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.Route
import ru.melvelix.app.apexdsp.apx.ApxFile
import ru.melvelix.app.appRule
import ru.melvelix.app.navigation.ApexLibraryDestination
import ru.melvelix.app.saveScreen
import ru.melvelix.app.showApp

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class ApexLibraryTest {
    @get:Rule val rule = appRule<ComponentActivity>()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun open(vararg sigs: Signature) {
        // fill sets the library to exactly these signatures. Called with none, it leaves the
        // library empty.
        Library.fill(ctx, *sigs)
        rule.showApp("apex/library", Route("apex/library") { n, e -> ApexLibraryDestination(n)(e) })
    }

    /**
     * Maps each target name to its enabled flag. Two signatures with the same name would collapse
     * into one entry, which the distinct names used here avoid.
     */
    private fun names() = SignatureStore.items.value.associate { it.meta.targetName to it.meta.enabled }

    /** A document as the system's file picker hands it out: a content URI over [file]. */
    private fun document(file: File): Uri {
        // Only the URI's form matters. Robolectric's content resolver answers it from the
        // suppliers registered below.
        val uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A${file.name}")
        // The suppliers are lambdas, so each open by the screen gets a new stream on the file, for
        // reading or writing.
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(ctx.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        return uri
    }

    /** Answers the file picker that the screen opened with [uri], as the user picking a file does. */
    private fun pick(link: String, uri: Uri): Intent {
        rule.onNodeWithText(link).performClick()
        // The link starts an activity for result. nextStartedActivityForResult takes that request
        // so its intent can be checked and answered.
        val asked = shadowOf(rule.activity).nextStartedActivityForResult.intent
        // Delivers RESULT_OK with the URI as data to the screen's result callback, as a real
        // picker would.
        shadowOf(rule.activity).receiveResult(asked, Activity.RESULT_OK, Intent().setData(uri))
        return asked
    }

    private fun message(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun enablesDisablesAndDeletesSignatures() {
        open(Library.sig("Монета", "COIN", 2), Library.sig("Гвоздь", "NAIL", 1))
        // The first toggle belongs to Монета, the first signature filled, so clicking it switches
        // Монета off.
        rule.onAllNodes(isToggleable())[0].performClick()
        rule.waitUntil(5_000) { names() == mapOf("Монета" to false, "Гвоздь" to true) }
        // active holds only the enabled signatures, in library order.
        assertEquals(listOf("Гвоздь"), SignatureStore.active.map { it.meta.targetName })
        rule.onNodeWithText("выключить все").performClick()
        rule.waitUntil(5_000) { SignatureStore.active.isEmpty() }
        rule.onNodeWithText("включить все").performClick()
        rule.waitUntil(5_000) { SignatureStore.active.size == 2 }

        // The second Удалить belongs to Гвоздь. Deleting asks first: after this click both
        // signatures remain, and only Точно удалить removes it.
        rule.onAllNodesWithContentDescription("Удалить")[1].performClick()
        assertEquals(2, SignatureStore.items.value.size)
        rule.onNodeWithContentDescription("Точно удалить").performClick()
        rule.waitUntil(5_000) { names().keys == setOf("Монета") }
        rule.saveScreen("apex-library")
    }

    @Test
    fun exportsTheLibraryToApxAndImportsItBack() {
        open(Library.sig("Монета", "COIN", 2), Library.sig("Гвоздь", "NAIL", 1))
        val file = File(ctx.cacheDir, "out.apx")
        val asked = pick("экспорт", document(file))
        // The picker's request suggests a file name that ends in .apx.
        assertTrue(asked.getStringExtra(Intent.EXTRA_TITLE)!!.endsWith(".apx"))
        message("Выгружено сигнатур: 2")
        // ApxFile.read returns a pair whose second item holds the signatures, in the order they
        // were filled.
        assertEquals(listOf("Монета", "Гвоздь"), file.inputStream().use { ApxFile.read(it) }.second.map { it.meta.targetName })

        // Empties the library so that every imported signature counts as new.
        Library.fill(ctx)
        pick("импорт", document(file))
        // With an empty library, both signatures in the file are new, hence 2 of 2.
        message("новых 2 из 2")
        assertEquals(setOf("Монета", "Гвоздь"), names().keys)
        // Imported signatures are marked with the IMPORT origin.
        assertTrue(SignatureStore.items.value.all { it.meta.origin == SignatureOrigin.IMPORT.name })

        // A plain text file that is not an .apx.
        val text = File(ctx.cacheDir, "notes.txt").apply { writeText("просто заметки, не сигнатуры") }
        pick("импорт", document(text))
        message("Это не файл APEX DSP (.apx)")
        // The refused import leaves the two signatures already there untouched.
        assertEquals(2, SignatureStore.items.value.size)
        rule.saveScreen("apex-library-import")
    }

    @Test
    fun sharesOneSignatureThroughTheChooser() {
        open(Library.sig("Монета", "COIN", 2), Library.sig("Гвоздь", "NAIL", 1))
        // The second Поделиться belongs to Гвоздь.
        rule.onAllNodesWithContentDescription("Поделиться")[1].performClick()
        // The chooser does not start at the moment of the click, so the test waits until an intent
        // is recorded before taking it.
        rule.waitUntil(5_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra overload is used to read the wrapped ACTION_SEND intent out
        // of the chooser.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content" to "ru.melvelix.app.fileprovider", uri.scheme to uri.authority)
        // The read-permission flag lets the receiving app open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The provider's "cache" path is the app's cacheDir.
        val shared = File(ctx.cacheDir, uri.lastPathSegment!!).inputStream().use { ApxFile.read(it) }.second
        // The shared file holds only the one signature that was shared.
        assertEquals(listOf("Гвоздь"), shared.map { it.meta.targetName })
    }
}
