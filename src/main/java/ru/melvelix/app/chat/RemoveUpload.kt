package ru.melvelix.app.chat

/** Отмена выгрузки файла по client_id либо удаление сообщения из очереди. */
internal object RemoveUpload : (String) -> Unit {
    /**
     * The upload list wins: an id in both is cancelled there and stays in Outbox.
     */
    override fun invoke(id: String) {
        if (ChatFiles.uploads.any { it.clientId == id }) ChatFiles.cancel(id) else Outbox.remove(id)
    }
}
