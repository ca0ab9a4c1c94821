package com.meldelix.wfframework.appmodel;

import android.content.Context;

/**
 * Widgets must call registerWidget before updateAllWidgets or onGamesUpdated can refresh them.
 */
public interface WFWidgetCenter
{

    /**
     * The initialize method should be called on app start.
     * @param pContext Context to operate in.
     */
    public void init(Context pContext);

    /**
     * This callback should be called when the games have been updated,
     * so active widgets can refresh.
     */
    public void onGamesUpdated();

    /**
     * A widget will call this to push out any data.
     * @param pWidget The widget to update.
     */
    public void updateWidget(WFBaseAppWidgetProvider pWidget);

    /**
     * Called by a widget when it becomes active on the home screen.
     * @param pWidget The widget to register.
     */
    public void registerWidget(WFBaseAppWidgetProvider pWidget);

    /**
     * Update all the registered active widgets.
     */
    public void updateAllWidgets();


}
