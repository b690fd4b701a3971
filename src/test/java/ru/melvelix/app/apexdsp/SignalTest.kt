/*
 * Checks that Signal.captureVerdict grades a take's level and clipping, and which grades make it
 * usable.
 */
package ru.melvelix.app.apexdsp

import org.junit.Assert.assertEquals
import org.junit.Test
import ru.melvelix.app.apexdsp.ui.Signal
import ru.melvelix.app.apexdsp.ui.Signal.Quality

class SignalTest {
    private fun verdict(level: Float, clip: Float) = Signal.captureVerdict(level, clip).let { it.quality to it.usable }

    @Test
    fun aTakeIsRefusedWhenClippedOrUnderTheThresholdAndKeptAboveIt() {
        // A 1% clip refuses even a loud take, while 0.002 at the weak threshold is still kept as
        // fair.
        assertEquals(Quality.CLIPPED to false, verdict(0.9f, 0.01f))
        assertEquals(Quality.WEAK to false, verdict(Signal.LEVEL_WEAK - 0.01f, 0f))
        assertEquals(Quality.FAIR to true, verdict(Signal.LEVEL_WEAK, 0.002f))
        assertEquals(Quality.GOOD to true, verdict(Signal.LEVEL_STAY, 0f))
    }
}
