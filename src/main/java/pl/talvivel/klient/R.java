package pl.talvivel.klient;

public final class R {

    public static final class drawable {
        public static int ic_launcher = 0x7f040015;
        private drawable() {}
    }

    public static final class raw {
        public static int alarm_numerka = 0x7f080000;
        /**
         * R.raw.isrg_root_x1 — certyfikat Let's Encrypt Root (ISRG Root X1).
         */
        public static int isrg_root_x1 = 0x7f080002;
        private raw() {}
    }

    public static final class style {
        public static int Theme_Talvivel = 0x7f0a0005;
        private style() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f0c0000;
        private xml() {}
    }

    public static final class string {
        public static int app_name = 0x7f090000;
        private string() {}
    }

    private R() {}
}
