package com.melmenix.android.nightjarbeta2;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int njsmall=0x7f020001;
    }
    public static final class id {
        public static final int item0=0x7f050000;
        public static final int item1=0x7f050001;
        public static final int item10=0x7f050004;
        public static final int item11=0x7f050005;
        public static final int item12=0x7f050006;
        public static final int item13=0x7f050007;
        public static final int item14=0x7f050008;
        public static final int item2=0x7f050002;
        public static final int item3=0x7f050003;
    }
    public static final class menu {
        public static final int importerlistmenu=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f030000;
    }
}
