package com.renroza.app;

public final class R {
    private R() {}

    public static final class color {
        public static int gala_midnight = 2131034177;

        private color() {}
    }

    public static final class drawable {
        public static int gala_mark = 2131165292;
        public static int ic_notification_spade = 2131165301;

        private drawable() {}
    }

    public static final class layout {
        public static int activity_main = 2131427356;

        private layout() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 2131492864;
        public static int ic_launcher_round = 2131492865;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 2131623964;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131623972;
        public static int com_google_firebase_crashlytics_version_control_info = 2131623973;
        public static int custom_url_scheme = 2131623992;
        public static int gcm_defaultSenderId = 2131623994;
        public static int google_api_key = 2131623995;
        public static int google_app_id = 2131623996;
        public static int google_crash_reporting_api_key = 2131623997;
        public static int google_storage_bucket = 2131623998;
        public static int package_name = 2131624000;
        public static int project_id = 2131624001;
        public static int title_activity_main = 2131624004;

        private string() {}
    }

    public static final class style {
        public static int AppTheme = 2131689477;
        public static int AppTheme_NoActionBar = 2131689478;
        public static int AppTheme_NoActionBarLaunch = 2131689479;

        private style() {}
    }

    public static final class xml {
        public static int config = 2131820544;
        public static int debug_network_security = 2131820545;
        public static int file_paths = 2131820546;
        public static int updates_paths = 2131820547;

        private xml() {}
    }
}
