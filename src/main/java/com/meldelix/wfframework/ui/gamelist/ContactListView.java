/*
 * Wraps a ListView in a layout that draws contact rows and letter-divider rows from a data source,
 * and reports taps on contact rows to a delegate. initialize builds the list and its adapter when
 * the view is constructed. setDataSource hands the source to the adapter and must come before any
 * tap, because the click handler calls it directly. refreshUI asks the adapter to redraw after the
 * source's data has changed.
 */
package com.meldelix.wfframework.ui.gamelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.meldelix.toybox.contacts.Contact;
import com.meldelix.wfframework.R;

public class ContactListView extends RelativeLayout
{
    private ListView mListView;
    private ContactListAdapter mAdapter;
    private ContactListViewDataSource mDataSource;
    private ContactListViewDelegate mDelegate;

    public ContactListView(Context context)
    {
        super(context);
        this.initialize();
    }

    public ContactListView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.initialize();
    }

    public ContactListView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.initialize();
    }

    /**
     * All three constructors call this, so the layout, adapter, click listener and separator
     * settings are the same however the view is created.
     */
    private void initialize()
    {
        LayoutInflater.from(this.getContext()).inflate(R.layout.contact_list, this);

        mAdapter = new ContactListAdapter(this.getContext());
        this.mListView = (ListView) this.findViewById(R.id.list_contacts);
        this.mListView.setAdapter(this.mAdapter);
        this.mListView.setOnItemClickListener(this.mOnItemClickListener);
        this.mListView.setDivider(null);
        this.mListView.setDividerHeight(0);
    }

    public ContactListViewDataSource getDataSource()
    {
        return this.mDataSource;
    }

    public ContactListViewDelegate getDelegate()
    {
        return this.mDelegate;
    }

    public void setDataSource(ContactListViewDataSource dataSource)
    {
        this.mDataSource = dataSource;
        this.mAdapter.setDataSource(dataSource);
        // Fast scrolling is set from the source's shouldShowDividers value as read at this call.
        this.mListView.setFastScrollEnabled(this.mDataSource.shouldShowDividers());
    }

    public void setDelegate(ContactListViewDelegate delegate)
    {
        this.mDelegate = delegate;
    }

    public void refreshUI()
    {
        this.mAdapter.notifyDataSetChanged();
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Divider rows also reach this handler; they are skipped so that the fragment's
            // getContact is never asked to cast the divider's String to a Contact.
            if (mDataSource.isDivider(position)) {
                return;
            }
            // The delegate is optional; with none set, taps on contacts do nothing.
            Contact contact = mDataSource.getContact(position);
            if (mDelegate != null) {
                mDelegate.onContactSelect(ContactListView.this, contact);
            }
        }
    };

    public interface ContactListViewDataSource
    {
        Contact getContact(int position);
        int getContactItemCount();
        String getDividerName(int position);
        boolean isDivider(int position);
        boolean shouldShowDividers();
        String[] getDividers();
        int getDividerPosition(String name);
    }

    public interface ContactListViewDelegate
    {
        void onContactSelect(ContactListView view, Contact contact);
    }
}
