package online.brinedor.game;

public final class R {
    private R() {}

    public static final class array {
        private array() {}

        public static final int com_google_firebase_crashlytics_build_ids_arch = 2130903040;
        public static final int com_google_firebase_crashlytics_build_ids_build_id = 2130903041;
        public static final int com_google_firebase_crashlytics_build_ids_lib = 2130903042;
    }

    public static final class color {
        private color() {}

        public static final int black = 2131099681;
        public static final int progressbar_background = 2131100376;
        public static final int purple_200 = 2131100377;
        public static final int purple_500 = 2131100378;
        public static final int purple_700 = 2131100379;
        public static final int teal_200 = 2131100392;
        public static final int teal_700 = 2131100393;
        public static final int white = 2131100396;
        public static final int white_alpha = 2131100397;
    }

    public static final class dimen {
        private dimen() {}

        public static final int fab_margin = 2131165328;
    }

    public static final class drawable {
        private drawable() {}

        public static final int button_bg = 2131230849;
        public static final int button_bg2 = 2131230850;
        public static final int button_text = 2131230851;
        public static final int cr_bg = 2131230852;
        public static final int cr_bg1 = 2131230853;
        public static final int cr_logo = 2131230854;
        public static final int cr_logo2 = 2131230855;
        public static final int divider = 2131230861;
        public static final int progressbar_gradient = 2131230947;
    }

    public static final class font {
        private font() {}

        public static final int gilroy_bold = 2131296256;
        public static final int gilroy_medium = 2131296257;
        public static final int gilroy_semibold = 2131296258;
    }

    public static final class id {
        private id() {}

        public static final int cfgBack = 2131361901;
        public static final int checkGame = 2131361905;
        public static final int guideline6 = 2131362001;
        public static final int imageView = 2131362015;
        public static final int imageView2 = 2131362016;
        public static final int linearLayout = 2131362035;
        public static final int loadingLayout = 2131362038;
        public static final int mainContent = 2131362042;
        public static final int mainProgressBar = 2131362043;
        public static final int mainText = 2131362044;
        public static final int percentText = 2131362141;
        public static final int playButton = 2131362143;
        public static final int settingsButton = 2131362203;
        public static final int siteButton = 2131362211;
        public static final int speedText = 2131362224;
        public static final int updateText = 2131362298;
        public static final int versionText = 2131362300;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_launcher = 2131558428;
        public static final int fragment_main_screen = 2131558446;
        public static final int fragment_settings = 2131558447;
    }

    public static final class mipmap {
        private mipmap() {}

        public static final int ic_launcher = 2131689472;
        public static final int ic_launcher_foreground = 2131689473;
        public static final int ic_launcher_round = 2131689474;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131886108;
        public static final int attachment_summary_off = 2131886110;
        public static final int attachment_summary_on = 2131886111;
        public static final int attachment_title = 2131886112;
        public static final int com_google_firebase_crashlytics_mapping_file_id = 2131886123;
        public static final int first_fragment_label = 2131886132;
        public static final int gcm_defaultSenderId = 2131886133;
        public static final int google_api_key = 2131886134;
        public static final int google_app_id = 2131886135;
        public static final int google_crash_reporting_api_key = 2131886136;
        public static final int google_storage_bucket = 2131886137;
        public static final int hello_blank_fragment = 2131886138;
        public static final int hello_first_fragment = 2131886139;
        public static final int hello_second_fragment = 2131886140;
        public static final int messages_header = 2131886181;
        public static final int next = 2131886246;
        public static final int previous = 2131886254;
        public static final int project_id = 2131886255;
        public static final int reply_title = 2131886256;
        public static final int second_fragment_label = 2131886261;
        public static final int signature_title = 2131886264;
        public static final int sync_header = 2131886267;
        public static final int sync_title = 2131886268;
        public static final int title_activity_launcher = 2131886269;
    }

    public static final class style {
        private style() {}

        public static final int Theme_Reborn = 2131952264;
        public static final int Theme_Reborn_AppBarOverlay = 2131952265;
        public static final int Theme_Reborn_NoActionBar = 2131952266;
        public static final int Theme_Reborn_PopupOverlay = 2131952267;
    }

    public static final class xml {
        private xml() {}

        public static final int backup_rules = 2132082688;
        public static final int data_extraction_rules = 2132082689;
    }
}
