package com.dorvifen.game;

public final class R {
    private R() {}

    public static final class color {
        public static int bg = 0x7f030002;
        public static int ic_launcher_background = 0x7f030014;
        public static int purple_700 = 0x7f030017;

        private color() {}
    }

    public static final class drawable {
        public static int block_gem = 0x7f050003;
        public static int block_glossy = 0x7f050004;
        public static int block_stone = 0x7f050005;
        public static int cannon = 0x7f050006;
        public static int fist = 0x7f05001a;
        public static int ic_launcher = 0x7f050023;
        public static int ic_launcher_foreground = 0x7f050024;
        public static int persona = 0x7f050034;
        public static int podium = 0x7f050035;
        public static int trophy = 0x7f050036;

        private drawable() {}
    }

    public static final class string {
        public static int app_name = 0x7f090001;

        private string() {}
    }

    public static final class style {
        public static int Theme_TilePuz = 0x7f0a0009;

        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;

        private xml() {}
    }
}
