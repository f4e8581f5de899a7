package tv.quaritix.hitvos;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int stv_info_bk=0x7f020001;
    }
    public static final class id {
        public static final int FrameLayout01=0x7f050000;
        public static final int glsurfaceview=0x7f050001;
        public static final int ImageView01=0x7f050002;
    }
    public static final class layout {
        public static final int main=0x7f030000;
        public static final int quitwait=0x7f030001;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int exit_text=0x7f040001;
    }
}
