/*
 * Maps the platform's integer GNSS constellation types to display data: a title, a one-letter
 * short tag and a color held as a Long. Callers resolve raw codes from GnssStatus through the
 * companion lookup. Unmatched codes fall back to UNKNOWN instead of failing.
 */
package ru.melvelix.app.nebosvod

import android.location.GnssStatus

enum class Constellation(val code: Int, val title: String, val short: String, val color: Long) {
    GPS(
        GnssStatus.CONSTELLATION_GPS,
        title = "GPS",
        short = "G",
        color = 0xFF6FA8FF
    ),

    SBAS(
        GnssStatus.CONSTELLATION_SBAS,
        title = "SBAS",
        short = "S",
        color = 0xFF9A9A9A
    ),

    /**
     * The short tag here is the Cyrillic letter Р, not the Latin R.
     */
    GLONASS(
        GnssStatus.CONSTELLATION_GLONASS,
        title = "ГЛОНАСС",
        short = "Р",
        color = 0xFFE8483A
    ),

    QZSS(
        GnssStatus.CONSTELLATION_QZSS,
        title = "QZSS",
        short = "Q",
        color = 0xFFB58CFF
    ),

    BEIDOU(
        GnssStatus.CONSTELLATION_BEIDOU,
        title = "BeiDou",
        short = "C",
        color = 0xFFF2C14E
    ),

    GALILEO(
        GnssStatus.CONSTELLATION_GALILEO,
        title = "Galileo",
        short = "E",
        color = 0xFF5CC8A8
    ),

    IRNSS(
        GnssStatus.CONSTELLATION_IRNSS,
        title = "NavIC",
        short = "I",
        color = 0xFFFF9F5A
    ),

    UNKNOWN(
        GnssStatus.CONSTELLATION_UNKNOWN,
        title = "другая",
        short = "?",
        color = 0xFFBBBBBB
    );

    companion object {
        /**
         * Linear search over entries. A code with no matching entry, such as a type this enum
         * doesn't list, returns UNKNOWN. UNKNOWN's own code also matches it directly.
         */
        fun of(code: Int): Constellation = entries.firstOrNull { it.code == code } ?: UNKNOWN
    }
}
