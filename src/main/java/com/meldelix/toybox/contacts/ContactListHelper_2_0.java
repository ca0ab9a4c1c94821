/*
 * Reads contacts through ContactsContract. Loading takes only ids and display names and replaces
 * the cached list while holding the lock. The detail lookup finds the contact by _ID, then queries
 * the Phone and Email data tables by CONTACT_ID and collects every non-null number and address.
 */
package com.meldelix.toybox.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.List;

public class ContactListHelper_2_0 extends ContactListHelper {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = ContactListHelper_2_0.class.getSimpleName();
	/**
	 * Only id and display name are fetched; phones and emails sit in separate data tables.
	 */
	private static final String[] CONTACT_PROJECT = { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, };

	private static final ContactListHelper_2_0 sSingleton = new ContactListHelper_2_0();

	public synchronized static ContactListHelper_2_0 getInstance() {
		return sSingleton;
	}

	private ContactListHelper_2_0() {
		super();
	}

	@Override
	public List<Contact> loadContactsList(ContentResolver cr) {
		mDataLock.lock();
		try {
			// No sort order is passed, so the cache keeps whatever order the provider returns.
			Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECT, null, null, null);
			// As in the older helper, an empty result leaves the previous cache untouched.
			if (cursor.moveToFirst()) {
				mContacts.clear();
				int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
				int displayNameColumn = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

				do {
					String id = cursor.getString(idColumn);
					String name = cursor.getString(displayNameColumn);
					// Rows lacking an id or name are skipped; the kept entries carry empty email
					// and phone lists.
					if ((id != null) && (name != null)) {
						mContacts.add(new Contact(id, name));
					}
				} while (cursor.moveToNext());
				cursor.close();
			}
			return new ArrayList<Contact>(mContacts);
		} finally {
			mDataLock.unlock();
		}
	}

	@Override
	public Contact getContactDetails(ContentResolver cr, String contactId) {
		// Filters by _ID through a bound argument, so at most the matching contact is read.
		Cursor personCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, CONTACT_PROJECT, ContactsContract.Contacts._ID + " = ?",
				new String[] { contactId }, null);
		Contact contact = null;
		if (personCursor.moveToFirst()) {
			int nameColumn = personCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			
			String contactName = personCursor.getString(nameColumn);
			
			Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID
					+ " = ?", new String[] { contactId }, null);
			List<String> phoneNumbers = new ArrayList<String>();
			// A null cursor simply leaves the phone list empty.
			if (phoneCursor != null) {
				if (phoneCursor.moveToFirst()) {
					int phoneColumn = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
					do {
						String phoneNumber = phoneCursor.getString(phoneColumn);
						if (phoneNumber != null) {
							phoneNumbers.add(phoneNumber);
						}
					} while (phoneCursor.moveToNext());
				}
				phoneCursor.close();
			}

			Cursor emailCursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID
					+ " = ?", new String[] { contactId }, null);
			List<String> emailAddresses = new ArrayList<String>();
			if (emailCursor != null) {
				if (emailCursor.moveToFirst()) {
					// The column index is looked up once, before the loop, and reused for every
					// row.
					int emailColumn = emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
					do {
						String emailAddress = emailCursor.getString(emailColumn);
						if (emailAddress != null) {
							emailAddresses.add(emailAddress);
						}
					} while (emailCursor.moveToNext());
				}
				emailCursor.close();
			}
			// A contact with no phones or emails is still returned, with empty lists; null comes
			// back only when the id matched no row.
			contact = new Contact(contactId, contactName, emailAddresses, phoneNumbers);
		}
		personCursor.close();
		return contact;
	}

}
