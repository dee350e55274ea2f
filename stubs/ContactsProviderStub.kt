/*
 * Stand-in for the device's contacts app (the "com.android.contacts" provider), which Robolectric
 * lacks: rows of display name and phone number kept in memory. It answers the two queries the app
 * makes: a picked phone row (data/phones/<id>) and the phone lookup by number (phone_lookup/<n>).
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract

class ContactsProviderStub : ContentProvider() {
    private val rows = mutableListOf<Pair<String?, String?>>()

    override fun onCreate(): Boolean = true

    /** Values: display_name and the phone number (data1); returns the picked-row URI. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += values?.getAsString(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME) to
            values?.getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER)
        return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, rows.size.toLong())
    }

    /**
     * Selection, arguments and sort order are ignored here, while the contacts provider applies
     * them.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
        val cursor = MatrixCursor(columns)
        val matching = if (uri.pathSegments.firstOrNull() == "phone_lookup") {
            rows.filter { it.second?.filter(Char::isDigit) == uri.lastPathSegment?.filter(Char::isDigit) }
        } else {
            listOfNotNull(rows.getOrNull((uri.lastPathSegment?.toIntOrNull() ?: 0) - 1))
        }
        for ((name, number) in matching) {
            cursor.addRow(columns.map { if (it == ContactsContract.CommonDataKinds.Phone.NUMBER) number else name })
        }
        return cursor
    }

    override fun getType(uri: Uri): String? = null
    /**
     * Deletes and updates change nothing here.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int = 0
}
