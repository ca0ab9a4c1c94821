/*
 * Lists the contacts loaded through the shared ContactListHelper and returns the tapped one to the
 * calling activity. onCreate loads the list and binds it to an ArrayAdapter, which shows each
 * Contact through toString, that is, its name. A tap loads full details by id, places them in the
 * result Intent under the ContactManager key, sets RESULT_OK and finishes.
 */
package com.meldelix.toybox.contacts;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.meldelix.toybox.R;
import com.meldelix.toybox.base.BaseListActivity;

import java.util.List;

/**
 * Form to show the available contacts of the user.
 */
public class ContactListActivity extends BaseListActivity {

    @SuppressWarnings("unused")
	private static final String LOG_TAG = ContactListActivity.class.getSimpleName();

    /* The list of contacts */
	private List<Contact> mContacts;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tbox_contacts);

		// Lets the volume keys adjust the music stream while this screen is showing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ContactListHelper contactHelper = ContactListHelper.getInstance();
		mContacts = contactHelper.loadContactsList(getContentResolver());
		setListAdapter(new ArrayAdapter<Contact>(this, R.layout.tbox_contacts_cell, mContacts));
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
        // The position indexes mContacts directly because the adapter was built on this same list.
        // Loaded entries lack the full phone and email lists, so the details are queried again.
        Contact shallow = mContacts.get(position);
        ContactListHelper contactHelper = ContactListHelper.getInstance();
        Contact detailedContact = contactHelper.getContactDetails(getContentResolver(), shallow.getContactId());
		Intent intent = new Intent();
		// If no row matches the id, detailedContact is null and that null is what goes into the
		// result.
		intent.putExtra(ContactManager.INTENT_EXTRA_KEY_CONTACT, detailedContact);
		setResult(RESULT_OK, intent);
		finish();
	}

}
