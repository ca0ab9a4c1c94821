/*
 * Keeps a lazily created list of widget providers and asks them to redraw: all of them on request,
 * or after games change only those whose getUpdateGames() is true.
 */
package com.meldelix.wfframework.appmodel;

import java.util.ArrayList;
import java.util.List;

public class WFDefaultWidgetCenter extends WFBaseAppModelCenter implements WFWidgetCenter {
    protected List<WFBaseAppWidgetProvider> mWidgets;

    /**
     * Duplicates are not filtered, so a provider registered twice is updated twice.
     */
    public void registerWidget(WFBaseAppWidgetProvider widget) {
        if (mWidgets == null) {
            mWidgets = new ArrayList<WFBaseAppWidgetProvider>();
        }

        mWidgets.add(widget);
    }

    @Override
    public void updateAllWidgets() {
        if (mWidgets != null && !mWidgets.isEmpty()) {
            for (WFBaseAppWidgetProvider widget : mWidgets) {
                updateWidget(widget);
            }
        }
    }

    @Override
    public void updateWidget(WFBaseAppWidgetProvider widget) {
        // widget must be non-null; it redraws using this center's context.
        widget.updateAllWidgets(getContext());
    }

    @Override
    public void onGamesUpdated() {
        if (mWidgets != null && !mWidgets.isEmpty()) {
            for (WFBaseAppWidgetProvider widget : mWidgets) {
                if (widget.getUpdateGames()) {
                    updateWidget(widget);
                }
            }
        }
    }
}
