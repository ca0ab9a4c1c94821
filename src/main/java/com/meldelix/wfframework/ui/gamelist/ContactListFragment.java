/*
 * Shows the device's contacts as a list grouped under first-letter divider rows, and starts a game
 * against the contact the user picks. buildList runs on each resume: it sorts the contacts and
 * fills mPlayMap with one wrapper per letter, each recording its divider's row position. The
 * ContactListView data source methods turn row positions back into dividers or contacts from that
 * map. A tap loads the contact's details into mSelectedContact, which the dialog button handler
 * and the create-game callbacks then read. Game creation chains two callbacks, create and then
 * set-current, before the host is told to show the game and the fragment closes.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.meldelix.toybox.Toybox;
import com.meldelix.toybox.contacts.Contact;
import com.meldelix.toybox.contacts.ContactListHelper;
import com.meldelix.toybox.utils.HashCodeUtils;
import com.meldelix.wfframework.R;
import com.meldelix.wfframework.WFApplication;
import com.meldelix.wfframework.WFFramework;
import com.meldelix.wfframework.WFFrameworkConstants;
import com.meldelix.wfframework.appmodel.WFAppModelErrorCode;
import com.meldelix.wfframework.appmodel.WFCallback;
import com.meldelix.wfframework.appmodel.WFGameManager;
import com.meldelix.wfframework.datamodel.WFGame;
import com.meldelix.wfframework.datamodel.WFUser;
import com.meldelix.wfframework.ui.base.WFBaseFragment;
import com.meldelix.wfframework.ui.dialog.WFNewAlertDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactListFragment extends WFBaseFragment implements ContactListView.ContactListViewDataSource, ContactListView.ContactListViewDelegate
{
    private static final String LOG_TAG = ContactListFragment.class.getSimpleName();

    /**
     * Contact chosen by the last tap, loaded with full details. The start-game and invite dialog
     * handlers and the create-game error callback read it later, so it must stay set while those
     * dialogs are open.
     */
    private Contact mSelectedContact;

    private ContactListView mContactListView;

    /**
     * Set to true when buildList sees more than MINIMUM_CONTACT_ITEM_COUNT contacts;
     * ContactListView reads it to decide on fast scrolling.
     */
    private boolean mShouldShowDividers;
    /**
     * Divider letters built lazily by getDividers; null means they have not been built yet.
     */
    private String[] mOrderedDividerList;
    /**
     * Keyed by the upper-cased first letter of the name. Each wrapper holds its divider's row
     * index and that letter's contacts in sorted order. Rows run divider, its contacts, next
     * divider, so Adam, Amy and Bob give rows 0 A, 1 Adam, 2 Amy, 3 B, 4 Bob.
     */
    private Map<String, ContactsListWrapper> mPlayMap = new HashMap<String, ContactsListWrapper>();
    /**
     * Dividers turn on at 16 or more contacts, because buildList tests for strictly greater than
     * this value.
     */
    private static final int MINIMUM_CONTACT_ITEM_COUNT = 15;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The list is rebuilt on every resume, so contact changes made while away show up.
        // mContactListView comes from onCreateView, which the fragment lifecycle runs before
        // onResume.
        this.buildList();
        this.mContactListView.refreshUI();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Reports the close to the host with createdGame false.
        this.finishFragment(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.contact_list_fragment, container, false);

        this.mContactListView = (ContactListView)v.findViewById(R.id.contact_list_view);
        // Makes this fragment both the row source and the tap handler. setDataSource also reads
        // shouldShowDividers at this point to set fast scrolling.
        this.mContactListView.setDataSource(this);
        this.mContactListView.setDelegate(this);

        return v;
    }

    @Override
    protected ContactListFragmentListener getFragmentListener()
    {
        // The host listener must implement ContactListFragmentListener, or this cast throws
        // ClassCastException.
        return (ContactListFragmentListener) super.getFragmentListener();
    }

    public void onContactSelect(ContactListView view, Contact contact)
    {
        // The row's Contact is read again by id from the content resolver so that its email
        // addresses and phone numbers are filled in; a null result shows no dialog.
        mSelectedContact = ContactListHelper.getInstance().getContactDetails(this.getContext().getContentResolver(), contact.getContactId());

        if(mSelectedContact != null)
        {
            // A contact with neither an email address nor a phone number gets only an
            // informational OK dialog.
            if(mSelectedContact.getEmailAddresses().size() <= 0 && mSelectedContact.getPhoneNumbers().size() <= 0)
            {
                WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(this.getContext(), WFFrameworkConstants.DialogId.ContactListFragment_NoDetails.ordinal());
                builder.setTitle(this.getSafeString(R.string.txt_no_details_title));
                builder.setMessage(this.getSafeString(R.string.txt_no_details_message));
                builder.setPositiveButton(R.string.btn_ok);
                WFNewAlertDialogFragment dialogFragment = builder.create();
                this.showDialog(dialogFragment);
                Toybox.getSoundManager().playSound(WFFrameworkConstants.Sounds.CREATE_GAME_CONTACT_SELECTED);
            }
            else
            {
                // Yes on this dialog reaches onPositiveButtonClicked with the StartGamePrompt id,
                // which begins game creation.
                WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(this.getContext(), WFFrameworkConstants.DialogId.ContactListFragment_StartGamePrompt.ordinal());
                builder.setTitle(this.getSafeString(R.string.txt_start_game));
                builder.setMessage(this.getSafeString(R.string.txt_would_you_like_to_start_a_game_with_1, mSelectedContact.getContactName()));
                builder.setNegativeButton(this.getSafeString(R.string.txt_no));
                builder.setPositiveButton(this.getSafeString(R.string.txt_yes));
                WFNewAlertDialogFragment dialogFragment = builder.create();
                this.showDialog(dialogFragment);
            }
        }
    }

    public Contact getContact(int position)
    {
        // Valid only for contact rows. A divider position yields the letter String, and this cast
        // would throw.
        return (Contact) this.getItem(position);
    }

    /**
     * Counts one row per divider plus one per contact. For example, group A with 2 contacts and
     * group B with 1 give (2+1)+(1+1)=5 rows.
     */
    public int getContactItemCount()
    {
        int count = 0;
        for (ContactsListWrapper wrapper : mPlayMap.values()) {
            count += (wrapper.getList().size() + 1);
        }

        return count;
    }

    public String getDividerName(int position)
    {
        return (String) this.getItem(position);
    }

    /**
     * Scans every group; a position is a divider only when it equals some wrapper's stored row
     * index.
     */
    public boolean isDivider(int position)
    {
        for (ContactsListWrapper wrapper : mPlayMap.values()) {
            if (wrapper.getPosition() == position) {
                return true;
            }
        }

        return false;
    }

    public boolean shouldShowDividers()
    {
        return this.mShouldShowDividers;
    }

    /**
     * The divider letters are computed once and cached. A later rebuild of the map clears the
     * cache, so the letters are computed again from the rebuilt groups.
     */
    public String[] getDividers()
    {
        if (this.mOrderedDividerList == null) {
            List<ContactsListWrapper> orderedWrappers = new ArrayList<ContactsListWrapper>(mPlayMap.values());
            Collections.sort(orderedWrappers);

            this.mOrderedDividerList = new String[mPlayMap.size()];
            int divCount = 0;
            for (ContactsListWrapper wrapper : orderedWrappers) {
                // Each letter comes from the first contact's name in its group, upper-cased, so
                // the array follows the groups' row order.
                this.mOrderedDividerList[divCount++] = String.format("%c", wrapper.getList().get(0).getContactName().charAt(0)).toUpperCase();
            }
        }

        return this.mOrderedDividerList;
    }

    public int getDividerPosition(String name)
    {
        // Only names of one character or less are looked up as map keys, so a name must be the
        // upper-case letter. Null, longer or unknown names fall back to row 0.
        if (name != null && name.length() <= 1) {
            ContactsListWrapper contactsListWrapper = mPlayMap.get(name);
            return (contactsListWrapper != null) ? contactsListWrapper.getPosition() : 0;
        }

        return 0;
    }

    /**
     * Notifies the host only when a listener is attached. createdGame is true only from the
     * set-current-game success path.
     */
    protected void finishFragment(boolean createdGame)
    {
        if (this.getFragmentListener() != null) {
            this.getFragmentListener().onClose(this, createdGame);
        }
    }

    /**
     * Resolves a row to either a divider's map key (a String) or a Contact, and returns null when
     * the map is empty. For a contact row, the groups are sorted by row index and the last one
     * starting at or before the position is chosen; the offset past its divider then indexes that
     * group's list. With A at 0 and B at 3, position 4 picks B, and 4-3-1=0 gives Bob.
     */
    private Object getItem(int position)
    {
        if (this.mPlayMap.size() == 0) {
            return null;
        }

        if (this.isDivider(position)) {
            for (Map.Entry<String, ContactsListWrapper> entry : mPlayMap.entrySet()) {
                if (entry.getValue().getPosition() == position) {
                    return entry.getKey();
                }
            }

            return null;
        }

        List<ContactsListWrapper> orderedWrappers = new ArrayList<ContactsListWrapper>(mPlayMap.values());
        Collections.sort(orderedWrappers);

        ContactsListWrapper wrapper = null;
        for (ContactsListWrapper currentWrapper : orderedWrappers) {
            if (currentWrapper.getPosition() > position) {
                break;
            } else {
                wrapper = currentWrapper;
            }
        }

        return (wrapper == null) ? null : wrapper.getList().get(position - wrapper.getPosition() - 1);
    }

    private List<Contact> getAllContacts()
    {
        List<Contact> allContacts = Toybox.getContactManager().getContacts(this.getContext());
        // buildList opens a new group whenever the first letter changes, so this sort must leave
        // contacts with the same first letter next to each other.
        Collections.sort(allContacts);

        return allContacts;
    }

    private void buildList()
    {
        // Starts from an empty map on every call, so rows from the previous build never mix with
        // the new ones.
        this.mPlayMap.clear();
        this.mOrderedDividerList = null;

        List<Contact> allContacts = this.getAllContacts();

        if (allContacts.size() > MINIMUM_CONTACT_ITEM_COUNT) {
            mShouldShowDividers = true;
        }

        String currentPlayLetter = null;
        // Next free row index. It advances once for each divider and once for each contact, so a
        // divider's stored index equals the number of rows before it.
        int currentPlayIndex = 0;

        for (int i = 0; i < allContacts.size(); ++i) {
            Contact contact = allContacts.get(i);
            String contactName = contact.getContactName().toUpperCase();

            // A new group starts with the first contact and whenever the upper-cased name stops
            // starting with the current letter; its divider takes the current row index.
            if (currentPlayLetter == null || !contactName.startsWith(currentPlayLetter)) {
                currentPlayLetter = contactName.substring(0, 1);
                this.mPlayMap.put(currentPlayLetter, new ContactsListWrapper(currentPlayIndex, new ArrayList<Contact>()));
                currentPlayIndex += 1;
            }

            this.mPlayMap.get(currentPlayLetter).getList().add(contact);
            currentPlayIndex += 1;
        }
    }

    private void showErrorMessage(String title, String text)
    {
        // Uses its own Error dialog id, so its OK button falls through to the base class in
        // onPositiveButtonClicked.
        showDialog(WFNewAlertDialogFragment.createGeneralOkayDialog(this.getContext(), WFFrameworkConstants.DialogId.ContactListFragment_Error.ordinal(), title, text));
    }

    /**
     * Holds one letter's contacts together with the row index of their divider. Ordering, equality
     * and hash code use only that row index, so two wrappers with the same position are equal
     * whatever their lists hold.
     */
    static class ContactsListWrapper implements Comparable<ContactsListWrapper> {
        private int mPosition;
        private List<Contact> mList;

        public ContactsListWrapper(int position, List<Contact> list) {
            this.mPosition = position;
            this.mList = list;
        }

        public int getPosition() {
            return this.mPosition;
        }

        public List<Contact> getList() {
            return this.mList;
        }

        @Override
        public String toString() {
            return String.format("<Header:%d, %s>", this.mPosition, this.mList);
        }

        @Override
        public int compareTo(ContactsListWrapper another) {
            return new Integer(mPosition).compareTo(another.getPosition());
        }

        @Override
        public int hashCode() {
            int result = 23;
            result = HashCodeUtils.hash(result, getPosition());
            return result;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || o.getClass() != this.getClass())
                return false;
            return (this.compareTo((ContactsListWrapper) o) == 0);
        }
    }

    private static String getEmailAddress(List<String> emailAddresses)
    {
        // Returns the first address, or an empty string when the list is empty.
        return (emailAddresses.size() > 0) ? emailAddresses.get(0) : "";
    }

    private void sendInviteEmail(String emailAddress)
    {
        String[] recipient = {emailAddress};
        // The subject is filled with the application's full name; the body is filled with that
        // name and the Google Play and iTunes links.
        String subject = String.format(getSafeString(R.string.txt_invite_email_subject), WFApplication.getApplicationFullName(this.getContext()));
        String message;
        WFUser currentUser = WFFramework.getUserCenter().getCurrentUser();
        // A logged-in user's name is appended as a personal line; with no current user, only the
        // standard body is used.
        if(currentUser != null)
        {
            message = String.format(getSafeString(R.string.txt_invite_email_body), WFApplication.getApplicationFullName(this.getContext()), WFApplication.getGooglePlayUrl(this.getContext()), WFApplication.getiTunesUrl(this.getContext()));
            message += String.format(getSafeString(R.string.txt_invite_email_body_custom), currentUser.getName());
        }
        else
        {
            message = String.format(getSafeString(R.string.txt_invite_email_body), WFApplication.getApplicationFullName(this.getContext()), WFApplication.getGooglePlayUrl(this.getContext()), WFApplication.getiTunesUrl(this.getContext()));
        }

        if (this.getFragmentListener() != null) {
            // The host listener presents the email; with no listener, nothing is shown.
            this.getFragmentListener().showEmail(this, recipient, subject, message, getSafeString(R.string.txt_send_mail));
        }
    }

    /**
     * First step of game creation. On success the new game is made current, which continues in
     * mSetCurrentGameCallback, so the progress dialog stays up until that step ends.
     */
    private final WFCallback<WFGame> mCreateGameCallback = new WFCallback<WFGame>()
    {
        public void onComplete(WFGame game)
        {
            WFFramework.getGameCenter().setCurrentGame(game.getGameId(), mSetCurrentGameCallback);
        }

        public void onError(WFAppModelErrorCode errorCode, String errorMessage)
        {
            // Dismisses the progress dialog shown by onPositiveButtonClicked before any follow-up
            // dialog appears.
            removeDialog(WFFrameworkConstants.DialogId.ContactListFragment_CreateGame.ordinal());
            // UserNotFound leads to an offer to email an invite to the contact's first address
            // instead of an error dialog.
            if(errorCode == WFAppModelErrorCode.UserNotFound)
            {
                Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: cant_find_contact");
                //tell them that the game creation failed because the user isn't on the service
                WFNewAlertDialogFragment.Builder builder = new WFNewAlertDialogFragment.Builder(getContext(), WFFrameworkConstants.DialogId.ContactListFragment_Invite.ordinal());
                builder.setTitle(ContactListFragment.this.getSafeString(R.string.txt_send_invite_title));
                builder.setMessage(String.format(ContactListFragment.this.getSafeString(R.string.txt_send_invite_question), getEmailAddress(mSelectedContact.getEmailAddresses())));
                builder.setNegativeButton(ContactListFragment.this.getSafeString(R.string.txt_no));
                builder.setPositiveButton(ContactListFragment.this.getSafeString(R.string.txt_yes));
                WFNewAlertDialogFragment dialogFragment = builder.create();
                showDialog(dialogFragment);
            }
            else
            {
                // The two game-limit codes are logged to analytics first; every non-UserNotFound
                // error then shows the returned message.
                if(errorCode == WFAppModelErrorCode.TooManyGames)
                {
                    Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_client_error");
                }
                else if (errorCode == WFAppModelErrorCode.TooManyGamesInvite)
                {
                    Toybox.getAnalyticsManager().logEvent("game_action: create_game: failure: full_server_deny");
                }
                showErrorMessage(ContactListFragment.this.getSafeString(R.string.txt_oops), errorMessage);
            }
        }
    };

    /**
     * Second step of game creation. Success tells the host to show the game and closes this
     * fragment with createdGame true; failure shows the message as a toast. Both paths remove the
     * progress dialog.
     */
    private final WFCallback<WFGameManager> mSetCurrentGameCallback = new WFCallback<WFGameManager>()
    {
        @Override
        public void onError(WFAppModelErrorCode errorCode, String errorMessage)
        {
            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
            removeDialog(WFFrameworkConstants.DialogId.ContactListFragment_CreateGame.ordinal());
        }

        @Override
        public void onComplete(WFGameManager gameManager)
        {
            if(getFragmentListener() != null)
            {
                getFragmentListener().showGame(ContactListFragment.this);
            }
            removeDialog(WFFrameworkConstants.DialogId.ContactListFragment_CreateGame.ordinal());
            finishFragment(true);
        }
    };

    @Override
    public void onPositiveButtonClicked(int dialogId, String text)
    {
        if(dialogId == WFFrameworkConstants.DialogId.ContactListFragment_StartGamePrompt.ordinal())
        {
            // This progress dialog uses the CreateGame id that both callbacks remove when they
            // finish.
            this.showDialog(WFNewAlertDialogFragment.createGeneralProgressDialog(this.getContext(), WFFrameworkConstants.DialogId.ContactListFragment_CreateGame.ordinal(), this.getSafeString(R.string.txt_creating_game)));
            // Passes all of the selected contact's email addresses and phone numbers; the result
            // arrives in mCreateGameCallback.
            WFFramework.getGameCenter().createGameAgainstContact(mSelectedContact.getEmailAddresses(), mSelectedContact.getPhoneNumbers(), this.mCreateGameCallback);
        }
        else if (dialogId == WFFrameworkConstants.DialogId.ContactListFragment_Invite.ordinal())
        {
            // Reached from the UserNotFound invite dialog; the first email address, or an empty
            // string, becomes the recipient.
            sendInviteEmail(getEmailAddress(mSelectedContact.getEmailAddresses()));
        }
        else
        {
            // Other dialog ids, including the no-details and error OK buttons, go to the base
            // fragment.
            super.onPositiveButtonClicked(dialogId, text);
        }
    }

    public interface ContactListFragmentListener extends WFBaseFragmentListener
    {
        void onClose(ContactListFragment contactListFragment, boolean gameCreated);
        void showGame(ContactListFragment contactListFragment);
        void showEmail(ContactListFragment contactListFragment, String[] recipients, String subject, String messate, String chooserTitle);
    }
}
