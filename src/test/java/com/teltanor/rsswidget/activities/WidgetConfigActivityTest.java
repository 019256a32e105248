/*
 * Robolectric tests drive WidgetConfigActivity through the ConfigScreen helper. The helper opens
 * the screen for a widget id in add or edit mode, then types into, clicks and chooses preferences
 * by key and presses menu items. Each test checks what the app leaves behind: the result code and
 * intent, the WidgetSetting stored for the id, the view and alarm held by the shadowed
 * AppWidgetManager and AlarmManager, and any toasts, started activities and sent broadcasts. Each
 * test uses its own widget id, from 11 to 15, and the edit tests save a setting through WidgetHost
 * before opening the screen.
 */
package com.teltanor.rsswidget.activities;

import static com.teltanor.rsswidget.WidgetHost.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.teltanor.rsswidget.R;
import com.teltanor.rsswidget.RSSWidgetProvider;
import com.teltanor.rsswidget.WidgetHost;
import com.teltanor.rsswidget.core.WidgetSetting;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WidgetConfigActivityTest {

    /**
     * The current screen and its activity; both must be read again after a rotation, because the
     * recreated activity is a new object.
     */
    private ConfigScreen screen;
    private WidgetConfigActivity activity;

    private void open(int widgetId, boolean edit) {
        screen = ConfigScreen.open(widgetId, edit);
        activity = screen.activity;
    }

    @Test
    public void addsANewWidget() {
        // Add mode: no stored setting exists for id 11.
        open(11, false);
        screen.type("txtName", "Town");
        // Three URL entries: one without a scheme, a blank one and a full one. The stored list has
        // two entries, so the blank is dropped and the sport URL lands at index 1.
        screen.enterUrls("127.0.0.1:8000/news.xml", " ", "http://127.0.0.1:8000/sport.xml");
        // Rotating recreates the activity, so the typed name and URLs must survive it for the save
        // below to pass validation.
        screen.rotate();
        activity = screen.activity;
        // button1 is the save item and button2 the cancel item, as the tests below show.
        screen.menu(android.R.id.button1);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result intent must carry the widget id back; the default of 0 would show it missing.
        assertEquals(11, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        WidgetSetting ws = WidgetSetting.getWidgetSetting(context(), 11);
        assertEquals("Town", ws.getName());
        assertEquals(2, ws.getUrlEntity().size());
        assertEquals("http://127.0.0.1:8000/sport.xml", ws.getUrlEntity().get(1).getURL());
        // The shadowed AppWidgetManager renders the views pushed for id 11, so saving has already
        // drawn the widget with its name.
        View widget = shadowOf(AppWidgetManager.getInstance(context())).getViewFor(11);
        assertEquals("Town", WidgetHost.text(widget, android.R.id.title));
        assertTrue(WidgetHost.text(widget, android.R.id.text1).startsWith("Last updated: "));
        AlarmManager am = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
        // 3 * 3600 * 1000 = 10,800,000 ms, a three-hour repeat. No interval was chosen, so this is
        // what a new widget gets.
        assertEquals(3 * 3600 * 1000L, shadowOf(am).getNextScheduledAlarm().getIntervalMs());
    }

    @Test
    public void saveRequiresANameAndAUrlAndCancelKeepsCanceled() {
        open(12, false);
        // Validation checks the name first, then the URLs. Each failed save shows a toast and
        // leaves the screen open.
        screen.menu(android.R.id.button1);
        assertEquals("Required: Name", ShadowToast.getTextOfLatestToast());
        screen.type("txtName", "Town");
        screen.menu(android.R.id.button1);
        assertEquals("Required: Feed URLs", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        screen.menu(android.R.id.button2);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Cancel stores nothing, so the setting for id 12 still reports that it was never created.
        assertFalse(WidgetSetting.getWidgetSetting(context(), 12).isCreated());
    }

    @Test
    public void noWidgetIdAbortsTheScreen() {
        // Android resumes no activity that finished while starting
        activity = Robolectric.buildActivity(WidgetConfigActivity.class, new Intent(context(), WidgetConfigActivity.class))
                .create().start().get();
        // Without EXTRA_APPWIDGET_ID the screen finishes at once with RESULT_CANCELED and a toast.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("RSS widget ID not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void editsAStoredWidget() {
        // Edit mode loads this stored setting, and the preference summaries show its values.
        WidgetHost.setting(13, "Town", "http://127.0.0.1:8000/news.xml").save();
        open(13, true);
        assertEquals("Town", screen.pref("txtName").getSummary().toString());
        assertEquals("http://127.0.0.1:8000/news.xml", screen.pref("txtUrls").getSummary().toString());

        screen.choose("spnRefreshInterval", 1);
        screen.click("chkUpdateWiFiOnly");
        // Turning on Wi-Fi only disables the roaming checkbox.
        assertFalse(screen.pref("chkUpdateWhenRoaming").isEnabled());
        // The title seek bar is set to 4 and confirmed, and the stored title size is then 14. The
        // description bar is set to 0 but the dialog is cancelled, so the description size of 15
        // checked below is untouched.
        AlertDialog fonts = screen.click("txtFontSize");
        ((SeekBar) fonts.findViewById(R.id.skbFontTitle)).setProgress(4);
        ConfigScreen.press(fonts, AlertDialog.BUTTON_POSITIVE);
        fonts = screen.click("txtFontSize");
        ((SeekBar) fonts.findViewById(R.id.skbFontDesc)).setProgress(0);
        ConfigScreen.press(fonts, AlertDialog.BUTTON_NEGATIVE);
        // Builds the seek-bar preference's row against the fragment's list so that its inner bar
        // can take touches.
        View description = screen.pref("skbDescription").getView(null, (ListView) screen.fragment().getView().findViewById(android.R.id.list));
        View bar = ((android.view.ViewGroup) description.findViewById(R.id.seekBarPrefBarContainer)).getChildAt(0);
        // Gives the bar 200 by 40 bounds so that a touch position maps to a point along it; a bar
        // that was never laid out has no width. The tap at x = 30 picks a value near the low end.
        bar.layout(0, 0, 200, 40);
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 20, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 20, 0));
        // The label shown beside the bar; it is compared below with the stored length times 50.
        String shown = ((TextView) description.findViewById(R.id.seekBarPrefValue)).getText().toString();
        screen.click("chkShowThumbnail");
        screen.choose("spnFeedStyle", 1);
        screen.choose("spnFeedSortOrder", 1);
        screen.choose("spnDateTimeFormat", 2);
        screen.click("txtRefreshAudioNotif");
        // Clicking the audio preference starts the ringtone picker for a result. The next line
        // feeds back a picked URI as if the user chose it.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri sound = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
        // not delivered: the sandbox hands two queued broadcasts to one receiver object
        shadowOf(activity).clickMenuItem(android.R.id.button1);

        WidgetSetting ws = WidgetSetting.getWidgetSetting(context(), 13);
        assertEquals(1, ws.getRefreshIntervalIndex());
        assertTrue(ws.isUpdateWiFiOnly());
        assertEquals(14, ws.getTitleTextSize());
        assertEquals(15, ws.getDescriptionTextSize());
        // Only a range is asserted, from 1 to 19. The label must show the stored length times 50;
        // a length of 3, for example, shows "150".
        int length = ws.getDescriptionSize();
        assertTrue(length > 0 && length < 20);
        assertEquals(String.valueOf(length * 50), shown);
        assertFalse(ws.isThumbnailAllowed());
        assertEquals(1, ws.getFeedStyleIndex());
        assertEquals(1, ws.getFeedSortOrderIndex());
        assertEquals(2, ws.getDateTimeFormatIndex());
        assertEquals(sound, ws.getRefreshAudioNotification());
        boolean refreshAsked = false;
        // Scans every broadcast the app sent for a manual refresh aimed at widget 13, which saving
        // in edit mode asks for.
        for (Intent sent : shadowOf(WidgetHost.app()).getBroadcastIntents()) {
            refreshAsked |= RSSWidgetProvider.ACTION_WIDGET_REFRESH_MANUAL.equals(sent.getAction())
                    && sent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) == 13;
        }
        assertTrue(refreshAsked);
    }

    @Test
    public void backsUpRestoresAndDeletesSettings() {
        WidgetHost.setting(14, "Town", "http://127.0.0.1:8000/news.xml").save();
        open(14, true);
        // With storage removed, restore reports that storage is missing. Once it is mounted,
        // delete reports that there are no backups yet.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        screen.click("txtSettingsRestore");
        assertEquals("External storage not found", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.click("txtSettingsDelete");
        assertEquals("No settings backups found", ShadowToast.getTextOfLatestToast());

        // A blank backup name is rejected with a toast.
        screen.type("txtSettingsBackup", " ");
        assertEquals("Enter a name for the backup", ShadowToast.getTextOfLatestToast());
        screen.type("txtSettingsBackup", "first");
        assertEquals("Settings backup saved", ShadowToast.getTextOfLatestToast());
        // The backup is written as the entered name plus ".bak" under "RSS Widget/backup" on
        // external storage.
        File backup = new File(Environment.getExternalStorageDirectory(), "RSS Widget/backup/first.bak");
        assertTrue(backup.isFile());

        // The name is changed after the backup, so restoring it visibly brings "Town" back.
        screen.type("txtName", "Other");
        AlertDialog restore = screen.click("txtSettingsRestore");
        // Picks the only listed backup, at index 0, then confirms.
        shadowOf(restore).clickOnItem(0);
        ConfigScreen.press(restore, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Settings backup restored", ShadowToast.getTextOfLatestToast());
        assertEquals("Town", screen.pref("txtName").getSummary().toString());

        AlertDialog delete = screen.click("txtSettingsDelete");
        shadowOf(delete).clickOnItem(0);
        ConfigScreen.press(delete, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Settings backup deleted", ShadowToast.getTextOfLatestToast());
        // Deleting removes the backup file itself.
        assertFalse(backup.exists());
    }

    @Test
    public void aboutOpensTheAboutScreenAndRateOpensTheStore() {
        open(15, false);
        // The about summary shows the version, and clicking it starts MainActivity. That activity,
        // built from the same intent, shows the same version.
        assertEquals("1.0", screen.pref("txtAbout").getSummary().toString());
        screen.click("txtAbout");
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), about.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, about).setup().get();
        assertEquals("1.0", ((TextView) main.findViewById(android.R.id.text2)).getText().toString());

        screen.click("txtRateApp");
        // While no installed activity handles the market intent, rate starts nothing. Once
        // WidgetHost.installViewerOf registers a viewer, rate starts an intent with the store URI.
        assertNull(shadowOf(activity).getNextStartedActivity());
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.teltanor.rsswidget"));
        WidgetHost.installViewerOf(market);
        screen.click("txtRateApp");
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }
}
