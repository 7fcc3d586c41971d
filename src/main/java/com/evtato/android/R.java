package com.evtato.android;

public final class R {
    private R() {}

    public static final class drawable {
        public static int splash = 0x7f08007c;
        public static int ic_launcher_foreground = 0x7f080060;
        public static int android12splash = 0x7f08004f;
        public static int launch_background = 0x7f08006d;
        public static int background = 0x7f080050;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0001;

        private mipmap() {
        }
    }

    public static final class color {
        public static int ic_launcher_background = 0x7f06003e;

        private color() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 0x7f1000a2;
        public static int NormalTheme = 0x7f1000a3;

        private style() {
        }
    }
}
