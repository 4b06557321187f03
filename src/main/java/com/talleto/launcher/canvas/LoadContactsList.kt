/*
 * Returns the contact list by delegating to ContactListProvider.loadContacts with the given
 * context.
 */
package com.talleto.launcher.canvas

import android.content.Context
import com.talleto.launcher.data.ContactInfo
import com.talleto.launcher.data.ContactListProvider

private suspend fun loadContactsList(context: Context): List<ContactInfo> = ContactListProvider.loadContacts(context)
