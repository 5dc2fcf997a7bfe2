/*
 * The single Strings instance is created when Holder is first initialized.
 */
package com.tallalio.mobile.legend.ringtones.offline;

/**
 * App-wide strings holder, created once at startup.
 */
public final class Strings {
    private Strings() {
    }

    public static final class Holder {
        public static final Strings INSTANCE = new Strings();
    }
}
