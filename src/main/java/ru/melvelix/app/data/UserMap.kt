package ru.melvelix.app.data

import kotlinx.serialization.Serializable

/** Карта, загруженная пользователем. Необязательные поля имеют
 *  значение по умолчанию — записи, сохранённые без них, тоже читаются. */
@Serializable
data class UserMap(
    val id: Int,
    val name: String,
    val sizeBytes: Long,
    val kind: String = UserMaps.KIND_SQLITEDB,
    val source: String = "", // метка формата, напр. 'SQLiteDB'
)
