package ru.melvelix.app.chat

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Bubble with a callout tail at the *bottom* corner.
 * [mine] → tail on the right (own message); otherwise tail on the left.
 * [first]/[last] control the tail-side corner roundness so consecutive messages read as a group.
 */
class TgBubbleShape(
    private val mine: Boolean,
    private val first: Boolean,
    private val last: Boolean,
) : Shape {
    /**
     * The tail is drawn inside the given size: the body is inset by the tail width on the tail
     * side, and the tail fills that strip.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        with(density) {
            val tail = Tg.TailWidth.toPx()
            val big = 18.dp.toPx()
            val small = 6.dp.toPx()
            val w = size.width
            val h = size.height

            val left = if (mine) 0f else tail
            val right = if (mine) w - tail else w

            // Bubble body: big radius on the side away from the tail; on the tail side the top
            // corner is big only for the first message, and the bottom corner is flat for the last.
            val tailSideTop = if (first) big else small

            // The corner layout for own messages mirrors the other branch, so the tail side is
            // always the one with the small or flat corners.
            val body = if (mine) RoundRect(
                left = left, top = 0f, right = right, bottom = h,
                topLeftCornerRadius = CornerRadius(big),
                topRightCornerRadius = CornerRadius(tailSideTop),
                bottomRightCornerRadius = CornerRadius(if (last) 0f else small),
                bottomLeftCornerRadius = CornerRadius(big),
            ) else RoundRect(
                left = left, top = 0f, right = right, bottom = h,
                topLeftCornerRadius = CornerRadius(tailSideTop),
                topRightCornerRadius = CornerRadius(big),
                bottomRightCornerRadius = CornerRadius(big),
                bottomLeftCornerRadius = CornerRadius(if (last) 0f else small),
            )

            val path = Path().apply { addRoundRect(body) }

            // Only the last message of a group gets a tail; the others are the plain rounded body.
            if (!last) return@with Outline.Generic(path)

            // A pointed teardrop from the last message's edge, pointing outward.
            val tailPath = Path()
            if (mine) {
                tailPath.moveTo(right, h - 14.dp.toPx())
                // The curve ends at the outer bottom corner (w, h), so the tail tip reaches the
                // full width. The flat bottom-right corner of the last bubble lets it join without
                // a gap.
                tailPath.cubicTo(right, h - 4.dp.toPx(), right + tail * 0.4f, h - 1.dp.toPx(), w, h)
                // The tail's base runs 10dp back along the bottom edge, overlapping the body.
                tailPath.lineTo(right - 10.dp.toPx(), h)
            } else {
                tailPath.moveTo(left, h - 14.dp.toPx())
                tailPath.cubicTo(left, h - 4.dp.toPx(), left - tail * 0.4f, h - 1.dp.toPx(), 0f, h)
                tailPath.lineTo(left + 10.dp.toPx(), h)
            }
            tailPath.close()
            val combined = Path()
            // The union merges the overlapping body and tail into one contour.
            combined.op(path, tailPath, PathOperation.Union)
            Outline.Generic(combined)
        }
}
