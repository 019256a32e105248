/*
 * Routes log calls to android.util.Log. Each public method passes a priority constant, the tag,
 * the message and an optional throwable to Insert, which picks the matching Log method.
 */
package com.teltanor.rsswidget.utils;

import android.util.Log;

public class AppLog {
	/**
	 * Tag used when a caller passes a null or blank tag.
	 */
	private final static String App_Name = "RSS Widget";
	public static void debug(String tag, String message){
		Insert(Log.DEBUG, tag, message, null);
	}
	public static void debug(String tag, String message, Throwable throwable){
		Insert(Log.DEBUG, tag, message, throwable);
	}
	public static void error(String tag, String message){
		Insert(Log.ERROR, tag, message, null);
	}
	public static void error(String tag, String message, Throwable throwable){
		Insert(Log.ERROR, tag, message, throwable);
	}
	public static void verbose(String tag, String message){
		Insert(Log.VERBOSE, tag, message, null);
	}
	public static void verbose(String tag, String message, Throwable throwable){
		Insert(Log.VERBOSE, tag, message, throwable);
	}
	public static void warn(String tag, String message){
		Insert(Log.WARN, tag, message, null);
	}
	public static void warn(String tag, String message, Throwable throwable){
		Insert(Log.WARN, tag, message, throwable);
	}
	public static void info(String tag, String message){
		Insert(Log.INFO, tag, message, null);
	}
	public static void info(String tag, String message, Throwable throwable){
		Insert(Log.INFO, tag, message, throwable);
	}
	/**
	 * The throwable overloads of Log are used only for a non-null throwable. ERROR, WARN, DEBUG
	 * and VERBOSE map to e, w, d and v, and any other priority, INFO included, goes to Log.i.
	 */
	private static void Insert(int priority,String tag, String message, Throwable throwable){
		// Trimming first means a whitespace-only tag such as "  " is also replaced by the app
		// name.
		if(tag==null || tag.trim().length() < 1)
			tag = App_Name;
		switch (priority) {
		case Log.ERROR:
			if(throwable == null)
				Log.e(tag, message);
			else
				Log.e(tag, message, throwable);
			break;
		case Log.WARN:
			if(throwable == null)
				Log.w(tag, message);
			else
				Log.w(tag, message, throwable);
			break;
		case Log.DEBUG:
			if(throwable == null)
				Log.d(tag, message);
			else
				Log.d(tag, message, throwable);
			break;
		case Log.VERBOSE:
			if(throwable == null)
				Log.v(tag, message);
			else
				Log.v(tag, message, throwable);
			break;
		default:
			if(throwable == null)
				Log.i(tag, message);
			else
				Log.i(tag, message, throwable);
			break;
		}
	}
}
