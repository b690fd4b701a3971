package ru.melvelix.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f04000b;
        public static int ic_launcher_foreground = 0x7f04000c;
        public static int ic_find_marker = 0x7f04000a;
        public static int ic_nav_target = 0x7f040011;

        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        public static int ic_launcher_round = 0x7f080001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f090003;

        private string() {}
    }

    public static final class style {
        public static int Theme_Melvelix = 0x7f0a000a;

        private style() {}
    }

    public static final class color {
        public static int backdrop = 0x7f020002;
        public static int gold = 0x7f020005;

        private color() {}
    }

    public static final class xml {
        public static int file_paths = 0x7f0c0000;
        public static int network_security_config = 0x7f0c0001;

        private xml() {}
    }
}
