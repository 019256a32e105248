package com.teltanor.rsswidget.core;

public final class Constants {
	
	/**
	 * A description size at or above this value means no length limit. WidgetSetting also uses it
	 * as the default size.
	 */
	public static final int WIDGET_DESCRIPTION_NO_LIMIT_THRESHOLD = 20;
	
	/**
	 * View ids reuse framework android.R.id values, so one id appears in several layouts. For
	 * example, progress is used in both the widget and the loading row.
	 */
	public static class WidgetView {

		// when new feeds are downloading
    	public static int SYNCING_PROGRESS = android.R.id.progress;
    	// display when no feeds available i.e, empty ListView
    	public static int EMPTY_LIST = android.R.id.empty;
    	
    	// rss feed view
    	public static int PARENT = android.R.id.widget_frame;
    	// loads from rss feed ListView
        public static int LIST = android.R.id.list;
        // widget title
        public static int TITLE = android.R.id.title;
        // for refreshing feeds
        public static int REFRESH = android.R.id.button1;
        // setting activity launcher
        public static int EDIT = android.R.id.edit;
        // app icon
        public static int ICON = android.R.id.icon;
        // widget refresh date
        public static int DATE_REFRESHED = android.R.id.text1;


		// inner: rss feed item view
		public static class FeedItemView {
			// single rss feed view
			public static int PARENT = android.R.id.message;
			// rss feed title
        	public static int TITLE = android.R.id.title;
        	// rss feed description
        	public static int DESCRIPTION = android.R.id.text1;
        	// rss feed source/provider
        	public static int FEED_PROVDER = android.R.id.copyUrl;
        	// rss feed source/provider icon
        	public static int ICON = android.R.id.icon;
        	// rss feed date
            public static int DATE = android.R.id.text2;
		}

		// inner: rss feed item loading view
		public static class FeedItemLoadingView {
			// loading progress indicator
        	public static int PROGRESS = android.R.id.progress;
        	/**
        	 * Message text of the loading row.
        	 */
        	public static int MESSAGE = android.R.id.text1;
		}

    }


}
