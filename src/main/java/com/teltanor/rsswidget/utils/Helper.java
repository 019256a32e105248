package com.teltanor.rsswidget.utils;

/**
 * Helpers for the feed URLs that users type.
 */
public class Helper {

	/**
	 * Trims the URL and puts "http://" before it when it names no scheme, e.g. "example.com/rss"
	 * becomes "http://example.com/rss".
	 */
	public static String getTidyUrl(String url) {
		String tidy = url.trim();
		return tidy.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? tidy : "http://" + tidy;
	}
}
