package com.meldelix.wfframework.appmodel;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.meldelix.wfframework.WFFramework;

/**
 * Base for the app's home-screen widgets. A widget registers itself with the widget center when
 * it becomes active, and the center then asks it to redraw all of its instances.
 */
public abstract class WFBaseAppWidgetProvider extends AppWidgetProvider {

    /**
     * Redraws every instance of this widget on the home screen.
     */
    public abstract void updateAllWidgets(Context context);

    /**
     * Whether the widget center refreshes this widget when the games change. True unless a widget
     * shows nothing about games.
     */
    public boolean getUpdateGames() {
        // Overridden to false by widgets that do not show game data.
        return true;
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // onEnabled runs when the first instance of this widget is added, not once for each
        // instance.
        WFFramework.getWidgetCenter().registerWidget(this);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Hands off to the widget center instead of drawing only appWidgetIds, so every instance
        // is refreshed on each update.
        WFFramework.getWidgetCenter().updateWidget(this);
    }
}
