package com.nd.sango;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class id {
        public static final int android_window=0x7f050002;
        public static final int ghost_edit=0x7f050000;
        public static final int helloworld_gl_surfaceview=0x7f050001;
        public static final int notify_ProgressBar=0x7f05000a;
        public static final int notify_done=0x7f050005;
        public static final int notify_text_title=0x7f050007;
        public static final int progressBlock=0x7f050006;
        public static final int text_filename=0x7f050009;
        public static final int text_percent=0x7f050008;
        public static final int title=0x7f050003;
        public static final int webview_window=0x7f050004;
    }
    public static final class layout {
        public static final int helloworld_demo=0x7f030000;
        public static final int notification=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int cancel=0x7f040004;
        public static final int dialog_with_selection=0x7f04000c;
        public static final int exit=0x7f040001;
        public static final int exit_sure=0x7f040002;
        public static final int notification_done=0x7f040006;
        public static final int notification_progress=0x7f040005;
        public static final int ok=0x7f040003;
        public static final int tip=0x7f04000b;
        public static final int webview_download_failed=0x7f04000a;
        public static final int webview_download_finish=0x7f040007;
        public static final int webview_download_tip=0x7f040008;
        public static final int webview_downloading=0x7f040009;
    }
}
