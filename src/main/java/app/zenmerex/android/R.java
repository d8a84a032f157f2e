package app.zenmerex.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher = 0x7f040008;
        public static int brand_mark = 0x7f040001;
        public static int brand_icon = 0x7f040000;
        public static int ic_notification_session = 0x7f040009;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f080001;
        private string() {}
    }

    public static final class xml {
        public static int export_paths = 0x7f0b0000;
        private xml() {}
    }
}
