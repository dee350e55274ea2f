package com.jalrafen.messenger.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MessageDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(messages: List<MessageEntity>)

    @Query("SELECT * FROM MessageEntity WHERE contactId = :contactId ORDER BY timestamp ASC")
    fun messagesFor(contactId: String): List<MessageEntity>

    @Query("DELETE FROM MessageEntity WHERE expiresAt > 0 AND expiresAt <= :now")
    fun deleteExpired(now: Long)

    @Query("DELETE FROM MessageEntity WHERE id = :id")
    fun delete(id: Long)
}
