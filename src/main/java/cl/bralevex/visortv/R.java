package cl.bralevex.visortv;

public final class R {
    public static final class drawable {
        public static final int banner = 0x7f010000;
        public static final int icono  = 0x7f010001;
        public static final int splash = 0x7f010002;
    }
    public static final class mipmap {
        public static final int ic_launcher     = 0x7f030000;
        public static final int ic_launcher_png = 0x7f030001;
    }
    public static final class string {
        public static final int app_name            = 0x7f040000;
        public static final int ruta_default        = 0x7f040001;
        public static final int server_default      = 0x7f040002;
        public static final int splash_sub          = 0x7f040003;
    }
    public static final class integer {
        public static final int puerto_default = 0x7f020000;
    }
}
