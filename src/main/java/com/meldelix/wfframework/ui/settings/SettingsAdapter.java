/*
 * Feeds the settings menu list with up to four rows, in the fixed order store, options, user
 * account settings, help. Each row appears only when the data source reports it enabled. Row count
 * and positions are recomputed from those flags on every call, and a disabled row gets
 * INVALID_POSITION, which no list position matches. getView maps a position back to its row by
 * comparing it with each computed position, fills icon, title and description, and picks a
 * background by where the row falls. The data source must be set before the list asks for rows,
 * since every enabled check goes through it.
 */
package com.meldelix.wfframework.ui.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.meldelix.wfframework.R;

public class SettingsAdapter extends BaseAdapter
{
    public static final int INVALID_POSITION = -1;

    private final Context mContext;
    /**
     * Pairs each row with its title and description string ids; icons are chosen separately in
     * getItemIconID.
     */
    private enum SettingsResource
    {
        Store   (R.string.txt_settings_title_store, R.string.txt_settings_desc_store),
        Options (R.string.txt_settings_title_options, R.string.txt_settings_desc_options),
        UserAccountSettings (R.string.txt_settings_title_account, R.string.txt_settings_desc_account),
        Help    (R.string.txt_settings_title_help, R.string.txt_settings_desc_help);

        int mTitleId;
        public int getTitleId() { return mTitleId; }

        int mDescriptionId;
        public int getDescriptionId() { return mDescriptionId; }

        SettingsResource(int titleId, int descriptionId)
        {
            mTitleId = titleId;
            mDescriptionId = descriptionId;
        }
    }

    private SettingsView.SettingsViewDataSource mDataSource;
    public SettingsView.SettingsViewDataSource getDataSource()
    {
        return mDataSource;
    }

    public void setDataSource(SettingsView.SettingsViewDataSource dataSource)
    {
        mDataSource = dataSource;
    }

    public SettingsAdapter(Context context) {
        mContext = context;
    }

