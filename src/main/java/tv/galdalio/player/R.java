package tv.galdalio.player;

/**
 * R class for compile-time access to app resources.
 */
public final class R {

    private R() {
        // Utility class
    }

    //region Anim Resources
    public static final class anim {
        private anim() {}

        /** Login entrance fade */
        public static int login_fade_in = 0x7f01001b;
        /** Login entrance slide up */
        public static int login_slide_up = 0x7f01001c;
        /** Network indicator pulse */
        public static int network_pulse = 0x7f01001e;
        /** Beacon dot when beaconing */
        public static int network_beacon_pulse = 0x7f01001d;
        public static int welcome_card_enter = 0x7f01001f;
    }
    //endregion

    //region Color Resources
    public static final class color {
        private color() {}

        public static int brand_primary = 0x7f060022;
        public static int brand_primary_light = 0x7f060024;
        public static int brand_primary_dark = 0x7f060023;
        public static int brand_primary_soft = 0x7f060025;

        public static int surface_dark = 0x7f06009f;
        public static int surface_elevated = 0x7f0600a0;
        public static int surface_card = 0x7f06009e;
        public static int surface_stroke = 0x7f0600a1;
        public static int surface_stroke_focus = 0x7f0600a2;

        public static int player_chip_bg = 0x7f06008c;
        public static int player_chip_text = 0x7f06008d;

        public static int text_primary = 0x7f0600a9;
        public static int text_secondary = 0x7f0600aa;
        public static int text_tertiary = 0x7f0600ab;

        public static int login_error = 0x7f060077;

        public static int login_input_stroke = 0x7f060078;
        public static int login_input_stroke_focus = 0x7f060079;

        public static int login_text = 0x7f06007b;
        public static int login_muted = 0x7f06007a;

        public static int player_glass = 0x7f06008e;
        public static int player_glass_stroke = 0x7f06008f;

        public static int player_accent_line = 0x7f06008b;

        public static int brand_on_primary = 0x7f060021;

        public static int ic_launcher_background = 0x7f060041;
    }
    //endregion

    //region Dimen Resources
    public static final class dimen {
        private dimen() {}

        public static int login_brand_text = 0x7f070178;
        public static int login_button_height = 0x7f070179;
        public static int login_card_max_width = 0x7f07017a;
        public static int login_card_padding_h = 0x7f07017b;
        public static int login_card_padding_v = 0x7f07017c;
        public static int login_input_height = 0x7f07017d;
        public static int login_input_text = 0x7f07017e;
        public static int login_logo_size = 0x7f07017f;
        public static int login_logo_wrap = 0x7f070180;
        public static int login_screen_padding_h = 0x7f070181;
        public static int login_screen_padding_v = 0x7f070182;
        public static int login_subtitle_text = 0x7f070183;
        public static int login_tagline_text = 0x7f070184;
        public static int player_bottom_bar_height = 0x7f070198;
        public static int player_bottom_panel_padding = 0x7f070199;
        public static int player_contact_hint_text = 0x7f07019a;
        public static int player_contact_margin_top = 0x7f07019b;
        public static int player_contact_padding_h = 0x7f07019c;
        public static int player_contact_padding_v = 0x7f07019d;
        public static int player_contact_phone_text = 0x7f07019e;
        public static int player_content_qr_size = 0x7f07019f;
        public static int player_overlay_subtitle = 0x7f0701a0;
        public static int player_overlay_title = 0x7f0701a1;
        public static int player_qr_size = 0x7f0701a2;
        public static int player_slide_body_text = 0x7f0701a3;
        public static int player_text_slide_padding = 0x7f0701a4;
        public static int player_ticker_height = 0x7f0701a5;
        public static int player_ticker_text = 0x7f0701a6;
    }
    //endregion

    //region Drawable Resources
    public static final class drawable {
        private drawable() {}

