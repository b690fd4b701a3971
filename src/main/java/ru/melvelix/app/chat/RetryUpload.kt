package ru.melvelix.app.chat

/** Кнопка «повторить» пузыря: если по client_id есть активная выгрузка файла,
 *  повторяется она, иначе — отправка из очереди. */
internal object RetryUpload : (String) -> Unit {
    /**
     * The upload list is checked first, so an id in both places retries only the file.
     */
    override fun invoke(id: String) {
        if (ChatFiles.uploads.any { it.clientId == id }) ChatFiles.retry(id) else Outbox.retry(id)
    }
}
