package ru.melvelix.app.apexdsp.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.melvelix.app.apexdsp.survey.Detection
import ru.melvelix.app.apexdsp.survey.Plot
import ru.melvelix.app.apexdsp.survey.SurveyField
import ru.melvelix.app.apexdsp.survey.SurveySession

/** Pictures of a survey to hand on. */
object SurveyExport {
    private const val W = 1200
    private const val H = 1600
    private const val HEAD = 120f

    /** The plan ([drawPlan]) under [title] and a count of the finds, as a JPEG beside the saved surveys. */
    suspend fun planJpeg(ctx: Context, plot: Plot, field: SurveyField, detections: List<Detection>, title: String): File =
        withContext(Dispatchers.Default) {
            val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, Canvas(bmp.asImageBitmap()), Size(W.toFloat(), H.toFloat())) {
                drawRect(panelBase)
                canvasText(title, W / 2f, 60f, textMain, 44f, bold = true)
                canvasText("%.1f × %.1f м · целей %d · копать %d".format(plot.width, plot.length, detections.size,
                    detections.count { it.worthDigging }), W / 2f, 104f, textDim, 30f)
                inset(0f, HEAD, 0f, 0f) { drawPlan(plot, field, detections, null, 0.0, -1) }
            }
            val stamp = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US).format(Date())
            val f = File(SurveySession.dir(ctx), "survey-$stamp.jpg")
            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            bmp.recycle()
            f
        }
}
