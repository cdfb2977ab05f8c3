package com.gz.ble;

public final class R {
    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296328;
        public static final int activity_vertical_margin = 2131296329;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837733;
    }

    public static final class id {
        public static final int action_settings = 2131427951;
        public static final int container = 2131427433;
    }

    public static final class layout {
        public static final int activity_main = 2130903082;
        public static final int fragment_main = 2130903150;
    }

    public static final class menu {
        public static final int main = 2131689477;
    }

    public static final class string {
        public static final int action_settings = 2131492908;
        public static final int app_name = 2131492882;
        public static final int hello_world = 2131492905;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558702;
        public static final int AppTheme = 2131558703;
    }

    public static final class xml {
        public static final int gatt_uuid = 2131034112;
    }
}
