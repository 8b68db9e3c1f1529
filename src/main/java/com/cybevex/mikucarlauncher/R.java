package com.cybevex.mikucarlauncher;

public final class R {
    private R() {}

    public static final class drawable {
        public static int bg_a4l                                            = 0x7f010000;
        public static int bg_a4l_night                                      = 0x7f010001;
        public static int button_low_memory                                 = 0x7f010002;
        public static int button_night                                      = 0x7f010003;
        public static int car_top_view_a4l                                  = 0x7f010004;
        public static int car_top_view_a4l_left_front_open                  = 0x7f010005;
        public static int car_top_view_a4l_left_front_open_white_bg_backup  = 0x7f010006;
        public static int car_top_view_a4l_left_rear_open                   = 0x7f010007;
        public static int car_top_view_a4l_left_rear_open_white_bg_backup   = 0x7f010008;
        public static int car_top_view_a4l_right_front_open                 = 0x7f010009;
        public static int car_top_view_a4l_right_front_open_white_bg_backup = 0x7f01000a;
        public static int car_top_view_a4l_right_rear_open                  = 0x7f01000b;
        public static int car_top_view_a4l_right_rear_open_white_bg_backup  = 0x7f01000c;
        public static int car_top_view_a4l_white_bg_backup                  = 0x7f01000d;
        public static int ic_apps                                           = 0x7f01000e;
        public static int ic_bt_battery_hd                                  = 0x7f01000f;
        public static int ic_bt_signal_hd                                   = 0x7f010010;
        public static int ic_bt_status_group_hd                             = 0x7f010011;
        public static int ic_bt_status_hd                                   = 0x7f010012;
        public static int ic_home                                           = 0x7f010013;
        public static int ic_mine                                           = 0x7f010014;
        public static int ic_music                                          = 0x7f010015;
        public static int ic_nav                                            = 0x7f010016;
        public static int ic_panorama                                       = 0x7f010017;
        public static int ic_phone_hd                                       = 0x7f010018;
        public static int ic_vehicle                                        = 0x7f010019;
        public static int sidebar_selected_bg                               = 0x7f01001a;
        public static int weather_clear_night                               = 0x7f01001b;
        public static int weather_cloudy                                    = 0x7f01001c;
        public static int weather_dust                                      = 0x7f01001d;
        public static int weather_fog                                       = 0x7f01001e;
        public static int weather_haze                                      = 0x7f01001f;
        public static int weather_heavy_rain                                = 0x7f010020;
        public static int weather_light_rain                                = 0x7f010021;
        public static int weather_moderate_rain                             = 0x7f010022;
        public static int weather_overcast                                  = 0x7f010023;
        public static int weather_sleet                                     = 0x7f010024;
        public static int weather_snow                                      = 0x7f010025;
        public static int weather_storm_rain                                = 0x7f010026;
        public static int weather_sunny                                     = 0x7f010027;
        public static int weather_thunder                                   = 0x7f010028;
        public static int weather_unknown                                   = 0x7f010029;
        public static int weather_wind                                      = 0x7f01002a;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f030000;
        public static int miku_foreground_accessibility_desc = 0x7f030001;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f040000;
        public static int AppThemeNight = 0x7f040001;
        public static int LauncherTheme = 0x7f040002;
        public static int LowMemoryButtonStyle = 0x7f040003;
        public static int LowMemoryButtonStyleNight = 0x7f040004;
        public static int MikuAlertDialogDay = 0x7f040005;
        public static int MikuAlertDialogNight = 0x7f040006;

        private style() {}
    }

    public static final class xml {
        public static int miku_foreground_accessibility_service = 0x7f050000;

        private xml() {}
    }
}
