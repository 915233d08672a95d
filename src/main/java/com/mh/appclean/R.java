package com.mh.appclean;

public final class R {

    public static final class attr {
        public static final int layoutManager = 0x7f010000;
        public static final int reverseLayout = 0x7f010002;
        public static final int spanCount = 0x7f010001;
        public static final int stackFromEnd = 0x7f010003;
    }

    public static final class color {
        public static final int ControlWrite = 0x7f070000;
        public static final int ControlWriteAlpha = 0x7f070001;
        public static final int Crimson = 0x7f070002;
        public static final int DarkSeaGreen = 0x7f070003;
        public static final int LayoutColorBar = 0x7f070004;
        public static final int LayoutColorBar2 = 0x7f070005;
        public static final int SystemBackground = 0x7f070006;
        public static final int WhiteSmoke = 0x7f070007;
        public static final int colorAccent = 0x7f070008;
        public static final int colorControl = 0x7f070009;
        public static final int colorPrimary = 0x7f07000a;
        public static final int colorPrimaryDark = 0x7f07000b;
        public static final int notBlack = 0x7f07000c;
        public static final int translucent_background = 0x7f07000d;
        public static final int transparent = 0x7f07000e;
    }

    public static final class dimen {
        public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f080000;
        public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f080001;
        public static final int item_touch_helper_swipe_escape_velocity = 0x7f080002;
    }

    public static final class drawable {
        public static final int ic_error_outline_black_24dp = 0x7f020000;
        public static final int ic_more_vert_black_24dp = 0x7f020001;
        public static final int list_item_bg = 0x7f020002;
        public static final int logo = 0x7f020003;
        public static final int logo_small = 0x7f020004;
        public static final int ripple_bg = 0x7f020005;
        public static final int ripple_system_bg = 0x7f020006;
        public static final int ripple_transparent_bg = 0x7f020007;
        public static final int rounded_corners = 0x7f020008;
        public static final int system_rounded_corners = 0x7f020009;
    }

    public static final class id {
        public static final int about = 0x7f090021;
        public static final int application_size = 0x7f09001d;
        public static final int cache_size_textview = 0x7f090005;
        public static final int clean_cache = 0x7f090004;
        public static final int data_size_error_switch = 0x7f09000e;
        public static final int data_size_warn_seekbar = 0x7f09000d;
        public static final int data_size_warn_switch = 0x7f09000b;
        public static final int guide = 0x7f090022;
        public static final int guide_done = 0x7f090002;
        public static final int guide_more_info = 0x7f090001;
        public static final int item_touch_helper_previous_elevation = 0x7f090000;
        public static final int list_item = 0x7f090012;
        public static final int list_item_appname = 0x7f090014;
        public static final int list_item_codesize = 0x7f090015;
        public static final int list_item_datasize = 0x7f090016;
        public static final int list_item_double = 0x7f090017;
        public static final int list_item_image = 0x7f090013;
        public static final int list_item_issystemapp = 0x7f090019;
        public static final int list_item_pkgname = 0x7f090018;
        public static final int list_sort_mode = 0x7f09001f;
        public static final int market = 0x7f09001c;
        public static final int menu = 0x7f090006;
        public static final int more_setting = 0x7f090020;
        public static final int multiple_warn_seekbar = 0x7f09000a;
        public static final int open = 0x7f09001a;
        public static final int recycler_view = 0x7f090008;
        public static final int scroll_view_to_top = 0x7f090003;
        public static final int show_systen_app = 0x7f09001e;
        public static final int swipe = 0x7f090007;
        public static final int title_data_size_warn = 0x7f09000c;
        public static final int title_multiple_warn = 0x7f090009;
        public static final int title_wait_time_click_clean_cache_buttom = 0x7f090010;
        public static final int uninstall = 0x7f09001b;
        public static final int wait_time_click_clean_cache_button_info = 0x7f09000f;
        public static final int wait_time_click_clean_cache_seekbar = 0x7f090011;
    }

    public static final class layout {
        public static final int activity_guide = 0x7f030000;
        public static final int activity_main = 0x7f030001;
        public static final int activity_more_setting = 0x7f030002;
        public static final int list_item = 0x7f030003;
    }

    public static final class menu {
        public static final int list_item_popmenu = 0x7f0a0000;
        public static final int main = 0x7f0a0001;
    }

