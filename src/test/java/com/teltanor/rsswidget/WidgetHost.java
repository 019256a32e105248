package com.teltanor.rsswidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import com.teltanor.rsswidget.core.WidgetSetting;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the launcher's part: holds the widgets, lets the provider draw them, and runs their list
 * service with the adapter intent that the provider set.
 */
public final class WidgetHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static Context context() {
        return app();
    }

    public static void bind(int widgetId) {
        shadowOf(AppWidgetManager.getInstance(context())).bindAppWidgetId(widgetId, new ComponentName(context(), RSSWidgetProvider.class));
    }

    /** Installs an app that opens the intent's data, such as a browser or a store. */
    public static void installViewerOf(Intent intent) {
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "viewer";
        viewer.activityInfo.name = "Viewer";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(intent, viewer);
    }

    /** Stores a widget's settings as the config screen does, unsaved. */
    public static WidgetSetting setting(int widgetId, String name, String... urls) {
        WidgetSetting ws = WidgetSetting.getWidgetSetting(context(), widgetId);
        ws.setName(name);
        for (String url : urls) {
            ws.getUrlEntity().add(new WidgetSetting.UrlEntity(url));
        }
        return ws;
    }

    public static void broadcast(Intent intent) {
        context().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sends the provider the update broadcast that the config screen sends, and gives the widget's view. */
    public static View draw(int widgetId) {
        bind(widgetId);
        broadcast(new Intent(context(), RSSWidgetProvider.class).setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        return shadowOf(AppWidgetManager.getInstance(context())).getViewFor(widgetId);
    }

    /** Binds the list service with the intent of the drawn widget's remote adapter. */
    public static RemoteViewsFactory list(View widget) {
        ListView list = widget.findViewById(android.R.id.list);
        Intent intent = ((RemoteViewsAdapter) list.getAdapter()).getRemoteViewsServiceIntent();
        RemoteViewsFactory factory = Robolectric.buildService(RSSListDataService.class, intent).create().get().onGetViewFactory(intent);
        factory.onCreate();
        return factory;
    }

    /** Applies a row as the host's adapter does, as a collection item. */
    public static View row(RemoteViewsFactory factory, int position) {
        RemoteViews rv = factory.getViewAt(position);
        rv.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
        return rv.apply(context(), new FrameLayout(context()));
    }

    /** A text view's text, or null when it is not shown. */
    public static String text(View view, int id) {
        TextView tv = view.findViewById(id);
        return tv.getVisibility() == View.VISIBLE ? tv.getText().toString() : null;
    }
}
