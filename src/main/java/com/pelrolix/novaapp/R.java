package com.pelrolix.novaapp;

public final class R {
    private R() {}
    public static final class color {
        
        public static int black = 0x7f020000;
        
        public static int white = 0x7f020010;
        private color() {}
    }
    public static final class drawable {
        public static int ic_launcher_background = 0x7f040016;
        public static int ic_launcher_foreground = 0x7f040017;
        private drawable() {}
    }
    public static final class id {
        public static int main = 0x7f050037;
        public static int web = 0x7f05004c;
        private id() {}
    }
    public static final class layout {
        public static int activity_main = 0x7f070000;
        private layout() {}
    }
    public static final class mipmap {
        public static int icon = 0x7f080000;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name = 0x7f090000;
        public static int app_token = 0x7f090001;
        public static int copied = 0x7f090014;
        public static int share_fail_tip = 0x7f090015;
        public static int share_youtube_tip = 0x7f090016;
        public static int url = 0x7f090018;
        private string() {}
    }
    public static final class style {
        public static int Theme_NovaApp = 0x7f0a0005;
        private style() {}
    }
    public static final class xml {
        public static int backup_rules = 0x7f0c0000;
        public static int data_extraction_rules = 0x7f0c0001;
        public static int file_paths = 0x7f0c0002;
        private xml() {}
    }
}
