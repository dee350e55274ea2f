package com.jalrafen.messenger.ui

import com.jalrafen.messenger.db.MessageEntity

/**
 * Returns the messages stored for this contact, as the DAO's messagesFor gives them.
 */
private suspend fun loadContactEntities(model: MessengerViewModel, contactId: String): List<MessageEntity> =
    model.msgDao.messagesFor(contactId)
