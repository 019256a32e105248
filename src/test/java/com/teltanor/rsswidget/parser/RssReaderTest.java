/*
 * Tests RssReader on feeds served over HTTP by a local FeedServer, read from files under
 * src/test/resources/feeds, and built in memory from bytes. Each test checks the parsed channel
 * title and item fields. The charset test reads one feed whose encoding comes from its XML
 * declaration and one marked by a byte order mark; both must decode to the right non-ASCII text.
 * The last test shows that a channel title placed after the items is still the feed's title, and
 * that a date which is not RFC 822 gives null rather than an error.
 */
package com.teltanor.rsswidget.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.teltanor.rsswidget.FeedServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {

    @Test
    public void readsUtf8FeedOverHttp() throws Exception {
        try (FeedServer server = new FeedServer()) {
            RssFeed feed = RssReader.read(new URL(server.url("news.xml")));
            assertEquals("Local News", feed.getTitle());
            assertEquals(2, feed.getRssItems().size());
            RssItem item = feed.getRssItems().get(1);
            assertEquals("Market day moves", item.getTitle());
            assertEquals(server.url("market.html"), item.getLink());
            // Markup inside the description stays as text, and the UTF-8 é decodes as one
            // character.
            assertEquals("<b>Saturday</b> market moves to the square by the café.", item.getDescription());
            // The date is compared as epoch milliseconds, so the check does not depend on the time
            // zone.
            assertEquals(1797409800000L, item.getPubDate().getTime());
        }
    }

    @Test
    public void detectsTheCharsetFromTheDeclarationOrTheByteOrderMark() throws Exception {
        try (FeedServer server = new FeedServer()) {
            RssFeed latin = RssReader.read(new URL(server.url("latin1.xml")));
            // Escapes pin the expected characters exactly, whatever encoding this source file is
            // saved in.
            assertEquals("R\u00e9gion", latin.getTitle());
            assertEquals("Caf\u00e9 \u00e0 la carte", latin.getRssItems().get(0).getTitle());
            assertEquals("No\u00ebl arrive.", latin.getRssItems().get(0).getDescription());
            RssFeed bom = RssReader.read(new URL(server.url("bom.xml")));
            assertEquals("Gr\u00fc\u00dfe", bom.getTitle());
            assertEquals("Na\u00efve start", bom.getRssItems().get(0).getTitle());
        }
    }

    @Test
    public void keepsTheChannelTitleAndSkipsDatesThatAreNotRfc822() throws Exception {
        RssFeed sport = RssReader.read(new FileInputStream("src/test/resources/feeds/sport.xml"));
        assertEquals("Local Sport", sport.getTitle());
        assertEquals("Cup final tonight", sport.getRssItems().get(0).getTitle());
        assertEquals(1797354000000L, sport.getRssItems().get(0).getPubDate().getTime());

        // The channel title comes after an item that has its own title, so the reader must not
        // take the item's title as the channel's. The bytes are pure ASCII.
        RssFeed odd = RssReader.read(new ByteArrayInputStream(("<rss><channel><item><title>Item</title>"
                + "<pubDate>yesterday</pubDate></item><title>Channel</title></channel></rss>").getBytes(StandardCharsets.US_ASCII)));
        assertEquals("Channel", odd.getTitle());
        assertEquals("Item", odd.getRssItems().get(0).getTitle());
        // "yesterday" cannot be parsed as an RFC 822 date, so the item keeps a null date and the
        // item itself is still read.
        assertNull(odd.getRssItems().get(0).getPubDate());
    }
}
