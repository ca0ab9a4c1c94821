/*
 * Reads contacts from the legacy Contacts.People provider. Loading asks for rows sorted by name,
 * keeps only rows that have an id, a name and a primary-email value, and replaces the cached list
 * under the lock. The detail lookup fetches one person by appending the id to the URI, takes the
 * name and the single number column, then gathers every email entry in ContactMethods whose person
 * id matches.
 */
package com.meldelix.toybox.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import java.util.ArrayList;
import java.util.List;

public class ContactListHelper_1_6 extends ContactListHelper {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = ContactListHelper_1_6.class.getSimpleName();
	/**
	 * Shared by the list query and the single-person query.
	 */
	private static final String[] CONTACT_PROJECT = { Contacts.People._ID, Contacts.People.NAME, Contacts.People.PRIMARY_EMAIL_ID,
			Contacts.People.NUMBER, };

	private static final ContactListHelper_1_6 sSingleton = new ContactListHelper_1_6();

	public synchronized static ContactListHelper_1_6 getInstance() {
		return sSingleton;
	}

	private ContactListHelper_1_6() {
		super();
	}

	@Override
	public List<Contact> loadContactsList(ContentResolver cr) {
		mDataLock.lock();
		try {
			Cursor cursor = cr.query(Contacts.People.CONTENT_URI, CONTACT_PROJECT, null, null, Contacts.People.NAME + " ASC");
			// The cache is cleared only when at least one row comes back; an empty result leaves
			// the previous cache in place and returns a copy of it.
			if (cursor.moveToFirst()) {
				mContacts.clear();
				int idColumn = cursor.getColumnIndex(Contacts.People._ID);
				int nameColumn = cursor.getColumnIndex(Contacts.People.NAME);
				int emailColumn = cursor.getColumnIndex(Contacts.People.PRIMARY_EMAIL_ID);

				do {
					String id = cursor.getString(idColumn);
					String name = cursor.getString(nameColumn);
					String email = cursor.getString(emailColumn);
					// Rows missing any of the three values are skipped, so contacts without that
					// email value never appear.
					if ((id != null) && (name != null) && (email != null)) {
						mContacts.add(new Contact(id, name, email));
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
		Uri person = Uri.withAppendedPath(Contacts.People.CONTENT_URI, contactId);
		Cursor personCursor = cr.query(person, CONTACT_PROJECT, null, null, null);
		Contact contact = null;

		if (personCursor.moveToFirst()) {
			int nameColumn = personCursor.getColumnIndex(Contacts.People.NAME);
			int phoneColumn = personCursor.getColumnIndex(Contacts.People.NUMBER);

			String name = personCursor.getString(nameColumn);
			List<String> phoneNumbers = new ArrayList<String>();
			String phone = personCursor.getString(phoneColumn);
			if (phone != null) {
				phoneNumbers.add(phone);
			}

			// The id is passed as a selection argument bound to "?" instead of being concatenated
			// into the SQL.
			Cursor emailCursor = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, null, Contacts.ContactMethods.PERSON_ID + " = ?",
					new String[] { contactId }, null);
			List<String> emailAddresses = new ArrayList<String>();
			while (emailCursor.moveToNext()) {
				int ecol = emailCursor.getColumnIndex(Contacts.ContactMethods.DATA);
				// Each matching row's DATA column is added as one address.
				emailAddresses.add(emailCursor.getString(ecol));
			}
			emailCursor.close();

			contact = new Contact(contactId, name, emailAddresses, phoneNumbers);
		}
		personCursor.close();

		return contact;
	}

}
