/*
 * Gives every screen subclass one creation path: onCreate lets the subclass set its layout,
 * installs the toolbar as action bar when asked, and queues onDelayedAdLoad on a Handler.
 * onPostCreate then reads the toolbar's plain colour and passes it to onToolbarSwatchReady.
 * onOptionsItemSelected turns the Up item into a start of the first parent class followed by
 * finish. The queued runnable is shared by onCreate and onDestroy, which cancels it.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens: it sets their layout and toolbar, hands the toolbar's colours to
 * the screen once its controls exist, asks for ads a moment after creation and takes Up to the
 * parent screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    // How long after creation onDelayedAdLoad runs, so the ad does not hold up the first draw.
    private static final long AD_LOAD_DELAY_MS = 1000;

    /**
     * Built with the activity on the main thread, so it posts to that thread's looper and
     * onDelayedAdLoad runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * One instance kept in a field so removeCallbacks in onDestroy can match the exact runnable
     * that onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether an activity runs under a named app theme. Only "material" is asked: the
     * AppCompat and framework Material themes both define colorPrimary.
     */
    public static class ParentChecker {
        /**
         * Calling equals on the literal makes a null theme answer false; any name but "material"
         * answers false without looking at the theme.
         */
        public boolean isParentReachable(Activity activity, String theme) {
            TypedValue value = new TypedValue();
            return "material".equals(theme)
                    && activity.getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
        }
    }

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /** True to use the layout's Toolbar (id toolbar) as the action bar. */
    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /** True when Up may open the parent screen. */
    protected abstract boolean isParentReachable();

    /** Class names of the parent screen; Up opens the first. */
    public abstract String[] getParentClassNamesArray();

    /** True when the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the screen's controls exist with the toolbar's background colour and the colour
     * of its text, -1 for each one the screen should take from its theme.
     */
    protected abstract void onToolbarSwatchReady(int background, int foreground);

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup, since findViewById only finds views of the layout
        // already set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without a view of id toolbar skips the action bar set-up and the Up arrow.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // If the screen is destroyed within the delay, onDestroy cancels this and onDelayedAdLoad
        // never runs.
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
    }

    /**
     * Runs after the subclass onCreate, so the controls it inflated are there.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Stays -1 when there is no toolbar or its background is not a ColorDrawable, such as a
        // gradient or a picture.
        int background = -1;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Drawable drawable = toolbar != null ? toolbar.getBackground() : null;
        if (drawable instanceof ColorDrawable)
            background = ((ColorDrawable) drawable).getColor();
        // The foreground is always -1 here, so screens take the text colour from the theme.
        onToolbarSwatchReady(background, -1);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(delayedAdLoad);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * The base adds no items of its own. Every screen passes false for the last argument, and
     * nothing gives it a meaning.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return true;
    }

    /** Called a moment after creation; screens load their ads here. */
    public void onDelayedAdLoad() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home)
            return super.onOptionsItemSelected(item);
        // When Up is not allowed or no parent names are given, nothing is started and the screen
        // just finishes.
        String[] parents = isParentReachable() ? getParentClassNamesArray() : null;
        if (parents != null && parents.length > 0) {
            Intent intent = new Intent().setClassName(this, parents[0]);
            // CLEAR_TOP with SINGLE_TOP brings a running parent to the front and drops the screens
            // above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        // Runs after starting the parent too, so this screen always leaves the back stack on Up;
        // true marks the item handled.
        finish();
        return true;
    }
}
