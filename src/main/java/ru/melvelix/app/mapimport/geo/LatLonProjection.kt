package ru.melvelix.app.mapimport.geo

/** Тождественная проекция: мировые координаты — градусы (x = долгота, y = широта). */
internal object LatLonProjection : Projection {
    /**
     * Input is (lat, lon), but output is (x, y) = (lon, lat). The order swap is required.
     */
    override fun forward(lat: Double, lon: Double, out: DoubleArray) {
        out[0] = lon
        out[1] = lat
    }

    override fun inverse(x: Double, y: Double, out: DoubleArray) {
        out[0] = y
        out[1] = x
    }
}
