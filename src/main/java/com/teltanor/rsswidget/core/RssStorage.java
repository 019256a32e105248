/*
 * Stores each widget's list of RssFeed objects as a JSON string in one private shared-preferences
 * file, with one key per widget ID. Clearing a list does not simply delete it: the stored JSON is
 * first copied to a companion "_Old" key, which getOldRssFeed can read back and deleteOldRssFeed
 * removes. Reads return an empty list rather than null when nothing is stored.
 */
package com.teltanor.rsswidget.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.teltanor.rsswidget.parser.RssFeed;
import com.teltanor.rsswidget.utils.AppLog;

import java.util.ArrayList;
import java.util.List;

public class RssStorage {
	
	private static final String TAG = RssStorage.class.getSimpleName();
	
	private final static transient String
		PREF_NAME = "prefRssListStorage";
	
	public static List<RssFeed> getRssFeed(Context context, int widgetId) {
		// For widget 7 the key is "Id_7", and its old-list counterpart is "Id_7_Old".
		String widgetIdKey = String.format("Id_%d", widgetId);
    	SharedPreferences prefRssList = context.getSharedPreferences(
    			PREF_NAME, Context.MODE_PRIVATE);
    	String strJsonRssList = prefRssList.getString(widgetIdKey, null);
    	if (strJsonRssList != null) {
    		AppLog.debug(TAG, String.format(
    				"Successfully retrieved stored feeds list from key %s",
    				widgetIdKey));
    		// The anonymous TypeToken subclass keeps the generic List<RssFeed> type, which erasure
    		// would otherwise lose, so Gson builds RssFeed elements.
    		return new Gson().fromJson(strJsonRssList,
    				new TypeToken<List<RssFeed>>(){}.getType());
    	} else {
    		AppLog.warn(TAG, String.format(
    				"Key %s does not contain any stored feeds list",
    				widgetIdKey));
    		return new ArrayList<RssFeed>();
    	}
	}
	
	public static void setRssFeed(Context context, int widgetId, List<RssFeed> lstEntity) {
		String widgetIdKey = String.format("Id_%d", widgetId);
		
		SharedPreferences prefRssList = context.getSharedPreferences(
    			PREF_NAME, Context.MODE_PRIVATE);
		
		Editor editRList = prefRssList.edit();
		
		// set rss feed list. if list is null or empty then remove the existing one
		boolean isSetOnlyAsRemoved = lstEntity == null || lstEntity.isEmpty();
		
		boolean isOldListSalvaged = false;
		
		if (!isSetOnlyAsRemoved) {
			String strJsonRssList = new Gson().toJson(
					lstEntity, new TypeToken<List<RssFeed>>(){}.getType());
			// A non-empty list replaces the stored JSON outright, and any existing _Old copy is
			// left as it was.
			editRList.putString(widgetIdKey, strJsonRssList);
		} else {
			// set existing list as old entity
			String strJsonRssList = prefRssList.getString(widgetIdKey, null);
			if (strJsonRssList != null) {
				// Overwrites any earlier salvaged list, so only the most recently cleared list can
				// be recovered. If nothing was stored, the previous _Old value stays as it is.
				editRList.putString(String.format("Id_%d_Old", widgetId), strJsonRssList);
				isOldListSalvaged = true;
			}			
			editRList.remove(widgetIdKey);
		}
		
		// The copy to _Old and the removal sit in one editor, so apply commits them together; it
		// writes to disk asynchronously.
		editRList.apply();
		
		AppLog.debug(TAG, String.format(
				"RssFeed list for Key %s %s successfully%s",
    				widgetIdKey, (isSetOnlyAsRemoved) ? "deleted" : "saved",
    						(isOldListSalvaged) ? " +++ together with existing list salvaged to old list container" : ""
				));
	}

	/*
	 * Following methods for retrieving deleted list of subscribed rss feeds.
	 * 
	 * Whenever a RssFeed list is deleted while a stored version exists,
	 * the stored one is moved to a separate key to make it available upon request.
	 * 
	 * get..: retrieve last time deleted RssFeed list
	 * delete..: delete old RssFeeds from key container
	 */
	
	public static List<RssFeed> getOldRssFeed(Context context, int widgetId) {
		// Same lookup as getRssFeed, but on the _Old key; an absent key gives an empty list.
		String widgetIdKey = String.format("Id_%d_Old", widgetId);
    	SharedPreferences prefOldRssList = context.getSharedPreferences(
    			PREF_NAME, Context.MODE_PRIVATE);
    	String strJsonRssList = prefOldRssList.getString(widgetIdKey, null);
    	if (strJsonRssList != null) {
    		AppLog.debug(TAG, String.format(
    				"Successfully retrieved last time deleted (old) stored feeds list from key %s",
    				widgetIdKey));

    		return new Gson().fromJson(strJsonRssList,
    				new TypeToken<List<RssFeed>>(){}.getType());
    	} else {
    		AppLog.warn(TAG, String.format(
    				"Key %s does not contain any old stored feeds list",
    				widgetIdKey));
    		return new ArrayList<RssFeed>();
    	}
	}
	
	/**
	 * Removes only the _Old key, and the current list under Id_<widgetId> is not affected.
	 */
	public static void deleteOldRssFeed(Context context, int widgetId) {	
		String widgetIdKey = String.format("Id_%d_Old", widgetId);
		SharedPreferences prefOldRssList = context.getSharedPreferences(
    			PREF_NAME, Context.MODE_PRIVATE);
		Editor editRList = prefOldRssList.edit();
		editRList.remove(widgetIdKey);
		editRList.apply();
		AppLog.debug(TAG, String.format(
				"Old RssFeed list with key (%s) deleted successfully",
    				widgetIdKey));
	}
	
}
