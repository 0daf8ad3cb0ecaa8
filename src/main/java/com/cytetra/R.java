package com.cytetra;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int app_logo = 2131099648;
        public static int ic_notification = 2131099670;

        private drawable() {
        }
    }

    public static final class string {
        public static int app_name = 2131427330;
        public static int default_web_client_id = 2131427350;
        public static int gcm_defaultSenderId = 2131427354;
        public static int google_api_key = 2131427355;
        public static int google_app_id = 2131427356;
        public static int google_crash_reporting_api_key = 2131427357;
        public static int google_storage_bucket = 2131427358;
        public static int project_id = 2131427359;

        private string() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131623936;

        private xml() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131492864;

        private style() {
        }
    }
}
