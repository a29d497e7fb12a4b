package com.nordatra.ipctester.resources;

public final class R {
    
    public static final class drawable {
        public static final int disconnected=0x7f020017;
        public static final int guider_01=0x7f020023;
        public static final int guider_02=0x7f020024;
        public static final int guider_03=0x7f020025;
        public static final int guider_04=0x7f020026;
        public static final int guider_05=0x7f020027;
        public static final int guider_06=0x7f020028;
        public static final int guider_07=0x7f020029;
        public static final int guider_08=0x7f02002a;
        public static final int guider_09=0x7f02002b;
        public static final int homepage=0x7f02002e;
        public static final int ic_launcher=0x7f02002f;
        public static final int juan_ad01=0x7f020036;
        public static final int juan_ad02=0x7f020037;
        public static final int juan_ad03=0x7f020038;
        public static final int juan_ad04=0x7f020039;
        public static final int juan_info=0x7f02003a;
        public static final int loading=0x7f02003c;
        public static final int network_unavailable_remind=0x7f02004f;
        public static final int presentation_caching=0x7f02005a;
        public static final int presentation_connecting=0x7f02005b;
        public static final int presentation_connection_failed=0x7f02005c;
        public static final int presentation_logging_in=0x7f02005d;
        public static final int shakehideimg_man2=0x7f020073;
    }
}
