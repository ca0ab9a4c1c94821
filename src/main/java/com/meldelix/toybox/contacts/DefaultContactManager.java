/*
 * Singleton ContactManager that hands loading to the version-specific ContactListHelper and opens
 * ContactListActivity for picking. searchContacts reloads the whole list on every call and returns
 * the first contact whose name matches exactly.
 */
package com.meldelix.toybox.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class DefaultContactManager implements ContactManager {

	private static DefaultContactManager sSingleton = new DefaultContactManager();
	
	public static DefaultContactManager getInstance() {
		return sSingleton;
	}
	
	private DefaultContactManager() {
		super();
	}
	
	@Override
	public List<Contact> getContacts(Context context) {
		ContactListHelper contactHelper = ContactListHelper.getInstance();
		return contactHelper.loadContactsList(context.getContentResolver());
	}

	@Override
	public Contact searchContacts(Context context, String contactName) {
        // Each search queries the provider again through getContacts rather than reading the
        // cache.
        List<Contact> contacts = getContacts(context);
        for (Contact contact : contacts) {
        	// Matching is case-sensitive, unlike Contact.equals: "ann" does not find "Ann". The
        	// first match wins among duplicates, and null means none matched.
        	if (contact.getContactName().equals(contactName)) {
        		return contact;
        	}
        }
        return null;
	}

	@Override
	public void displayContactSelection(Activity activity, int requestCode) {
		// The picked contact comes back in the caller's onActivityResult with this requestCode,
		// under INTENT_EXTRA_KEY_CONTACT.
		Intent intent = new Intent(activity, ContactListActivity.class);
		activity.startActivityForResult(intent, requestCode);
	}

}
