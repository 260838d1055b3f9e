package com.apple.android.sdk.authentication;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int customFont = 0x7f030064;
        public static int kerning = 0x7f03009d;
        public static int minTextSize = 0x7f0300b6;
    }

    public static final class color {
        private color() {}

        public static int black = 0x7f050021;
        public static int color_primary = 0x7f05002c;
        public static int primary_accent_50 = 0x7f050045;
        public static int system_gray = 0x7f05005a;
        public static int white_alpha_25 = 0x7f05005d;
        public static int white_alpha_70 = 0x7f05005e;
    }

    public static final class dimen {
        private dimen() {}

        public static int default_padding = 0x7f060058;
        public static int logo_ht = 0x7f060062;
        public static int text_regular = 0x7f060072;
        public static int text_subhead = 0x7f060073;
    }

    public static final class drawable {
        private drawable() {}

        public static int applemusic_appicon = 0x7f070051;
        public static int applemusic_logo = 0x7f070052;
        public static int arrows = 0x7f070053;
        public static int button_a_background = 0x7f07005c;
        public static int button_a_text_color = 0x7f07005d;
        public static int ic_close = 0x7f070065;
        public static int ic_launcher_background = 0x7f070066;
        public static int ic_launcher_foreground = 0x7f070067;
    }

    public static final class id {
        private id() {}

        public static int access_request_text1 = 0x7f080006;
        public static int access_request_text2 = 0x7f080007;
        public static int app_logo = 0x7f08003f;
        public static int applemusiclogo = 0x7f080040;
        public static int arrows = 0x7f080041;
        public static int btn1 = 0x7f080046;
        public static int close_button = 0x7f08004c;
        public static int logo = 0x7f08006b;
        public static int logo_layout = 0x7f08006c;
        public static int scroll_view = 0x7f080083;
        public static int signin_toolbar = 0x7f080093;
    }

    public static final class layout {
        private layout() {}

        public static int activity_approve_access = 0x7f0b001c;
    }

    public static final class string {
        private string() {}

        public static int approve_access_main = 0x7f0d001c;
        public static int approve_access_sub = 0x7f0d001d;
        public static int btn_continue = 0x7f0d001e;
        public static int btn_install = 0x7f0d001f;
        public static int btn_update = 0x7f0d0020;
    }

    public static final class style {
        private style() {}

        public static int Body = 0x7f0e00a2;
        public static int ButtonAStyle = 0x7f0e00a3;
        public static int Callout = 0x7f0e00a4;
        public static int MusicKitAuthTheme = 0x7f0e00a5;
        public static int Roboto = 0x7f0e00b0;
        public static int Title2 = 0x7f0e0119;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] CustomTextView = {0x7f030064, 0x7f03009d, 0x7f0300b6};
        public static int CustomTextView_customFont = 0;
        public static int CustomTextView_kerning = 1;
        public static int CustomTextView_minTextSize = 2;
    }
}
