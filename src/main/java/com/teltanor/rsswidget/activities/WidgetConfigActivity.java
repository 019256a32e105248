/*
 * Lets the user configure one home-screen RSS widget, either right after it is placed or later
 * when editing it. The host activity adds a retained preference fragment. That fragment reads the
 * widget ID and edit flag from the launching intent and loads the widget's WidgetSetting. On every
 * resume it fills each preference from that setting and wires listeners that write changes back
 * into the same in-memory object. Nothing is persisted until Save runs saveWidget, which checks
 * the required fields, stores the setting, broadcasts update requests to the widget provider and
 * returns RESULT_OK to the host. Backups write the setting's string form to files through
 * BackupManagement and can load it back into the screen.
 */
package com.teltanor.rsswidget.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.teltanor.rsswidget.BaseActivity;
import com.teltanor.rsswidget.R;
import com.teltanor.rsswidget.RSSWidgetProvider;
import com.teltanor.rsswidget.core.BackupManagement;
import com.teltanor.rsswidget.core.Constants;
import com.teltanor.rsswidget.core.WidgetSetting;
import com.teltanor.rsswidget.utils.AppLog;
import com.teltanor.rsswidget.utils.Catalyst;
import com.teltanor.rsswidget.utils.PreferenceSeekBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Host activity only; all settings logic, listeners and the save path live in the nested fragment.
 */
