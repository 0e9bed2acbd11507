package com.garberen.player;

public final class R {
    private R() { }

    public static final class drawable {
        public static int ic_launcher = 2130968586;
        public static int angel_wing_left = 2130968577;
        public static int angel_wing_right = 2130968578;
        public static int angel_wings_full = 2130968579;
        private drawable() {}
    }

    public static final class string {
        public static int app_name = 2131230723;
        private string() {}
    }

    public static final class style {
        public static int Theme_GarbeRen = 2131296270;
        private style() {}
    }

    public static final class xml {
        public static int file_paths = 2131427328;
        private xml() {}
    }
}
