package com.teltanor.rsswidget.activities;

import static com.teltanor.rsswidget.WidgetHost.context;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.TableLayout;

import com.teltanor.rsswidget.R;
import com.teltanor.rsswidget.WidgetHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives WidgetConfigActivity as a user does: through its preferences, their dialogs and the
 * action bar.
 */
public final class ConfigScreen {

    public WidgetConfigActivity activity;
    private PreferenceFragment screen;
    private final ActivityController<WidgetConfigActivity> controller;

    public ConfigScreen(Intent intent) {
        controller = Robolectric.buildActivity(WidgetConfigActivity.class, intent).setup();
        followCurrentActivity();
    }

    private void followCurrentActivity() {
        activity = controller.get();
        screen = (PreferenceFragment) activity.getFragmentManager().findFragmentByTag("my_frag");
    }

    /** Turns the device: a new activity is created, and the retained settings screen moves to it. */
    public void rotate() {
        controller.recreate();
        followCurrentActivity();
    }

    /** Opens the screen as the launcher does for a new widget, or the widget's edit button for a stored one. */
    public static ConfigScreen open(int widgetId, boolean edit) {
        WidgetHost.bind(widgetId);
        return new ConfigScreen(new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context(), WidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId).putExtra(WidgetConfigActivity.EXTRA_EDIT_WIDGET, edit));
    }

    public PreferenceFragment fragment() {
        return screen;
    }

    @SuppressWarnings("unchecked")
    public <T extends Preference> T pref(String key) {
        return (T) screen.findPreference(key);
    }

    public AlertDialog click(String key) {
        pref(key).performClick(screen.getPreferenceScreen());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void type(String key, String text) {
        AlertDialog dialog = click(key);
        ((EditTextPreference) pref(key)).getEditText().setText(text);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    public void choose(String key, int index) {
        AlertDialog dialog = click(key);
        shadowOf(dialog).clickOnItem(index);
        // the list's own dismiss is posted to the dialog's window, which the sandbox never runs
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the URLs into the URL dialog, adding rows as needed, and presses OK. */
    public void enterUrls(String... urls) {
        AlertDialog dialog = click("txtUrls");
        TableLayout rows = dialog.findViewById(R.id.tblUrlItems);
        for (int i = 0; i < urls.length; i++) {
            if (i == rows.getChildCount()) {
                dialog.findViewById(R.id.btnAddMore).performClick();
            }
            ((EditText) rows.getChildAt(i)).setText(urls[i]);
        }
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    /** Picks an action bar item: Save (android.R.id.button1) or Cancel (button2). */
    public void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
