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
import ru.melvelix.app.data.UserMap
import ru.melvelix.app.data.UserMaps
import ru.melvelix.app.mapimport.MbtilesSink
import ru.melvelix.app.mapimport.geo.WebMercator
import ru.melvelix.app.navigation.MapViewerAltDestination
import ru.melvelix.app.navigation.MapViewerDestination

val viewerRoute = Route("viewer/{id}", listOf(navArgument("id") { type = NavType.IntType })) { nav, e -> MapViewerDestination(nav)(e) }
val userMapRoute = Route("usermap/{id}", listOf(navArgument("id") { type = NavType.IntType })) { nav, e -> MapViewerAltDestination(nav)(e) }

/** The map view on the screen. */
fun AndroidComposeTestRule<*, ComponentActivity>.mapView(): MapView {
    fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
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

/** An own map of one solid [color] over 3×3 tiles around Moscow at zooms 10-12, written as an import writes it. */
fun ownMap(ctx: Context, name: String, color: Int): UserMap {
    val file = File(ctx.cacheDir, "own.mbtiles")
    val cx = WebMercator.lonToX(37.62, 12).toInt() / 256
    val cy = WebMercator.latToY(55.75, 12).toInt() / 256
    MbtilesSink(file).apply {
        for (z in 10..12) {
            val d = 1 shl (12 - z)
            for (x in (cx - 1) / d..(cx + 1) / d) for (y in (cy - 1) / d..(cy + 1) / d) put(z, x, y, IntArray(256 * 256) { color })
        }
        finish(name, 10, 12, WebMercator.xToLon((cx - 1) * 256.0, 12), WebMercator.yToLat((cy + 2) * 256.0, 12),
            WebMercator.xToLon((cx + 2) * 256.0, 12), WebMercator.yToLat((cy - 1) * 256.0, 12))
    }
    return UserMaps.register(ctx, name, UserMaps.KIND_MBTILES, file, "MBTiles")
}
