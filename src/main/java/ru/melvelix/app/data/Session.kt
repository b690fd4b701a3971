package ru.melvelix.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Секреты сессии в [EncryptedSharedPreferences]: токен (он же владение аккаунтом) и
 * ключи карт (по id карты). Ключ защиты — [MasterKey] (AES256_GCM).
 */
class Session private constructor(private val prefs: SharedPreferences) {

    var token: String?
        get() = prefs.getString("token", null)
        set(v) { prefs.edit().putString("token", v).apply(); Api.token = v; signedIn.value = !v.isNullOrEmpty() }
    /** Залогинен ли (есть непустой токен). */
    val isLoggedIn: Boolean get() = !token.isNullOrEmpty()
    var userId: Int
        get() = prefs.getInt("user_id", 0)
        set(v) { prefs.edit().putInt("user_id", v).apply() }
    var nickname: String?
        get() = prefs.getString("nickname", null)
        set(v) { prefs.edit().putString("nickname", v).apply() }

    /** Сохранённый ключ карты [mapId] или null. */
    fun keyFor(mapId: Int): String? = prefs.getString("kmap_$mapId", null)
    /**
     * One entry per map id under the kmap_ prefix. Putting again overwrites the old key.
     */
    fun putKey(mapId: Int, hex: String) { prefs.edit().putString("kmap_$mapId", hex).apply() }
    fun removeKey(mapId: Int) { prefs.edit().remove("kmap_$mapId").apply() }

    /** Вход через [Api.login]: хранит токен, user_id и ник; неверный пароль — ошибка с текстом сервера. */
    suspend fun login(email: String, password: String): Result<AuthResponse> = runCatching {
        val r = Api.login(email, password)
        if (!r.ok || r.token.isNullOrEmpty()) throw IllegalStateException(r.error ?: "Ошибка входа")
        userId = r.user_id ?: 0
        nickname = r.nickname
        token = r.token
        r
    }

    /** Выход: стираем владение аккаунтом (токен + id/ник), но НЕ ключи карт. */
    fun logout() {
        // kmap_ entries are left untouched, so map keys outlive logout.
        prefs.edit().remove("token").remove("user_id").remove("nickname").apply()
        Api.token = null
        signedIn.value = false
    }

    companion object {
        @Volatile private var inst: Session? = null
        /** Реактивный флаг сессии (источник правды для гейтинга Compose-экранов). */
        val signedIn: MutableState<Boolean> = mutableStateOf(false)

        /**
         * Double-checked locking: the volatile read skips the lock once inst is built.
         * applicationContext avoids holding on to an Activity.
         */
        fun get(ctx: Context): Session = inst ?: synchronized(this) {
            inst ?: build(ctx.applicationContext).also {
                inst = it
                Api.token = it.token        // подхватить сохранённый токен на старте процесса
                signedIn.value = it.isLoggedIn  // начальное состояние флага
            }
        }

        private const val PREFS = "melvelix_secure"

        private fun open(ctx: Context): SharedPreferences {
            val key = MasterKey.Builder(ctx).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            return EncryptedSharedPreferences.create(
                ctx, PREFS, key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        }

        /** Если зашифрованные настройки не открываются — стираем файл и создаём заново. */
        private fun build(ctx: Context): Session {
            // If the file cannot be opened, it is deleted and recreated, which loses the token,
            // user fields and every map key. A second failure is thrown to the caller.
            return try {
                Session(open(ctx))
            } catch (e: Exception) {
                Log.w("Session", "зашифрованные настройки не читаются — сбрасываю", e)
                ctx.deleteSharedPreferences(PREFS)   // не читаем повреждённый файл повторно
                Session(open(ctx))
            }
        }
    }

}
