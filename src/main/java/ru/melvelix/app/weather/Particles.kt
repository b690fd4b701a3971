package ru.melvelix.app.weather

import kotlin.random.Random

/** Precomputed particles: x, y (0..1), params. */
internal class Particles(r: Random) {
    // star: x, y, size(0.4..2), phase(0..2π), speed(0.6..2.8)
    val stars = List(140) {
        // 6.28 approximates 2π; y stays in the upper three quarters of the area.
        floatArrayOf(r.nextFloat(), r.nextFloat() * 0.75f, 0.4f + r.nextFloat() * 1.6f, r.nextFloat() * 6.28f, 0.6f + r.nextFloat() * 2.2f)
    }
    // cloud: x, y, scale(0.55..1.45), speed(0.006..0.024), shade(0, 1 or 2), random(0..1)
    val clouds = List(14) {
        // Shade cycles 0, 1, 2 by index rather than randomly, so each shade gets near a third.
        floatArrayOf(r.nextFloat(), 0.04f + r.nextFloat() * 0.55f, 0.55f + r.nextFloat() * 0.9f, 0.006f + r.nextFloat() * 0.018f, (it % 3).toFloat(), r.nextFloat())
    }
    // drop: x, y(0..1 phase), len, speed
    val drops = List(260) {
        // y is a phase in 0..1, not a fixed position.
        floatArrayOf(r.nextFloat(), r.nextFloat(), 0.8f + r.nextFloat() * 0.6f, 0.6f + r.nextFloat() * 0.4f)
    }
    // flake: x, y(0..1), size(1..3.2), wobble(0..2π), speed(0.5..1.5)
    val flakes = List(160) {
        floatArrayOf(r.nextFloat(), r.nextFloat(), 1.0f + r.nextFloat() * 2.2f, r.nextFloat() * 6.28f, 0.5f + r.nextFloat())
    }
    // fog band: drift phase(0..1), y, speed
    val fog = List(6) { floatArrayOf(r.nextFloat(), 0.25f + it * 0.12f, 0.01f + r.nextFloat() * 0.015f) }
    // bolt jitter per segment: 9 offsets in -0.5..0.5
    val bolts = List(8) { r.let { rr -> List(9) { rr.nextFloat() - 0.5f } } }
}
