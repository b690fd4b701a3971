/*
 * Holds a chat user's profile and derives moderator rights from its role.
 */
package ru.melvelix.app.chat

/** Профиль пользователя чата. */
data class ChatUser(val id: Int, val nick: String, val role: String, val dmPolicy: String) {
    /**
     * Exact, case-sensitive match: only "moderator" or "admin" grant moderator rights.
     */
    val isModerator get() = role == "moderator" || role == "admin"
}
