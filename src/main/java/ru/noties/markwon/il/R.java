package ru.noties.markwon.il;

public final class R {

    private R() {
    }

    public static final class styleable {

        public static final int[] GifTextureView = new int[]{
                2130968842,
                2130968874
        };

        public static final int[] GifView = new int[]{
                2130968840,
                2130968983
        };

        public static final int GifView_freezesAnimation = 0;
        public static final int GifView_loopCount = 1;

        public static final int GifTextureView_gifSource = 0;
        public static final int GifTextureView_isOpaque = 1;

        private styleable() {
        }
    }

    public static final class id {

        public static final int markwon_drawables_scheduler = 2131362178;
        public static final int markwon_tables_scheduler = 2131362179;

        private id() {
        }
    }

    public static final class attr {

        public static final int freezesAnimation = 2130968840;
        public static final int loopCount = 2130968983;

        public static final int gifSource = 2130968842;
        public static final int isOpaque = 2130968874;

        private attr() {
        }
    }
}
