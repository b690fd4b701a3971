/*
 * Draws and measures text in pixels through Android's native Paint from inside a Compose
 * DrawScope. Both functions share and rewrite one file-level Paint, so each sets the properties it
 * relies on before drawing or measuring.
 */
package ru.melvelix.app.apexdsp.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb

/* Native text on Canvas (sizes in px). */
private val paint = Paint().apply { isAntiAlias = true }

fun DrawScope.canvasText(
    text: String,
    x: Float,
    y: Float,
    color: Color,
    sizePx: Float,
    anchor: TextAnchor = TextAnchor.CENTER,
    bold: Boolean = false,
    letterSpacing: Float = 0f,
    alpha: Float = 1f,
    mono: Boolean = false,
) {
    val c = drawContext.canvas.nativeCanvas
    paint.color = color.toArgb()
    // This must come after the colour, because setting the colour also replaces the alpha. For
    // example, alpha 0.5 gives (0.5 × 255).toInt() = 127, which overrides the colour's own alpha.
    paint.alpha = (alpha.coerceIn(0f, 1f) * 255).toInt()
    paint.textSize = sizePx
    paint.letterSpacing = letterSpacing
    // Monospace takes precedence over bold. Bold alone uses the default family in its bold style.
    paint.typeface = when {
        mono -> Typeface.create(Typeface.MONOSPACE, if (bold) Typeface.BOLD else Typeface.NORMAL)
        bold -> Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        else -> Typeface.DEFAULT
    }
    // The anchor decides whether x marks the left edge, centre or right edge of the text, and y is
    // the baseline.
    paint.textAlign = when (anchor) {
        TextAnchor.LEFT -> Paint.Align.LEFT
        TextAnchor.CENTER -> Paint.Align.CENTER
        TextAnchor.RIGHT -> Paint.Align.RIGHT
    }
    c.drawText(text, x, y, paint)
}

/**
 * Applies the same size, spacing and bold settings as canvasText but never monospace, so the width
 * matches text drawn with the same arguments and mono off.
 */
fun measureText(text: String, sizePx: Float, bold: Boolean = false, letterSpacing: Float = 0f): Float {
    paint.textSize = sizePx
    paint.letterSpacing = letterSpacing
    paint.typeface = if (bold) Typeface.create(Typeface.DEFAULT, Typeface.BOLD) else Typeface.DEFAULT
    return paint.measureText(text)
}
