/*
 * Holds one impulse verdict, which is the 0-100 shape index with its envelope, spectral and crest
 * sub-scores and the duration, and maps the index to a label by descending thresholds.
 */
package ru.melvelix.app.apexdsp.dsp

data class ShapeResult(
    val shapeIndex: Int,
    val isChaotic: Boolean,
    val envelope: Int = 0,
    val spectral: Int = 0,
    val crest: Int = 0,
    val crestRaw: Float = 0f,
    val durationMs: Int = 0,
) {
    val title: String
        get() = when {
            shapeIndex >= 80 -> "монолит"
            shapeIndex >= 60 -> "ровная форма"
            shapeIndex >= 45 -> "неоднородная"
            shapeIndex >= 20 -> "рваная"
            else -> "хаос"
        }
}
