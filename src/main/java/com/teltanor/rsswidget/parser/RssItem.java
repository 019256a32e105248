package com.teltanor.rsswidget.parser;

import java.util.Date;

/**
 * One feed entry. The description keeps its HTML as text.
 */
public class RssItem {

	private String title = null;
	private String link = null;
	private String description = null;
	private Date pubDate = null;

	public String getTitle() {
		return title;
	}

	void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	void setDescription(String description) {
		this.description = description;
	}

	public Date getPubDate() {
		return pubDate;
	}

	void setPubDate(Date pubDate) {
		this.pubDate = pubDate;
	}
}
