package com.lanvofen.android;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f0d0046;

        public static final int current_last = 0x7f0d00c5;
        public static final int dowload_link_null = 0x7f0d00fc;
        public static final int sdcard_unavailable = 0x7f0d027f;
    }

    public static final class style {
        public static final int AppBaseTheme = 0x7f0e0005;
    }
}
