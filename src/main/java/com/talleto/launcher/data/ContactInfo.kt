/*
 * Holds one contact's ids, name and two further text fields, and builds a ContactsContract lookup
 * URI string from lookupKey on each access.
 */
package com.talleto.launcher.data

import android.net.Uri
import android.provider.ContactsContract

data class ContactInfo(
    val contactId: Long,
    val lookupKey: String,
    val name: String,
    val pinyin: String,
    val initial: String
) {
    val detailUri: String
        get() = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey).toString()
}
