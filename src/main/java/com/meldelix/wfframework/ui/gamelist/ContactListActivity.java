/*
 * Hosts the contact list fragment and carries out its requests: closing with an optional result,
 * opening the game entry screen, and handing an email to the system chooser. newFragment supplies
 * the fragment from the shared fragment manager.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.content.Intent;
import android.os.Bundle;

import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class ContactListActivity extends WFBaseActivity implements ContactListFragment.ContactListFragmentListener {

    /**
     * Extra keys placed on the result intent returned to the activity that started this one.
     */
    public interface ResultIntentKeys {
        String CreatedGame = "CreatedGame";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getActivityLayoutId());
        loadInitialFragment();
    }

    @Override
    protected WFBaseFragment newFragment() {
        return WFFrameworkFragmentManager.getInstance().newContactListFragment();
    }

    @Override
    public void onClose(ContactListFragment fragment, boolean createdGame) {
        // Only a created game sets a result; otherwise finish returns the default Activity result,
        // RESULT_CANCELED with no data.
        if (createdGame) {
            Intent result = new Intent();
            result.putExtra(ResultIntentKeys.CreatedGame, true);
            setResult(RESULT_OK, result);
        }
        finish();
    }

    @Override
    public void showGame(ContactListFragment fragment) {
        startActivity(new Intent(this, WFFrameworkActivityManager.getInstance().getGameEntryActivity()));
    }

    @Override
    public void showEmail(ContactListFragment fragment, String[] recipient, String subject, String message, String dialogMessage) {
        final Intent email = new Intent(Intent.ACTION_SEND);
        // EXTRA_EMAIL takes the array of recipient addresses rather than a single string.
        email.putExtra(Intent.EXTRA_EMAIL, recipient);
        email.putExtra(Intent.EXTRA_SUBJECT, subject);
        email.putExtra(Intent.EXTRA_TEXT, message);

        // The chooser lists apps that accept a plain-text send and shows dialogMessage as its
        // title.
        email.setType("text/plain");
        startActivity(Intent.createChooser(email, dialogMessage));
    }
}
