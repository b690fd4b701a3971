/*
 * Checks Catalog and SignatureStore against the Api and Session layer. Each test binds Catalog to
 * the app context after setting the session state. The download test registers a new account,
 * lists a query, downloads the one pack it returns and merges it twice. The last test uses
 * Library.unread to put the store back to an unread state, with its file still on disk.
 */
package ru.melvelix.app.apexdsp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.melvelix.app.apexdsp.cloud.Catalog
import ru.melvelix.app.data.Api
import ru.melvelix.app.data.Session

/** The catalog's rules: a refusal said in the page, a missing pack, a pack taken twice, and one taken before the library is read. */
@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun signedOutTheCatalogsOwnRefusalIsShown() = runBlocking {
        // Logging out first means Catalog.list runs with no session, and the refusal text is
        // checked word for word.
        Session.get(ctx).logout()
        Catalog.bind(ctx)
        // assertThrows takes a plain lambda, so the suspending call needs its own runBlocking.
        val e = assertThrows(Catalog.CatalogException::class.java) { runBlocking { Catalog.list("") } }
        assertEquals("Войдите, чтобы открыть каталог", e.message)
    }

    @Test
    fun aPackTakenTwiceStaysOnceAndAMissingOneIsAnError() = runBlocking {
        // nanoTime makes the address new on every run, so registration gets a fresh account.
        val email = "r${System.nanoTime()}@test.example"
        Api.register(email, "secret1", "")
        Session.get(ctx).login(email, "secret1").getOrThrow()
        Catalog.bind(ctx)
        SignatureStore.load(ctx)
        val before = SignatureStore.items.value.size
        val item = Catalog.list("гвозди").items.single()
        var progress = 0f
        // The progress callback's last value must be exactly 1.
        val pack = Catalog.download(item) { progress = it }
        assertEquals(1f, progress, 0f)
        assertEquals(listOf("Гвоздь кованый", "Проволока", "Пробка"), pack.map { it.meta.targetName })
        // merge returns how many records it added. Merging the same pack again adds 0 and leaves
        // the count at before + 3.
        assertEquals(3, SignatureStore.merge(ctx, pack))
        assertEquals(0, SignatureStore.merge(ctx, Catalog.download(item)))
        assertEquals(before + 3, SignatureStore.items.value.size)
        // An unknown pack id must fail with the HTTP status in the message.
        val e = assertThrows(Catalog.CatalogException::class.java) { runBlocking { Catalog.download(item.copy(id = "нет-такой")) } }
        assertTrue(e.message!!.contains("HTTP 404"))
    }

    @Test
    fun aPackTakenBeforeTheLibraryIsReadKeepsTheRecordsOnDisk() = runBlocking {
        Library.fill(ctx, Library.sig("Монета", "COIN", 2))
        Library.unread()
        // The merge comes while the store is unread. The expected list keeps the disk record
        // first, so the merge must read and keep the file's contents rather than write over them.
        SignatureStore.merge(ctx, listOf(Library.sig("Гвоздь", "NAIL", 1)))
        SignatureStore.load(ctx)
        assertEquals(listOf("Монета", "Гвоздь"), SignatureStore.items.value.map { it.meta.targetName })
    }
}
