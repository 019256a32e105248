/*
 * Builds the scrolling list of an RSS home-screen widget. onGetViewFactory reads the widget id
 * from the service intent and hands it to a new RssListAdapterFactory. In that factory,
 * onDataSetChanged reloads the widget's settings and stored feeds. It downloads feeds only when
 * none are stored and the network rules allow it, and falls back to an older stored list when
 * nothing was downloaded. It then flattens every item into lstData and sorts that list. getViewAt
 * renders rows from lstData using the WidgetSetting and date format that onDataSetChanged set, so
 * it depends on onDataSetChanged having run first. setWidgetViewSyncProgress is called at the
 * start and end of each refresh to swap the refresh button for a progress indicator.
 */
package com.teltanor.rsswidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.teltanor.rsswidget.core.Constants;
import com.teltanor.rsswidget.core.RssStorage;
import com.teltanor.rsswidget.core.WidgetSetting;
import com.teltanor.rsswidget.parser.RssFeed;
import com.teltanor.rsswidget.parser.RssItem;
import com.teltanor.rsswidget.parser.RssReader;
import com.teltanor.rsswidget.utils.AppLog;
import com.teltanor.rsswidget.utils.Catalyst;
import com.teltanor.rsswidget.utils.Helper;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * LIST service provider for AppWidget. This class takes the RSS feeds as per
 * WidgetSettings (from storage, or freshly downloaded when none are stored)
 * and then fits the relevant information into AppWidget's LIST.
 */
public final class RSSListDataService extends RemoteViewsService {

