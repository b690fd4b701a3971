package ru.melvelix.app.maps

import android.graphics.BitmapFactory
import android.graphics.Color
import java.io.File
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import ru.melvelix.app.kvmap.KvmapReader
import ru.melvelix.stubs.KvmapWriter

/** The reader's rules on a file packed as the map server packs it: bounds, a missing tile, a wrong key. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class KvmapReaderTest {
    @Test
    fun boundsTilesAndAWrongKey() {
        val key = KvmapWriter.newKey()
        val file = File.createTempFile("map", ".kvmap").apply { deleteOnExit() }
        file.writeBytes(KvmapWriter.write(7, key, 37.4, 53.9, 37.9, 54.3, 8..10, Color.rgb(200, 170, 90)))

        KvmapReader(file, key).use { r ->
            assertEquals(7, r.mapId)
            assertEquals(8, r.zoomMin); assertEquals(10, r.zoomMax)
            // The bounds are those of the z10 tiles around the box: 37.266..37.969 E, 53.749..54.368 N.
            assertEquals(37.266, r.west, 1e-3); assertEquals(37.969, r.east, 1e-3)
            assertEquals(54.368, r.north, 1e-3); assertEquals(53.749, r.south, 1e-3)
            val png = r.tile(10, 618, 328)!!
            val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
            assertEquals(256, bmp.width)
            assertEquals(Color.rgb(200, 170, 90), bmp.getPixel(128, 128))
            assertNull(r.tile(10, 0, 0))
        }
        val wrong = KvmapReader(file, KvmapWriter.newKey())
        runCatching { wrong.tile(10, 618, 328) }.let { assertEquals(AEADBadTagException::class.java, it.exceptionOrNull()?.javaClass) }
    }
}
