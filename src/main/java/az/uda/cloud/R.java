package az.uda.cloud;

public final class R {
    private R() {
    }

    public static final class drawable {
        private drawable() {
        }

        public static int logo = 2131165215;
        public static int logo_cloud = 2131165216;
        public static int ic_notify = 2131165211;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 2131427328;
    }

    public static final class color {
        private color() {
        }

        public static int cloud = 2131034116;
        public static int logo_background = 2131034128;
    }

    public static final class style {
        private style() {
        }

        public static int Theme_UdaCloud = 2131558411;
    }

    public static final class xml {
        private xml() {
        }

        public static int network_security_config = 2131689472;
        public static int network_security_config_local = 2131689473;
        public static int shared_paths = 2131689474;
        public static int update_paths = 2131689475;
    }
}
