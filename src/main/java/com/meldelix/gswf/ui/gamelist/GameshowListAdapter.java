/*
 * List adapter that reuses recycled views unchanged for fixed header and button panels, and leaves
 * every other row to GameListAdapter.
 */
package com.meldelix.gswf.ui.gamelist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meldelix.wfframework.ui.gamelist.GameListAdapter;
import com.meldelix.wfframework.ui.gamelist.GameListView;

public class GameshowListAdapter extends GameListAdapter {

    public GameshowListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View cv, ViewGroup parent) {
        GameListView.PanelRegistration panelReg = this.getDataSource().getPanelRegistration(position);
        boolean shouldCache = false;
        View convertView = cv;

        if (convertView == null) {
            LayoutInflater.from(this.getContext()).inflate(panelReg.getLayoutId(), parent, false);
        }

        // Invariant header
        if (panelReg == GameListView.PanelRegistration.SettingsButton
                || panelReg == GameListView.PanelRegistration.Welcome
                || panelReg == GameListView.PanelRegistration.FacebookButton
                || panelReg == GameListView.PanelRegistration.YourMoveHeader
                || panelReg == GameListView.PanelRegistration.TheirMoveHeader
                || panelReg == GameListView.PanelRegistration.GameOverHeader
                || panelReg == GameListView.PanelRegistration.Copyright
                || panelReg == GameListView.PanelRegistration.CreateGameHeader
                || panelReg == GameListView.PanelRegistration.Hidden
                || panelReg == GameListView.PanelRegistration.Dashboard
                || panelReg == GameListView.PanelRegistration.StoreLeaderboardHeader
                || panelReg == GameListView.PanelRegistration.CustomDialogHeader) {
            shouldCache = true;
        }

        // With no recycled view, or for any other panel type, the parent adapter builds or binds
        // the row.
        if (shouldCache && cv != null) {
            return cv;
        } else {
            return super.getView(position, cv, parent);
        }
    }

}
