package com.teltanor.rsswidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.teltanor.rsswidget.activities.WidgetConfigActivity;
import com.teltanor.rsswidget.core.Constants;
import com.teltanor.rsswidget.core.RssStorage;
import com.teltanor.rsswidget.core.WidgetSetting;
import com.teltanor.rsswidget.utils.AppLog;
import com.teltanor.rsswidget.utils.Catalyst;
import com.teltanor.rsswidget.utils.Helper;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Handles widget lifecycle, the periodic and manual refresh broadcasts, and item clicks. Each
 * widget's PendingIntents use its id as request code so different widgets never share one.
 */
public final class RSSWidgetProvider extends AppWidgetProvider {

    public final static String ACTION_WIDGET_REFRESH = "com.teltanor.ACTION_WIDGET_REFRESH";
    public final static String ACTION_WIDGET_REFRESH_MANUAL = "com.teltanor.ACTION_WIDGET_REFRESH_MANUAL";
    public final static String ACTION_RSS_ITEM_SELECTED = "com.teltanor.ACTION_RSS_ITEM_SELECTED";
    public final static String EXTRA_SELECTED_RSS_ITEM = "rssSelected";
    private final String TAG = "RSSWidgetProvider";


    /**
     * Called when android system receives the broadcast aginst below actions:
     *  1. Widget-Refresh
     *  2. RSS-Item Click
     * @param context Context
     * @param intent App's received Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onDeleted and onDisabled.
        // Those actions are then ignored below.
        super.onReceive(context, intent);

        final String action = intent.getAction();

        if (action.startsWith("android.appwidget.action")) {
            return;
        }

        if (intent.getExtras() != null) {
            // Every custom action carries the widget id, and without it nothing is done.
            int widgetId =  intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

            if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

                if (action.equals(ACTION_WIDGET_REFRESH)
                        || action.equals(ACTION_WIDGET_REFRESH_MANUAL)) {

                    if (action.equals(ACTION_WIDGET_REFRESH_MANUAL)) {
                        AppLog.info(TAG, String.format("Requested manually to refresh widget: %d", widgetId));
                    } else {
                        AppLog.debug(TAG, String.format(":::::Refreshing widget(%d) contents due to auto-refresh interval timeout:::::", widgetId));
                    }

                    //Dump current feed, hence it'll force-refresh the list
                    RssStorage.setRssFeed(context, widgetId, null);
                    // Emptying the stored feed makes onDataSetChanged download again instead of
                    // reusing it, and this notify makes the host run it.
                    AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetId, Constants.WidgetView.LIST);

                } else if (action.equals(ACTION_RSS_ITEM_SELECTED)) {
                    String url = intent.getExtras().getString(EXTRA_SELECTED_RSS_ITEM);
                    AppLog.info(TAG, String.format("Opening an RSS link in browser -> %s", url));

                    if (!Catalyst.isNullOrEmpty(url)) {
                        // NEW_TASK is required to start an activity from a receiver's context.
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(Helper.getTidyUrl(url)));
                        browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        // Checked first because startActivity throws when no app can handle the
                        // link.
                        if (context.getPackageManager().queryIntentActivities(browserIntent, 0).size() > 0) {
                            context.startActivity(browserIntent);
                        } else {
                            Toast.makeText(context, "Web browser not found on this device", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    AppLog.warn(TAG, String.format("Unhandled action string (%s)", action));
                }
            } else {
                AppLog.error(TAG, "Extra parameter 'WidgetId' missing. Further action(s) cancelled");
            }
        } else {
            AppLog.error(TAG, "Extra parameter 'WidgetId' missing. Further action(s) cancelled");
        }
    }

    /**
     * Updates each created widget and (re)installs its refresh alarm.
     * @param context
     * @param appWidgetManager
     * @param appWidgetIds
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //Iterate through all the installed Widget(s) and updated each of them in the loop
        for (int widgetId : appWidgetIds) {
            AppLog.verbose(TAG, "Widget onUpdate Id: "+widgetId);
            WidgetSetting ws = WidgetSetting.getWidgetSetting(context, widgetId);

            // Ids without created settings get no views and no alarm.
            if (ws.isCreated()) {
                RemoteViews rv = getWidgetRemoteViews(context, ws);

                //Update Widget
                AppWidgetManager.getInstance(context).updateAppWidget(widgetId, rv);

                //Setup Widget's refresh alarm
                Intent intent = new Intent(ACTION_WIDGET_REFRESH);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                // Intents differing only by extras match, so request code widgetId keeps each
                // widget's alarm separate. Cancelling first makes a changed interval replace the
                // alarm rather than add one.
                PendingIntent pi = PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                amgr.cancel(pi); //We cancel any existing one

                // setRepeating takes these values as milliseconds. ELAPSED_REALTIME does not wake
                // the device, so a due refresh waits until it is awake.
                long refreshInterval = context.getResources().getIntArray(R.array.listRefreshInterval_values)[ws.getRefreshIntervalIndex()];

                if (refreshInterval > 0) {
                    amgr.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + refreshInterval, refreshInterval, pi);
                } else {
                    AppLog.warn(TAG, String.format("Widget(%d) refresh interval set to 0, hence skipping its Alarm installation", widgetId));
                }
            } else {
                AppLog.warn(TAG, String.format("WidgetSettings not available or detected a ghost widget Id: %d", widgetId));
            }
        } //end for-loop (widgetId)
    }

    /**
     * Cancels the refresh alarm and removes the stored data of each deleted widget.
     * @param context
     * @param appWidgetIds
     */
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        AlarmManager amgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //Iterate through all the deleted Widget(s) and clean up each of them in the loop
        for (int widgetId : appWidgetIds) {
            AppLog.verbose(TAG, "Widget onDeleted Id: "+widgetId);
            Intent intent = new Intent(ACTION_WIDGET_REFRESH);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            // This must match the intent built in onUpdate (same action and request code), or
            // cancel will not find the alarm.
            PendingIntent pi = PendingIntent.getBroadcast(context, widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            amgr.cancel(pi);

            //Delete widget-specific resources from persistent storage
            WidgetSetting.getWidgetSetting(context, widgetId).delete();
            RssStorage.setRssFeed(context, widgetId, null);
            RssStorage.deleteOldRssFeed(context, widgetId);
        }
    }

