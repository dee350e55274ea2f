/*
 * Packs the message database with its -wal/-shm side files, a fixed list of preference XML files
 * and cache media into a ZIP with a JSON manifest. It then encrypts the whole ZIP with a
 * PBKDF2-derived AES-GCM key into a file under Downloads. createBackup runs createZip, encryptFile
 * and cleanOldBackups in that order, using a temporary ZIP in the cache dir. restoreBackup runs
 * decryptFile, then extractZip, which sends each entry back to its on-disk place by name. Errors
 * inside either path come back as a BackupResult rather than being thrown.
 */
package com.jalrafen.messenger.data

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject
import java.security.SecureRandom

/**
 * Backup & Restore manager.
 *
 * Format (.calli-backup):
 * ```
 * [32B salt][1B IV length][IV][AES-256-GCM ciphertext of ZIP]
 * ```
 *
 * ZIP contents:
 * ```
 * messages.db          — SQLiteDatabase file
 * messages.db-wal      — WAL file (if present)
 * messages.db-shm      — SHM file (if present)
 * prefs/               — SharedPreferences XML files
 * media/               — Cached media files
 * manifest.json        — version, timestamp, counts
 * ```
 *
 * Encryption: PBKDF2(passphrase, salt, 600K, SHA-256) → AES-256-GCM key.
 * Passphrase is NOT stored — only the derived key exists in memory during ops.
 */
class BackupManager(private val context: Context) {

    /**
     * BACKUP_DIR is the folder under Downloads that both createBackup and findLatestBackup
     * rebuild, so both look in the same place; MANIFEST_VERSION is written into the manifest, but
     * restore only logs it.
     */
    companion object {
        private const val TAG = "BackupManager"
        private const val BACKUP_EXT = ".calli-backup"
        private const val MANIFEST_VERSION = 1
        private const val PBKDF2_ITERATIONS = 600_000
        private const val BACKUP_DIR = "Call-i"
    }

    /**
     * On success, create fills path and restore leaves it null; on failure, error holds the
     * exception message, which may itself be null.
     */
    data class BackupResult(val success: Boolean, val path: String? = null, val error: String? = null)
    /**
     * getBackupInfo fills both counts with -1 to mean unknown, since counts would need decryption.
     */
    data class BackupInfo(
        val date: String,
        val messageCount: Int,
        val mediaCount: Int,
        val sizeBytes: Long
    )

    // ======== CREATE ========

    /** Create an encrypted backup. Returns result with file path. */
    fun createBackup(passphrase: String): BackupResult {
        /**
         * This check sits before the try, so a short passphrase throws IllegalArgumentException to
         * the caller instead of returning a failed BackupResult.
         */
        require(passphrase.length >= 8) { "Passphrase must be at least 8 characters" }

        return try {
            // The timestamp has minute resolution, so two backups made in the same minute share
            // file names and the later one overwrites the earlier.
            val timestamp = SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(Date())
            val zipFile = File(context.cacheDir, "backup_temp_$timestamp.zip")
            val backupDir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), BACKUP_DIR)
            backupDir.mkdirs()
            val backupFile = File(backupDir, "backup_$timestamp$BACKUP_EXT")

            // 1. Build ZIP
            createZip(zipFile)

            // 2. Encrypt ZIP → backup file
            encryptFile(zipFile, backupFile, passphrase)

            // 3. Cleanup temp
            zipFile.delete()

            // 4. Keep only last 3 backups
            cleanOldBackups(backupDir, keep = 3)

