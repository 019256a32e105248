package com.teltanor.rsswidget.parser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds an RssFeed from an RSS 2.0 document. Text met outside an item belongs
 * to the channel, of which only the first title is kept (an image's title comes later).
 */
public class RssHandler extends DefaultHandler {

	// RFC 822 date as RSS 2.0 writes it, e.g. "Tue, 10 Jun 2003 04:00:00 GMT"
	private final SimpleDateFormat RFC822 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss Z", Locale.US);

	private final RssFeed feed = new RssFeed();
	private RssItem item = null;
	private final StringBuilder text = new StringBuilder();

	public RssFeed getResult() {
		return feed;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if ("item".equals(qName)) {
			item = new RssItem();
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String value = text.toString().trim();
		text.setLength(0);
		if (item == null) {
			if ("title".equals(qName) && feed.getTitle() == null) {
				feed.setTitle(value);
			}
		} else if ("item".equals(qName)) {
			feed.getRssItems().add(item);
			item = null;
		} else if ("title".equals(qName)) {
			item.setTitle(value);
		} else if ("link".equals(qName)) {
			item.setLink(value);
		} else if ("description".equals(qName)) {
			item.setDescription(value);
		} else if ("pubDate".equals(qName)) {
			try {
				item.setPubDate(RFC822.parse(value));
			} catch (ParseException e) {
				item.setPubDate(null);
			}
		}
	}
}