    private static final String TAG = "RSSListDataService";

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        // Bundle.getInt returns 0 when the key is absent, so an intent without the widget id
        // yields a factory for id 0.
        int widgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
        // The factory keeps the application context, which lives longer than this service
        // instance.
        return new RssListAdapterFactory(getApplicationContext(), widgetId);
    }

    /**
     * Pairs an RssItem with the RssFeed it belongs to.
     */
    private class DataObject {
        private final RssItem item;
        /**
         * Null when the widget has only one feed (see onDataSetChanged). getViewAt then hides the
         * provider name, and the feed-order sort treats the item as index 0.
         */
        private final RssFeed feed;

        DataObject(RssItem item, RssFeed feed) {
            this.item = item;
            this.feed = feed;
        }

        public RssItem getRssItem() {
            return item;
        }

        public RssFeed getRssFeed() {
            return feed;
        }
    }

    private class RssListAdapterFactory implements RemoteViewsFactory {
        /**
         * Both stay null until onDataSetChanged runs, and getViewAt dereferences both without a
         * check.
         */
        private WidgetSetting ws = null;
        private SimpleDateFormat dateFormat = null;

        private final Context context;
        private final int widgetId;
        private final MyApplication app;
        /**
         * Flattened items of all feeds, rebuilt on each refresh that finds feeds; getCount and
         * getViewAt read it by position.
         */
        private final List<DataObject> lstData;
        private final RemoteViews rvLoading;

        private RssListAdapterFactory(Context context, int widgetId) {
            this.context = context;
            this.widgetId = widgetId;
            this.app = (MyApplication) context.getApplicationContext();
            this.lstData = new ArrayList<>();
            this.rvLoading = new RemoteViews(context.getPackageName(), R.layout.layout_widget_loading);
            // The bar is indeterminate, so the max and progress values of 0 have no effect; this
            // one view is returned for every placeholder row.
            this.rvLoading.setProgressBar(Constants.WidgetView.FeedItemLoadingView.PROGRESS, 0, 0, true);
        }

        @Override
        public void onCreate() {
            AppLog.verbose(TAG, "Created RssListAdapterFactory for widget: "+widgetId);
        }

        @Override
        public int getCount() {
            // Zero before the first refresh; it keeps the previous size when a refresh finds no
            // feeds, because lstData is cleared only when feeds exist.
            return lstData.size();
        }

        @Override
        public RemoteViews getLoadingView() {
            return rvLoading;
        }

        @Override
        public void onDataSetChanged() {
            AppLog.verbose(TAG, "RssListAdapterFactory's dataset changed for widget: "+widgetId);
            // Shown before any storage or network work; the matching call with false is the last
            // statement of this method.
            setWidgetViewSyncProgress(true);
            boolean fetchReady = false;
            boolean rssDownloaded = false;
            // Settings are re-read on every refresh, so changes saved from configuration apply to
            // the next list build.
            ws = WidgetSetting.getWidgetSetting(context, widgetId);
            List<RssFeed> lstFeeds = RssStorage.getRssFeed(context, widgetId);
            // The pattern is chosen from the resource array by the stored index; an index outside
            // the array throws here, before any download.
            dateFormat = new SimpleDateFormat(context
                                  .getResources()
                                  .getStringArray(R.array.listDateTimeFormat_values)
                                  [ws.getDateTimeFormatIndex()]);

            //Download RSS feed only if the list is empty
            if (lstFeeds.isEmpty()) {

                //If widget is set to update via wifi only
                if (ws.isUpdateWiFiOnly()) {
                    // In Wi-Fi-only mode the roaming setting is never consulted; only the Wi-Fi
                    // check decides.
                    if (app.isWiFiConnected()) {
                        fetchReady = true;
                    } else {
                        AppLog.warn(TAG, "Downloading new RSS Feeds is ignored because downlaoding over wifi-only is enforced and there's no WiFi connection detected");
                    }
                } else {
                    //If widgets is just set to update via ANY device connection
                    if (app.isRoaming() && !ws.isAllowRoaming()) {
                        // In any-connection mode the download is blocked only when the device is
                        // roaming and roaming is disallowed.
                        AppLog.warn(TAG, "Downloading new RSS Feeds is ignored because device is in roaming mode and downloading when roaming is disabled");
                    } else {
                        fetchReady = true;
                    }
                }

                if (fetchReady) {
                    // URLs are fetched one after another, and a failure only skips that URL.
                    // rssDownloaded turns true if at least one fetch succeeds: with three URLs
                    // where the second fails, two feeds are stored.
                    for (WidgetSetting.UrlEntity e : ws.getUrlEntity()) {
                        try {
                            String url = Helper.getTidyUrl(e.getURL());
                            AppLog.debug(TAG, String.format("Fetching RSS feed from URL (%s)", url));
                            RssFeed rf = RssReader.read(new URL(url));
                            lstFeeds.add(rf);
                            rssDownloaded = true;
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }

                //If the download failed then take old feed in order to continue showing data
                if (rssDownloaded) {
                    // Only freshly downloaded feeds are written back as the current feed list.
                    RssStorage.setRssFeed(context, widgetId, lstFeeds);
                } else {
                    // Reached when downloading was blocked or every URL failed. The old list is
                    // shown but not written back as the current list.
                    List<RssFeed> lstOldFeeds = RssStorage.getOldRssFeed(context, widgetId);

                    if (!lstOldFeeds.isEmpty()) {
                        AppLog.debug(TAG, String.format("Retreived Old RssFeed list (size: %d) and using as default list since downloading of new list seemed to fail.", lstOldFeeds.size()));
                        lstFeeds.addAll(lstOldFeeds);
                    }
                }
            }

            // With no feeds, lstData is left untouched, so the widget keeps showing the rows it
            // already had.
            if (!lstFeeds.isEmpty()) {
                AppLog.info(TAG, String.format("Available RSS Feeds for widget(%d): %d", widgetId, lstFeeds.size()));
                lstData.clear();
                
                //Create a collection of all items from the available RSS feeds.
                for (RssFeed rf : lstFeeds) {
                    AppLog.verbose(TAG, String.format("Available RSS Items in (%s): %d", rf.getTitle(), rf.getRssItems().size()));

                    for (RssItem ri : rf.getRssItems()) {
                        // The feed reference is kept only when two or more feeds exist; with a
                        // single feed the provider name is redundant, so null is stored.
                        lstData.add(new DataObject(ri, lstFeeds.size() < 2 ? null : rf));
                    }
                }

                //Sort the above collection in descending order of the RssItems' publish date
                Collections.sort(lstData, new Comparator<DataObject>() {
                    @Override
                    public int compare(DataObject lData, DataObject rData) {
                        // A missing item or publish date counts as 0, so undated items sort last.
                        // For dates 100 and 200 the comparator returns 1 for (100, 200), which
                        // puts 200 first and gives newest-first order.
                        long lDate = lData.getRssItem() != null && lData.getRssItem().getPubDate() != null ? lData.getRssItem().getPubDate().getTime() : 0;
                        long rDate = rData.getRssItem() != null && rData.getRssItem().getPubDate() != null ? rData.getRssItem().getPubDate().getTime() : 0;
                        return lDate < rDate
                                ? 1
                                : lDate == rDate ? 0 : -1;
                    }
                });

                //Sort the above collection as per user-defined order of RSS Feeds
                if (ws.getFeedSortOrderIndex() != 0) {
                    // Collections.sort is stable, so this second pass groups items by their feed's
                    // position in lstFeeds while keeping the newest-first order inside each group.
                    // Items with a null feed count as position 0, together with the first feed.
                    Collections.sort(lstData, new Comparator<DataObject> () {
                        @Override
                        public int compare(DataObject lData, DataObject rData) {
                            int lOrderIdx = lData.getRssFeed() != null ? lstFeeds.indexOf(lData.getRssFeed()) : 0;
                            int rOrderIdx = rData.getRssFeed() != null ? lstFeeds.indexOf(rData.getRssFeed()) : 0;
                            return lOrderIdx > rOrderIdx
                                    ? 1
                                    : lOrderIdx == rOrderIdx ? 0 : -1;
                        }
                    });
                }

                // A fresh RemoteViews holding only the changes below; the partial update leaves
                // the rest of the widget as it was last posted.
                RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.layout_widget);

                //Show the LIST from top after new RSS data has been downloaded
                if (rssDownloaded) {
                    // Scroll reset, timestamp and sound all happen only after a real download;
                    // stored or fallback data keeps the current scroll position and refresh time.
                    rv.setScrollPosition(Constants.WidgetView.LIST, 0);
                }

                //Show refresh-time
                if (rssDownloaded) {
                    rv.setTextViewText(Constants.WidgetView.DATE_REFRESHED,
                                        context.getString(R.string.lblLastUpdated, dateFormat.format(new Date())));
                }

                //Play audio notification if new RSS data has been downloaded and user has configured a sound to be played at that time
                if (rssDownloaded) {
                    final Uri uriRefreshTone = ws.getRefreshAudioNotification();

                    if (uriRefreshTone != null) {
                        // Playback runs on its own thread, so onDataSetChanged returns without
                        // waiting for the tone to finish.
                        Thread threadPlayer = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                MediaPlayer mp = null;
                                try {
                                    AppLog.debug(TAG, "Preparing to play notification sound");
                                    mp = new MediaPlayer();
                                    mp.setDataSource(context, uriRefreshTone);
                                    mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                                    mp.prepare();

                                    // A duration of 0 or less skips playback, but the player is
                                    // still released below.
                                    if (mp.getDuration() > 0) {
                                        AppLog.debug(TAG, String.format("Playing widget refresh-notification sound (%s) of duration (%d ms) for widgetId (%d)", uriRefreshTone.getPath(), mp.getDuration(), widgetId));
                                        mp.start();

                                        try {
                                            // The thread sleeps for the tone's length so that
                                            // release() comes after playback ends; an interruption
                                            // leads to an early release, which stops the sound.
                                            Thread.sleep(mp.getDuration());
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    mp.release();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    // a tone that cannot be opened or played still frees the player
                                    if (mp != null) {
                                        mp.release();
                                    }
                                }
                            }
                        }, "threadWidgetRefreshNotif");
                        threadPlayer.start();
                    } //end if
                }

                //Post the updated RemoteViews to AppWidgetManager
                AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, rv);
            } else {
                AppLog.warn(TAG, "No feed data available to show in widget. Hence, stick to old data at the moment.");
            }
            // Runs whether or not feeds were found, restoring the refresh button.
            setWidgetViewSyncProgress(false);
        }

        @Override
        public RemoteViews getViewAt(int position) {
            // Positions index lstData in the sorted order produced by onDataSetChanged.
            DataObject dataObject = lstData.get(position);

            // Style index 0 selects the first row layout and any other value the second; this is
            // why getViewTypeCount returns 2.
            RemoteViews rv = new RemoteViews(context.getPackageName(), ws.getFeedStyleIndex() == 0 ? R.layout.layout_list_item_1 : R.layout.layout_list_item_2);
            // Icon and description start hidden and are shown only when there is content for them.
            // Date and provider start visible and are hidden only when filling them fails.
            rv.setViewVisibility(Constants.WidgetView.FeedItemView.ICON, View.GONE);
            rv.setViewVisibility(Constants.WidgetView.FeedItemView.DESCRIPTION, View.GONE);
            rv.setViewVisibility(Constants.WidgetView.FeedItemView.DATE, View.VISIBLE);
            rv.setViewVisibility(Constants.WidgetView.FeedItemView.FEED_PROVDER, View.VISIBLE);

            //Thumbnail(s) (if any)
            List<String> lstImgUrls = new ArrayList<>(1);

            //RssItem's title
            try {
                // Html.fromHtml turns the title's markup into styled text; any exception here
                // leaves "-" as the title.
                rv.setTextViewText(Constants.WidgetView.FeedItemView.TITLE, Html.fromHtml(dataObject.getRssItem().getTitle()));
                rv.setFloat(Constants.WidgetView.FeedItemView.TITLE, "setTextSize", ws.getTitleTextSize());
            } catch (Exception e) {
                AppLog.warn(TAG, "Problem in setting Title, hence setting to \"-\"", e);
                rv.setTextViewText(Constants.WidgetView.FeedItemView.TITLE, "-");
            }

            try {
                // The cast assumes fromHtml returns a SpannableStringBuilder. If any step throws,
                // the description stays hidden and no image URLs are collected, so no thumbnail is
                // shown either.
                SpannableStringBuilder rssText = (SpannableStringBuilder) Html.fromHtml(dataObject.getRssItem().getDescription());
                Object[] imgSpans = rssText.getSpans(0, rssText.length(), Object.class);

                //Extract only image tag(s) from description
                for (Object span: imgSpans) {
                    if (span instanceof ImageSpan) {
                        ImageSpan imgTag = (ImageSpan) span;
                        // Each image span's text is removed from the description, so no
                        // placeholder character remains, while its source URL is kept for the
                        // thumbnail.
                        rssText.replace(rssText.getSpanStart(imgTag), rssText.getSpanEnd(imgTag), "");
                        lstImgUrls.add(imgTag.getSource());
                    }
                }

                //Display the description
                if (ws.getDescriptionSize() != 0) { //A 0-value means NO DESCRIPTION
                    String rssDesc = rssText.toString().trim();

                    // Below the threshold each size step allows 50 characters: size 2 keeps the
                    // first 100 characters and appends " ...". At or above the threshold the text
                    // is not cut.
                    if (ws.getDescriptionSize() < Constants.WIDGET_DESCRIPTION_NO_LIMIT_THRESHOLD) {
                        if (rssDesc.length() > (ws.getDescriptionSize() * 50)) {
                            rssDesc = rssDesc.substring(0, ws.getDescriptionSize() * 50) + " ...";
                        }
                    }

                    rv.setTextViewText(Constants.WidgetView.FeedItemView.DESCRIPTION, rssDesc);
                    // Text that is empty once the images are removed hides the view instead of
                    // showing a blank line.
                    rv.setViewVisibility(Constants.WidgetView.FeedItemView.DESCRIPTION, rssDesc.length() > 0 ? View.VISIBLE : View.GONE);
                    rv.setFloat(Constants.WidgetView.FeedItemView.DESCRIPTION, "setTextSize", ws.getDescriptionTextSize());
                }
            } catch (Exception e) {
                AppLog.warn(TAG, "Problem in processing Description, hence hiding it together with image (if available)", e);
            }

            // lstImgUrls is empty when the description had no images or failed before any
            // ImageSpan was found.
            if (ws.isThumbnailAllowed() && !lstImgUrls.isEmpty()) {
                //Add first downloadable image as widget's thumbnail
                for (String imgUrl : lstImgUrls) {
                    // URLs are tried in order, and the loop stops at the first one that yields a
                    // bitmap, so later images are never loaded.
                    Bitmap bmp = getRssBitmap(imgUrl);

                    if (bmp != null) {
                        rv.setViewVisibility(Constants.WidgetView.FeedItemView.ICON, View.VISIBLE);
                        rv.setImageViewBitmap(Constants.WidgetView.FeedItemView.ICON, bmp);
                        break;
                    }
                }
            }

            //RssItem's pubDate
            try {
                // A null publish date makes format throw, which hides the date view.
                rv.setTextViewText(Constants.WidgetView.FeedItemView.DATE, dateFormat.format(dataObject.getRssItem().getPubDate()));
            } catch (Exception e) {
                rv.setViewVisibility(Constants.WidgetView.FeedItemView.DATE, View.GONE);
            }

            //RssFeed's provider's name
            try {
                // A null feed, as in single-feed widgets, throws here and hides the provider view.
                rv.setTextViewText(Constants.WidgetView.FeedItemView.FEED_PROVDER, dataObject.getRssFeed().getTitle());
            } catch (Exception e) {
                rv.setViewVisibility(Constants.WidgetView.FeedItemView.FEED_PROVDER, View.GONE);
            }

            //Set click-intent for item
            Intent intent = new Intent();
            // This fill-in supplies only the link; the widget provider's pending-intent template
            // for the LIST contributes the action and the widget id.
            intent.putExtra(RSSWidgetProvider.EXTRA_SELECTED_RSS_ITEM, dataObject.getRssItem().getLink());
            rv.setOnClickFillInIntent(Constants.WidgetView.FeedItemView.PARENT, intent);
            return rv;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two row layouts chosen in getViewAt.
            return 2;
        }

        @Override
        public long getItemId(int position) {
            // The id is the row position, so after a re-sort the same id can refer to a different
            // item.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onDestroy() {
            AppLog.verbose(TAG, "Destroyed RssListAdapterFactory for widget: "+widgetId);
        }

        /**
         * Loads the image and scales it to a 75dp wide thumbnail.
         * @param imgUrl image's URL
         * @return the scaled bitmap, or null if the image could not be loaded
         */
        private Bitmap getRssBitmap(String imgUrl) {
            Bitmap bmp = null;

            try {
                // A null result or any exception leaves bmp null, which tells getViewAt to try the
                // next URL.
                Bitmap bmpOrig = app.getImageLoader().loadImageSync(imgUrl);

                if (bmpOrig != null) {
                    //Scale to a fixed width while keeping the aspect ratio
                    int scaledWidthPx = Catalyst.convertDpToPixel(context, 75f);
                    // The scale keeps the aspect ratio: if the target is 150 px, a 300x200 image
                    // gives a proportion of 0.5 and a 150x100 thumbnail.
                    float scaledProportion = (float) scaledWidthPx / bmpOrig.getWidth();
                    int scaledHeightPx = Math.round(bmpOrig.getHeight() * scaledProportion);

                    bmp = Bitmap.createScaledBitmap(bmpOrig, scaledWidthPx, scaledHeightPx, true);
                    // An image already at the target size comes back as the same object, which
                    // must not be recycled.
                    if (bmp != bmpOrig) {
                        // Only the scaled copy is returned, so the original's pixel memory is
                        // freed at once.
                        bmpOrig.recycle();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bmp;
        }

        /**
         * Initialise/Terminate the "Syncing" progress indicator on
         * widget.
         * @param isSyncing true to show the progress instead of the refresh button
         */
        private void setWidgetViewSyncProgress(boolean isSyncing) {
            // Only these two visibilities are set, so the partial update changes nothing else in
            // the widget.
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.layout_widget);
            // The refresh button and the progress indicator are always set to opposite
            // visibilities, so exactly one of them is shown.
            rv.setViewVisibility(Constants.WidgetView.REFRESH, isSyncing ? View.GONE : View.VISIBLE);
            rv.setViewVisibility(Constants.WidgetView.SYNCING_PROGRESS, isSyncing ? View.VISIBLE : View.GONE);
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(widgetId, rv);
        }
    } //END of RssListAdapterFactory class
} //END of RSSListDataService class
