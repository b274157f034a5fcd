package jp.zenvanex.omotenashi.core;

/**
 * Resource IDs of this library.
 */
@SuppressWarnings({"SpellCheckingInspection", "WeakerAccess"})
public final class R {

    private R() {
    }

    public static final class xml {

        public static final int backup_settings = 2131492864;

        public static final int data_extraction_rules = 2131492865;

        private xml() {
        }
    }
}
