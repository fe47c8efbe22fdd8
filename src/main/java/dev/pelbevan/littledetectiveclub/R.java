package dev.pelbevan.littledetectiveclub;

public final class R {
    private R() {}
    public static final class drawable { public static int club = 0x7f040000; private drawable() {} }
    public static final class string {
        public static int gcm_defaultSenderId = 0x7f090019;
        public static int google_api_key = 0x7f09001a;
        public static int google_app_id = 0x7f09001b;
        public static int google_crash_reporting_api_key = 0x7f09001c;
        public static int google_storage_bucket = 0x7f09001d;
        public static int project_id = 0x7f09001e;
        private string() {}
    }
}