            Log.i(TAG, "Backup created: ${backupFile.absolutePath} (${backupFile.length() / 1024} KB)")
            BackupResult(true, backupFile.absolutePath)
        } catch (e: Exception) {
            Log.e(TAG, "Backup failed: ${e.message}", e)
            BackupResult(false, error = e.message)
        }
    }

    // ======== RESTORE ========

    /** Restore from an encrypted backup file. */
    fun restoreBackup(backupFile: File, passphrase: String): BackupResult {
        require(passphrase.length >= 8) { "Passphrase must be at least 8 characters" }

        // Decryption finishes before extraction starts, so a wrong passphrase or damaged file
        // throws before any live database or preference file is touched.
        return try {
            // The name is fixed, so each restore overwrites the previous temporary ZIP.
            val tempZip = File(context.cacheDir, "restore_temp.zip")

            // 1. Decrypt
            decryptFile(backupFile, tempZip, passphrase)

            // 2. Extract
            extractZip(tempZip)

            // 3. Cleanup
            tempZip.delete()

            Log.i(TAG, "Backup restored from ${backupFile.absolutePath}")
            BackupResult(true)
        } catch (e: Exception) {
            Log.e(TAG, "Restore failed: ${e.message}", e)
            BackupResult(false, error = e.message)
        }
    }

    /** Find the latest backup file in the backup directory. */
    fun findLatestBackup(): File? {
        // listFiles returns null when the folder is missing, which makes the result null; the
        // newest file is chosen by modification time, not by the timestamp in its name.
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), BACKUP_DIR)
        return dir.listFiles()
            ?.filter { it.name.endsWith(BACKUP_EXT) }
            ?.maxByOrNull { it.lastModified() }
    }

    /** Read backup info without fully extracting. */
    fun getBackupInfo(file: File): BackupInfo? {
        // The date string comes only from the file name: "backup_" and the extension are stripped
        // and underscores become spaces, so the date and time parts end up space-separated.
        return try {
            // Just return basic file info — full info requires decryption
            val date = file.name.removePrefix("backup_").removeSuffix(BACKUP_EXT).replace("_", " ")
            BackupInfo(
                date = date,
                messageCount = -1, // unknown without decryption
                mediaCount = -1,
                sizeBytes = file.length()
            )
        } catch (_: Exception) { null }
    }

    // ======== INTERNALS ========

    private fun createZip(zipFile: File) {
        // Entries are written as database, -wal, -shm, prefs, media, then manifest. extractZip
        // depends on messages.db coming before its side files, because on seeing it, extractZip
        // deletes the live side files.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(zipFile))).use { zos ->
            // Database
            val dbFile = context.getDatabasePath("calli_messages.db")
            if (dbFile.exists()) addFileToZip(zos, dbFile, "messages.db")
            // WAL
            val dbWal = File(dbFile.path + "-wal")
            if (dbWal.exists()) addFileToZip(zos, dbWal, "messages.db-wal")
            val dbShm = File(dbFile.path + "-shm")
            if (dbShm.exists()) addFileToZip(zos, dbShm, "messages.db-shm")

            // SharedPreferences
            val prefsDir = File(context.filesDir.parent, "shared_prefs")
            val prefFiles = listOf(
                "calli_contacts_enc.xml", "calli_contacts.xml",
                "calli_groups.xml", "calli_ui.xml",
                "calli_profile.xml", "calli_identity.xml",
                "calli_db_key.xml", "calli_security_log.xml"
            )
            for (name in prefFiles) {
                val f = File(prefsDir, name)
                if (f.exists()) addFileToZip(zos, f, "prefs/$name")
            }

            // Media cache
            val mediaDir = context.cacheDir
            // Only top-level cache files with these prefixes are taken, so the backup_temp_ ZIP
            // being written here is never added to itself.
            val mediaFiles = mediaDir.listFiles()
                ?.filter { it.name.startsWith("img_") || it.name.startsWith("vn_") || it.name.startsWith("doc_") || it.name.startsWith("vid_") }
                ?: emptyList()
            for (f in mediaFiles) {
                addFileToZip(zos, f, "media/${f.name}")
            }

            // Manifest
            val manifest = JSONObject().apply {
                put("version", MANIFEST_VERSION)
                put("timestamp", System.currentTimeMillis())
                put("date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
                put("app_version", "1.0.6")
                put("media_count", mediaFiles.size)
                // This counts only the listed preference files that exist, matching the ones added
                // above.
                put("prefs_count", prefFiles.count { File(prefsDir, it).exists() })
                put("has_database", dbFile.exists())
            }
            // The JSON is indented by two spaces; Kotlin's toByteArray below encodes it as UTF-8.
            val manifestStr = manifest.toString(2)
            zos.putNextEntry(ZipEntry("manifest.json"))
            zos.write(manifestStr.toByteArray())
            zos.closeEntry()
        }
    }

    /**
     * Zip Slip protect.
     * Dosya adı + canonicalPath baseDir altında değilse reddet.
     * Saldırgan `../../etc/passwd` veya absolute path eklerse dışarı yazamasın.
     */
    private fun assertInsideDir(baseDir: File, candidate: File, entryName: String) {
        // The trailing separator makes a sibling such as shared_prefs2 fail the prefix test, and
        // canonicalPath resolves ".." segments and symlinks before the comparison.
        val base = baseDir.canonicalPath + File.separator
        val path = candidate.canonicalPath
        if (!path.startsWith(base)) {
            throw SecurityException("Zip entry escapes target directory: $entryName")
        }
    }

    private fun extractZip(zipFile: File) {
        // Entries matching no branch are skipped. closeEntry and nextEntry move to the next one
        // until nextEntry returns null.
        ZipInputStream(BufferedInputStream(FileInputStream(zipFile))).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                val name = entry.name

                when {
                    name == "messages.db" -> {
                        val dbFile = context.getDatabasePath("calli_messages.db")
                        assertInsideDir(dbFile.parentFile!!, dbFile, name)
                        dbFile.parentFile?.mkdirs()
                        // The WAL and SHM of the database being replaced must not be applied to the
                        // restored file; the archive's own follow this entry.
                        File(dbFile.path + "-wal").delete()
                        File(dbFile.path + "-shm").delete()
                        // copyTo stops at the end of the current entry because ZipInputStream
                        // reports end of stream there.
                        FileOutputStream(dbFile).use { out -> zis.copyTo(out) }
                    }
                    // For "messages.db-wal", removePrefix leaves "-wal", which is appended to the
                    // database path to give calli_messages.db-wal beside it.
                    name.startsWith("messages.db-") -> {
                        val dbFile = context.getDatabasePath("calli_messages.db")
                        val extra = File(dbFile.path + name.removePrefix("messages.db"))
                        assertInsideDir(dbFile.parentFile!!, extra, name)
                        extra.parentFile?.mkdirs()
                        FileOutputStream(extra).use { out -> zis.copyTo(out) }
                    }
                    name.startsWith("prefs/") -> {
                        val prefsDir = File(context.filesDir.parent, "shared_prefs")
                        // For example, "prefs/calli_ui.xml" maps to shared_prefs/calli_ui.xml.
                        val prefFile = File(prefsDir, name.removePrefix("prefs/"))
                        assertInsideDir(prefsDir, prefFile, name)
                        prefFile.parentFile?.mkdirs()
                        FileOutputStream(prefFile).use { out -> zis.copyTo(out) }
                    }
                    name.startsWith("media/") -> {
                        // prevent `../` escape
                        val mediaFile = File(context.cacheDir, name.removePrefix("media/"))
                        assertInsideDir(context.cacheDir, mediaFile, name)
                        FileOutputStream(mediaFile).use { out -> zis.copyTo(out) }
                    }
                    name == "manifest.json" -> {
                        // readText ends at the entry boundary. The manifest is only logged; its
                        // version and counts are not checked.
                        val manifest = zis.bufferedReader().readText()
                        Log.i(TAG, "Restore manifest: $manifest")
                    }
                }
                zis.closeEntry()
                entry = zis.nextEntry
            }
        }
    }

    private fun addFileToZip(zos: ZipOutputStream, file: File, entryName: String) {
        zos.putNextEntry(ZipEntry(entryName))
        // Only the file stream is closed by use; the ZIP stream stays open for later entries.
        file.inputStream().use { it.copyTo(zos) }
        zos.closeEntry()
    }

    // ======== ENCRYPTION ========

    private fun encryptFile(input: File, output: File, passphrase: String) {
        // A fresh random salt for each backup gives a different key each time, even with the same
        // passphrase.
        val salt = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val key = deriveKey(passphrase, salt)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the provider generates one, which is read back from cipher.iv; the
        // default 128-bit tag matches GCMParameterSpec(128) in decryptFile.
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        val iv = cipher.iv
        // SecretKeySpec copies the key bytes, so zeroing this array after init does not affect the
        // cipher.
        key.fill(0)

        output.outputStream().use { out ->
            out.write(salt)      // 32 bytes
            // write(Int) writes only the low 8 bits, so the length is stored in a single byte.
            out.write(iv.size)   // 1 byte: IV length
            out.write(iv)        // IV
            // The whole ZIP is held in memory; the output is the plaintext length plus the 16-byte
            // tag.
            val encrypted = cipher.doFinal(input.readBytes())
            out.write(encrypted)
        }
    }

    private fun decryptFile(input: File, output: File, passphrase: String) {
        input.inputStream().use { inp ->
            val salt = ByteArray(32)
            inp.read(salt)
            // At end of file read() returns -1, and ByteArray(-1) throws; restoreBackup catches
            // this and reports failure.
            val ivLen = inp.read()
            val iv = ByteArray(ivLen)
            inp.read(iv)
            val encrypted = inp.readBytes()

            val key = deriveKey(passphrase, salt)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            key.fill(0)

            // doFinal checks the GCM tag and throws AEADBadTagException on a wrong passphrase or
            // altered data before anything is written.
            val decrypted = cipher.doFinal(encrypted)
            output.writeBytes(decrypted)
        }
    }

    private fun deriveKey(passphrase: String, salt: ByteArray): ByteArray {
        // A 256-bit length yields 32 key bytes, which selects AES-256 in SecretKeySpec.
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, PBKDF2_ITERATIONS, 256)
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // The derived bytes are copied and the spec's password copy is cleared, so callers can
        // zero the returned array themselves.
        return factory.generateSecret(spec).encoded.copyOf().also {
            spec.clearPassword()
        }
    }

    private fun cleanOldBackups(dir: File, keep: Int) {
        val backups = dir.listFiles()
            ?.filter { it.name.endsWith(BACKUP_EXT) }
            ?.sortedByDescending { it.lastModified() }
            ?: return
        // The list is sorted newest first, so dropping keep leaves the oldest to delete; this runs
        // after the new file exists, so it counts as one of the 3 kept.
        backups.drop(keep).forEach { f ->
            f.delete()
            Log.i(TAG, "Deleted old backup: ${f.name}")
        }
    }
}
