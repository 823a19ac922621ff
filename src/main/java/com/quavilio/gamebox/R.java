package com.quavilio.gamebox;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int splash_bg = 0x7f04009c;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f080000;
    }

    public static final class color {
        private color() {}
        public static int splash_bg = 0x7f020019;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 0x7f0a0000;
    }

    public static final class string {
        private string() {}
        public static int app_name = 0x7f090000;
    }
}
