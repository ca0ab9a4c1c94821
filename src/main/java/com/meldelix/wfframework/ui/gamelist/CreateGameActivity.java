/*
 * Hosts the create-game fragment and opens the screens it asks for: phone contacts, Facebook
 * contacts, user search and Facebook login. Each sub-screen is started for a result under its own
 * request code. onActivityResult routes the answers back: Facebook login and user search results
 * go to the fragment, and the two contact pickers close this activity when they report a created
 * game.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.content.Intent;
import android.os.Bundle;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.facebook.FacebookManager;
import com.meldelix.toybox.facebook.listeners.FacebookLoginListener;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.WFFrameworkActivityManager;
import com.meldelix.wfframework.WFFrameworkFragmentManager;
import com.meldelix.wfframework.ui.base.WFBaseActivity;
import com.meldelix.wfframework.ui.base.WFBaseFragment;

public class CreateGameActivity extends WFBaseActivity implements CreateGameFragment.CreateGamesFragmentListener
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(this.getActivityLayoutId());
        this.loadInitialFragment();
    }

    @Override
    protected WFBaseFragment newFragment()
    {
        return WFFrameworkFragmentManager.getInstance().newCreateGamesFragment();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // This cast runs for every request code, so the top fragment must be a CreateGameFragment
        // whenever any result arrives.
        CreateGameFragment fragment = (CreateGameFragment) this.getTopFragment();

        if (requestCode == FacebookManager.FACEBOOK_SSO_ACTIVITY_CODE)
        {
            fragment.onFacebookResult(requestCode, resultCode, data);
        }
        else if(requestCode == WFFrameworkConstants.ACTIVITY_CODE_SEARCH_USER)
        {
            if(data == null)
            {
                //no search result was returned
                fragment.onSearchUserResult(resultCode, -1L);
            }
            else
            {
                // A missing SearchUserID extra reports -1 as the user id, the same value used for
                // a null intent.
                final long userId = data.getLongExtra("SearchUserID", -1L);
                fragment.onSearchUserResult(resultCode, userId);
            }
        }
        else if(requestCode == WFFrameworkConstants.ACTIVITY_CODE_FACEBOOK_USER)
        {
            if(data != null)
            {
                // The Facebook picker reports success under the GameCreated key, while the contact
                // picker below uses CreatedGame. A true value closes this screen; null data or
                // false keeps it open.
                boolean gameCreated = data.getBooleanExtra("GameCreated", false);
                if(gameCreated)
                {
                    this.finish();
                }
            }
        }
        else if(requestCode == WFFrameworkConstants.ACTIVITY_CODE_CONTACT_USER)
        {
            if(data != null)
            {
                boolean launchedGame = data.getBooleanExtra("CreatedGame", false);
                if(launchedGame)
                {
                    this.finish();
                }
            }
        }
        else
        {
            // Request codes not handled above go to the base activity.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onClose(CreateGameFragment fragment)
    {
        this.finish();
    }

    public void showContactList(CreateGameFragment fragment)
    {
        // Opened for a result under ACTIVITY_CODE_CONTACT_USER, which onActivityResult checks for
        // a CreatedGame flag.
        this.startActivityForResult(new Intent(this, WFFrameworkActivityManager.getInstance().getContactListActivity()), WFFrameworkConstants.ACTIVITY_CODE_CONTACT_USER);
    }

    public void showFacebookContactList(CreateGameFragment fragment)
    {
        this.startActivityForResult(new Intent(this, WFFrameworkActivityManager.getInstance().getFacebookContactsActivity()), WFFrameworkConstants.ACTIVITY_CODE_FACEBOOK_USER);
    }

    public void showGame(CreateGameFragment fragment)
    {
        startActivity(new Intent(this, WFFrameworkActivityManager.getInstance().getGameEntryActivity()));
    }

    public void showUserSearch(CreateGameFragment fragment)
    {
        final Intent intent = new Intent(this, WFFrameworkActivityManager.getInstance().getSearchUserActivity());
        this.startActivityForResult(intent, WFFrameworkConstants.ACTIVITY_CODE_SEARCH_USER);
    }

    public void showFacebook(CreateGameFragment fragment, FacebookLoginListener listener)
    {
        // Login starts from this activity with the application's Facebook permissions and the
        // listener supplied by the fragment.
        Toybox.getFacebookManager().login(this, listener, WFApplication.getFacebookPermissions());
    }
}
