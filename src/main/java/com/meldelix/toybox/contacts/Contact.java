/*
 * Holds a contact's id, display name and lists of email addresses and phone numbers, and can
 * travel inside an Intent as a Parcelable. The parcel is written and read back in the same field
 * order. Ordering, equality and hashing look only at the name, ignoring case, so two contacts with
 * different ids named "Ann" and "ANN" count as equal.
 */
package com.meldelix.toybox.contacts;

import android.os.Parcel;
import android.os.Parcelable;

import com.meldelix.toybox.utils.HashCodeUtils;

import java.util.ArrayList;
import java.util.List;

public class Contact implements Parcelable, Comparable<Contact> {

    private String mContactId;
	private String mContactName;
	/**
	 * After any constructor both lists are non-null; the getters hand out these same list objects,
	 * not copies.
	 */
	private List<String> mEmailAddresses;
	private List<String> mPhoneNumbers;

	public Contact(String contactId, String contactName) {
        this.mContactId = contactId;
        this.mContactName = contactName;
        this.mEmailAddresses = new ArrayList<String>(0);
        this.mPhoneNumbers = new ArrayList<String>(0);
    }

    public Contact(String contactId, String contactName, String emailAddress) {
        this.mContactId = contactId;
		this.mContactName = contactName;
		this.mEmailAddresses = new ArrayList<String>();
		this.mEmailAddresses.add(emailAddress);
		this.mPhoneNumbers = new ArrayList<String>(0);
	}

	/**
	 * Null lists become empty ones. Non-null lists are stored as given, so later changes the
	 * caller makes to them show through the getters.
	 */
	public Contact(String contactId, String contactName, List<String> emailAddresses, List<String> phoneNumbers) {
        this.mContactId = contactId;
        this.mContactName = contactName;
		if (emailAddresses != null) {
			this.mEmailAddresses = emailAddresses;
		} else {
			this.mEmailAddresses = new ArrayList<String>(0);
		}
		if (phoneNumbers != null) {
			this.mPhoneNumbers = phoneNumbers;
		} else {
			this.mPhoneNumbers = new ArrayList<String>(0);
		}
	}

    public String getContactId() {
        return mContactId;
    }

	public String getContactName() {
		return mContactName;
	}
	
	public List<String> getPhoneNumbers() {
		return mPhoneNumbers;
	}
	
	public List<String> getEmailAddresses() {
		return mEmailAddresses;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The order is id, name, emails, phones; the private Parcel constructor must read in exactly
	 * this order.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
        out.writeString(mContactId);
		out.writeString(mContactName);
		out.writeStringList(mEmailAddresses);
		out.writeStringList(mPhoneNumbers);
	}

	public static final Parcelable.Creator<Contact> CREATOR = new Parcelable.Creator<Contact>() {
		public Contact createFromParcel(Parcel in) {
			return new Contact(in);
		}

		public Contact[] newArray(int size) {
			return new Contact[size];
		}
	};
	
	/**
	 * readStringList fills the fresh lists created here, so a rebuilt contact owns its own lists.
	 */
	private Contact(Parcel in) {
        mContactId = in.readString();
		mContactName = in.readString();
		mEmailAddresses = new ArrayList<String>();
		in.readStringList(mEmailAddresses);
		mPhoneNumbers = new ArrayList<String>();
		in.readStringList(mPhoneNumbers);
	}

	@Override
	public String toString() {
		return this.mContactName;
	}

	/**
	 * Compares names ignoring case, e.g. "alice" against "Bob" gives a negative result; a null
	 * name on either side throws NullPointerException.
	 */
	@Override
	public int compareTo(Contact another) {
		return this.mContactName.compareToIgnoreCase(another.getContactName());
	}

	/**
	 * Hashes the lower-cased name so that names equal ignoring case give the same hash, as equals
	 * requires.
	 */
	@Override
	public int hashCode() {
		int result = 23;
		return HashCodeUtils.hash(result, this.mContactName.toLowerCase());
	}

	/**
	 * Equal when the classes match and compareTo returns 0; ids, emails and phones are not
	 * compared.
	 */
	public boolean equals(Object o) {
		boolean result = true;
		if (this == o) {
			result = true;
		} else if ((o == null) || (o.getClass() != this.getClass())) {
			result = false;
		} else {
			result = (0 == this.compareTo((Contact) o));
		}
		return result;
	}

}
