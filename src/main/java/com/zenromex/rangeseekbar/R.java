package com.zenromex.rangeseekbar;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837733;
        public static final int seek_thumb_normal = 2130837890;
        public static final int seek_thumb_normal_720 = 2130837891;
        public static final int seek_thumb_pressed = 2130837892;
        public static final int seek_thumb_pressed_720 = 2130837893;
        public static final int seekbar_thumb_720 = 2130837894;
    }

    public static final class string {
        public static final int app_name = 2131492882;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558702;
        public static final int AppTheme = 2131558703;
    }
}
