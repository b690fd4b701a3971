/*
 * Each layer pairs display attributes with an Overpass filter, and query builds the request text
 * for a box. Filters split on ';' become separate statements, all limited to the same box and
 * joined as a union.
 */
package ru.melvelix.app.osm

import org.osmdroid.util.BoundingBox

/** Прямой OSM-слой: фильтр для Overpass-запроса. */
enum class OsmLayer(val key: String, val title: String, val color: Int, val areaLayer: Boolean, private val filter: String) {
    ARCHEO("archeo", "Археология", 0xFFFFB300.toInt(), false, "nwr[\"historic\"=\"archaeological_site\"]"),
    UROCHISCHE("urochische", "Урочища", 0xFF7FD17F.toInt(), false, "nwr[\"place\"=\"locality\"]"),
    HISTORIC("historic", "История", 0xFF6EC6FF.toInt(), false, "nwr[\"historic\"~\"^(ruins|memorial|monument|castle|manor|church|chapel|battlefield|boundary_stone|wayside_cross|wayside_shrine|tomb|city_gate|fort|mine|milestone)$\"]"),
    PROTECTED("protected", "Охранные зоны", 0xFFE34234.toInt(), true, "nwr[\"leisure\"=\"nature_reserve\"];nwr[\"boundary\"=\"protected_area\"]");

    fun query(b: BoundingBox): String {
        val bb = "${b.latSouth},${b.lonWest},${b.latNorth},${b.lonEast}"
        // PROTECTED with bb "55.5,37.5,55.75,37.75" gives two nwr[...](bb); statements, one after
        // the other.
        val parts = filter.split(";").filter { it.isNotBlank() }.joinToString("") { "$it($bb);" }
        // Area layers request full geometry capped at 400 elements; point layers request centers
        // capped at 800, matching what parse reads.
        return "[out:json][timeout:40];($parts);" + if (areaLayer) "out geom 400;" else "out center 800;"
    }
}
