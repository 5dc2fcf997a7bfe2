/*
 * Keeps a single AppState, made when Holder is first used; the private constructor blocks any
 * other.
 */
package com.tallalio.mobile.legend.ringtones.offline;

/**
 * App-wide state holder, created once at startup.
 */
public final class AppState {
    private AppState() {
    }

    public static final class Holder {
        public static final AppState INSTANCE = new AppState();
    }
}
