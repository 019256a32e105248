package com.teltanor.rsswidget.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.SerializedName;
import com.teltanor.rsswidget.MyApplication;
import com.teltanor.rsswidget.utils.AppLog;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-widget settings, stored as one JSON string under "Id_<widgetId>" in their own preferences
 * file. Transient fields are left out of the JSON.
 */
public class WidgetSetting {
	
	private static final String TAG = WidgetSetting.class.getSimpleName();
	
	/**
	 * Following variables are widget setting variables
	 * and are used to save widget setting to key-value storage.
	 */
	
	@SerializedName("BoolIsWidgetCreated")
	private boolean isCreated = false;
	
	/**
	 * The SerializedName values are the stored JSON keys. Renaming one makes settings saved
	 * earlier fall back to the field default.
	 */
	@SerializedName("StringWidgetTitle")
	private String nameWidget = null;
	
	// list of URLs to subscribe from
	@SerializedName("ListUrlEntity")
	private final List<UrlEntity> lstUrlEntity =
		new ArrayList<WidgetSetting.UrlEntity>();
	
	// refresh interval index
	@SerializedName("IntRefreshIntervalIndex")
	private int indexRefreshInterval = 5;
	
	// show or hide thumbnail
	@SerializedName("BoolIsThumbnailAllowed")
	private boolean isThumbnailAllowed = true;
	
	// style of feed view like list-view or grid-view
	@SerializedName("IntFeedStyleIndex")
	private int indexFeedStyle = 0;
	
	// number of words in feed's description, default=20
	@SerializedName("IntDescCharSize")
	private int descCharSize = Constants.WIDGET_DESCRIPTION_NO_LIMIT_THRESHOLD;
	
	// feed will be ordered by either date, title, or provider
	@SerializedName("IntFeedSortOrderIndex")
	private int indexFeedSortOrder = 0;
	
	// date/time display option/format
	@SerializedName("DateTimeFormatIndex")
	private int indexDateTimeFormat = 0;

	@SerializedName("IntTitleTextSizeSp")
	private int sizeTitleText = 20;

	@SerializedName("IntDescTextSizeSp")
	private int sizeDescText = 15;

	@SerializedName("StringRefreshAudioUri")
	private String uriRefreshAudioNotif = null;

	@SerializedName("BoolUpdateWiFiOnly")
	private boolean isUpdateWiFiOnly = false;

	@SerializedName("BoolAllowRoaming")
	private boolean isAllowRoaming = false;
	
	private final static transient String
		PREF_NAME = "prefWidgetSetting";
	
	/**
	 * Following variables are not stored; they hold the runtime
	 * state of this widget configuration.
	 */
	
	private transient final MyApplication context;
	private transient final int widgetId;
	
	private transient final String key;
	
	/**
	 * The cast requires the application to be MyApplication; otherwise it throws
	 * ClassCastException.
	 */
	private WidgetSetting(Context context, int widgetId) {
		
		this.key = String.format("Id_%d", widgetId);
		
		this.context = (MyApplication) context.getApplicationContext();
		this.widgetId = widgetId;
		
		// load from key-value storage into most recent session
    	load();
	}

	public int getWidgetId() {
		return widgetId;
	}

	public Context getContext() {
		return context.getApplicationContext();
	}
	
	public boolean isCreated() {
		return isCreated;
	}

	public String getName() {
		return nameWidget;
	}

	public void setName(String name) {
		this.nameWidget = name;
	}

	public List<UrlEntity> getUrlEntity() {
		return lstUrlEntity;
	}

	public int getRefreshIntervalIndex() {
		return indexRefreshInterval;
	}

	public void setRefreshIntervalIndex(int indexRefreshInterval) {
		this.indexRefreshInterval = indexRefreshInterval;
	}

	public boolean isThumbnailAllowed() {
		return isThumbnailAllowed;
	}

	public void setIsThumbnailAllowed(boolean isThumbnailAllowed) {
		this.isThumbnailAllowed = isThumbnailAllowed;
	}

	public int getFeedStyleIndex() {
		return indexFeedStyle;
	}

	public void setFeedStyleIndex(int indexFeedStyle) {
		this.indexFeedStyle = indexFeedStyle;
	}
	
	/**
	 * Description size is an integer standing for:
	 * 1) >=20: no limit (feed description no-limit threshold)
	 * 2) <= 0: no description allowed
	 * @return value represents the size (number of words) of description to be displayed
	 */
	public int getDescriptionSize() {
		return descCharSize;
	}
	
	/**
	 * @param size description size
	 * @see #getDescriptionSize()
	 */
	public void setDescriptionSize(int size) {
		this.descCharSize = size;
	}
	
