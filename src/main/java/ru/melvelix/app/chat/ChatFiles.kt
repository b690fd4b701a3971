package ru.melvelix.app.chat

fun fmtSize(bytes: Long): String = when {
    // Decimal units: 2_500_000 gives "2.5 МБ", and 1_500 gives "1 КБ" because integer division
    // truncates.
    bytes >= 1_000_000 -> "%.1f МБ".format(bytes / 1e6)
    bytes >= 1_000 -> "%d КБ".format(bytes / 1000)
    else -> "$bytes Б"
}
