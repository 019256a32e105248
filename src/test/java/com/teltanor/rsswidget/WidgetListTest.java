package com.teltanor.rsswidget;

import static com.teltanor.rsswidget.WidgetHost.context;
import static com.teltanor.rsswidget.WidgetHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService.RemoteViewsFactory;

import com.teltanor.rsswidget.core.RssStorage;
import com.teltanor.rsswidget.core.WidgetSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class WidgetListTest {

    private FeedServer server;

    @Before
    public void serve() throws Exception {
        server = new FeedServer();
    }

    @After
    public void stop() {
        server.close();
    }

    private static List<String> titles(RemoteViewsFactory factory) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            titles.add(text(WidgetHost.row(factory, i), android.R.id.title));
        }
        return titles;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listsBothFeedsNewestFirst() {
        WidgetSetting ws = WidgetHost.setting(3, "Town", server.url("news.xml"), server.url("missing.xml"),
                server.url("sport.xml").replace("http://", " "));
        ws.setDescriptionSize(1);
        ws.save();
        RemoteViewsFactory factory = WidgetHost.list(WidgetHost.draw(3));
        factory.onDataSetChanged();

        assertEquals(List.of("New coach named", "Market day moves", "Cup final tonight", "Bridge reopens"), titles(factory));
        View row = WidgetHost.row(factory, 3);
        assertEquals("Local News", text(row, android.R.id.copyUrl));
        assertEquals("14/12/2026 09:00", text(row, android.R.id.text2));
        assertEquals("The old bridge reopens to traffic today after two  ...", text(row, android.R.id.text1));
        ImageView thumbnail = row.findViewById(android.R.id.icon);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        // an image already as wide as the thumbnail (75dp) is kept as it is
        thumbnail = WidgetHost.row(factory, 0).findViewById(android.R.id.icon);
        assertEquals(75, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());
        View parent = row.findViewById(android.R.id.message);
        Intent click = ((RemoteViews.RemoteResponse) parent.getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(parent).first;
        assertEquals(server.url("bridge.html"), click.getStringExtra(RSSWidgetProvider.EXTRA_SELECTED_RSS_ITEM));
    }

    @Test
    public void groupsByFeedOrderAndNamesNoFeedOfASingleFeed() {
        WidgetSetting ws = WidgetHost.setting(4, "Town", server.url("sport.xml"), server.url("news.xml"));
        ws.setFeedSortOrderIndex(1);
        ws.save();
        RemoteViewsFactory factory = WidgetHost.list(WidgetHost.draw(4));
        factory.onDataSetChanged();
        assertEquals(List.of("New coach named", "Cup final tonight", "Market day moves", "Bridge reopens"), titles(factory));

        ws = WidgetHost.setting(5, "News", server.url("news.xml"));
        ws.setDescriptionSize(0);
        ws.setIsThumbnailAllowed(false);
        ws.save();
        factory = WidgetHost.list(WidgetHost.draw(5));
        factory.onDataSetChanged();
        View row = WidgetHost.row(factory, 1);
        assertNull(text(row, android.R.id.copyUrl));
        assertNull(text(row, android.R.id.text1));
        assertEquals(View.GONE, row.findViewById(android.R.id.icon).getVisibility());
    }

    @Test
    public void refreshDownloadsAgainUnlessNetworkRulesForbidItThenShowsTheOldList() {
        WidgetSetting ws = WidgetHost.setting(6, "News", server.url("news.xml"));
        ws.save();
        View widget = WidgetHost.draw(6);
        RemoteViewsFactory factory = WidgetHost.list(widget);
        factory.onDataSetChanged();
        ws.getUrlEntity().set(0, new WidgetSetting.UrlEntity(server.url("sport.xml")));
        ws.setIsUpdateWiFiOnly(true);
        ws.save();

        widget.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(RssStorage.getRssFeed(context(), 6).isEmpty());
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
        factory.onDataSetChanged();
        assertEquals(List.of("Market day moves", "Bridge reopens"), titles(factory));

        ws.setIsUpdateWiFiOnly(false);
        ws.save();
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setIsNetworkRoaming(true);
        factory.onDataSetChanged();
        assertEquals(List.of("Market day moves", "Bridge reopens"), titles(factory));

        ws.setIsAllowRoaming(true);
        ws.save();
        factory.onDataSetChanged();
        assertEquals(List.of("New coach named", "Cup final tonight"), titles(factory));
        assertEquals(1, RssStorage.getRssFeed(context(), 6).size());
    }

    @Test
    public void playsTheChosenSoundAfterADownload() throws Exception {
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context(), sound), new ShadowMediaPlayer.MediaInfo(5, 0));
        List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        WidgetSetting ws = WidgetHost.setting(9, "News", server.url("news.xml"));
        ws.setRefreshAudioNotification(sound);
        ws.save();
        WidgetHost.list(WidgetHost.draw(9)).onDataSetChanged();
        for (int i = 0; i < 500 && (players.isEmpty() || players.get(0).getState() != ShadowMediaPlayer.State.END); i++) {
            Thread.sleep(10);
        }
        assertEquals(DataSource.toDataSource(context(), sound), players.get(0).getDataSource());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    @Test
    public void itemClickOpensTheLinkInABrowser() {
        WidgetHost.setting(7, "News", server.url("news.xml")).save();
        WidgetHost.draw(7);
        Intent click = new Intent(RSSWidgetProvider.ACTION_RSS_ITEM_SELECTED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7)
                .putExtra(RSSWidgetProvider.EXTRA_SELECTED_RSS_ITEM, " example.com/a.html");
        WidgetHost.broadcast(click);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals("Web browser not found on this device", ShadowToast.getTextOfLatestToast());

        WidgetHost.installViewerOf(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/a.html")));
        WidgetHost.broadcast(click);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.com/a.html", started.getDataString());
    }

    @Test
    public void removingTheWidgetCleansUp() {
        WidgetSetting ws = WidgetHost.setting(8, "News", server.url("news.xml"));
        ws.save();
        RemoteViewsFactory factory = WidgetHost.list(WidgetHost.draw(8));
        factory.onDataSetChanged();
        WidgetHost.broadcast(new Intent(RSSWidgetProvider.ACTION_WIDGET_REFRESH).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        factory.onDataSetChanged();
        WidgetHost.row(factory, 1);
        MyApplication app = (MyApplication) context();
        String image = server.url("pixel.png");
        assertTrue(app.getImageLoader().getDiskCache().get(image).exists());
        AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        assertEquals(1, shadowOf(am).getScheduledAlarms().size());

        WidgetHost.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context(), RSSWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 8));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertFalse(WidgetSetting.getWidgetSetting(context(), 8).isCreated());
        assertTrue(RssStorage.getRssFeed(context(), 8).isEmpty());
        assertTrue(RssStorage.getOldRssFeed(context(), 8).isEmpty());

        WidgetHost.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(context(), RSSWidgetProvider.class));
        assertNull(app.getImageLoader().getDiskCache().get(image));
    }
}
