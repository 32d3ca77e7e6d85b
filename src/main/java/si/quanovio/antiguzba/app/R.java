package si.quanovio.antiguzba.app;

// Resource IDs.
public final class R {
    private R() {
    }

    // String resource IDs.
    public static final class string {
        private string() {
        }

        public static int app_name = 2131296259;
    }
}
