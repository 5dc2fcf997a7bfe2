package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void appStartsAndHomeOpensAbout() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof AndromoApplication);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(android.R.id.list);
        // The row to tap is the index of the About class name in home_classes, so the adapter's
        // items must follow that array's order; if the name were absent, indexOf would give -1 and
        // getItem would fail.
        int about = java.util.Arrays.asList(home.getResources().getStringArray(R.array.home_classes))
                .indexOf(AndromoAboutActivity.class.getName());
        assertEquals("About", list.getAdapter().getItem(about));

        // No row view is needed, so null is passed, with the index serving as both position and
        // id.
        list.performItemClick(null, about, about);

        // Takes the intent that the click started; it is null if nothing was started, and the next
        // line would then throw.
        Intent next = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(AndromoAboutActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aboutShowsItsTextsAndClosesOnUp() {
        AndromoAboutActivity about = Robolectric.buildActivity(AndromoAboutActivity.class).setup().get();
        assertEquals("About Legend Ringtones Offline", about.getSupportActionBar().getTitle().toString());
        assertEquals("Version 1.0", text(about, R.id.app_version));
        assertEquals("Developed by Example Studio", text(about, R.id.app_developer));
        assertEquals("Build 5.0.16/454", text(about, R.id.build_version));
        assertEquals("Copyright © 2018", text(about, R.id.copyright));

        // A menu item with android.R.id.home stands for the toolbar's Up arrow.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        assertTrue(about.isFinishing());
    }

    private static String text(AndromoAboutActivity activity, int id) {
        // Reads the shown text of a TextView by id, for the exact string comparisons above.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
