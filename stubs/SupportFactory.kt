/*
 * Stand-in for SQLCipher's net.sqlcipher.database.SupportFactory, whose native library is built
 * for Android devices only and cannot load on the JVM. It hands every database on to the host's
 * SQLite through androidx.sqlite's framework factory, so the database is NOT encrypted here. The
 * real SQLCipher package stays the compile dependency; this class replaces it on the test and run
 * classpath only.
 */
package net.sqlcipher.database

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

@Suppress("UNUSED_PARAMETER")
class SupportFactory(passphrase: ByteArray) : SupportSQLiteOpenHelper.Factory {
    private val host = FrameworkSQLiteOpenHelperFactory()

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        host.create(configuration)
}
