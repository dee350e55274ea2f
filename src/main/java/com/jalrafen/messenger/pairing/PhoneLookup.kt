package com.jalrafen.messenger.pairing

import android.content.Context
import android.net.Uri
import android.provider.ContactsContract

object PhoneLookup {
    /** Display name of the phone contact with this number, or null. */
    fun findNameByNumber(context: Context, number: String): String? = runCatching {
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number))
        context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null)
            ?.use { c -> if (c.moveToFirst()) c.getString(0) else null }
    }.getOrNull()
}
