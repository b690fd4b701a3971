package ru.melvelix.app.apexdsp.ui

import android.content.Context
import android.net.Uri
import java.io.IOException
import ru.melvelix.app.apexdsp.Signature
import ru.melvelix.app.apexdsp.SignatureStore
import ru.melvelix.app.apexdsp.apx.ApxFile

/** Импорт файла `.apx` в библиотеку; итог или причина отказа уходят в [onMessage]. */
suspend fun importSignatures(ctx: Context, uri: Uri, onMessage: (String) -> Unit) {
    try {
        val r = SignatureStore.import(ctx, uri)
        onMessage("«${r.collection}»: новых ${r.added} из ${r.total}")
    } catch (e: ApxFile.BadFormat) {
        onMessage(e.message ?: "Это не файл APEX DSP (.apx)")
    } catch (e: IOException) {
        onMessage("Файл не читается: ${e.message ?: e.javaClass.simpleName}")
    }
}

/** Выгрузка [sigs] в файл `.apx` по [uri]; итог или причина отказа уходят в [onMessage]. */
suspend fun exportSignatures(ctx: Context, uri: Uri, sigs: List<Signature>, onMessage: (String) -> Unit) {
    try {
        SignatureStore.export(ctx, uri, sigs, "Моя библиотека")
        onMessage("Выгружено сигнатур: ${sigs.size}")
    } catch (e: ApxFile.BadFormat) {
        onMessage(e.message ?: "Файл не создаётся")
    } catch (e: IOException) {
        onMessage("Файл не записывается: ${e.message ?: e.javaClass.simpleName}")
    }
}
