package com.jalreno.app;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name;

        static {
            app_name = 0x7f080001;
        }
    }

    public static final class drawable {
        private drawable() {
        }

        public static int ic_launcher;

        static {
            ic_launcher = 0x7f040006;
        }
    }
}