	/**
	 * @see #getDescriptionSize()
	 * @return true or false based on conditions mentioned there
	 */
	public boolean isDescriptionAllowed() {
		// With the threshold of 20, 0 or -1 hides the description, 10 limits it, and 20 or more
		// means no limit.
		return (this.descCharSize > 0);
	}
	
	/**
	 * @see #getDescriptionSize()
	 * @return true or false based on conditions mentioned there
	 */
	public boolean isDescriptionNoLimit() {
		return (this.descCharSize >= Constants.WIDGET_DESCRIPTION_NO_LIMIT_THRESHOLD);
	}

	public int getFeedSortOrderIndex() {
		return indexFeedSortOrder;
	}

	public void setFeedSortOrderIndex(int indexFeedSortOrder) {
		this.indexFeedSortOrder = indexFeedSortOrder;
	}

	public int getDateTimeFormatIndex() {
		return indexDateTimeFormat;
	}

	public void setDateTimeFormatIndex(int indexDateTimeFormat) {
		this.indexDateTimeFormat = indexDateTimeFormat;
	}

	public int getTitleTextSize() {
		return sizeTitleText;
	}

	public void setTitleTextSize(int sizeText) {
		this.sizeTitleText = sizeText;
	}

	public int getDescriptionTextSize() {
		return sizeDescText;
	}

	public void setDescriptionTextSize(int sizeText) {
		this.sizeDescText = sizeText;
	}

	/**
	 * Returns null when no sound is stored, because Uri.parse rejects null with the caught
	 * exception.
	 */
	public Uri getRefreshAudioNotification() {
		try {
			return Uri.parse(uriRefreshAudioNotif);
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Passing null clears the stored sound.
	 */
	public void setRefreshAudioNotification(Uri audioUri) {
		try {
			uriRefreshAudioNotif = audioUri.toString();
		} catch (NullPointerException e) {
			uriRefreshAudioNotif = null;
		}
	}

	public boolean isUpdateWiFiOnly() {
		return isUpdateWiFiOnly;
	}

	public void setIsUpdateWiFiOnly(boolean isWiFiOnly) {
		this.isUpdateWiFiOnly = isWiFiOnly;
	}

	public boolean isAllowRoaming() {
		return isAllowRoaming;
	}

	public void setIsAllowRoaming(boolean isAllowRoaming) {
		this.isAllowRoaming = isAllowRoaming;
	}

	public static class UrlEntity {

		@SerializedName("StringUrl")
		private String strUrl;

		public UrlEntity(String url) {
			this.strUrl = url;
		}

		public String getURL() {
			return this.strUrl;
		}

		public void setURL(String url) {
			this.strUrl = url;
		}

	}

	/**
	 * Each call builds a new instance read from storage. Two instances for one widget do not see
	 * each other's unsaved changes.
	 */
	public static WidgetSetting getWidgetSetting(Context context, int widgetId) {
		return new WidgetSetting(context, widgetId);
	}
	
	public void save() {
		// Set before serializing so the stored copy already reads as created.
		isCreated = true;
		SharedPreferences pref = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		Editor editPref = pref.edit();
		String strJsonEntity = new Gson().toJson(this);
		editPref.putString(this.key, strJsonEntity);
		editPref.apply();
		AppLog.debug(TAG, String.format("%s saved successfully!", this.key));
	}
	
	/**
	 * Load an existing widget configuration from key-value storage to most recent session.
	 */
	private void load() {
		SharedPreferences pref = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		// read widget setting from shared preference based on the widget Id
		String strJsonWdtSetting = pref.getString(this.key, null);
		loadSettings(strJsonWdtSetting);
	}
	
	public void loadSettings(String jsonSetting) {
		// register the instance being used to maintain single instance until completion
		GsonBuilder gBuilder = new GsonBuilder();
		// Gson fills this existing object instead of creating a new one, so keys missing from the
		// JSON keep the field defaults. A null string makes fromJson return null without touching
		// any field, so a new widget keeps all defaults.
		gBuilder.registerTypeAdapter(WidgetSetting.class, new InstanceCreator<WidgetSetting>() {
			public WidgetSetting createInstance(Type type) {
				return WidgetSetting.this;
			}
		});
		Gson gSon = gBuilder.create();
		gSon.fromJson(jsonSetting, WidgetSetting.class);
	}
	
	/**
	 * Only the stored copy is removed and the in-memory values stay. The log line appears only for
	 * a widget that was saved before.
	 */
	public void delete() {
		SharedPreferences wdtPref = this.context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		Editor editPref = wdtPref.edit();
		editPref.remove(this.key);
		editPref.apply();
		if (this.isCreated) {
			AppLog.debug(TAG, String.format("Deleted an existing widget setting for Id: %d", this.widgetId));
		}
		this.isCreated = false;
	}
	
	@Override
	public String toString() {
		return context.getDefaultGson().toJson(this);
	}

}
