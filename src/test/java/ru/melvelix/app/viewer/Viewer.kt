package ru.melvelix.app.viewer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.core.view.children
import androidx.navigation.NavType
import androidx.navigation.navArgument
import java.io.File
import kotlin.math.abs
import org.osmdroid.views.MapView
import org.robolectric.Shadows.shadowOf
import ru.melvelix.app.Route
import ru.melvelix.app.data.MapStore
import ru.melvelix.app.data.Session
import ru.melvelix.app.data.UserMap
import ru.melvelix.app.data.UserMaps
import ru.melvelix.app.mapimport.MbtilesSink
import ru.melvelix.app.mapimport.geo.WebMercator
import ru.melvelix.app.navigation.UserMapViewerDestination
import ru.melvelix.app.navigation.MapViewerDestination
import ru.melvelix.stubs.KvmapWriter

val viewerRoute = Route("viewer/{id}", listOf(navArgument("id") { type = NavType.IntType })) { nav, e -> MapViewerDestination(nav)(e) }
val userMapRoute = Route("usermap/{id}", listOf(navArgument("id") { type = NavType.IntType })) { nav, e -> UserMapViewerDestination(nav)(e) }

/** The map view on the screen. */
fun AndroidComposeTestRule<*, out ComponentActivity>.mapView(): MapView {
    fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
    waitUntil(10_000) { waitForIdle(); find(activity.window.decorView)?.isLayoutOccurred == true }
    return find(activity.window.decorView)!!
}

/** Share of the map's drawn pixels that are [color] (give or take a little, for scaled tiles). */
fun MapView.share(color: Int): Double {
    shadowOf(Looper.getMainLooper()).idle()
    val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    draw(Canvas(bmp))
    val px = IntArray(width * height).also { bmp.getPixels(it, 0, width, 0, 0, width, height) }
    fun near(a: Int) = (0..2).sumOf { abs((a shr it * 8 and 255) - (color shr it * 8 and 255)) } < 24
    return px.count(::near).toDouble() / px.size
}

/** West, south, east, north of the tile at zoom [z] that holds Moscow's centre, drawn in by [inset] degrees. */
fun tileBox(z: Int, inset: Double = 0.0): DoubleArray {
    val x = (WebMercator.lonToX(37.62, z) / 256).toInt() * 256.0
    val y = (WebMercator.latToY(55.75, z) / 256).toInt() * 256.0
    return doubleArrayOf(WebMercator.xToLon(x, z) + inset, WebMercator.yToLat(y + 256, z) + inset,
        WebMercator.xToLon(x + 256, z) - inset, WebMercator.yToLat(y, z) - inset)
}

/** An own map of one solid [color]: one tile at zoom 12, written as an import writes it. */
fun ownMap(ctx: Context, name: String, color: Int): UserMap {
    val file = File(ctx.cacheDir, "own.mbtiles")
    val (w, s, e, n) = tileBox(12).toList()
    MbtilesSink(file).apply {
        put(12, (WebMercator.lonToX(37.62, 12) / 256).toInt(), (WebMercator.latToY(55.75, 12) / 256).toInt(), IntArray(256 * 256) { color })
        finish(name, 12, 12, w, s, e, n)
    }
    return UserMaps.register(ctx, name, UserMaps.KIND_MBTILES, file, "MBTiles")
}

/** Downloaded map [id]: one tile at zoom 11 (and the ones holding it at 9 and 10) from the map server's packer, its key in the session. */
fun downloadedMap(ctx: Context, id: Int, name: String, color: Int) {
    val key = KvmapWriter.newKey()
    val (w, s, e, n) = tileBox(11, 1e-6).toList()
    MapStore.file(ctx, id).writeBytes(KvmapWriter.write(id, key, w, s, e, n, 9..11, color))
    Session.get(ctx).putKey(id, key)
    MapStore.markDownloaded(ctx, id, name, 1)
}
