package in.weldano.driver;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int bus_icon = 0x7f040000;
        public static int ic_refresh = 0x7f040007;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f0c0000;
    }
}
