/*
 * Adapts a ContactListViewDataSource to a list whose rows are either letter dividers or contacts,
 * showing a single placeholder row when the source has no contacts. The adapter also acts as a
 * SectionIndexer, mapping section indices to divider positions and positions back to sections, so
 * a fast-scroll index can jump by letter. Apart from getCount, every method that reads the data
 * source assumes it is set, so setDataSource must be called before the list asks for views or
 * positions.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.meldelix.toybox.contacts.Contact;
import com.meldelix.wfframework.R;

public class ContactListAdapter extends BaseAdapter implements SectionIndexer {

    private final Context mContext;

    private ContactListView.ContactListViewDataSource mDataSource;

    public ContactListAdapter(final Context context) {
        mContext = context;
    }

    public ContactListView.ContactListViewDataSource getDataSource() {
        return mDataSource;
    }

    public void setDataSource(final ContactListView.ContactListViewDataSource dataSource) {
        mDataSource = dataSource;
    }

    @Override
    public int getCount() {
        // With no data source the list is empty.
        if (mDataSource == null) {
            return 0;
        } else {
            int size = mDataSource.getContactItemCount();
            // Zero contacts still report one row so the no-contacts cell can be shown; for example
            // 0 contacts gives 1 and 12 gives 12.
            return (size == 0) ? 1 : size;
        }
    }

    @Override
    public Object getItem(final int position) {
        // Rows are not exposed as objects; getView reads contacts straight from the data source.
        return null;
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View recycledView, final ViewGroup parent) {
        View view = recycledView;
        // The empty case inflates a fresh placeholder every time and ignores any recycled view.
        if (mDataSource.getContactItemCount() == 0) {
            view = View.inflate(mContext, R.layout.no_contacts_cell, null);
        } else {
            // A recycled view is reused as it is; getItemViewType keeps dividers and contacts in
            // separate recycling pools, so its tagged holder matches the row kind.
            if (view == null) {
                view = View.inflate(mContext, mDataSource.isDivider(position) ? R.layout.contacts_divider : R.layout.contacts_cell, null);
                if (mDataSource.isDivider(position)) {
                    // With dividers hidden, an empty view is returned in place of the divider just
                    // inflated.
                    if (!mDataSource.shouldShowDividers()) {
                        // Do not return a divider
                        return View.inflate(mContext, R.layout.empty_view, null);
                    }
                    // Holders cache the findViewById lookup under the tag key so rebinding a
                    // recycled row skips the search.
                    final DividerViewHolder vh = new DividerViewHolder();
                    vh.letterText = (TextView)view.findViewById(R.id.text_divider);
                    view.setTag(R.integer.tag_view_holder, vh);
                } else {

                    final ContactViewHolder vh = new ContactViewHolder();
                    vh.nameText = (TextView)view.findViewById(R.id.text_name);
                    view.setTag(R.integer.tag_view_holder, vh);
                }
            }
            if (mDataSource.isDivider(position)) {
                // Divider text is only bound when dividers are shown.
                if (mDataSource.shouldShowDividers()) {
                    final String letter = mDataSource.getDividerName(position);

                    final DividerViewHolder vh = (DividerViewHolder)view.getTag(R.integer.tag_view_holder);
                    if (vh.letterText != null) {
                        vh.letterText.setText(letter);
                    }
                }
            } else {
                final ContactViewHolder vh = (ContactViewHolder)view.getTag(R.integer.tag_view_holder);
                if (vh.nameText != null) {
                    final Contact contact = mDataSource.getContact(position);
                    vh.nameText.setText(contact.getContactName());
                }
            }
        }
        return view;
    }

    @Override
    public int getViewTypeCount() {
        // Three kinds: 0 divider, 1 contact, 2 no-contacts placeholder, the values getItemViewType
        // returns.
        return 3;
    }

    @Override
    public int getItemViewType(final int position) {
        return (mDataSource.getContactItemCount() == 0) ? 2 : mDataSource.isDivider(position) ? 0 : 1;
    }

    @Override
    public boolean isEnabled(final int position) {
        // Dividers and the placeholder row cannot be clicked or selected.
        return (mDataSource.getContactItemCount() != 0) && (!mDataSource.isDivider(position));
    }

    @Override
    public int getPositionForSection(final int section) {
        // A section index past the end falls back to the first divider, and with no dividers the
        // top of the list is used; for example dividers A, B, C and section 5 give the position of
        // A.
        if (mDataSource.getDividers().length > section) {
            return mDataSource.getDividerPosition(mDataSource.getDividers()[section]);
        } else if (mDataSource.getDividers().length > 0) {
            return mDataSource.getDividerPosition(mDataSource.getDividers()[0]);
        }
        return 0;
    }

    @Override
    public int getSectionForPosition(final int position) {
        if (!mDataSource.isDivider(position)) {
            final Contact contact = mDataSource.getContact(position);
            // The contact's first character is compared case-insensitively with each divider name,
            // so a name starting with 'm' matches divider 'M' and returns its index; an unmatched
            // letter yields section 0.
            final String firstLetter = String.format("%c", contact.getContactName().charAt(0));
            int i = 0;
            for (final String header : mDataSource.getDividers()) {
                if (header.equalsIgnoreCase(firstLetter)) {
                    return i;
                } else {
                    i++;
                }
            }
            return 0;
        }
        // For a divider row this returns the divider's index in getDividers(), or 0 if it is not
        // found.
        final String dividerName = mDataSource.getDividerName(position);
        int i = 0;
        // Unlike the contact path above, this match is case-sensitive.
        for (final String header : mDataSource.getDividers()) {
            if (header.equals(dividerName)) {
                return i;
            }
            i++;
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        // Section labels are the divider names themselves.
        return mDataSource.getDividers();
    }

    private static class DividerViewHolder {
        TextView letterText;
    }

    private static class ContactViewHolder {
        TextView nameText;
    }
}
