package ru.melvelix.app.sentinel

import java.util.concurrent.Callable
import java.util.concurrent.Executors

/** Доступные даты снимков за окно: сцены группируются по дате,
 *  качество даты меряется по маленькой SCL-маске. */
object SceneDates {

    data class DateOption(
        val date: String,
        val scenes: List<Stac.Scene>,
        val cloudShare: Double,      // доля плохих пикселей в маленькой SCL
        val coverage: Double,        // доля валидных пикселей (не nodata)
    )

    private const val MASK_W = 96

    /** [maxSceneCloud] — порог облачности уровня сцены для STAC-поиска;
     *  облачность самой даты меряет маленькая SCL. */
    fun find(
        west: Double, south: Double, east: Double, north: Double,
        from: String, to: String,
        maxSceneCloud: Double = 70.0,
        maxDates: Int = 10,
        threads: Int = 4,
    ): List<DateOption> {
        // At most 200 scenes are fetched, so a long window can miss dates.
        val scenes = Stac.search(west, south, east, north, from, to, maxSceneCloud, 200)
        val target = Target.webMercator(west, south, east, north, MASK_W)
        // Сначала самые чистые даты (по минимальной облачности сцен),
        // затем результат сортируется по дате убывания.
        val byDate = scenes.groupBy { it.date }
        // Dates are ranked by their cleanest scene and cut to maxDates before any SCL is read, so
        // at most maxDates masks are measured.
        val cleanest = byDate.entries
            .sortedBy { (_, s) -> s.minOf { it.cloud } }
            .take(maxDates)
        val pool = Executors.newFixedThreadPool(threads)
        try {
            val futures = cleanest.map { (date, group) ->
                pool.submit(Callable { measure(date, group, target) })
            }
            // get() rethrows a failure of any date, failing the whole call. The finally block
            // still shuts the pool.
            return futures.map { it.get() }.sortedByDescending { it.date }
        } finally {
            pool.shutdown()
        }
    }

    private fun measure(date: String, group: List<Stac.Scene>, t: Target): DateOption {
        val scl = Mosaic.read(group, "scl", t)
        // SCL 0 counts as nodata. An empty read gives coverage 0/0, which is NaN.
        val valid = scl.count { it != 0 }
        return DateOption(
            date = date, scenes = group,
            cloudShare = Spectral.badShare(scl),
            coverage = valid.toDouble() / scl.size,
        )
    }
}
