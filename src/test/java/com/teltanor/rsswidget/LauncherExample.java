package com.teltanor.rsswidget;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.teltanor.rsswidget.activities.ConfigScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: does a launcher's part for one new widget. Run it as the README says, with
 * -Dwidget.name=NAME and -Dwidget.urls=URL,URL.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {

    @Test
    public void addWidget() {
        ConfigScreen screen = ConfigScreen.open(1, false);
        screen.type("txtName", System.getProperty("widget.name", "My feeds"));
        screen.enterUrls(System.getProperty("widget.urls", "").split(","));
        screen.menu(android.R.id.button1);
        System.out.printf("Save: %s%n", shadowOf(screen.activity).getResultCode() == android.app.Activity.RESULT_OK ? "RESULT_OK" : "not saved");

        View widget = shadowOf(AppWidgetManager.getInstance(WidgetHost.context())).getViewFor(1);
        System.out.printf("%s (%s)%n", WidgetHost.text(widget, android.R.id.title), WidgetHost.text(widget, android.R.id.text1));
        RemoteViewsFactory list = WidgetHost.list(widget);
        list.onDataSetChanged();
        for (int i = 0; i < list.getCount(); i++) {
            View row = WidgetHost.row(list, i);
            System.out.printf("- %s | %s | %s%n    %s%n", WidgetHost.text(row, android.R.id.title), WidgetHost.text(row, android.R.id.text2),
                    WidgetHost.text(row, android.R.id.copyUrl), WidgetHost.text(row, android.R.id.text1));
        }
    }
}