        /** Login page background */
        public static int bg_login = 0x7f080052;
        /** Login card surface shape */
        public static int bg_login_card = 0x7f080054;
        /** Logo glow backdrop */
        public static int bg_logo_glow = 0x7f080055;
        /** Player ticker bar */
        public static int bg_player_ticker = 0x7f08005e;
        /** Player glass overlay panel */
        public static int bg_player_glass = 0x7f08005c;
        public static int bg_fallback_idle = 0x7f080050;
        public static int progress_update_horizontal = 0x7f080109;
        /** Network status: checking */
        public static int bg_network_dot_checking = 0x7f080056;
        /** Network status: connected */
        public static int bg_network_dot_connected = 0x7f080057;
        public static int bg_status_error = 0x7f080060;
        /** Welcome screen: card shell */
        public static int bg_welcome_card = 0x7f080062;
        /** Welcome screen: background glow */
        public static int bg_welcome_glow = 0x7f080063;
        public static int bg_welcome_status_chip = 0x7f080064;
        public static int logo_galdalio = 0x7f0800fb;
        /** Reserved vertical ad slot */
        public static int ad_reserve_vertical = 0x7f08004f;
        public static int bg_player_bottom_bar = 0x7f08005a;
        public static int divider_player_chrome = 0x7f08006d;
        public static int bg_qr_card = 0x7f08005f;
        public static int bg_player_panel_info = 0x7f08005d;
        public static int bg_player_contact_chip = 0x7f08005b;
        public static int tv_banner = 0x7f08010d;
        /** Network status: searching */
        public static int bg_network_dot_searching = 0x7f080058;
        /** Input field background */
        public static int bg_input = 0x7f080051;
        /** Login button background */
        public static int bg_login_button = 0x7f080053;
        public static int bg_network_pill = 0x7f080059;
        public static int bg_update_progress_pill = 0x7f080061;
        public static int ic_download_update = 0x7f0800c5;
        public static int ic_launcher_foreground = 0x7f0800c6;
        public static int ic_lock = 0x7f0800c7;
        public static int ic_user = 0x7f0800c8;
    }
    //endregion

    //region String Resources
    public static final class string {
        private string() {}

        public static int app_name = 0x7f12001c;
        public static int settings = 0x7f120093;
        public static int qr_content_desc = 0x7f120091;
        public static int login_brand = 0x7f12007e;
        public static int login_tagline = 0x7f12008b;
        public static int login_label_username = 0x7f120088;
        public static int login_label_password = 0x7f120087;
        public static int login_hint_username = 0x7f120086;
        public static int login_hint_password = 0x7f120085;
        public static int login_button = 0x7f12007f;
        public static int login_error_empty = 0x7f120081;
        public static int login_error_credentials = 0x7f120080;
        public static int login_error_network = 0x7f120082;
        public static int login_error_timeout = 0x7f120083;
        public static int login_error_unreachable = 0x7f120084;
        public static int login_success = 0x7f12008a;
        public static int login_version_hint = 0x7f12008c;
        /** Header subtitle on login screen */
        public static int login_subtitle = 0x7f120089;
        /** Network status: initial / searching (Welcome) */
        public static int network_searching = 0x7f12008f;
        /** Network status: checking (Welcome) */
        public static int network_checking = 0x7f12008d;
        /** Network status: ready (Welcome) */
        public static int network_connected = 0x7f12008e;
        /** Welcome screen: network status (searching) */
        public static int welcome_network_searching = 0x7f12009a;
        /** Welcome screen: network status (checking) */
        public static int welcome_network_checking = 0x7f120098;
        /** Welcome screen: network status (connected) */
        public static int welcome_network_connected = 0x7f120099;
        /** Welcome headline */
        public static int welcome_tv_title = 0x7f12009c;
        /** Welcome subtitle */
        public static int welcome_tv_subtitle = 0x7f12009b;
        public static int welcome_hint_offline = 0x7f120095;
        /** Welcome hint: synced */
        public static int welcome_hint_synced = 0x7f120097;
        /** Welcome hint: preparing content */
        public static int welcome_hint_preparing = 0x7f120096;
    }
    //endregion

    //region Style Resources
    public static final class style {
        private style() {}

        public static int Theme_GaldalioBase = 0x7f13014b;
        public static int Theme_GaldalioLogin = 0x7f13014c;
        public static int Theme_GaldalioPlayer = 0x7f13014d;
        public static int TextAppearance_Galdalio = 0x7f130116;
        public static int TextAppearance_Galdalio_Title = 0x7f130119;
        public static int TextAppearance_Galdalio_Body = 0x7f130117;
        public static int TextAppearance_Galdalio_Caption = 0x7f130118;
        public static int Widget_Galdalio_Button = 0x7f1301ad;
        public static int Widget_Galdalio_Button_Primary = 0x7f1301ae;
        public static int Widget_Galdalio_EditText = 0x7f1301af;
        public static int Widget_Galdalio_TextView = 0x7f1301b0;
    }
    //endregion

    //region ID Resources
    public static final class id {
        private id() {}

