/*
 * Lets a player look up another user by name and hands that user's id back to the hosting
 * listener. onCreateView wires a SearchUserView to this fragment as its data source, which fills
 * the name autocomplete from locally stored users, and as its delegate, which routes each search
 * here. searchUser checks network, empty input and self-selection in that order. It then shows a
 * progress dialog and starts an asynchronous lookup. The lookup's callback closes that dialog and
 * either reports the user id through onClose or shows a not-found dialog. mUsername carries the
 * trimmed name from the search to the callback's messages.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meldelix.core.util.Log;
import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.utils.CurrentDevice;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SearchUserFragment extends WFBaseFragment
        implements SearchUserView.SearchUserViewDelegate,
                   SearchUserView.SearchUserViewDataSource {

    /**
     * Assigned only here, so searchUser rejects a search for the signed-in user's own name.
     */
    private boolean mAllowSelfSelection = false;
    /**
     * Set by searchUser before the lookup starts, so the error message in the callback names what
     * was searched.
     */
    private String mUsername;
    private SearchUserView mSearchUserView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.search_user_fragment, container, false);
        Log.d("X_TAG", "in SearchUserFragment onCreateView");

        mSearchUserView = (SearchUserView) v.findViewById(R.id.search_user_view);
        // The data source must be set here because setDataSource reads the user list at once to
        // build the autocomplete adapter.
        mSearchUserView.setDataSource(this);
        mSearchUserView.setDelegate(this);

        // Raises the soft keyboard outside landscape so typing can start at once.
        mSearchUserView.refreshUI();
        
        return v;
    }

    @Override
    protected SearchUserFragmentListener getFragmentListener() {
        // Narrows the base listener to this fragment's interface; a non-null listener of any other
        // type makes the cast throw ClassCastException.
        return (SearchUserFragmentListener) super.getFragmentListener();
    }

    public void onSearchUser(SearchUserView searchUserView, String name) {
        searchUser(name);
        // The sound plays after every search request, including ones that the checks in searchUser
        // reject.
        Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.CREATE_GAME_SEARCH_USER);
    }

    /**
     * Builds the autocomplete list from local storage, skipping users with no name, the signed-in
     * user and the localized player-two label. If no one is signed in, currentUser is null and
     * only the other two filters apply, since equals(null) is false. Example: stored names "ann",
     * the current user "bob" and the player-two text give just ["ann"].
     */
    public List<String> getAllUsersExceptCurrent() {
        List<WFUser> users = WFFramework.getLocalStorage().findUsers();
        List<String> userStrings = new ArrayList<String>(users.size());
        String player2 = getSafeString(R.string.txt_player2);
        String currentUser =  WFFramework.getUserCenter().getCurrentUser() != null ? WFFramework.getUserCenter().getCurrentUser().getName() : null;

        for (WFUser user : users) {
            String name = user.getName();
            if (name != null && !name.equals(currentUser) && !name.equals(player2)) {
                userStrings.add(user.getName());
            }
        }
        return userStrings;
    }

    private void searchUser(String name) {
        Log.d("X_TAG", "in SearchUserFragment searchUser");

        if (name != null) {
            // The trimmed copy is used in the checks, the lookup and the progress and error text,
            // so "  bob " reaches getUser without its spaces.
            name = name.trim();
            // A null name leaves mUsername at its previous value; that case stops at the network
            // or empty check below, and neither of those messages reads mUsername.
            mUsername = name;
        }

        // The network check comes first, so with no connection even an empty field shows the
        // network dialog instead of the empty-search toast.
        if (! CurrentDevice.hasActiveNetwork(getContext())) {
            // Displaying the network is required message
            showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(), 
                WFFrameworkConstants.DialogId.SearchUserFragment_NoNetwork.ordinal(),
                getSafeString(R.string.txt_network_required_title), 
                String.format(getSafeString(R.string.txt_network_required_message), WFApplication.getApplicationFullName(getContext()))));

        } else if (name == null || name.length() <= 0) {
            // Empty search field
            Toast.makeText(getContext(), getSafeString(R.string.txt_search_user_empty_search), Toast.LENGTH_SHORT).show();

        } else if (mAllowSelfSelection == false && WFFramework.getUserCenter().getCurrentUser() != null
                && name.equals(WFFramework.getUserCenter().getCurrentUser().getName())) {
            // Check for user selecting his or herself
            Toast.makeText(getContext(), getSafeString(R.string.txt_search_user_self_selection), Toast.LENGTH_SHORT).show();
        } else {
            // Launch a lookup for the user
            showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(getContext(), 
                WFFrameworkConstants.DialogId.SearchUserFragment_SearchUser.ordinal(), 
                getSafeString(R.string.txt_search_user_searching) + " " + mUsername));

            // The lookup is asynchronous; the progress dialog stays up until mGetUserNameCallback
            // removes it using the same dialog id.
            WFFramework.getUserCenter().getUser(name, mGetUserNameCallback);
        }
    }

    /**
     * Result handler for getUser, created along with the fragment, so it exists before any search
     * can start.
     */
    private final WFCallback<WFUser> mGetUserNameCallback = new WFCallback<WFUser>() {
        public void onComplete(WFUser user) {
            Log.d("X_TAG", "in SearchUserFragment onComplete");

            removeDialog(WFFrameworkConstants.DialogId.SearchUserFragment_SearchUser.ordinal());

            // Return result to proper parent
            if (getFragmentListener() != null) {
                Log.d("X_TAG", "in SearchUserFragment onComplete, listener not null");
                // A null user is reported as id -1L. If no listener is attached, the result is
                // dropped after the dialog closes.
                getFragmentListener().onClose(SearchUserFragment.this, user != null ? user.getUserId() : -1L);
            }
        }

        // Every error, whatever its code or message, is logged as a failed lookup and shown as
        // user not found, with the searched name in quotes.
        public void onError(WFAppModelErrorCode code, String message) {
            Log.d("X_TAG", "in SearchUserFragment onError");
            Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: cant_find_user");

            removeDialog(WFFrameworkConstants.DialogId.SearchUserFragment_SearchUser.ordinal());

            // Display an error if the user was not found
            showErrorMessage(getSafeString(R.string.txt_search_user_not_found),
                             getSafeString(R.string.txt_search_user_not_found_desc) + " \"" + mUsername + "\"");
        }
    };

    /**
     * Uses its own dialog id, separate from the progress dialog id that the callback removes.
     */
    private void showErrorMessage(String title, String text) {
        showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(getContext(), 
            WFFrameworkConstants.DialogId.SearchUserFragment_Error.ordinal(),
            title, 
            text));
    }

    /**
     * Contract for the host: the one-argument onClose means closed without a choice, and the
     * two-argument form carries the looked-up user id, or -1 when the lookup returned no user.
     */
    public static interface SearchUserFragmentListener extends WFBaseFragmentListener {
        /**
         * UserSearch was closed at the request of the user, no user selected
         */
        public void onClose(SearchUserFragment fragment); 

        /**
         * UserSearch was closed with a user selected.
         */
        public void onClose(SearchUserFragment fragment, long resultUserId); 

    }

}
