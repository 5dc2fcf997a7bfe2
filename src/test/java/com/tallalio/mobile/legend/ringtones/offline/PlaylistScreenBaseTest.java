/*
 * Screen is a small AndromoActivity subclass set up the way a playlist screen uses the base: an
 * Audio313881 layout and title, an inflated music-controls stub, and a RecyclerView with a
 * PlaylistAdapter over the Audio313881 arrays. Its overrides of the base's hooks record what they
 * receive into fields, and the tests assert on those fields. The tests cover the title and toolbar
 * colours, the delayed ad load, Up navigation to HomeActivity, row binding with tap and long-press
 * routing, BlinkTimer, and TimeFormat.
 */
package com.tallalio.mobile.legend.ringtones.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenBaseTest {

    /** Does what the playlist screens do with the base, the helpers and the resources. */
    public static class Screen extends AndromoActivity
            implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
        /**
         * Values recorded by the callbacks; -1 in clicked and menuPosition means the callback has
         * not run.
         */
        int swatchBackground;
        int primaryTint;
        int adLoads;
        int clicked = -1;
        int menuPosition = -1;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setToolbarTitle(R.string.Audio313881_activity_title);
            ((ViewStub) findViewById(R.id.music_controls)).inflate();
            Playlist playlist = new Playlist.PlaylistExpander("Audio313881/list", "list")
                    .withResources(this, R.array.Audio313881_track_files, R.array.Audio313881_track_titles,
                            R.array.Audio313881_track_descriptions, R.array.Audio313881_track_types)
                    .build();
            // Index 1 as the current track makes row 1 show its item_state view while row 0 keeps
            // it INVISIBLE, as the row test checks.
            playlist.setCurrentIndex(1);
            RecyclerView recycler = (RecyclerView) findViewById(R.id.recycler);
            recycler.setLayoutManager(new LinearLayoutManager(this));
            // The activity fills three roles: context, click listener and context-menu listener.
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio313881));
        }

        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected boolean isDetailActivity() { return false; }
        @Override protected boolean isParentReachable() {
            // Up is allowed only when ParentChecker finds a parent for this activity in the
            // "material" mode.
            return new ParentChecker().isParentReachable(this, "material");
        }
        @Override public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
        @Override protected String getActivityTitleForAnalytics() { return "Audio"; }

        @Override
        protected void onToolbarSwatchReady(int background, int foreground) {
            ((LinearLayout) findViewById(R.id.music_controls)).setBackgroundColor(background);
            swatchBackground = background;
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            // Resolves the toolbar_theme style and takes its text colour; the test expects white.
            primaryTint = ThemeUtils.getTextColor(ThemeUtils.resolveThemeStyle(this, theme));
        }

        @Override public void onDelayedAdLoad() { adLoads++; }
        @Override public void onItemClick(int position) { clicked = position; }
        @Override public void onItemContextMenu(ContextMenu menu, int position) {
            menuPosition = position;
            // The item id holds the row position, so a handler can tell which track the menu
            // belongs to; 6 is the group id.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Test
    public void baseSetsUpTheScreenAndUpOpensTheParent() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        assertEquals("Phone Rings", screen.getSupportActionBar().getTitle().toString());
        assertEquals(screen.getResources().getColor(R.color.primary), screen.swatchBackground);
        assertEquals(Color.WHITE, screen.primaryTint);
        assertEquals(0, screen.adLoads);
        // No ad load happens during setup; two seconds of main-looper time trigger onDelayedAdLoad
        // exactly once.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, screen.adLoads);

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        Intent up = Shadows.shadowOf(screen).getNextStartedActivity();
        // Up starts HomeActivity, which activity_000_classes names as the parent, and also
        // finishes the screen.
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rowsShowTracksAndPassOnTapsAndLongPresses() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().visible().get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Robolectric does not lay out on its own; a 480×800 pass creates the first rows so
        // findViewByPosition can return them.
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        View second = recycler.getLayoutManager().findViewByPosition(1);

        assertEquals("Old Phone", ((TextView) second.findViewById(R.id.item_title)).getText().toString());
        assertEquals(View.VISIBLE, second.findViewById(R.id.item_state).getVisibility());
        assertEquals(View.INVISIBLE, recycler.getLayoutManager().findViewByPosition(0)
                .findViewById(R.id.item_state).getVisibility());

        second.performClick();
        assertEquals(1, screen.clicked);
        // performLongClick returns true only if the long press was handled and reached
        // onItemContextMenu.
        assertTrue(second.performLongClick());
        assertEquals(1, screen.menuPosition);
    }

    @Test
    public void blinkTimerStartsOnceAndStops() {
        // A one-element array lets the lambda change the count.
        int[] runs = {0};
        BlinkTimer timer = new BlinkTimer(() -> runs[0]++);
        timer.start();
        // A second start must not add a second chain: over 1100 ms the action runs exactly twice.
        timer.start();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(2, runs[0]);
        timer.stop();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // After stop, two more seconds of idling add no runs.
        assertEquals(2, runs[0]);
    }

    @Test
    public void timeFormat() {
        // Negative input shows "0:00"; 65,999 ms is cut down to 65 s and shows "1:05", not "1:06";
        // 3,661,000 ms is 1 h 1 min 1 s and shows hours, with minutes padded to two digits.
        assertEquals("0:00", TimeFormat.format(-1));
        assertEquals("1:05", TimeFormat.format(65_999));
        assertEquals("1:01:01", TimeFormat.format(3_661_000));
    }
}