        // Player view elements
        public static int playerView = 0x7f0b01cf;
        public static int progress = 0x7f0b01d4;
        public static int textSlide = 0x7f0b022e;
        public static int imageView = 0x7f0b014b;
        public static int fallbackIdle = 0x7f0b0113;
        public static int bgContactStrip = 0x7f0b0069;
        public static int tickerView = 0x7f0b0233;
        public static int overlayTitle = 0x7f0b01b3;
        public static int overlaySubtitle = 0x7f0b01b2;
        public static int overlayQr = 0x7f0b01b1;
        public static int slideBody = 0x7f0b0201;
        public static int splitStage = 0x7f0b0209;
        public static int splitRowTop = 0x7f0b0208;
        public static int splitRowBottom = 0x7f0b0207;
        public static int cell0 = 0x7f0b0084;
        public static int cell1 = 0x7f0b0085;
        public static int cellPlayer = 0x7f0b0087;
        public static int cellText = 0x7f0b0088;
        public static int cellImage = 0x7f0b0086;
        public static int cellTitle = 0x7f0b0089;
        // Login screen elements
        public static int loginCard = 0x7f0b0187;
        public static int inputUsername = 0x7f0b0157;
        public static int inputPassword = 0x7f0b0156;
        public static int btnLogin = 0x7f0b007b;
        public static int imgLogo = 0x7f0b014c;
        public static int txtStatus = 0x7f0b0247;
        public static int txtVersion = 0x7f0b024a;
        /** Welcome screen: small dot inside the status chip */
        public static int welcomeStatusDot = 0x7f0b0260;
        /** Welcome screen: large centered logo image */
        public static int welcomeLogo = 0x7f0b025e;
        /** Welcome screen: glow ring behind the logo */
        public static int welcomeLogoGlow = 0x7f0b025f;
        public static int cardWelcome = 0x7f0b0082;
        public static int chipWelcomeNetwork = 0x7f0b0092;
        public static int txtWelcomeHint = 0x7f0b024b;
        /** Welcome screen: headline */
        public static int txtWelcomeTitle = 0x7f0b024e;
        /** Welcome screen: subtitle */
        public static int txtWelcomeSubtitle = 0x7f0b024d;
        /** Welcome screen: status line under the network chip */
        public static int txtWelcomeStatus = 0x7f0b024c;
        public static int panelWelcomeOverlay = 0x7f0b01c1;
        public static int panelNetworkStatus = 0x7f0b01be;
        public static int networkStatusDot = 0x7f0b01a1;
        public static int txtNetworkStatus = 0x7f0b0246;
        public static int contentStage = 0x7f0b00a0;
        public static int contentQr = 0x7f0b009f;
        public static int bottomChrome = 0x7f0b006c;
        public static int playerRoot = 0x7f0b01ce;
        public static int panelInfoLeft = 0x7f0b01bd;
        public static int panelQrRight = 0x7f0b01bf;
        public static int txtBgContactPhone = 0x7f0b0245;
        public static int txtBgContactHint = 0x7f0b0244;
        public static int panelAdRow = 0x7f0b01b9;
        public static int panelAdRight = 0x7f0b01b8;
        public static int panelForm = 0x7f0b01bc;
        public static int panelBrand = 0x7f0b01ba;
        public static int panelContactLeft = 0x7f0b01bb;
        public static int txtUpdateStatus = 0x7f0b0249;
        public static int panelUpdateProgress = 0x7f0b01c0;
        public static int progressUpdateBar = 0x7f0b01d5;
        public static int txtUpdateProgressPercent = 0x7f0b0248;
        public static int imgUpdateIcon = 0x7f0b014d;
    }
    //endregion

    //region XML Resources
    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f160000;
        public static int network_security_config = 0x7f160001;
    }
    //endregion

    //region Mipmap Resources (icons)
    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0f0000;
    }
    //endregion

    //region Layout Resources
    public static final class layout {
        private layout() {}

        public static int activity_player = 0x7f0e001d;
        /** Login screen layout */
        public static int activity_login = 0x7f0e001c;
        public static int item_split_row = 0x7f0e002c;
        public static int item_split_cell = 0x7f0e002b;
    }
    //endregion

    //region Font Resources
    public static final class font {
        private font() {}

        /** Vazirmatn */
        public static int vazirmatn = 0x7f090001;
        /** Vazirmatn Regular */
        public static int vazirmatn_regular = 0x7f090004;
        /** Vazirmatn Medium */
        public static int vazirmatn_medium = 0x7f090003;
        /** Vazirmatn Bold */
        public static int vazirmatn_bold = 0x7f090002;
    }
    //endregion

    //region Raw Resources
    public static final class raw {
        private raw() {}

        public static int galdalio = 0x7f110000;
    }
    //endregion
}
