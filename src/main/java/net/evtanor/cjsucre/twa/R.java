package net.evtanor.cjsucre.twa;

public final class R {
    private R() {}

    public static final class color {
        public static int cjp_accent = 2131034155;
        public static int cjp_bg_dark = 2131034156;
        public static int cjp_bg_light = 2131034157;
        public static int cjp_bg_mid = 2131034158;
        public static int cjp_emerald = 2131034159;
        public static int cjp_gold_champagne = 2131034160;
        public static int cjp_gold_light = 2131034161;
        public static int cjp_gold_rich = 2131034162;
        public static int cjp_ink = 2131034163;
        public static int cjp_muted = 2131034164;
        public static int cjp_white = 2131034165;

        private color() {}
    }

    public static final class drawable {
        public static int bg_gold_button = 2131165263;
        public static int bg_splash_badge = 2131165264;
        public static int bg_splash_crest_frame = 2131165265;
        public static int bg_tricolor_bar = 2131165266;
        public static int ic_stat_cjp = 2131165302;
        public static int logo_splash = 2131165303;

        private drawable() {}
    }

    public static final class id {
        public static int btn_retry = 2131230788;
        public static int christmas_splash_view = 2131230793;
        public static int fullscreen_container = 2131230812;
        public static int offline_view = 2131230839;
        public static int root_container = 2131230848;
        public static int splash_brand_title = 2131230870;
        public static int splash_content = 2131230871;
        public static int splash_crest_frame = 2131230872;
        public static int splash_logo_img = 2131230873;
        public static int splash_overlay = 2131230874;
        public static int splash_progress_slot = 2131230875;
        public static int swipe_refresh = 2131230883;
        public static int web_view = 2131230917;

        private id() {}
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
        public static int gcm_defaultSenderId = 2131623991;
        public static int google_api_key = 2131623992;
        public static int google_app_id = 2131623993;
        public static int google_crash_reporting_api_key = 2131623994;
        public static int google_storage_bucket = 2131623995;
        public static int offline_desc = 2131623996;
        public static int offline_retry = 2131623997;
        public static int offline_title = 2131623998;
        public static int project_id = 2131623999;
        public static int splash_badge = 2131624001;
        public static int splash_brand = 2131624002;
        public static int splash_loading = 2131624003;
        public static int splash_sede = 2131624004;
        public static int splash_subtitle = 2131624005;

        private string() {}
    }

    public static final class style {
        public static int Theme_CJPSucre = 2131689738;

        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131820544;

        private xml() {}
    }
}
