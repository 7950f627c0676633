package io.qualezo.dashboard;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int colorAccent = 2131099700;
        public static int colorPrimary = 2131099701;
        public static int colorPrimaryDark = 2131099702;
        public static int ic_launcher_background = 2131099770;
        public static int splash_background = 2131100442;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131231019;
        public static int ic_splash = 2131231034;
        public static int ic_stat_qualezo = 2131231035;
        public static int splash = 2131231162;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main = 2131623964;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131820544;
        public static int ic_launcher_background = 2131820545;
        public static int ic_launcher_beta = 2131820546;
        public static int ic_launcher_beta_background = 2131820547;
        public static int ic_launcher_beta_foreground = 2131820548;
        public static int ic_launcher_beta_round = 2131820549;
        public static int ic_launcher_foreground = 2131820550;
        public static int ic_launcher_grid = 2131820551;
        public static int ic_launcher_grid_background = 2131820552;
        public static int ic_launcher_grid_foreground = 2131820553;
        public static int ic_launcher_grid_round = 2131820554;
        public static int ic_launcher_round = 2131820555;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2132017180;
        public static int custom_url_scheme = 2132017262;
        public static int package_name = 2132017493;
        public static int sumup_payment_channel = 2132017786;
        public static int sumup_payment_notification_body = 2132017787;
        public static int sumup_payment_notification_title = 2132017788;
        public static int title_activity_main = 2132018027;
        public static int viva_callback_scheme = 2132018032;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2132082701;
        public static int AppTheme_NoActionBar = 2132082702;
        public static int AppTheme_NoActionBarLaunch = 2132082703;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2132213760;
        public static int config = 2132213761;
        public static int data_extraction_rules = 2132213762;
        public static int device_filter = 2132213763;
        public static int file_paths = 2132213764;
    }
}
