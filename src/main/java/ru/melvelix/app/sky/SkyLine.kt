package ru.melvelix.app.sky

/** Сегмент созвездия: пара вершин + код созвездия. */
class SkyLine(val code: String, val a: SkyStar, val b: SkyStar)
