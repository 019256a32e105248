package com.teltanor.rsswidget.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * One downloaded feed: the channel's title and its items in document order.
 */
public class RssFeed {

	private String title = null;
	private final List<RssItem> lstRssItems = new ArrayList<RssItem>();

	public String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	public List<RssItem> getRssItems() {
		return lstRssItems;
	}
}
