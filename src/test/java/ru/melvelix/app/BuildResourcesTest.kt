/*
 * Runs under Robolectric with the application context. It checks that resources compiled from the
 * project resolve through the ids in R, and that the FileProvider declared for the package turns
 * files in both the cache and files directories into content URIs.
 */
package ru.melvelix.app

import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The resources that aapt compiled answer to the ids of the checked-in R.java, and the manifest's FileProvider works. */
@RunWith(RobolectricTestRunner::class)
class BuildResourcesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun resourcesKeepTheIdsOfRJava() {
        assertEquals("Melvelix", ctx.getString(R.string.app_name))
        // getColor returns a signed Int, so the ARGB literal is converted with toInt() before the
        // comparison.
        assertEquals(0xFFCD971E.toInt(), ctx.getColor(R.color.gold))
        assertEquals("ic_find_marker", ctx.resources.getResourceEntryName(R.drawable.ic_find_marker))
        assertEquals("Theme.Melvelix", ctx.resources.getResourceEntryName(R.style.Theme_Melvelix))
        assertEquals(BuildConfig.VERSION_NAME, ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName)
    }

    @Test
    fun fileProviderSharesCacheAndFiles() {
        for (dir in listOf(ctx.cacheDir, ctx.filesDir)) {
            // The nested directory is created before writeText. getUriForFile only maps files that
            // lie under a path the provider is configured for.
            val f = File(dir, "x/y.apx").apply { parentFile!!.mkdirs(); writeText("1") }
            val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", f)
            // The URI is also passed as the assertion message, so a failure shows the URI that was
            // produced.
            assertTrue(uri.toString(), uri.toString().startsWith("content://ru.melvelix.app.fileprovider/"))
        }
    }
}
