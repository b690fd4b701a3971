package ru.melvelix.app.board

/** Русские названия статусов. */
val BOARD_STATUS_TITLES: Map<String, String> = mapOf(
    "pending" to "на проверке",
    "active" to "опубликовано",
    "rejected" to "отклонено",
    "closed" to "снято с публикации",
    "expired" to "срок истёк",
)

/** Сумма в рублях с разделением разрядов пробелом. */
fun money(v: Long): String = "%,d \u20bd".format(v).replace(',', ' ')
