package com.example.showlog;

public final class R {
    public static final class drawable {
        public static final int her=0x7f020089;
    }
    public static final class id {
        public static final int item_log=0x7f0c00bd;
        public static final int log_close=0x7f0c00e3;
        public static final int log_list=0x7f0c00e4;
    }
    public static final class layout {
        public static final int item_log_list=0x7f03002a;
        public static final int view_list_log=0x7f030036;
    }
    public static final class string {
        public static final int app_name=0x7f060017;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f080000;
        public static final int AppTheme=0x7f080001;
    }
}
