package local.khang.punchlink;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f040006;
        public static int ic_stat_link = 0x7f040007;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f080000;
        private mipmap() {}
    }

    public static final class string {
        public static int island_accessibility_description = 0x7f090010;
        private string() {}
    }

    public static final class xml {
        public static int island_accessibility = 0x7f0c0000;
        private xml() {}
    }

    public static final class style {
        public static int Theme_PunchLink = 0x7f0a000a;
        private style() {}
    }
}
