package ru.melvelix.app.apexdsp

import android.content.Context
import kotlin.math.PI
import kotlin.math.sin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking

/** The signature library as tests set it up: the store is one per process, so each test empties it first. */
object Library {
    fun fill(ctx: Context, vararg sigs: Signature) = runBlocking {
        SignatureStore.load(ctx)
        SignatureStore.items.value.forEach { SignatureStore.remove(ctx, it.meta.uid) }
        sigs.forEach { SignatureStore.add(ctx, it) }
    }

    /** The store as a new process has it: the library file stays, none of it read yet. */
    @Suppress("UNCHECKED_CAST")
    fun unread() {
        SignatureStore::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        (SignatureStore::class.java.getDeclaredField("_items").apply { isAccessible = true }.get(null)
            as MutableStateFlow<List<Signature>>).value = emptyList()
    }

    /** A recorded-looking signature: [frames] frames of 13 MFCCs that swing at [hz] cycles a take, a one-hump envelope. */
    fun sig(name: String, cls: String, at: Long, frames: Int = 40, hz: Int = 2) = Signature(
        SignatureMeta(
            "uid-$name", name, cls, collection = "Мои записи", createdAt = at, frames = frames, coeffs = 13,
            envelope = List(frames) { sin(PI * it / frames).let { s -> (s * s).toFloat() } }, durationMs = frames * 32 / 3,
        ),
        FloatArray(frames * 13) { i -> (3 * sin(2 * PI * hz * (i / 13) / frames + i % 13)).toFloat() },
    )
}
