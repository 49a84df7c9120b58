package com.calderen.ultimate3wfree;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int mainLayout=0x7f070001;
        public static final int message=0x7f070000;
        public static final int text=0x7f070002;
    }
    public static final class layout {
        public static final int billing_not_supported=0x7f030000;
        public static final int play=0x7f030001;
        public static final int splash=0x7f030002;
    }
    public static final class raw {
        public static final int datas_zip=0x7f040000;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
    }
    public static final class style {
        public static final int SplashScreen=0x7f060000;
    }
}
