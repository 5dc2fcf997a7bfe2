package com.tallalio.mobile.legend.ringtones.offline;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.picasso.Picasso;

/**
 * Sets up multidex, the static context and resources, and startup singletons.
 */
public class AndromoApplication extends AirBopApplication {
    // Context of this application that can be called for anywhere to use context of application
    private static Context context;
    private Picasso imageLoader;
    // Used for accessing app resources
    private static Resources resources;

    public static Context getContext() {
        return context;
    }

    /**
     * Enabling passes the stored application context, so call this only after onCreate has set it.
     */
    static void applyAnalyticsOptOut (boolean optout) {
        if (optout) {
            AnalyticsHelper.disable();
        } else {
            AnalyticsHelper.enable(context);
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Multidex must be installed here, before onCreate, so classes in secondary dex files can
        // load.
        MultiDex.install( this );
    }

    @Override
    public void onCreate () {
        super.onCreate();

        imageLoader = Picasso.with(this);

        // Set up resources
        resources = getResources();
        // Store application context
        context = getApplicationContext();

        // Touch the singletons so they are created at startup
        Strings strings = Strings.Holder.INSTANCE;

        // Runs after the static context and resources are stored.
        AdManager.initialize();

        AppState appState = AppState.Holder.INSTANCE;
    }
}
