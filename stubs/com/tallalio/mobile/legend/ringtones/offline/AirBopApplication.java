package com.tallalio.mobile.legend.ringtones.offline;

import android.app.Application;

/**
 * Stand-in for the push-message service's SDK base application: a plain Application, so the
 * app's own AndromoApplication runs as written. It registers for no push messages.
 */
public class AirBopApplication extends Application {
}
