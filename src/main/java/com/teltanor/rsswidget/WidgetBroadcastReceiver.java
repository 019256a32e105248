/*
 * Handles two custom broadcasts aimed at one home-screen widget, which is identified by the
 * app-widget ID extra. A refresh request makes the widget's list collection reload, and an
 * item-selection event shows the chosen item's text in a toast. Intents that lack a nonzero ID are
 * logged and dropped before their action is looked at.
 */
package com.teltanor.rsswidget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.teltanor.rsswidget.utils.AppLog;

@Deprecated
public final class WidgetBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = WidgetBroadcastReceiver.class.getSimpleName();

    public static final String ACTION_WIDGET_REFRESH = "com.teltanor.ACTION_WIDGET_REFRESH",
            ACTION_RSS_ITEM_SELECTED = "com.teltanor.ACTION_RSS_ITEM_SELECTED";

    public static final String EXTRA_SELECTED_RSS_ITEM = "rssSelected";

    private int widgetId = 0;

    @Override
    public void onReceive(Context context, Intent intent) {

        String action = intent.getAction();

        // Bundle.getInt returns 0 when the key is absent, so 0 also means "no widget ID". The
        // assignment inside the test stores the ID in the field for the branches below.
        if (intent.getExtras() != null
                && (widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)) != 0) {

            if (action.equals(ACTION_WIDGET_REFRESH)) {
                Toast.makeText(context, String.format("Refresh widget# %d",
                        widgetId), Toast.LENGTH_SHORT).show();
                // Marks the data of the widget's list view as stale, so its collection adapter is
                // asked to reload.
                AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, android.R.id.list);
            } else if (action.equals(ACTION_RSS_ITEM_SELECTED)) {

                String selectedItem = intent.getExtras().getString(EXTRA_SELECTED_RSS_ITEM);

                Toast.makeText(context, String.format("Widget: %d\nItem: %s",
                        widgetId, selectedItem), Toast.LENGTH_SHORT).show();
            } else {
                AppLog.warn(TAG, String.format("Unhandled action string (%s)", action));
            }

        } else {
            AppLog.error(TAG, "Extra parameter 'WidgetId' missing. Further action(s) cancelled");
        }
    }

}
