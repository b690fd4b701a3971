package ru.melvelix.app.mapimport

/** Декодер картинки + привязка к WGS84. */
class GeoRaster(val source: RasterSource, val ref: GeoRef)