public class WidgetConfigActivity extends BaseActivity {
    /**
     * Boolean intent extra; when it is absent or false the screen treats the widget as newly
     * placed, which disables backup and skips the manual refresh broadcast on save.
     */
    public static final String EXTRA_EDIT_WIDGET = "boolEditWidget";
    private static final String TAG = "WidgetConfigActivity";
    private SettingsFragment fragSettings = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start adds the fragment. After a configuration change the fragment manager
        // restores the existing retained instance, and running replace again here would swap it
        // for a new fragment and lose its unsaved edits.
        if (savedInstanceState == null) {
            getFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment(), "my_frag")
                    .commit();
        } else {
            AppLog.info(TAG, "Resuming fragment!");
        }
    }

    /**
     * Owns the whole editing session: the widget ID, whether this is an edit, and the
     * WidgetSetting that every listener changes. Because the instance is retained across rotation,
     * onCreate runs once per session, while onResume rebinds every preference and listener each
     * time the fragment returns to the foreground.
     */
    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Starts at 0, which is the value of AppWidgetManager.INVALID_APPWIDGET_ID, so a launch
         * with no extras at all also fails the check in onCreate and aborts.
         */
        private int widgetId = 0;
        private boolean isEditing = false;
        /**
         * Reassigned in onResume because a retained fragment outlives the activity it was first
         * created with.
         */
        private BaseActivity activity = null;
        /**
         * In-memory copy of this widget's settings; every listener writes here and only saveWidget
         * persists it, so leaving by Cancel or Back discards all edits made on this screen.
         */
        private WidgetSetting setting = null;
        /**
         * Formats each backup file's last-modified time, shown under its name in the restore and
         * delete lists.
         */
        private final SimpleDateFormat sdfFile = new SimpleDateFormat("yyyy/MM/dd - hh:mm a");

        // region -- preferences --
        private EditTextPreference txtName = null;
        private EditTextPreference txtSettingsBackup = null;
        private Preference txtUrls = null;
        private Preference txtFontSize = null;
        private Preference txtAbout = null;
        private Preference txtSettingsRestore = null;
        private Preference txtSettingsDelete = null;
        private Preference txtRefreshAudioNotif = null;
        private Preference txtRateApp = null;
        /**
         * These four lists map the chosen entry to its position, and WidgetSetting stores that
         * position as an index rather than the entry value itself.
         */
        private ListPreference spnRefreshInterval = null;
        private ListPreference spnFeedStyle = null;
        private ListPreference spnFeedSortOrder = null;
        private ListPreference spnDateTimeFormat = null;
        /**
         * Custom seek-bar preference; its range and saved progress are set in onResume.
         */
        private PreferenceSeekBar skbDescLength = null;
        private CheckBoxPreference chkUpdateWiFiOnly = null;
        private CheckBoxPreference chkUpdateWhenRoaming = null;
        private CheckBoxPreference chkShowThumbnail = null;
        // endregion -- preferences --

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The cast holds only while the host extends BaseActivity, as WidgetConfigActivity
            // does; abortActivity, toast and getMyApplication all come from it.
            activity = ((BaseActivity) getActivity());
            setHasOptionsMenu(true);
            // Retaining the instance keeps setting and its unsaved edits across rotation, so the
            // inflation and mapping below run once per session rather than on every configuration
            // change.
            setRetainInstance(true);
            addPreferencesFromResource(R.xml.widget_config_activity);

            Bundle extras = activity.getIntent().getExtras();
            if (extras != null) {
                // A missing ID falls back to INVALID_APPWIDGET_ID, which the check just below
                // rejects.
                widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
                isEditing = extras.getBoolean(EXTRA_EDIT_WIDGET, false);
            }
            // Returns before setting or any preference field is assigned.
            if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
                activity.abortActivity("RSS widget ID not found");
                return;
            }
            AppLog.debug(TAG, String.format("%s RSS widget: %d", isEditing ? "Editing an existing" : "Setting up a new", widgetId));

            // All later reads and writes on this screen go through this one object.
            setting = WidgetSetting.getWidgetSetting(activity.getApplicationContext(), widgetId);

            // region -- preference mapping --
            txtName = (EditTextPreference) findPreference("txtName");
            txtUrls = findPreference("txtUrls");
            txtFontSize = findPreference("txtFontSize");
            skbDescLength = (PreferenceSeekBar) findPreference("skbDescription");
            chkShowThumbnail = (CheckBoxPreference) findPreference("chkShowThumbnail");
            spnRefreshInterval = (ListPreference) findPreference("spnRefreshInterval");
            spnFeedStyle = (ListPreference) findPreference("spnFeedStyle");
            spnFeedSortOrder = (ListPreference) findPreference("spnFeedSortOrder");
            spnDateTimeFormat = (ListPreference) findPreference("spnDateTimeFormat");
            txtAbout = findPreference("txtAbout");
            txtRateApp = findPreference("txtRateApp");
            txtSettingsBackup = (EditTextPreference) findPreference("txtSettingsBackup");
            txtSettingsRestore = findPreference("txtSettingsRestore");
            txtSettingsDelete = findPreference("txtSettingsDelete");
            txtRefreshAudioNotif = findPreference("txtRefreshAudioNotif");
            chkUpdateWiFiOnly = (CheckBoxPreference) findPreference("chkUpdateWiFiOnly");
            chkUpdateWhenRoaming = (CheckBoxPreference) findPreference("chkUpdateWhenRoaming");
            // endregion -- preference mapping --

            // default result
            activity.setResult(Activity.RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        }

        @Override
        public void onResume() {
            super.onResume();
            // After a rotation the retained fragment belongs to the new activity, which the
            // listeners and saveWidget must use.
            activity = (BaseActivity) getActivity();
            // region -- widget name --
            txtName.setText(setting.getName());
            txtName.setSummary(getSummaryString(setting.getName()));
            txtName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The summary uses getSummaryString, so a blank name shows "-".
                    txtName.setSummary(getSummaryString(newValue));
                    setting.setName(newValue.toString());
                    txtName.setText(setting.getName());
                    // Keeps the suggested backup name in step with the widget name, so a backup is
                    // offered under the current name.
                    txtSettingsBackup.setText(setting.getName());
                    // Returning false tells the preference framework not to apply or persist the
                    // value itself; the listener has already stored it in setting and set the
                    // text, so widget values stay out of the shared preferences file.
                    return false;
                }
            });
            // endregion

            // region -- feed urls --
            txtUrls.setSummary(getUrlsSummary(setting.getUrlEntity()));
            txtUrls.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Builds the URL editor anew each time it opens: one editable row per stored
                    // URL inside the table, plus a button that appends blank rows.
                    final View v = View.inflate(activity, R.layout.diag_url_handling, null);
                    final ScrollView svTable = (ScrollView) v.findViewById(android.R.id.inputArea);
                    final TableLayout tbl = (TableLayout) v.findViewById(R.id.tblUrlItems);
                    // The dialog is created first and then given its message and buttons, because
                    // the custom view is inserted into its content panel after show rather than
                    // through the builder.
                    AlertDialog diag = new AlertDialog.Builder(activity).setTitle(txtUrls.getTitle()).create();
                    diag.setMessage(getString(R.string.txtUrlAddMessage));
                    diag.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            List<String> urls = new ArrayList<String>(1);
                            // On OK every table row is read and Catalyst.isNullOrEmpty drops the
                            // blank ones, e.g. rows "a", "" and "b" yield two URLs in that order.
                            for (int i = 0; i < tbl.getChildCount(); i++) {
                                EditText txt = (EditText) tbl.getChildAt(i);
                                if (!Catalyst.isNullOrEmpty(txt)) {
                                    urls.add(txt.getText().toString());
                                }
                            }
                            // The stored list is replaced only here, on OK; Cancel leaves it
                            // untouched. If every row was blank the list ends empty, which
                            // saveWidget later rejects.
                            setting.getUrlEntity().clear();
                            for (String url : urls) {
                                setting.getUrlEntity().add(new WidgetSetting.UrlEntity(url));
                            }
                            txtUrls.setSummary(getUrlsSummary(setting.getUrlEntity()));
                        }
                    });
                    // A null listener makes Cancel simply dismiss the dialog.
                    diag.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), (DialogInterface.OnClickListener) null);
                    diag.show();
                    // allow the soft keyboard for the url inputs
                    diag.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

                    // place the custom view below the dialog message
                    final ViewGroup llContent = (ViewGroup) diag.findViewById(getResources().getIdentifier("contentPanel", "id", "android"));
                    // A FrameLayout stacks its children at the same origin, so the added view
                    // would overlap the message. The one-shot layout listener reads the message
                    // height once laid out and adds it to the view's top padding, e.g. a 48 px
                    // message moves the rows down by 48 px.
                    if (llContent instanceof FrameLayout && llContent.getViewTreeObserver().isAlive()) {
                        llContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                            @SuppressWarnings("deprecation")
                            @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                            @Override
                            public void onGlobalLayout() {
                                View msgView = llContent.findViewById(android.R.id.message);
                                int extra = msgView.getHeight();
                                AppLog.debug(TAG, "Extra top-padding to be added in custom-url-view: " + extra);
                                // Removing the listener first makes the padding grow only once,
                                // not on every later layout pass.
                                llContent.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                                v.setPadding(v.getPaddingLeft(), v.getPaddingTop() + extra, v.getPaddingRight(), v.getPaddingBottom());
                            }
                        });
                    }
                    llContent.addView(v);

                    // Looked up through the dialog, which can find it only because the custom view
                    // was added just above.
                    final Button btnAddMore = (Button) diag.findViewById(R.id.btnAddMore);
                    // Rows share the same hint and single-line URL input type as those added by
                    // the button below.
                    for (WidgetSetting.UrlEntity entity : setting.getUrlEntity()) {
                        EditText txt = new EditText(activity);
                        txt.setText(entity.getURL());
                        txt.setHint(R.string.txtUrlHint);
                        txt.setSelectAllOnFocus(true);
                        txt.setSingleLine(true);
                        txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                        tbl.addView(txt);
                    }
                    btnAddMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            EditText txt = new EditText(activity);
                            txt.setHint(R.string.txtUrlHint);
                            txt.setSelectAllOnFocus(true);
                            txt.setSingleLine(true);
                            txt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                            tbl.addView(txt);
                            // The scroll is delayed so it runs after the new row has been laid
                            // out; scrolling at once would stop short of the row.
                            svTable.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    svTable.fullScroll(View.FOCUS_DOWN);
                                }
                            }, 200);
                        }
                    });
                    // An empty table, as for a new widget, gets one blank row so typing can start
                    // without pressing the button.
                    if (tbl.getChildCount() == 0) {
                        btnAddMore.performClick();
                    }
                    return false;
                }
            });
            // endregion -- feed urls --

            // region -- refresh interval --
            spnRefreshInterval.setValueIndex(setting.getRefreshIntervalIndex());
            spnRefreshInterval.setSummary(spnRefreshInterval.getValue());
            spnRefreshInterval.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Maps the picked value back to its position, e.g. choosing the third entry
                    // gives index 2, which is what setting stores.
                    int index = spnRefreshInterval.findIndexOfValue(newValue.toString());
                    spnRefreshInterval.setSummary(spnRefreshInterval.getEntries()[index]);
                    spnRefreshInterval.setValueIndex(index);
                    setting.setRefreshIntervalIndex(index);
                    return false;
                }
            });

            chkUpdateWiFiOnly.setChecked(setting.isUpdateWiFiOnly());
            chkUpdateWiFiOnly.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue arrives as a Boolean; going through its string form yields the same
                    // true or false.
                    boolean bool = Boolean.valueOf(newValue.toString());
                    setting.setIsUpdateWiFiOnly(bool);
                    chkUpdateWiFiOnly.setChecked(bool);
                    // Roaming is locked while updates are Wi-Fi only. The initial state below
                    // follows the same rule.
                    chkUpdateWhenRoaming.setEnabled(!bool);
                    return false;
                }
            });
            chkUpdateWhenRoaming.setChecked(setting.isAllowRoaming());
            chkUpdateWhenRoaming.setEnabled(!setting.isUpdateWiFiOnly());
            chkUpdateWhenRoaming.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean bool = Boolean.valueOf(newValue.toString());
                    setting.setIsAllowRoaming(bool);
                    chkUpdateWhenRoaming.setChecked(bool);
                    return false;
                }
            });
            // endregion -- refresh interval --

            // region -- font size --
            txtFontSize.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Seeded with the current sizes, so OK without moving either slider writes
                    // back the unchanged values, while Cancel simply drops the map.
                    final Map<String, Integer> map = new HashMap<String, Integer>(2) {{
                        put("t", setting.getTitleTextSize());
                        put("d", setting.getDescriptionTextSize());
                    }};
                    @SuppressLint("InflateParams") View view = View.inflate(getActivity(), R.layout.diag_font_size_customization, null);
                    SeekBar skbTitle, skbDesc;
                    final TextView lblTitle = ((TextView) view.findViewById(android.R.id.text1));
                    final TextView lblDesc = ((TextView) view.findViewById(android.R.id.text2));

                    skbTitle = (SeekBar) view.findViewById(R.id.skbFontTitle);
                    // Each slider covers 0 to 20 and maps progress p to a text size of p + 10, so
                    // sizes run from 10 to 30; a stored size of 14 starts the slider at 4.
                    skbTitle.setMax(20);
                    skbTitle.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Updates the pending value and the live preview; setting itself
                            // changes only when OK is pressed.
                            map.put("t", (progress + 10));
                            lblTitle.setTextSize(progress + 10);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    // Set after the listener is attached, so the preview label can follow the
                    // stored size.
                    skbTitle.setProgress(setting.getTitleTextSize() - 10);

                    skbDesc = (SeekBar) view.findViewById(R.id.skbFontDesc);
                    skbDesc.setMax(20);
                    skbDesc.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // Same mapping as the title slider: progress plus 10.
                            map.put("d", (progress + 10));
                            lblDesc.setTextSize(progress + 10);
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    });
                    skbDesc.setProgress(setting.getDescriptionTextSize() - 10);

                    AlertDialog diagFontSizes = new AlertDialog.Builder(getActivity()).setTitle(txtFontSize.getTitle()).setView(view)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both sizes are written together on OK, each taken from the
                                    // map as left by the sliders.
                                    setting.setTitleTextSize(map.get("t"));
                                    setting.setDescriptionTextSize(map.get("d"));
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create();
                    diagFontSizes.show();
                    return false;
                }
            });
            // endregion -- font size --

            // region -- feed description length --
            skbDescLength.setMax(Constants.WIDGET_DESCRIPTION_NO_LIMIT_THRESHOLD);
            skbDescLength.setProgress(setting.getDescriptionSize());
            skbDescLength.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saved only when a drag ends, so each drag writes setting once instead of on
                    // every step.
                    setting.setDescriptionSize(seekBar.getProgress());
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
            });
            // endregion -- feed description length --

            // region -- show feed thumbnail --
            chkShowThumbnail.setChecked(setting.isThumbnailAllowed());
            chkShowThumbnail.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean bool = Boolean.valueOf(newValue.toString());
                    setting.setIsThumbnailAllowed(bool);
                    chkShowThumbnail.setChecked(bool);
                    return false;
                }
            });
            // endregion -- show feed thumbnail --

            // region -- feed style --
            spnFeedStyle.setValueIndex(setting.getFeedStyleIndex());
            spnFeedStyle.setSummary(spnFeedStyle.getValue());
            spnFeedStyle.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // E.g. picking the first style gives index 0, stored as the feed style index.
                    int index = spnFeedStyle.findIndexOfValue(newValue.toString());
                    spnFeedStyle.setSummary(spnFeedStyle.getEntries()[index]);
                    spnFeedStyle.setValueIndex(index);
                    setting.setFeedStyleIndex(index);
                    return false;
                }
            });
            // endregion -- feed style --

            // region -- feeds sort-by --
            spnFeedSortOrder.setValueIndex(setting.getFeedSortOrderIndex());
            spnFeedSortOrder.setSummary(spnFeedSortOrder.getValue());
            spnFeedSortOrder.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The sort order is also kept as an index into the list entries.
                    int index = spnFeedSortOrder.findIndexOfValue(newValue.toString());
                    spnFeedSortOrder.setSummary(spnFeedSortOrder.getEntries()[index]);
                    spnFeedSortOrder.setValueIndex(index);
                    setting.setFeedSortOrderIndex(index);
                    return false;
                }
            });
            // endregion -- feeds sort-by --

            // region -- date format --
            spnDateTimeFormat.setValueIndex(setting.getDateTimeFormatIndex());
            // Unlike the other lists, this summary shows the entry label from the start, through
            // getEntry.
            spnDateTimeFormat.setSummary(spnDateTimeFormat.getEntry());
            spnDateTimeFormat.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    int index = spnDateTimeFormat.findIndexOfValue(newValue.toString());
                    spnDateTimeFormat.setSummary(spnDateTimeFormat.getEntries()[index]);
                    spnDateTimeFormat.setValueIndex(index);
                    setting.setDateTimeFormatIndex(index);
                    return false;
                }
            });
            // endregion -- date format --

            // region -- audio notification at reload --
            Uri notif = setting.getRefreshAudioNotification();
            Ringtone ringtone = null;
            if (notif != null) {
                ringtone = RingtoneManager.getRingtone(getActivity().getApplicationContext(), notif);
            }
            txtRefreshAudioNotif.setSummary(ringtone != null ? ringtone.getTitle(getActivity().getApplicationContext()) : "-");
            txtRefreshAudioNotif.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the system picker for notification sounds with the current choice
                    // preselected; the request code must match the one checked in
                    // onActivityResult.
                    Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, preference.getTitle());
                    intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, setting.getRefreshAudioNotification());
                    startActivityForResult(intent, 36985);
                    return false;
                }
            });
            // endregion -- audio notification at reload --

            // region -- settings backup, restore & delete --
            txtSettingsBackup.setEnabled(isEditing);

            // The filter rejects a whole insertion when any inserted character is listed:
            // returning "" replaces the inserted text with nothing, and null keeps it as typed.
            // Pasting "a/b" therefore inserts nothing, while typing "a" passes. The list covers
            // path separators, control characters, wildcards, quotes and the dot.
            txtSettingsBackup.getEditText().setFilters(new InputFilter[]{
                    new InputFilter() {
                        private final char[] ILLEGAL_CHARACTERS = {'/', '\n', '\r', '\t', '\0', '\f', '`', '?', '*', '\\', '<', '>', '|', '\"', ':', '.'};

                        @Override
                        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                            for (int i = start; i < end; i++) {
                                final char c = source.charAt(i);
                                for (char c2 : ILLEGAL_CHARACTERS) {
                                    if (c2 == c) {
                                        return "";
                                    }
                                }
                            }
                            return null;
                        }
                    }
            });

            txtSettingsBackup.setText(setting.getName());
            txtSettingsBackup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        // The name is trimmed, and a blank one gets an error toast. The whole
                        // setting is saved under that name through its toString form, and the
                        // toast reports whether the save succeeded.
                        String str = newValue.toString().trim();
                        if (!TextUtils.isEmpty(str)) {
                            BackupManagement bm = new BackupManagement(getActivity());
                            boolean result = bm.saveBackupFile(str, setting.toString());
                            ((BaseActivity) getActivity()).toast(result ? R.string.backup_save_success : R.string.backup_save_fail);
                        } else {
                            ((BaseActivity) getActivity()).toast(R.string.backup_invalid_name);
                        }
                    } catch (BackupManagement.ExternalStorageNotFoundException e) {
                        // A storage exception is shown as a toast with its message instead of
                        // ending the listener.
                        e.printStackTrace();
                        ((BaseActivity) getActivity()).toast(e.getMessage());
                    }
                    // Returning false keeps the typed backup name out of shared preferences.
                    return false;
                }
            });
            txtSettingsRestore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    try {
                        final BackupManagement bm = new BackupManagement(getActivity());
                        File[] files = bm.getBackupFiles();
                        // A null or empty listing means there are no backups, reported by toast.
                        if (files != null && files.length > 0) {
                            // One-element array so the anonymous listeners can record the choice,
                            // since they can only capture final locals.
                            final File[] fileSelected = new File[]{null};
                            AlertDialog diag = new AlertDialog.Builder(getActivity()).setTitle(preference.getTitle())
                                    .setSingleChoiceItems(new ArrayAdapter<File>(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, files) {
                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            View v = super.getView(position, convertView, parent);
                                            File file = getItem(position);
                                            TextView tvText1 = (TextView) v.findViewById(android.R.id.text1);
                                            tvText1.setSingleLine(false);
                                            // Each row shows the file name without its last
                                            // extension and, on a second smaller grey line, its
                                            // last-modified time, e.g. "name.ext" shows as "name"
                                            // above the date.
                                            tvText1.setText(file.getName().substring(0, file.getName().lastIndexOf(".")));
                                            tvText1.append(Html.fromHtml(String.format("<br /><small><font color='#7f7f7f'>%s</font></small>", sdfFile.format(new Date(file.lastModified())))));
                                            return v;
                                        }
                                    }, -1, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            File selected = (File) ((AlertDialog) dialog).getListView().getAdapter().getItem(which);
                                            fileSelected[0] = selected;
                                        }
                                    })
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // restore backup
                                            if (fileSelected[0] != null) {
                                                // Replaces the in-memory values with the file's
                                                // text; they are persisted only if the user then
                                                // saves.
                                                setting.loadSettings(bm.getBackupFileContent(fileSelected[0]));
                                                AppLog.info(TAG, "Backup restored successfully!");
                                                ((BaseActivity) getActivity()).toast(R.string.backup_restored_success);
                                                // refresh view
                                                getActivity().getFragmentManager().beginTransaction().detach(SettingsFragment.this).attach(SettingsFragment.this).commit();
                                            } else {
                                                AppLog.warn(TAG, "Failed to restore backup");
                                            }
                                        }
                                    }).setNegativeButton(android.R.string.no, null).create();
                            diag.show();
                        } else {
                            ((BaseActivity) getActivity()).toast(R.string.backup_not_available);
                        }
                    } catch (BackupManagement.ExternalStorageNotFoundException e) {
                        e.printStackTrace();
                        ((BaseActivity) getActivity()).toast(e.getMessage());
                    }
                    return false;
                }
            });
            txtSettingsDelete.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    try {
                        // Uses the same backup listing and row layout as restore.
                        File[] files = new BackupManagement(getActivity()).getBackupFiles();
                        if (files != null && files.length > 0) {
                            final File[] fileSelected = new File[]{null};
                            AlertDialog diag = new AlertDialog.Builder(getActivity()).setTitle(preference.getTitle())
                                    .setSingleChoiceItems(new ArrayAdapter<File>(getActivity(), android.R.layout.simple_list_item_single_choice, android.R.id.text1, files) {
                                        @Override
                                        public View getView(int position, View convertView, ViewGroup parent) {
                                            View v = super.getView(position, convertView, parent);
                                            File file = getItem(position);
                                            TextView tvText1 = (TextView) v.findViewById(android.R.id.text1);
                                            tvText1.setSingleLine(false);
                                            tvText1.setText(file.getName().substring(0, file.getName().lastIndexOf(".")));
                                            tvText1.append(Html.fromHtml(String.format("<br /><small><font color='#7f7f7f'>%s</font></small>", sdfFile.format(new Date(file.lastModified())))));
                                            return v;
                                        }
                                    }, -1, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            File selected = (File) ((AlertDialog) dialog).getListView().getAdapter().getItem(which);
                                            fileSelected[0] = selected;
                                        }
                                    })
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        // Only a successful delete is reported; when nothing is
                                        // selected or the delete fails, the dialog just closes.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // delete this backup file
                                            if (fileSelected[0] != null && fileSelected[0].delete()) {
                                                ((BaseActivity) getActivity()).toast(R.string.backup_deleted_success);
                                            }
                                        }
                                    }).setNegativeButton(android.R.string.no, null).create();
                            diag.show();
                        } else {
                            ((BaseActivity) getActivity()).toast(R.string.backup_not_available);
                        }
                    } catch (BackupManagement.ExternalStorageNotFoundException e) {
                        e.printStackTrace();
                        ((BaseActivity) getActivity()).toast(e.getMessage());
                    }
                    return false;
                }
            });
            // endregion -- settings backup, restore & delete --

            // region -- version, about me & rate this app --
            txtAbout.setSummary(activity.getMyApplication().getVersionName());
            txtAbout.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The About entry opens the app's main activity.
                    startActivity(new Intent(activity, MainActivity.class));
                    return false;
                }
            });
            txtRateApp.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Store URI for this app's package; queryIntentActivities first checks that
                    // some app can handle it, since startActivity with no handler would throw.
                    final Uri uri = Uri.parse("market://details?id=" + getActivity().getApplicationContext().getPackageName());
                    final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    List<ResolveInfo> resInfo = getActivity().getApplicationContext().getPackageManager().queryIntentActivities(goToMarket, 0);
                    if (resInfo.size() > 0) {
                        startActivity(goToMarket);
                    } else {
                        AppLog.warn(TAG, "Seems like google play store is not installed. Hence request to rate the app is deferred");
                    }
                    return false;
                }
            });
            // endregion -- version, about me & rate this app --
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            // Only results from the ringtone request are handled. The picker returns null for the
            // silent choice, which clears the sound; the summary is refreshed by onResume.
            if (requestCode == 36985 && resultCode == Activity.RESULT_OK) {
                Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                setting.setRefreshAudioNotification(uri);
            }
        }

        /**
         * Checks the name first and then the URL list, stopping at the first missing one with a
         * toast naming that preference as required. Otherwise it persists setting, asks
         * RSSWidgetProvider to update this widget, requests a manual refresh when editing, and
         * replaces the default CANCELED result with RESULT_OK and the widget ID before finishing.
         */
        private void saveWidget() {
            if (Catalyst.isNullOrEmpty(setting.getName())) {
                activity.toast(String.format("%s: %s", getString(R.string.lblRequired), txtName.getTitle()));
                return;
            }
            if (setting.getUrlEntity().isEmpty()) {
                activity.toast(String.format("%s: %s", getString(R.string.lblRequired), txtUrls.getTitle()));
                return;
            }
            AppLog.info(TAG, "Everything seems fine, lets proceed towards save");
            setting.save();
            // Explicit intent to the provider with a one-element ID array, so only this widget is
            // updated.
            Intent intent = new Intent(activity, RSSWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});
            activity.sendBroadcast(intent);
            if (isEditing) {
                // when editing, request a manual refresh so the saved changes show up
                intent = new Intent(RSSWidgetProvider.ACTION_WIDGET_REFRESH_MANUAL);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                activity.sendBroadcast(intent);
            }
            // pass it to home screen (like the launcher) to receive it as a result of startActivityForResult
            intent = new Intent();
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
            AppLog.info(TAG, String.format("RSS widget (%d) %s successfully", widgetId, isEditing ? "edited" : "created"));
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);
            // Icons are shown only in landscape; 0 sets no icon, leaving the text label.
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            // Order values put Cancel (0) before Save (1); the framework button IDs only tell the
            // two items apart in onOptionsItemSelected.
            MenuItem menuSave = menu.add(Menu.NONE, android.R.id.button1, 1, R.string.lblSave);
            menuSave.setIcon(landscape ? android.R.drawable.ic_menu_save : 0);
            menuSave.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

            MenuItem menuExit = menu.add(Menu.NONE, android.R.id.button2, 0, android.R.string.cancel);
            menuExit.setIcon(landscape ? android.R.drawable.ic_menu_close_clear_cancel : 0);
            menuExit.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.button1:
                    saveWidget();
                    break;
                case android.R.id.button2:
                    // Cancel finishes with the CANCELED result set in onCreate, discarding all
                    // edits.
                    activity.finish();
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
            // Returning true marks the two handled items as consumed.
            return true;
        }

        /**
         * Returns the value's string unchanged, or "-" when it is empty or only whitespace; a null
         * value throws in toString and the catch also gives "-". E.g. "  " gives "-", while " Tech
         * " stays " Tech ".
         */
        private String getSummaryString(Object value) {
            try {
                String data = value.toString();
                return TextUtils.isEmpty(data.trim()) ? "-" : data;
            } catch (Exception e) {
                return "-";
            }
        }

        /**
         * Builds an HTML summary. A single URL is shown bare; two or more each get a bullet and
         * sit on separate lines, e.g. "&bull; a<br />&bull; b". An empty list shows "-".
         */
        private Spanned getUrlsSummary(List<WidgetSetting.UrlEntity> entities) {
            final String bullet = "&bull;";
            int size = entities.size();
            List<String> data = new ArrayList<String>(size);
            for (WidgetSetting.UrlEntity entity : entities) {
                // size is the whole list's count, so the choice of bullet holds for every row
                // alike.
                data.add(size > 1 ? String.format("%s %s", bullet, entity.getURL()) : entity.getURL());
            }
            String str = data.isEmpty() ? "-" : TextUtils.join("<br />", data);
            return Html.fromHtml(str);
        }
    }
}
