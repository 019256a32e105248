/*
 * Stores a parsed feed for widget 1 through RssStorage and reads it back. The stored copy must
 * keep the channel title and the title, link, description and date of the first two items. Storing
 * null then leaves no current feed, while the old copy still holds both items until
 * deleteOldRssFeed removes it.
 */
package com.teltanor.rsswidget.core;

import static com.teltanor.rsswidget.WidgetHost.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltanor.rsswidget.parser.RssFeed;
import com.teltanor.rsswidget.parser.RssItem;
import com.teltanor.rsswidget.parser.RssReader;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssStorageTest {

    @Test
    public void storedFeedsComeBackWholeAndEmptyingKeepsAnOldCopy() throws Exception {
        RssFeed feed = RssReader.read(new FileInputStream("src/test/resources/feeds/news.xml"));
        RssStorage.setRssFeed(context(), 1, new ArrayList<>(List.of(feed)));

        RssFeed stored = RssStorage.getRssFeed(context(), 1).get(0);
        assertEquals("Local News", stored.getTitle());
        // Compares field by field, because the stored feed is a separate object read back from
        // storage.
        for (int i = 0; i < 2; i++) {
            RssItem item = feed.getRssItems().get(i), back = stored.getRssItems().get(i);
            assertEquals(item.getTitle(), back.getTitle());
            assertEquals(item.getLink(), back.getLink());
            assertEquals(item.getDescription(), back.getDescription());
            assertEquals(item.getPubDate(), back.getPubDate());
        }

        // Null clears the current feed, but the feed stored above survives as the old copy with
        // its two items.
        RssStorage.setRssFeed(context(), 1, null);
        assertTrue(RssStorage.getRssFeed(context(), 1).isEmpty());
        assertEquals(2, RssStorage.getOldRssFeed(context(), 1).get(0).getRssItems().size());
        RssStorage.deleteOldRssFeed(context(), 1);
        assertTrue(RssStorage.getOldRssFeed(context(), 1).isEmpty());
    }
}
