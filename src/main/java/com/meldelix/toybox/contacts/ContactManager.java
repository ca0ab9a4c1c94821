package com.meldelix.toybox.contacts;

import android.app.Activity;
import android.content.Context;

import java.util.List;

public interface ContactManager {

	/**
	 * Key for the result Intent extra that holds the chosen Contact as a Parcelable.
	 */
	public static final String INTENT_EXTRA_KEY_CONTACT = "Contact";

	/**
	 * Return a list of the user's contacts.
	 *
	 * @param context
	 *            The calling Context object that provides Android data.
	 * @return The list of contacts.
	 */
	public List<Contact> getContacts(Context context);

	/**
	 * Search a contact with the given name.
	 *
	 * @param context
	 *            The calling Context object that provides Android data.
	 * @param contactName
	 *            The name of the contact to search for.
	 * @return The contact found, null if not found.
	 */
	public Contact searchContacts(Context context, final String contactName);

	/**
	 * Display the ContactList Activity.
	 *
	 * @param activity
	 *            The calling Activity.
	 * @param requestCode
	 *            The request code passed to identify this request.
	 */
	public void displayContactSelection(Activity activity, int requestCode);

}
