/*
 * Abstract base that picks one contacts-provider implementation by platform version and caches the
 * loaded contacts behind a lock. Subclasses fill mContacts inside loadContactsList while holding
 * mDataLock, and the count and copy readers take the same lock.
 */
package com.meldelix.toybox.contacts;

import android.content.ContentResolver;
import android.os.Build;

import com.flurry.android.Constants;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class ContactListHelper implements Constants {

	private static ContactListHelper sInstance;
	
	protected List<Contact> mContacts;
	protected Lock mDataLock;

	public synchronized static ContactListHelper getInstance() {
		if (sInstance == null) {
			// Build.VERSION.SDK is a string, so it is parsed; for example "4" selects the
			// People-based helper and "5" or higher selects the ContactsContract one.
			if (Integer.parseInt(Build.VERSION.SDK) < 5) {
				sInstance = ContactListHelper_1_6.getInstance();
			} else {
				sInstance = ContactListHelper_2_0.getInstance();
			}
		}
		return sInstance;
	}

	protected ContactListHelper() {
		mContacts = new ArrayList<Contact>();
		mDataLock = new ReentrantLock();
	}

	public int getNumberOfContacts() {
		mDataLock.lock();
		try {
			return mContacts.size();
		} finally {
			mDataLock.unlock();
		}
	}

	public List<Contact> getAllContacts() {
		mDataLock.lock();
		try {
			// Returns a copy, so callers cannot change the cache and do not see later reloads.
			return new ArrayList<Contact>(mContacts);
		} finally {
			mDataLock.unlock();
		}
	}

	public abstract List<Contact> loadContactsList(ContentResolver cr);
	public abstract Contact getContactDetails(ContentResolver cr, String contactId);

}
