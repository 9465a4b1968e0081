package com.u440.petrol;

public final class R {
    public static final class array {
        public static final int display_array=0x7f060000;
        public static final int display_arrayv=0x7f060001;
        public static final int skin_array=0x7f060002;
        public static final int skin_arrayv=0x7f060003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int petrol1=0x7f020001;
        public static final int petrol3=0x7f020002;
        public static final int petrol4=0x7f020003;
        public static final int petrol5=0x7f020004;
        public static final int petrol5b=0x7f020005;
        public static final int petrolb1=0x7f020006;
        public static final int petrolb2=0x7f020007;
    }
    public static final class id {
        public static final int picture1=0x7f070000;
        public static final int webview=0x7f070001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int stats=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f050001;
        public static final int charge_title=0x7f050007;
        public static final int data_title=0x7f050006;
        public static final int hello=0x7f050000;
        public static final int help_url=0x7f050005;
        public static final int line1_prompt=0x7f050008;
        public static final int line1_summary=0x7f050009;
        public static final int line1_title=0x7f05000a;
        public static final int line2_prompt=0x7f05000b;
        public static final int line2_summary=0x7f05000c;
        public static final int line2_title=0x7f05000d;
        public static final int skin_prompt=0x7f050012;
        public static final int skin_summary=0x7f050013;
        public static final int skin_title=0x7f050011;
        public static final int stats_prompt=0x7f05000f;
        public static final int stats_summary=0x7f050010;
        public static final int stats_title=0x7f05000e;
        public static final int web_prompt=0x7f050003;
        public static final int web_summary=0x7f050004;
        public static final int web_title=0x7f050002;
    }
    public static final class xml {
        public static final int petrol_widget_provider=0x7f040000;
        public static final int preferences=0x7f040001;
    }
}
