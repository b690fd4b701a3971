package ru.melvelix.app.mapimport

import ru.melvelix.app.mapimport.geo.Affine
import ru.melvelix.app.mapimport.geo.Datum
import ru.melvelix.app.mapimport.geo.Projection

/**
 * [GeoRef] через проекцию: пиксель переводится в мировые координаты карты
 * аффинным преобразованием, затем обратной проекцией — в широту и долготу
 * датума карты, и наконец в WGS 84. Обратный путь идёт в обратном порядке.
 */
class ProjectedRef(
    private val datum: Datum,
    private val projection: Projection,
    private val affine: Affine,
) : GeoRef {

    /**
     * One scratch buffer serves both directions, so an instance must not be used from several
     * threads at once.
     */
    private val t = DoubleArray(2)

    override fun toWgs(px: Double, py: Double, out: DoubleArray) {
        affine.forward(px, py, t)
        projection.inverse(t[0], t[1], t)
        datum.toWgs84(t[0], t[1], out)
    }

    override fun fromWgs(lat: Double, lon: Double, out: DoubleArray) {
        // Exact reverse of toWgs: WGS 84 into the map datum, project, then undo the affine to get
        // pixels.
        datum.fromWgs84(lat, lon, t)
        projection.forward(t[0], t[1], t)
        affine.inverse(t[0], t[1], out)
    }
}
