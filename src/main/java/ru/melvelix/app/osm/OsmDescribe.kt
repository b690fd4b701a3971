/*
 * Turns an OpenStreetMap object's layer, kind string and name into an OsmInfo with a title, a type
 * label and a fixed Russian description. The describe method branches on the layer. Archaeology
 * and historic kinds are lowercased and looked up in static tables, with a generic label when no
 * key matches. Tract objects ignore the kind, and protected areas parse a pipe-separated kind.
 * Each branch uses the name as the title and falls back to the label when the name is blank.
 */
package ru.melvelix.app.osm

import java.util.Locale

/**
 * Russian titles and descriptions of OpenStreetMap archaeology, historic, tract
 * and protected-area objects.
 */
object OsmDescribe {

    /**
     * Keys are lowercase because describe lowercases kind with Locale.ROOT before the lookup.
     * Several keys share one label, such as tumulus, barrow and kurgan.
     */
    private val archeo = mapOf(
        "tumulus" to "Курган",
        "barrow" to "Курган",
        "kurgan" to "Курган",
        "fortification" to "Городище / укрепление",
        "hillfort" to "Городище",
        "settlement" to "Селище / древнее поселение",
        "city" to "Древний город",
        "necropolis" to "Могильник",
        "grave" to "Погребение",
        "burial" to "Погребение",
        "megalith" to "Мегалит",
        "menhir" to "Менгир",
        "dolmen" to "Дольмен",
        "petroglyph" to "Петроглифы",
        "rock_art" to "Наскальные изображения",
        "sanctuary" to "Святилище",
        "temple" to "Древний храм",
        "cave" to "Пещерная стоянка",
        "camp" to "Стоянка",
        "mine" to "Древняя выработка",
        "trap_pit" to "Ловчая яма",
        "earthwork" to "Земляное сооружение",
        "burial_site" to "Могильник",
        "building" to "Остатки древней постройки",
        "rune_stone" to "Рунический камень",
        "crannog" to "Свайное поселение",
        "villa" to "Древняя усадьба",
        "aqueduct" to "Древний водовод",
        "archaeological_site" to "Памятник археологии"
    )

    /**
     * "mine" is also a key in the archaeology table with a different label, so the layer alone
     * decides which wording is shown.
     */
    private val historic = mapOf(
        "ruins" to "Руины",
        "memorial" to "Памятный знак",
        "monument" to "Памятник",
        "castle" to "Замок / крепость",
        "manor" to "Усадьба",
        "church" to "Храм",
        "chapel" to "Часовня",
        "battlefield" to "Место сражения",
        "boundary_stone" to "Межевой знак",
        "wayside_cross" to "Поклонный крест",
        "wayside_shrine" to "Придорожная часовня",
        "tomb" to "Гробница / захоронение",
        "city_gate" to "Городские ворота",
        "fort" to "Форт / крепость",
        "mine" to "Старый рудник / шахта",
        "milestone" to "Верстовой столб"
    )

    /** Russian label for a protected-area class code. */
    private fun protectedType(cls: String): String = when (cls.lowercase(Locale.ROOT)) {
        "1" -> "Государственный природный заповедник"
        "2" -> "Национальный парк"
        "3" -> "Памятник природы"
        "4" -> "Природный заказник"
        "5" -> "Природный парк / охраняемый ландшафт"
        "6" -> "Ресурсный резерват"
        "7", "8" -> "Особо охраняемая природная территория"
        "1a", "1b" -> "Государственный природный заповедник"
        "14", "15" -> "Охраняемая территория (почвы, водные ресурсы)"
        "21", "23", "24", "26", "27", "28", "29", "97", "98", "99" -> "Охраняемая территория"
        "22" -> "Объект культурного наследия"
        "25" -> "Военная охраняемая территория"
        else -> "Особо охраняемая территория"
    }

    /**
     * Builds the title, type label and description for an object of the given layer.
     * A blank name falls back to the type label.
     */
    fun describe(layer: OsmLayer, kind: String, name: String): OsmInfo = when (layer) {
        OsmLayer.ARCHEO -> {
            // For example, kind "HillFort" becomes "hillfort" and maps to "Городище", while an
            // unlisted kind gets the generic archaeology label.
            val label = archeo[kind.lowercase(Locale.ROOT)] ?: "Памятник археологии"
            // ifBlank also treats a whitespace-only name as missing.
            val title = name.ifBlank { label }
            OsmInfo(
                title, label,
                "Объект археологического наследия. Поиск и изъятие предметов из культурного слоя без " +
                    "разрешения (открытого листа) запрещены законом — ст. 243.2 УК РФ."
            )
        }
        // The kind is not read for this layer, so every tract gets the same label and text.
        OsmLayer.UROCHISCHE -> {
            val title = name.ifBlank { "Урочище" }
            OsmInfo(
                title, "Урочище",
                "Исторически сложившееся название местности. Часто так называют места исчезнувших деревень, хуторов и выселок."
            )
        }
        OsmLayer.HISTORIC -> {
            val label = historic[kind.lowercase(Locale.ROOT)] ?: "Исторический объект"
            val title = name.ifBlank { label }
            OsmInfo(
                title, label,
                "Историческая метка по данным OpenStreetMap."
            )
        }
        OsmLayer.PROTECTED -> {
            // kind is "<tag>|<class code>|<type name>"; a type name with Cyrillic text wins over the class label
            val parts = kind.split("|")
            // Missing segments become empty strings. A kind with no pipes therefore gives an empty
            // code, which matches no case in protectedType and gets its default label.
            val code = parts.getOrNull(1).orEmpty()
            val rest = parts.getOrNull(2).orEmpty().trim()
            // Only the basic Russian alphabet ranges plus ё and Ё count, so a Latin-only type name
            // is not used.
            val hasCyrillic = rest.any { it in 'а'..'я' || it in 'А'..'Я' || it == 'ё' || it == 'Ё' }
            // Only the first character is uppercased. For example, "краевой заказник" becomes
            // "Краевой заказник". The substring call cannot fail here because the trimmed text is
            // non-blank.
            val cls = rest.takeIf { it.isNotBlank() && hasCyrillic }
                ?.let { it.substring(0, 1).uppercase(Locale.ROOT) + it.substring(1) }
            // For example, "boundary|2|National Park" has no Cyrillic in its type name, so the
            // class code gives "Национальный парк".
            val type = cls ?: protectedType(code)
            // The description depends only on the class code, even when a Cyrillic type name has
            // replaced the class label.
            val text = if (code == "22") {
                "Охраняемый объект культурного наследия: земляные и поисковые работы запрещены без согласования."
            } else {
                "Особо охраняемая территория: поисковая деятельность, раскопки и использование металлоискателя здесь запрещены или ограничены режимом охраны."
            }
            val title = name.ifBlank { type }
            OsmInfo(title, type, text)
        }
    }
}
