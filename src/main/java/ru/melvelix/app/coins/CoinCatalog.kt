package ru.melvelix.app.coins

import android.content.Context
import kotlinx.serialization.json.Json

/** In-memory view over [CoinData] with lookup maps and search. */
class CoinCatalog private constructor(val data: CoinData) {

    val rulersById = data.rulers.associateBy { it.id }
    val denomsById = data.denoms.associateBy { it.id }
    val coinsById = data.coins.associateBy { it.id }
    val denomsByRuler = data.denoms.groupBy { it.ruler }
    val coinsByDenom = data.coins.groupBy { it.d }
    /**
     * getValue throws if a coin names a denomination id missing from the data, so a dangling
     * reference fails construction.
     */
    val coinCountByRuler = data.coins
        .groupingBy { denomsById.getValue(it.d).ruler }.eachCount()

    /** data.img with its scheme and host swapped for [imgHost] when a run sets one. */
    private val img = imgHost?.let { data.img.replaceFirst(Regex("^[^:/]+://[^/]+"), it) } ?: data.img

    /** Lowercase haystack per coin id, built on first use — avoids re-joining strings on every search. */
    private val hayCache = HashMap<Int, String>()

    fun rulersOf(catalog: String) = data.rulers.filter { it.catalog == catalog }

    fun rulerOf(coin: Coin): Ruler = rulersById.getValue(denomsById.getValue(coin.d).ruler)
    fun denomOf(coin: Coin): Denom = denomsById.getValue(coin.d)

    /**
     * data.img is used as a bare prefix, so it must end with a separator. For example, coin 42
     * becomes "<img>thumb/42.webp".
     */
    fun thumb(coin: Coin): String = "${img}thumb/${coin.id}.webp"
    fun photo(coin: Coin, n: Int): String = "${img}img/${coin.id}-$n.webp"
    fun portrait(r: Ruler): String? =
        if (r.portrait) "${img}rulers/${r.id}.webp" else null

    /**
     * A null code and an unknown code both give null.
     */
    fun rarityName(code: String?): String? = code?.let { data.rarity[it] }
    /**
     * Tier keys are strings in the data, so the number is converted first.
     */
    fun tierName(t: Int?): String? = t?.let { data.tiers[it.toString()] }

    /** Simple multi-token substring search across coin + denomination + ruler fields. */
    fun search(query: String, limit: Int = 300): List<Coin> {
        // 'ё' is folded to 'е' here and in the haystack, so either spelling matches. Every token
        // must appear somewhere, in any order.
        val tokens = query.lowercase().replace('ё', 'е').split(Regex("\\s+")).filter { it.isNotBlank() }
        // A blank query returns nothing rather than every coin.
        if (tokens.isEmpty()) return emptyList()
        // Lazy: take(limit) short-circuits the scan.
        return data.coins.asSequence()
            .filter { c -> val hay = haystack(c); tokens.all { it in hay } }
            .take(limit)
            .toList()
    }

    private fun haystack(c: Coin): String = hayCache.getOrPut(c.id) {
        val denom = denomOf(c)
        val ruler = rulersById.getValue(denom.ruler)
        listOfNotNull(
            denom.name, c.y?.toString(), c.m, c.mn, c.mk, c.met, ruler.name, ruler.years,
        ).joinToString(" ").lowercase().replace('ё', 'е')
    }

    companion object {
        /** Scheme and host that the photos are fetched from instead of the asset's (e.g. "http://127.0.0.1:8080"). */
        var imgHost: String? = null
        @Volatile private var loaded: CoinCatalog? = null
        private val json = Json { ignoreUnknownKeys = true }

        fun get(ctx: Context): CoinCatalog {
            // The second check inside the lock stops racing callers from parsing the asset twice.
            // @Volatile makes the published instance visible to other threads.
            loaded?.let { return it }
            synchronized(this) {
                loaded?.let { return it }
                // Unknown JSON keys are ignored, and the whole file is read into memory and
                // decoded as UTF-8.
                val parsed = ctx.applicationContext.assets.open("coins/coins.json").use { s ->
                    json.decodeFromString(CoinData.serializer(), s.readBytes().decodeToString())
                }
                return CoinCatalog(parsed).also { loaded = it }
            }
        }
    }
}
