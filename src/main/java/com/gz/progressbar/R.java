package com.gz.progressbar;

public final class R {

    public static final class attr {
        public static final int max = 2130772206;
        public static final int roundColor = 2130772201;
        public static final int roundProgressColor = 2130772202;
        public static final int roundWidth = 2130772203;
        public static final int textColor = 2130772204;
        public static final int textSize = 2130772205;
        public static final int circleColor = 2130772199;
        public static final int style = 2130772208;
        public static final int textIsDisplayable = 2130772207;
        public static final int radius = 2130772197;
        public static final int strokeWidth = 2130772198;
        public static final int ringColor = 2130772200;
    }

    public static final class id {
        public static final int tasks_view = 2131427805;
        public static final int STROKE = 2131427385;
        public static final int FILL = 2131427384;
    }

    public static final class dimen {
        public static final int dp_100 = 2131296332;
        public static final int dp_60 = 2131296333;
        public static final int activity_horizontal_margin = 2131296328;
        public static final int sp_22 = 2131296334;
        public static final int activity_vertical_margin = 2131296329;
    }

    public static final class layout {
        public static final int activity_main = 2130903082;
    }

    public static final class drawable {
        public static final int common_pressbar_bar = 2130837695;
        public static final int ic_launcher = 2130837733;
        public static final int bitmap = 2130837605;
    }

    public static final class string {
        public static final int app_name = 2131492882;
    }

    public static final class style {
        public static final int AppTheme = 2131558703;
        public static final int AppBaseTheme = 2131558702;
    }

    public static final class styleable {
        public static final int RoundProgressBar_roundProgressColor = 1;
        public static final int TasksCompletedView_strokeWidth = 1;
        public static final int RoundProgressBar_textIsDisplayable = 6;
        public static final int RoundProgressBar_max = 5;
        public static final int RoundProgressBar_textColor = 3;
        public static final int TasksCompletedView_radius = 0;
        public static final int[] RoundProgressBar = {R.attr.roundColor, R.attr.roundProgressColor, R.attr.roundWidth, R.attr.textColor, R.attr.textSize, R.attr.max, R.attr.textIsDisplayable, R.attr.style};
        public static final int TasksCompletedView_circleColor = 2;
        public static final int RoundProgressBar_roundWidth = 2;
        public static final int RoundProgressBar_style = 7;
        public static final int RoundProgressBar_textSize = 4;
        public static final int[] TasksCompletedView = {R.attr.radius, R.attr.strokeWidth, R.attr.circleColor, R.attr.ringColor};
        public static final int TasksCompletedView_ringColor = 3;
        public static final int RoundProgressBar_roundColor = 0;
    }
}