    public Context getContext()
    {
        return mContext;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        //defreeze our view if we have one
        if (convertView == null)
        {
            //Inflate a new view
            LayoutInflater inflator = (LayoutInflater)getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Inflated without a parent; a row is reused whenever the list passes a convertView
            // back.
            convertView = inflator.inflate(R.layout.settings_item, null);
        }

        // Chooses the background by place in the list. With 3 rows, position 0 is first, 1 is
        // middle and 2 is last. With 2 rows there is no middle, and a single row uses the only-row
        // drawable.
        final boolean hasOnlyOneElement = getCount() == 1;
        final boolean isFirstElement = !hasOnlyOneElement && position == 0;
        final boolean isLastElement  = !hasOnlyOneElement && position == getCount() - 1;

        if (hasOnlyOneElement)
        {
            convertView.setBackgroundResource(R.drawable.menupanel_row_only_tab_left);
        }
        else if (isFirstElement)
        {
            convertView.setBackgroundResource(R.drawable.menupanel_row_first_tab_left);
        }
        else if (isLastElement)
        {
            convertView.setBackgroundResource(R.drawable.menupanel_row_last);
        }
        else
        {
            convertView.setBackgroundResource(R.drawable.menupanel_row_middle);
        }

        ImageView iconImageView = (ImageView)convertView.findViewById(R.id.icon);
        final TextView title = (TextView)convertView.findViewById(R.id.text);
        final TextView description = (TextView) convertView.findViewById(R.id.description);

        // Each child view is optional in the row layout, and a missing one is skipped.
        if (iconImageView != null)
        {
            iconImageView.setBackgroundResource(getItemIconID(position));
        }
        if (title != null)
        {
            title.setText(getItemTitle(position));
            title.setTextAppearance(mContext, R.style.appearance_settings_cell_title);
        }
        if (description != null)
        {
            description.setText(getItemDescriptionText(position));
            description.setTextAppearance(mContext, R.style.appearance_settings_cell_description);
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return (isStoreEnabled() ? 1 : 0) +
                (isOptionsEnabled() ? 1 : 0) +
                (isUserAccountSettingsEnabled() ? 1 : 0) +
                (isHelpEnabled() ? 1 : 0);
    }

    @Override
    public Object getItem(int position)
    {
        // Rows carry no item object; callers identify a row by its position, which is also its id.
        return null;
    }

    @Override
    public long getItemId(int position)
    {

        return position;
    }

    private CharSequence getItemTitle(int position)
    {
        // An unmatched position yields an empty string here, whereas getItemIconID throws
        // IllegalArgumentException for that case when the row has an icon view.
        return position == getStorePosition() ?
                getContext().getString(SettingsResource.Store.getTitleId()) :
                position == getOptionsPosition() ?
                        getContext().getString(SettingsResource.Options.getTitleId()) :
                        position == getUserAccountSettingsPosition() ?
                                getContext().getString(SettingsResource.UserAccountSettings.getTitleId()) :
                                position == getHelpPosition() ?
                                        getContext().getString(SettingsResource.Help.getTitleId()) : "";
    }

    private CharSequence getItemDescriptionText(int position)
    {
        return position == getStorePosition() ?
                getContext().getString(SettingsResource.Store.getDescriptionId()) :
                position == getOptionsPosition() ?
                        getContext().getString(SettingsResource.Options.getDescriptionId()) :
                        position == getUserAccountSettingsPosition() ?
                                getContext().getString(SettingsResource.UserAccountSettings.getDescriptionId()) :
                                position == getHelpPosition() ?
                                        getContext().getString(SettingsResource.Help.getDescriptionId()) : "";
    }

    private int getItemIconID(int position)
    {
        int iconId;
        if (position == getStorePosition())
        {
            iconId = R.drawable.settings_icon_store;
        }
        else if (position == getOptionsPosition())
        {
            iconId = R.drawable.settings_icon_options;
        }
        else if (position == getUserAccountSettingsPosition())
        {
            iconId = R.drawable.settings_icon_account_settings;
        }
        else if (position == getHelpPosition())
        {
            iconId = R.drawable.settings_icon_help;
        }
        else
        {
            throw new IllegalArgumentException();
        }
        return iconId;
    }

    public boolean isStoreEnabled()
    {
        return getDataSource().isStoreEnabled();
    }
    public boolean isOptionsEnabled()
    {
        // Options will have different displays in different frameworks therefore
        // we'll look at the datasource to check if it is enabled.
        return getDataSource().isOptionsEnabled();
    }
    public boolean isUserAccountSettingsEnabled() {
        return getDataSource().isUserAccountSettingsEnabled();
    }
    public boolean isHelpEnabled()
    {
        // Help will have different displays in different frameworks therefore
        // we'll look at the datasource to check if it is enabled.
        return getDataSource().isHelpEnabled();
    }

    public final int getStorePosition()
    {
        // Store is position 0 whenever it is enabled.
        return isStoreEnabled() ? 0 : INVALID_POSITION;
    }

    public final int getOptionsPosition()
    {
        // Adding one to INVALID_POSITION gives 0, so options sits at 0 with store disabled and at
        // 1 with store enabled.
        return isOptionsEnabled() ? getStorePosition() + 1 : INVALID_POSITION;
    }

    public final int getUserAccountSettingsPosition() {
        // Falls back past a disabled options row to store's position plus one. This gives 0 with
        // store also disabled, and 1 with store enabled.
        return isUserAccountSettingsEnabled() ?
                isOptionsEnabled() ? getOptionsPosition() + 1 : getStorePosition() + 1
                : INVALID_POSITION;

    }

    public final int getHelpPosition()
    {
        // Takes the slot after the nearest enabled row before it. With store disabled and the
        // other three enabled, options is 0, user account settings is 1 and help is 2.
        return isHelpEnabled() ? isUserAccountSettingsEnabled() ? getUserAccountSettingsPosition() + 1
                : isOptionsEnabled() ? getOptionsPosition() + 1 : getStorePosition() + 1 : INVALID_POSITION;
    }

}
