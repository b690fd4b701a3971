package ru.melvelix.app.apexdsp

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import kotlin.math.hypot
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor
import ru.melvelix.app.apexdsp.survey.Contours
import ru.melvelix.app.apexdsp.survey.Plot
import ru.melvelix.app.apexdsp.survey.SurveyData
import ru.melvelix.app.apexdsp.survey.SurveySession
import ru.melvelix.app.apexdsp.survey.SurveySession.Phase

/** The survey's rules: its phases and their ways out, the pole, and the contours under the plan. */
@RunWith(RobolectricTestRunner::class)
class SurveyRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun session(withSensors: Boolean = true): SurveySession {
        if (withSensors) shadowOf(ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        return SurveySession(ctx)
    }

    @Test
    fun stopEndsAWalkedSurveyAndOtherwiseGoesBackToTheSetup() {
        val s = session()
        s.start(2.0, 3.0, 1.0, onPole = true)
        assertEquals(Phase.CALIBRATING, s.phase.value)
        s.cancel()
        assertEquals(Phase.SETUP, s.phase.value)

        s.start(2.0, 3.0, 1.0, onPole = true)
        s.confirmMeasureStep()
        s.startLane()
        s.onStep(1.0, 0.0)
        s.cancel()
        assertEquals(Phase.DONE, s.phase.value)
        assertEquals(1, s.lanes.value.size)
        assertEquals(1.0, s.lanes.value[0].toY, 1e-9)
        // Done: the way back to the setup.
        s.cancel()
        assertEquals(Phase.SETUP, s.phase.value)
    }

    @Test
    fun aSavedSurveyKeepsItsEndAndANewOneRecordsItsOwnStart() {
        val s = session()
        s.restore(SurveyData(plot = Plot(2.0, 2.0, 1.0), startedAt = 1_000L, finishedAt = 2_000L))
        assertEquals(1_000L to 2_000L, s.snapshot().let { it.startedAt to it.finishedAt })
        val before = System.currentTimeMillis()
        s.start(2.0, 2.0, 1.0, onPole = true)
        assertTrue(s.snapshot().startedAt >= before)
    }

    @Test
    fun theLastLanesEndEndsTheSurveyAndTheCursorKeepsItsPath() {
        val s = session()
        s.start(2.0, 2.0, 1.0, onPole = false)
        // In a pocket the phone's swing is no coil sweep.
        assertEquals(0.0, s.tracker.armLength, 0.0)
        s.confirmMeasureStep()
        s.startLane()
        repeat(2) { s.onStep(1.0, 0.0) }
        assertEquals(Phase.READY, s.phase.value)
        assertEquals(1, s.lane)
        s.startLane()
        repeat(2) { s.onStep(1.0, 0.0) }
        assertEquals(Phase.DONE, s.phase.value)
        // Lane 2 runs back down: its steps go from the far edge to the start.
        assertEquals(listOf(0.0, 1.0, 2.0, 2.0, 1.0, 0.0), s.positions.map { it.y })
        assertEquals(listOf(0.5, 0.5, 0.5, 1.5, 1.5, 1.5), s.positions.map { it.x })
    }

    @Test
    fun aVeerToTheRightLandsOnTheWalkersRightOnALaneUpAndOnALaneBack() {
        val s = session()
        s.start(2.0, 2.0, 1.0, onPole = false)
        s.confirmMeasureStep()
        repeat(2) { s.startLane(); repeat(3) { s.onStep(1.0, 0.2) } }
        // Each lane starts on its line. Walking up the plot the right is +X of lane 1's line at 0.5; walking back
        // down lane 2 it is -X of 1.5.
        val (up, back) = s.positions.map { it.x }.chunked(4)
        assertTrue("$up $back", up.drop(1).all { it > 0.5 } && back.drop(1).all { it < 1.5 })
    }

    @Test
    fun withoutAStepSensorTheSurveyDoesNotStart() {
        val s = session(withSensors = false)
        s.start(2.0, 2.0, 1.0, onPole = true)
        assertEquals(Phase.SETUP, s.phase.value)
        assertNotNull(s.error)
        shadowOf(ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
            .addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        s.start(2.0, 2.0, 1.0, onPole = true)
        assertNull(s.error)
    }

    @Test
    fun contoursRingAPeakAtTheLevelsCrossingAndLevelsSpanTheirEnds() {
        // One raised cell in the middle of 3 × 3: the 0.5 line runs halfway between it and its neighbours.
        val grid = floatArrayOf(0f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 0f)
        val segs = Contours.trace(grid, 3, 3, 0.5f)
        assertEquals(4, segs.size)
        for (g in segs) for ((x, y) in listOf(g.x1 to g.y1, g.x2 to g.y2)) assertEquals(0.5, hypot(x - 1.0, y - 1.0), 1e-6)
        // A quarter of the way: the line sits where the values cross it, not at the midpoint.
        val edge = Contours.trace(floatArrayOf(0f, 1f, 0f, 1f), 2, 2, 0.25f).single()
        assertEquals(0.25f, edge.x1, 1e-6f)
        assertArrayEquals(floatArrayOf(0.12f, 0.535f, 0.95f), Contours.levels(3, 0.12f, 0.95f), 1e-6f)
    }
}
