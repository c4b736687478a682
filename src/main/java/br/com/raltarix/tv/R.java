package br.com.raltarix.tv;

public final class R {
    public static final class drawable {
        public static final int banner = 2130771968;

        public static final int icon = 2130771969;

        public static final int mascot_banner = 2130771970;

        public static final int mascot_icon = 2130771971;

        public static final int player_bg = 2130771972;
    }

    public static final class style {
        public static final int AppTheme = 2130837504;
    }
}
