package com.eldaro.app;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int app_official_logo = 2131165184;
        public static int ic_launcher_background = 2131165212;
        public static int ic_launcher_foreground = 2131165213;
        public static int ic_notification = 2131165214;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131427328;
        public static int ic_launcher_round = 2131427329;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131558403;
        public static int gcm_defaultSenderId = 2131558435;
        public static int google_api_key = 2131558436;
        public static int google_app_id = 2131558437;
        public static int google_crash_reporting_api_key = 2131558438;
        public static int google_storage_bucket = 2131558439;
        public static int project_id = 2131558510;
        public static int start_url = 2131558515;
    }

    public static final class style {
        private style() {}

        public static int Theme_EldaRo = 2131623945;
    }

    public static final class color {
        private color() {}

        public static int accent_gold = 2131034112;
        public static int accent_orange = 2131034113;
        public static int notification_blue = 2131034130;
        public static int primary_blue = 2131034132;
        public static int primary_navy = 2131034133;
        public static int white = 2131034136;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131755008;
        public static int data_extraction_rules = 2131755009;
    }
}
