package ru.melvelix.app.mapimport.geo

/** Земной эллипсоид: большая полуось [a] и сжатие [f]. */
class Ellipsoid(val a: Double, val f: Double) {
    /**
     * First eccentricity squared; b is the semi-minor axis.
     */
    val e2: Double = 2 * f - f * f
    val b: Double = a * (1 - f)

    companion object {
        val WGS84 = Ellipsoid(6_378_137.0, 0.0033528106647474805)

        /** Эллипсоид Красовского, основа СК-42. */
        val KRASSOVSKY = Ellipsoid(6_378_245.0, 0.003352329869259135)
    }
}
