package com.zennorex.app;

public final class R {
    private R() {}

    public static final class string {
        private string() {}
        public static int app_name = 0x7f060000;
    }

    public static final class xml {
        private xml() {}
        public static int widget_info = 0x7f070000;
    }

    public static final class raw {
        private raw() {}
        public static int adhan1 = 0x7f050000;
        public static int adhan2 = 0x7f050001;
        public static int adhan3 = 0x7f050002;
        public static int adhan4 = 0x7f050003;
    }

    public static final class layout {
        private layout() {}
        public static int widget = 0x7f030000;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f040000;
        public static int ic_launcher_fg = 0x7f040002;
        public static int ic_launcher_bg = 0x7f040001;
    }

    public static final class id {
        private id() {}
        public static int wtext = 0x7f020004;
        public static int wnext = 0x7f020001;
        public static int wtasbih = 0x7f020003;
        public static int wopen = 0x7f020002;
        public static int root = 0x7f020000;
    }

    public static final class drawable {
        private drawable() {}
        public static int widget_bg = 0x7f010000;
    }
}
