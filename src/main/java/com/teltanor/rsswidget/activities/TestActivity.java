/*
 * Shows a one-line placeholder text view, then downloads and parses an RSS feed from a fixed URL
 * through RssReader. It logs the item count and every item title. The download body goes to the
 * base class's runOnNonUiThread helper together with a callback whose onDone does nothing, so no
 * feed result reaches the screen. A separate static helper fetches the raw response body of a URL
 * as a string with the Apache HTTP client.
 */
package com.teltanor.rsswidget.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.teltanor.rsswidget.BaseActivity;
import com.teltanor.rsswidget.parser.RssFeed;
import com.teltanor.rsswidget.parser.RssItem;
import com.teltanor.rsswidget.parser.RssReader;
import com.teltanor.rsswidget.utils.AppLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public final class TestActivity extends BaseActivity {

    private final String TAG = TestActivity.class.getSimpleName();

    TextView lblTest = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTag(TAG);
        super.onCreate(savedInstanceState);
        lblTest = new TextView(TestActivity.this);
        lblTest.setText("hej");
        setContentView(lblTest);
        toast("wazzzzzzzzzzzup");
        // Runs after setContentView, so lblTest already exists when getRss changes its text.
        getRss();
    }

    private void getRss() {
        lblTest.setText("rss downloaded");
        runOnNonUiThread(new Runnable() {
            @Override
            public void run() {
                AppLog.debug(TAG, "downloading rss");
                try {
                    URL url = new URL("http://www.alrakoba.net/rss-action-feed-m-news-id--feed-rss20.xml");
                    AppLog.verbose(TAG, "------------------------------------------------------------------");
                    RssFeed rssFeed = RssReader.read(url);
                    // log event
                    AppLog.error(TAG, "rss count: " + rssFeed.getRssItems().size());
                    AppLog.verbose(TAG, "------------------------------------------------------------------");
                    // iterating through feed entries
                    for (RssItem item: rssFeed.getRssItems()) {
                        AppLog.info(TAG, item.getTitle());
                    }
                } catch (Exception e) {
                    // Any failure, such as a malformed URL or a read error, only prints a stack
                    // trace, and nothing reaches the UI.
                    e.printStackTrace();
                }
            }
        }, new CallbackFromNonUiThread() {
            @Override
            public void onDone(long id) {
                // dummy method
            }
        });
    }

    /**
     * Returns the response body as a string, or null when an encoding, protocol or I/O error
     * occurs.
     */
    public static String getResponseFromUrl(String url) {
        String response = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            // UnsupportedEncodingException and ClientProtocolException are both subclasses of
            // IOException. Their catches must come before the IOException catch, or the code would
            // not compile.
            response = EntityUtils.toString(
                    httpClient.execute(new HttpGet(url)).getEntity());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // closes the connection and its socket, after the body is read or the request failed
            httpClient.getConnectionManager().shutdown();
        }
        return response;
    }

}
