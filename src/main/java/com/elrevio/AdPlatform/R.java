package com.elrevio.AdPlatform;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int sponsordefault=0x7f020001;
        public static final int sponsorx=0x7f020002;
    }
    public static final class id {
        public static final int AdHostView=0x7f050000;
        public static final int MainContent=0x7f050001;
        public static final int btn=0x7f05000c;
        public static final int button1=0x7f050005;
        public static final int button2=0x7f050004;
        public static final int button3=0x7f050006;
        public static final int layout=0x7f050009;
        public static final int linearLayout1=0x7f050003;
        public static final int mainlayout=0x7f05000b;
        public static final int rswebview=0x7f05000a;
        public static final int scrollView1=0x7f050002;
        public static final int textView1=0x7f050007;
        public static final int textView2=0x7f050008;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int main2=0x7f030001;
        public static final int noadsmain=0x7f030002;
        public static final int rsad_internalwebview=0x7f030003;
        public static final int second=0x7f030004;
        public static final int test=0x7f030005;
    }
    public static final class string {
        public static final int app_name=0x7f040001;
        public static final int hello=0x7f040000;
        public static final int lipsum=0x7f040002;
    }
}
