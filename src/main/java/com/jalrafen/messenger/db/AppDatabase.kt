/*
 * Provides one process-wide Room database of MessageEntity rows, encrypted through SQLCipher's
 * SupportFactory with a passphrase from DatabaseKeyManager. getInstance builds it once under a
 * lock. buildDatabase opens it right away, so a bad key or an old unencrypted file fails at once.
 * On that failure it either throws or, for a plain or absent file, deletes the file and builds a
 * fresh encrypted database.
 */
package com.jalrafen.messenger.db

import android.content.Context
import android.util.Log

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

import net.sqlcipher.database.SupportFactory

/**
 * If version is raised without a Migration, fallbackToDestructiveMigration drops and recreates the
 * tables, and stored messages are lost.
 */
@Database(entities = [MessageEntity::class], version = 6, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun messageDao(): MessageDao
    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null
        private const val DB_NAME = "calli_messages.db"
        private const val TAG = "AppDatabase"

        /**
         * Double-checked locking: the unlocked read of the volatile INSTANCE skips the lock once
         * the database is built, and the second read inside the lock stops two racing threads from
         * each building one.
         */
        fun getInstance(context: Context): AppDatabase {
            val currentInstance = INSTANCE
            if (currentInstance != null) return currentInstance
            synchronized(this) {
                val afterLock = INSTANCE
                if (afterLock != null) return afterLock
                val newInstance = buildDatabase(context)
                INSTANCE = newInstance
                return newInstance
            }
        }

        private fun buildDatabase(context: Context): AppDatabase {
            val passphrase = DatabaseKeyManager(context).getDbPassphrase()
            try {
                val factory = SupportFactory(passphrase)
                val db = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
                    .openHelperFactory(factory)
                    .fallbackToDestructiveMigration()
                    .build()
                // Force open to trigger SQLCipher init
                db.openHelper.readableDatabase
                Log.i(TAG, "Encrypted database opened (SQLCipher)")
                return db
            } catch (e: Exception) {
                // Only an old plain database, which starts with the SQLite header that an encrypted
                // file never has, is deleted with its WAL and SHM files. Any other first-open
                // failure is thrown, and the stored messages stay.
                val dbFile = context.getDatabasePath(DB_NAME)
                val header = ByteArray(16)
                // A missing file, or an empty one where read returns -1, also skips the throw, so
                // the deletion below removes nothing or only the empty file before a new database
                // is created.
                if (dbFile.exists() && dbFile.inputStream().use { it.read(header) } >= 0 &&
                    !header.contentEquals("SQLite format 3\u0000".toByteArray())) {
                    throw IllegalStateException("Cannot open encrypted database", e)
                }
                Log.w(TAG, "DB migration: deleting old plain DB (${e.message})")
                context.deleteDatabase(DB_NAME)
                context.deleteDatabase("$DB_NAME-wal")
                context.deleteDatabase("$DB_NAME-shm")
                // Retry with SQLCipher — never fall back to plaintext
                return try {
                    // The same passphrase is reused, and unlike the first attempt this build is
                    // not opened here.
                    val factory = SupportFactory(passphrase)
                    val db = Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DB_NAME)
                        .openHelperFactory(factory)
                        .fallbackToDestructiveMigration()
                        .build()
                    Log.i(TAG, "Fresh encrypted database created")
                    db
                } catch (e2: Exception) {
                    Log.e(TAG, "SQLCipher failed completely: ${e2.message}")
                    throw IllegalStateException("Cannot open encrypted database (SQLCipher unavailable or key invalid). Refusing to fall back to an unencrypted store.", e2)
                }
            }
        }
    }
}
