package io.qualezo.customerdisplay;

public final class R {
    private R() {
    }

    public static final class font {
        public static int geist_regular = 2131296258;
        public static int geist_medium = 2131296257;
        public static int geist_bold = 2131296256;

        private font() {
        }
    }

    public static final class drawable {
        public static int ic_cluby_mark = 2131231011;
        public static int ic_contactless = 2131231013;
        public static int ic_credit_card = 2131231014;
        public static int qualezo_logo = 2131230984;
        public static int qualezo_consumer_app_icon = 2131230983;
        public static int store_badge_app_store_en = 2131231163;
        public static int store_badge_app_store_fi = 2131231164;
        public static int store_badge_google_play_en = 2131231165;
        public static int store_badge_google_play_fi = 2131231166;

        private drawable() {
        }
    }
}
