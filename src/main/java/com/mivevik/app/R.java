package com.mivevik.app;

public final class R {
    private R() {}

    public static final class id {
        private id() {}
        public static int webView        = 2131296746;
        public static int progressBar    = 2131296600;
        public static int offlineView    = 2131296567;
        public static int retryBtn       = 2131296607;
        public static int swipeRefresh   = 2131296671;

        // Bottom Navigation
        public static int bottomNav      = 2131296351;
        public static int tabHome        = 2131296673;
        public static int tabGames       = 2131296672;
        public static int tabPlay        = 2131296675;
        public static int tabTourneys    = 2131296678;
        public static int tabSupport     = 2131296677;
        public static int tabProfile     = 2131296676;

        // Top Bar
        public static int topBar         = 2131296716;
        public static int themeBtn       = 2131296708;
        public static int bellWrap       = 2131296348;
        public static int notifBadge     = 2131296562;
        public static int balancePill    = 2131296342;
        public static int balanceText    = 2131296343;
        public static int avatarBtn      = 2131296339;
        public static int avatarImage    = 2131296340;
        public static int avatarInitial  = 2131296341;

        // Loader
        public static int loaderOverlay  = 2131296490;
        public static int logoImage      = 2131296491;
        public static int themeIcon      = 2131296709;

        // Update required
        public static int updateBtn      = 2131296734;
        public static int updateMessage  = 2131296735;
        public static int updateNoLink   = 2131296736;
        public static int updateVersion  = 2131296737;
    }

    public static final class drawable {
        private drawable() {}
        public static int bg_avatar               = 2131230841;
        public static int bg_badge                = 2131230842;
        public static int bg_balance_pill         = 2131230843;
        public static int bg_dialog               = 2131230844;
        public static int bg_fab_play             = 2131230845;
        public static int ic_launcher_background  = 2131230894;
        public static int ic_launcher_foreground  = 2131230895;
        public static int ic_notification         = 2131230903;
        public static int play2n_logo             = 2131230979;
        public static int splash_logo             = 2131230980;
    }

    public static final class layout {
        private layout() {}
        public static int activity_main          = 2131492892;
        public static int activity_update_required = 2131492893;
    }

    public static final class string {
        private string() {}
        public static int app_name                                       = 2131820572;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131820591;
        public static int gcm_defaultSenderId                            = 2131820629;
        public static int google_api_key                                 = 2131820633;
        public static int google_app_id                                  = 2131820634;
        public static int google_crash_reporting_api_key                 = 2131820635;
        public static int google_storage_bucket                          = 2131820636;
        public static int project_id                                     = 2131820745;
    }

    public static final class style {
        private style() {}
        public static int Base_Theme_Play2N            = 2131886200;
        public static int Play2NDialogBody             = 2131886412;
        public static int Play2NDialogButtonNegative   = 2131886413;
        public static int Play2NDialogButtonPositive   = 2131886414;
        public static int Play2NDialogShape            = 2131886415;
        public static int Play2NDialogTitle            = 2131886416;
        public static int Play2NTab                    = 2131886417;
        public static int Play2NTabIcon                = 2131886418;
        public static int Play2NTabLabel               = 2131886419;
        public static int Theme_App_Starting           = 2131886619;
        public static int Theme_Play2N                 = 2131886725;
        public static int Theme_Play2N_Dialog          = 2131886726;
    }

    public static final class color {
        private color() {}
        public static int black                   = 2131099682;
        public static int bottom_nav_bg           = 2131099683;
        public static int play2n_card             = 2131100417;
        public static int play2n_dark             = 2131100418;
        public static int play2n_dark2            = 2131100419;
        public static int play2n_indigo           = 2131100420;
        public static int play2n_light_bg         = 2131100421;
        public static int play2n_light_card       = 2131100422;
        public static int play2n_light_text       = 2131100423;
        public static int play2n_light_text_muted = 2131100424;
        public static int play2n_neon             = 2131100425;
        public static int play2n_orange           = 2131100426;
        public static int play2n_orange_glow      = 2131100427;
        public static int play2n_text_muted       = 2131100428;
        public static int white                   = 2131100451;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher            = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round      = 2131623938;
    }
}