    public static final class string {
        public static final int AboutInfo = 0x7f060000;
        public static final int AccessibilityServiceInfo = 0x7f060001;
        public static final int AccessibilityServiceName = 0x7f060002;
        public static final int Alipay = 0x7f060003;
        public static final int AppInfo = 0x7f060004;
        public static final int AppNothingness = 0x7f060005;
        public static final int ApplicationName = 0x7f060006;
        public static final int ApplicationSize = 0x7f060007;
        public static final int Auto_Clean = 0x7f060008;
        public static final int CACHE = 0x7f060009;
        public static final int CLEAR_CACHE = 0x7f06000a;
        public static final int CacheIsEmpty = 0x7f06000b;
        public static final int Calculating = 0x7f06000c;
        public static final int Cancel = 0x7f06000d;
        public static final int CannotOpen = 0x7f06000e;
        public static final int Clean = 0x7f06000f;
        public static final int CleanSystemCache = 0x7f060010;
        public static final int CleanUp = 0x7f060011;
        public static final int CleanUpInfo = 0x7f060012;
        public static final int ClearCache = 0x7f060013;
        public static final int ClickCleanCacheButtonTime = 0x7f060014;
        public static final int CodeSize = 0x7f060015;
        public static final int DISABLE = 0x7f060016;
        public static final int Data = 0x7f060017;
        public static final int DataSize = 0x7f060018;
        public static final int DataSizeError_Info = 0x7f060019;
        public static final int DataSizeError_Title = 0x7f06001a;
        public static final int DataSizeWarn = 0x7f06001b;
        public static final int DataWarningReminder = 0x7f06001c;
        public static final int Double = 0x7f06001d;
        public static final int FORCE_STOP = 0x7f06001e;
        public static final int Guide = 0x7f06001f;
        public static final int GuideInfo = 0x7f060020;
        public static final int GuideMoreInfo = 0x7f060021;
        public static final int HideSystemApp = 0x7f060022;
        public static final int Integrated = 0x7f060023;
        public static final int Jump = 0x7f060024;
        public static final int ListSort = 0x7f060025;
        public static final int MB = 0x7f060026;
        public static final int MoreSetting = 0x7f060027;
        public static final int Multiple = 0x7f060028;
        public static final int NeedPermission = 0x7f060029;
        public static final int NeedPermission_DataSizeError_Info = 0x7f06002a;
        public static final int No = 0x7f06002b;
        public static final int NotPermission_DataSizeError_Info = 0x7f06002c;
        public static final int Ok = 0x7f06002d;
        public static final int Open = 0x7f06002e;
        public static final int OpenFromTheMarket = 0x7f06002f;
        public static final int OpenMarketError = 0x7f060030;
        public static final int PleaseWait = 0x7f060031;
        public static final int Please_allow_appclean_to_view_the_usage_of_the_application = 0x7f060032;
        public static final int Prompt = 0x7f060033;
        public static final int SetClickCleanCacheButtonTimeTips = 0x7f060034;
        public static final int SetWarnTips = 0x7f060035;
        public static final int ShowAllApp = 0x7f060036;
        public static final int Storage = 0x7f060037;
        public static final int System = 0x7f060038;
        public static final int SystemCache = 0x7f060039;
        public static final int This_device_does_not_have_a_browser = 0x7f06003a;
        public static final int TitleMultipleWarn = 0x7f06003b;
        public static final int UNINSTALL = 0x7f06003c;
        public static final int Uninstall = 0x7f06003d;
        public static final int User = 0x7f06003e;
        public static final int WillCleanUp = 0x7f06003f;
        public static final int Wuwuwu = 0x7f060040;
        public static final int X = 0x7f060041;
        public static final int about = 0x7f060042;
        public static final int accessibility_adaptation_for_meizu1_storage = 0x7f060043;
        public static final int app_name = 0x7f060044;
        public static final int applicationANDdata = 0x7f060045;
        public static final int clean_cache_job_termination = 0x7f060046;
        public static final int iGetIt = 0x7f060047;
        public static final int iNeedMoreInfo = 0x7f060048;
        public static final int more_setting = 0x7f060049;
        public static final int nonePermissionCleanSystemCacheInfo = 0x7f06004a;
        public static final int nothingShowGuide = 0x7f06004b;
        public static final int ok = 0x7f06004c;
        public static final int ok_ImSupport = 0x7f06004d;
        public static final int pay_info = 0x7f06004e;
        public static final int request_open_accessibility_service = 0x7f06004f;
        public static final int say_something = 0x7f060050;
        public static final int selectListSorting = 0x7f060051;
        public static final int title_activity_guide = 0x7f060052;
    }

    public static final class style {
        public static final int AppTheme = 0x7f050000;
        public static final int GuideTheme = 0x7f050001;
    }

    public static final class styleable {
        public static final int[] RecyclerView = {0x10100c4, 0x10100f1, 0x7f010000, 0x7f010001, 0x7f010002,
                0x7f010003};
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;
    }

    public static final class xml {
        public static final int clean_system_cache_accessibility_service = 0x7f040000;
    }
}
