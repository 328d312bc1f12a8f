package de.zenlavia.cabo.tv;

/**
 * Resource ids of the TV app.
 */
public final class R {

    private R() {}

    public static final class color {
        private color() {}
        public static int ink        = 0x7f020007;
        public static int felt       = 0x7f020004;
        public static int gold       = 0x7f020005;
        public static int gold_light = 0x7f020006;
    }

    public static final class drawable {
        private drawable() {}
        public static int banner = 0x7f040000;
        public static int moon   = 0x7f040007;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher     = 0x7f080000;
        public static int ic_launcher_art = 0x7f080001;
    }

    public static final class string {
        private string() {}
        public static int app_name      = 0x7f0a0001;
        public static int offline_title = 0x7f0a0014;
        public static int offline_body  = 0x7f0a0013;
        public static int ok            = 0x7f0a0015;
        public static int quit          = 0x7f0a0016;
        public static int stay          = 0x7f0a0020;
        public static int quit_title    = 0x7f0a0017;
        public static int no            = 0x7f0a0011;
        public static int yes           = 0x7f0a0026;
        public static int retry         = 0x7f0a001a;
    }

    public static final class style {
        private style() {}
        public static int Theme_CaboTv  = 0x7f0b0008;
    }

    public static final class xml {
        private xml() {}
        public static int network_security_config = 0x7f0d0000;
    }
}
