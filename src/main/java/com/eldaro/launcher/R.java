package com.eldaro.launcher;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_notification = 2130968582;
        public static int splash = 2130968596;
        public static int splash_logo = 2130968597;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131230720;
    }

    public static final class raw {
        private raw() {}

        /** ISRG Root X1 (Let's Encrypt). */
        public static int isrg_root_x1 = 2131296256;
        /** ISRG Root X2 (ECDSA). */
        public static int isrg_root_x2 = 2131296257;
    }

    public static final class style {
        private style() {}

        public static int Theme_Eldaro = 2131427337;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 2131558400;
        public static int network_security_config = 2131558401;
    }
}
