package com.teltanor.rsswidget;

import static com.teltanor.rsswidget.WidgetHost.context;
import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetBroadcastReceiverTest {

    @Test
    public void toastsRefreshAndSelectedItemOnlyWithAWidgetId() {
        WidgetBroadcastReceiver receiver = new WidgetBroadcastReceiver();
        receiver.onReceive(context(), new Intent(WidgetBroadcastReceiver.ACTION_WIDGET_REFRESH)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));
        assertEquals("Refresh widget# 5", ShadowToast.getTextOfLatestToast());
        receiver.onReceive(context(), new Intent(WidgetBroadcastReceiver.ACTION_RSS_ITEM_SELECTED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5)
                .putExtra(WidgetBroadcastReceiver.EXTRA_SELECTED_RSS_ITEM, "http://example.com/a"));
        assertEquals("Widget: 5\nItem: http://example.com/a", ShadowToast.getTextOfLatestToast());
        receiver.onReceive(context(), new Intent(WidgetBroadcastReceiver.ACTION_WIDGET_REFRESH).putExtra("other", 1));
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
