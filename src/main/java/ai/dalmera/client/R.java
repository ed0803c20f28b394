package ai.dalmera.client;

public final class R {

    private R() {}

    public static final class string {
        public static int app_name              = 2130771968;
        public static int start                 = 2130771971;
        public static int stop                  = 2130771972;
        public static int tunnel_running        = 2130771975;
        public static int tunnel_failed         = 2130771974;
        public static int tunnel_connecting     = 2130771973;
        public static int channel_tunnel        = 2130771969;
        public static int channel_tunnel_desc   = 2130771970;

        private string() {}
    }
}
