package com.talvino.videorecorder;

public final class R {
    private R() {}

    public static final class id {
        public static int webview = 2131296810;
        private id() {}
    }

    public static final class layout {
        public static int bridge_layout_main = 2131492896;
        private layout() {}
    }
}