    /**
     * Triggered by the OS when all instances **WIDGETS** of App has been
     * deleted
     * @param context
     */
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);

        //Ask the application to clear the image disk-cache as well
        AppLog.debug(TAG, "All widget instances removed, hence cleaning image-disk-cache too");
        ((MyApplication) context.getApplicationContext()).getImageLoader().clearDiskCache();
    }


    /**
     * Creates the remote's view for requested widget
     * @param context
     * @param ws
     * @return
     */
    private RemoteViews getWidgetRemoteViews(Context context, WidgetSetting ws) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.layout_widget);
        rv.setTextViewText(Constants.WidgetView.TITLE, ws.getName());
        rv.setTextViewText(Constants.WidgetView.DATE_REFRESHED,
                context.getString(R.string.lblLastUpdated,
                                          new SimpleDateFormat(context.getResources().getStringArray(R.array.listDateTimeFormat_values)[ws.getDateTimeFormatIndex()])
                                               .format(new Date())));

        //Widget's Edit button
        Intent intent = new Intent(context, WidgetConfigActivity.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ws.getWidgetId());
        intent.putExtra(WidgetConfigActivity.EXTRA_EDIT_WIDGET, true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code widgetId gives each widget its own edit PendingIntent.
        PendingIntent pi = PendingIntent.getActivity(context, ws.getWidgetId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        rv.setOnClickPendingIntent(Constants.WidgetView.EDIT, pi);

        //Explicit Widget refresh
        intent = new Intent(ACTION_WIDGET_REFRESH_MANUAL);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ws.getWidgetId());
        // This uses the same request code as the alarm but a different action, so the two
        // PendingIntents stay distinct.
        rv.setOnClickPendingIntent(Constants.WidgetView.REFRESH,
                PendingIntent.getBroadcast(context, ws.getWidgetId(), intent, PendingIntent.FLAG_UPDATE_CURRENT));

        //If empty list is there
        rv.setEmptyView(Constants.WidgetView.LIST, Constants.WidgetView.EMPTY_LIST);

        //Widget's ListView
        intent = new Intent(context, RSSListDataService.class);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ws.getWidgetId());

        //Intents differing only in their extras are treated as equal, hence the extras are
        //also put into the intent's data to keep each widget's adapter intent unique.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

        rv.setRemoteAdapter(Constants.WidgetView.LIST, intent);

        //Click template for the LIST items; each item fills in its own link
        intent = new Intent(ACTION_RSS_ITEM_SELECTED);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ws.getWidgetId());
        pi = PendingIntent.getBroadcast(context, ws.getWidgetId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Template for item clicks. Each row's fill-in intent adds its link under
        // EXTRA_SELECTED_RSS_ITEM, while the widget id comes from here.
        rv.setPendingIntentTemplate(Constants.WidgetView.LIST, pi);

        return rv;
    }
}
