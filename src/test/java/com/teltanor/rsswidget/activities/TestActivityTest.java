/*
 * Robolectric tests for TestActivity. The first test builds the activity through its full
 * lifecycle and checks its label and toast. It then hands runOnNonUiThread a task and a callback
 * and waits for both by polling the main looper, then counts the activity's log lines to see that
 * its own feed read also finished. The second test calls getResponseFromUrl against a local
 * FeedServer and against a host that cannot resolve. The logged helper is the only signal the test
 * has that the activity's background work is done.
 */
package com.teltanor.rsswidget.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.teltanor.rsswidget.FeedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    /**
     * Counts entries under the "TestActivity" log tag whose message starts with text, so a prefix
     * such as "Work done" matches however the line goes on.
     */
    private static long logged(String text) {
        return ShadowLog.getLogsForTag("TestActivity").stream().filter(item -> item.msg.startsWith(text)).count();
    }

    @Test
    public void showsItsLabelAndToastAndReadsItsFeedOffTheUiThread() throws Exception {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        assertEquals("rss downloaded", activity.lblTest.getText().toString());
        assertEquals("wazzzzzzzzzzzup", ShadowToast.getTextOfLatestToast());

        // ids[0] gets the id of the thread that ran the task and ids[1] the id handed to the
        // callback. An array lets the lambdas write them, and 0 means not yet set.
        final long[] ids = {0, 0};
        activity.runOnNonUiThread(() -> ids[0] = Thread.currentThread().getId(), id -> ids[1] = id);
        // Waits at most 500 rounds of 10 ms, about five seconds. Idling the main looper lets
        // anything queued on it run, such as the callback if it is posted there.
        for (int i = 0; i < 500 && ids[1] == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The task ran on a thread other than the test thread, and the callback was told that same
        // thread's id.
        assertNotEquals(Thread.currentThread().getId(), ids[0]);
        assertEquals(ids[0], ids[1]);
        // its own read ran off the UI thread too; the host that it names resolves to nothing here
        for (int i = 0; i < 500 && logged("Work done") < 2; i++) {
            Thread.sleep(10);
        }
        // Two "Work done" lines: one for the task above and one for the activity's own read.
        assertEquals(2, logged("Work done"));
        assertEquals(1, logged("downloading rss"));
        assertEquals(0, logged("rss count"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void getResponseFromUrlGivesTheBodyOrNull() throws Exception {
        try (FeedServer server = new FeedServer()) {
            assertTrue(TestActivity.getResponseFromUrl(server.url("news.xml")).contains("<title>Local News</title>"));
        }
        // The .invalid top-level domain is reserved and never resolves, so this asserts that a
        // failed request returns null rather than throwing.
        assertNull(TestActivity.getResponseFromUrl("http://feeds.invalid/rss.xml"));
    }
}
