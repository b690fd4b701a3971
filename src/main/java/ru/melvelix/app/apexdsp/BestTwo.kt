/*
 * Tracks the nearest offered signature and the nearest one of a different target, comparing names
 * trimmed and case-insensitively, so alt never shares best's target. Callers reset it and then
 * offer each candidate with its distance.
 */
package ru.melvelix.app.apexdsp

class BestTwo {
    var best: Signature? = null
        private set
    var bestDistance: Float = Float.MAX_VALUE
        private set
    var alt: Signature? = null
        private set
    var altDistance: Float = Float.MAX_VALUE
        private set

    fun reset() {
        best = null
        bestDistance = Float.MAX_VALUE
        alt = null
        altDistance = Float.MAX_VALUE
    }

    fun offer(sig: Signature, distance: Float) {
        if (distance >= Float.MAX_VALUE) return

        val currentBest = best
        // Example: offers X 0.5, then Y 0.4, then Y 0.45 give best Y 0.4 and alt X 0.5; the last
        // offer is dropped as the best's target.
        if (currentBest == null || distance < bestDistance) {
            // A displaced best of another target becomes the alternative.
            if (currentBest != null && !sameTarget(currentBest, sig)) {
                alt = currentBest
                altDistance = bestDistance
            }
            best = sig
            bestDistance = distance
            return
        }

        if (sameTarget(currentBest, sig)) return
        if (distance < altDistance) {
            alt = sig
            altDistance = distance
        }
    }

    private fun sameTarget(a: Signature, b: Signature): Boolean =
        a.meta.targetName.trim().equals(b.meta.targetName.trim(), ignoreCase = true)
}
