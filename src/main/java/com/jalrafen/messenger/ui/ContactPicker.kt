package com.jalrafen.messenger.ui

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

/**
 * Resolve a contact picked from the system contacts picker into
 * name + number; null when nothing was found or the selected contact
 * has no phone number.
 */
fun resolvePickedContact(ctx: Context, uri: Uri): ContactInfo? {
    val projection = arrayOf(
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER
    )
    // Columns are read by position, so index 0 is the display name and 1 the number, matching the
    // projection order.
    ctx.contentResolver.query(uri, projection, null, null, null)?.use { c ->
        if (!c.moveToFirst()) return null
        // A missing name falls back to "Kontakt", but a missing number yields null.
        val name = c.getString(0) ?: "Kontakt"
        val number = c.getString(1) ?: return null
        return ContactInfo(name, number.trim())
    }
    // Reached when the resolver returns no cursor.
    return null
}
