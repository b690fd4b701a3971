/*
 * Derives the layout of a circular sky plot from a canvas size. The radii shrink from rim through
 * limbOut and limbIn to horizon. It projects elevation and azimuth to screen offsets around the
 * center.
 */
package ru.melvelix.app.nebosvod

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.tan

class Geometry(size: Size) {
    val c = Offset(size.width / 2f, size.height / 2f)
    val rim = size.minDimension / 2f * 0.985f
    val limbOut = 0.955f * rim
    val limbIn = rim * 0.800f
    val horizon = limbIn * 0.975f
    val unit = size.minDimension / 360f

    // Stereographic projection: radius of the given elevation circle
    fun r(elevation: Float): Float {
        // Half the zenith angle. Elevation 90 gives 0, so radius 0 at the center. Elevation 0
        // gives 45°, and tan 45° = 1, so the radius equals horizon.
        val angle = (90f - elevation) / 2f
        return horizon * tan(angle * PI.toFloat() / 180f)
    }

    /**
     * Azimuth 0 points straight up, since y is subtracted. Azimuth increases clockwise, so 90°
     * lands radius pixels to the right of c.
     */
    fun at(azDeg: Float, radius: Float) = Offset(
        c.x + sin((azDeg * PI.toFloat() / 180f).toDouble()).toFloat() * radius,
        c.y - radius * cos((azDeg * PI.toFloat() / 180f).toDouble()).toFloat()
    )
}
