package com.teltanor.rsswidget;

public final class R {
    public static final class array {
        public static final int listDateTimeFormat_keys = 0x7f010000;
        public static final int listDateTimeFormat_values = 0x7f010001;
        public static final int listFeedSortOrder_keys = 0x7f010002;
        public static final int listFeedStyle_keys = 0x7f010003;
        public static final int listRefreshInterval_keys = 0x7f010004;
        public static final int listRefreshInterval_values = 0x7f010005;
    }
    public static final class color {
        public static final int aqua = 0x7f020000;
        public static final int black = 0x7f020001;
        public static final int blue = 0x7f020002;
        public static final int blue_dark = 0x7f020003;
        public static final int date_and_source = 0x7f020004;
        public static final int feed_description = 0x7f020005;
        public static final int feed_title = 0x7f020006;
        public static final int fuchsia = 0x7f020007;
        public static final int green = 0x7f020008;
        public static final int green_dark = 0x7f020009;
        public static final int green_light = 0x7f02000a;
        public static final int grey = 0x7f02000b;
        public static final int grey_dark = 0x7f02000c;
        public static final int grey_light = 0x7f02000d;
        public static final int lime = 0x7f02000e;
        public static final int maroon = 0x7f02000f;
        public static final int navy = 0x7f020010;
        public static final int olive = 0x7f020011;
        public static final int orange_dark = 0x7f020012;
        public static final int orange_light = 0x7f020013;
        public static final int orange_red = 0x7f020014;
        public static final int purple = 0x7f020015;
        public static final int red = 0x7f020016;
        public static final int silver = 0x7f020017;
        public static final int teal = 0x7f020018;
        public static final int transparent = 0x7f020019;
        public static final int white = 0x7f02001a;
        public static final int widget_background = 0x7f02001b;
        public static final int yellow = 0x7f02001c;
    }
    public static final class dimen {
        public static final int activity_horizontal_margin = 0x7f030000;
        public static final int activity_vertical_margin = 0x7f030001;
    }
    public static final class drawable {
        public static final int drw_header = 0x7f040000;
        public static final int drw_widget_bg = 0x7f040001;
        public static final int ic_action_refresh = 0x7f040002;
        public static final int ic_action_settings = 0x7f040003;
        public static final int ic_launcher = 0x7f040004;
        public static final int ic_loop = 0x7f040005;
        public static final int img_rss_preview = 0x7f040006;
    }
    public static final class id {
        public static final int action_settings = 0x7f050000;
        public static final int btnAddMore = 0x7f050001;
        public static final int chkShowThumbnail = 0x7f050002;
        public static final int itmAbout = 0x7f050003;
        public static final int lblDescValue = 0x7f050004;
        public static final int mnuAbout = 0x7f050005;
        public static final int pliURL = 0x7f050006;
        public static final int seekBarPrefBarContainer = 0x7f050007;
        public static final int seekBarPrefUnitsLeft = 0x7f050008;
        public static final int seekBarPrefUnitsRight = 0x7f050009;
        public static final int seekBarPrefValue = 0x7f05000a;
        public static final int skbDesc = 0x7f05000b;
        public static final int skbFontDesc = 0x7f05000c;
        public static final int skbFontTitle = 0x7f05000d;
        public static final int spnFeedSortOrder = 0x7f05000e;
        public static final int spnFeedStyle = 0x7f05000f;
        public static final int spnRefreshInterval = 0x7f050010;
        public static final int tblUrlItems = 0x7f050011;
        public static final int txtName = 0x7f050012;
        public static final int txtURL = 0x7f050013;
    }
    public static final class layout {
        public static final int activity_main = 0x7f060000;
        public static final int diag_font_size_customization = 0x7f060001;
        public static final int diag_url_handling = 0x7f060002;
        public static final int layout_list_item_1 = 0x7f060003;
        public static final int layout_list_item_2 = 0x7f060004;
        public static final int layout_preference_seekbar = 0x7f060005;
        public static final int layout_widget = 0x7f060006;
        public static final int layout_widget_loading = 0x7f060007;
    }
    public static final class menu {
        public static final int main = 0x7f070000;
    }
    public static final class string {
        public static final int action_settings = 0x7f080000;
        public static final int app_name = 0x7f080001;
        public static final int backup_deleted_success = 0x7f080002;
        public static final int backup_invalid_name = 0x7f080003;
        public static final int backup_not_available = 0x7f080004;
        public static final int backup_restored_success = 0x7f080005;
        public static final int backup_save_fail = 0x7f080006;
        public static final int backup_save_success = 0x7f080007;
        public static final int error_external_storage_not_found = 0x7f080008;
        public static final int lblChars = 0x7f080009;
        public static final int lblHidden = 0x7f08000a;
        public static final int lblLastUpdated = 0x7f08000b;
        public static final int lblListEmptyMessage = 0x7f08000c;
        public static final int lblLoading = 0x7f08000d;
        public static final int lblMaximum = 0x7f08000e;
        public static final int lblMyOtherApps = 0x7f08000f;
        public static final int lblRequired = 0x7f080010;
        public static final int lblSave = 0x7f080011;
        public static final int lblUpdating = 0x7f080012;
        public static final int txtUrlAddMessage = 0x7f080013;
        public static final int txtUrlHint = 0x7f080014;
    }
    public static final class style {
        public static final int AppBaseTheme = 0x7f090000;
        public static final int AppTheme = 0x7f090001;
        public static final int divider = 0x7f090002;
        public static final int lblFeedDescription = 0x7f090003;
        public static final int lblFeedTitle = 0x7f090004;
        public static final int lblLarge = 0x7f090005;
        public static final int lblMedium = 0x7f090006;
        public static final int lblSmall = 0x7f090007;
    }
    public static final class xml {
        public static final int rss_widget_info = 0x7f0a0000;
        public static final int widget_config_activity = 0x7f0a0001;
    }
}
