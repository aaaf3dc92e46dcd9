/*
 * Exercises both soundboard screens the way a user meets them. start builds an activity through
 * setup and then lets host deliver pending work, and finish takes it down the same way. row,
 * longPress and sharedText read what the user sees or sends. Expected titles come from each
 * screen's own track title array through titles, and playback and repeat checks ask
 * SoundboardService through host.service. Tests that restart a screen call finish before the next
 * start, since repeat mode and scroll position must outlive the destroyed instance.
 */
package com.cyritix.besthdcarsounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The soundboard screens as a user meets them: started as the launcher does, their rows read,
 * tapped and long-pressed, their options menu and repeat button used. Audio40018 is the main
 * subject; Audio39635 joins where its own code does the same job.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SoundboardScreenTest {
    /**
     * The order matters: opensWithTitleAndOneRowPerTrack pairs index 0 with "Car Sounds" and index
     * 1 with "Engine Sounds".
     */
    private static final List<Class<? extends AppCompatActivity>> SCREENS = Arrays.asList(Audio39635.class, Audio40018.class);

    private AndroidHost host;

    @Before
    public void setUp() {
        host = new AndroidHost(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        host.close();
    }

    private ActivityController<? extends AppCompatActivity> start(Class<? extends AppCompatActivity> type) {
        ActivityController<? extends AppCompatActivity> controller = Robolectric.buildActivity(type).setup();
        // Runs work queued during setup before the test looks at the screen or the service.
        host.deliver();
        return controller;
    }

    private void finish(ActivityController<?> controller) {
        // Full teardown of this instance; deliver then runs work queued during it before the next
        // step.
        controller.pause().stop().destroy();
        host.deliver();
    }

    private static String[] titles(AppCompatActivity activity) {
        // Audio39635 reads its own array; any other screen, here Audio40018, reads Audio40018's.
        return activity.getResources().getStringArray(activity instanceof Audio39635
                ? R.array.Audio39635_track_titles : R.array.Audio40018_track_titles);
    }

    private static View row(AppCompatActivity activity, int index) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private SoundboardService service() {
        return host.service(SoundboardService.class);
    }

    /** Long-presses a row and returns the context menu dialog that opens. */
    private static AlertDialog longPress(AppCompatActivity activity, int index) {
        row(activity, index).performLongClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String sharedText(AppCompatActivity activity) {
        // Consumes the next started activity, which must be an ACTION_SEND, and returns its text;
        // each call takes one started activity.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleAndOneRowPerTrack() {
        String[] screenTitles = {"Car Sounds", "Engine Sounds"};
        for (int s = 0; s < SCREENS.size(); s++) {
            AppCompatActivity activity = start(SCREENS.get(s)).get();
            ActionBar bar = activity.getSupportActionBar();
            assertEquals(screenTitles[s], bar.getTitle().toString());
            // Masking DISPLAY_HOME_AS_UP must give zero, so no up arrow is shown.
            assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            String[] titles = titles(activity);
            // Every title must have a laid-out row at the configured screen size.
            assertEquals(titles.length, ((RecyclerView) activity.findViewById(R.id.recycler)).getChildCount());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], ((TextView) row(activity, i).findViewById(R.id.title)).getText().toString());
            }
            // The content ad layout must stay empty.
            assertEquals(0, ((ViewGroup) activity.findViewById(R.id.contentAdLayout)).getChildCount());
        }
    }

    @Test
    public void tapPlaysThatRowsTrackAndMarksItsRow() {
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            ActivityController<? extends AppCompatActivity> controller = start(type);
            AppCompatActivity activity = controller.get();
            row(activity, 1).performClick();
            // Waits for both playback and the row marking, since they need not arrive together.
            assertTrue(host.await(() -> service().isPlaying() && row(activity, 1).isActivated()));
            assertEquals(titles(activity)[1], service().getCurrentItem().title);
            // Only the tapped row is marked.
            assertFalse(row(activity, 0).isActivated());
            finish(controller);
        }
    }

    @Test
    public void longPressOpensTrackMenuWithItsTitle() {
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            AppCompatActivity activity = start(type).get();
            AlertDialog menu = longPress(activity, 2);
            assertEquals(titles(activity)[2], shadowOf(menu).getTitle().toString());
            ListView items = menu.getListView();
            String[] expected = {"Set as ringtone", "Set as notification sound", "Set as alarm sound", "Share"};
            // Exactly four entries, in this order.
            assertEquals(expected.length, items.getAdapter().getCount());
            for (int i = 0; i < expected.length; i++) {
                // The menu adapter's items are MenuItems, so each title is read from the item.
                assertEquals(expected[i], ((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
            }
        }
    }

    /** The track menu's Share sends the title with whichever of artist, album and year are set. */
    @Test
    public void trackShareDescribesTitleArtistAlbumAndYear() {
        // For example, artist "Ann", album "" and year "2001" give " (Ann, 2001)": a null or empty
        // value is left out, and no values at all leave nothing after the title.
        String[][] cases = {
            // artist, album, year, text after the title
            {null, null, null, ""},
            {"Ann", "Road", "2001", " (Ann, Road, 2001)"},
            {"Ann", "", "2001", " (Ann, 2001)"},
            {"Ann", "Road", null, " (Ann, Road)"},
            {null, "Road", "2001", " (Road, 2001)"},
            {"", null, "2001", " (2001)"}};
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            AppCompatActivity activity = start(type).get();
            // Edits the adapter's first item in place; each share below must reflect the values
            // set just before it.
            AudioItem item = ((AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(0);
            for (String[] c : cases) {
                item.artist = c[0];
                item.album = c[1];
                item.year = c[2];
                ListView items = longPress(activity, 0).getListView();
                // Position 3 is Share; a null view is enough for performItemClick.
                items.performItemClick(null, 3, 0);
                // The screen's name is the failure message, so a mismatch shows which screen
                // failed.
                assertEquals(type.getSimpleName(), "Listening to " + item.title + c[3], sharedText(activity));
            }
        }
    }

    @Test
    public void repeatMenuItemsSetModeKeptAcrossRestart() {
        // menuIds and modes are parallel: the menu item at an index must set the mode at the same
        // index.
        int[] menuIds = {R.id.repeat_mode_all, R.id.repeat_mode_single, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.OFF};
        for (int m = 0; m < menuIds.length; m++) {
            ActivityController<? extends AppCompatActivity> controller = start(Audio40018.class);
            assertTrue(shadowOf(controller.get()).clickMenuItem(menuIds[m]));
            finish(controller);
            // A fresh instance after finish; playing its first row starts the service, whose mode
            // must still be the one chosen before.
            controller = start(Audio40018.class);
            row(controller.get(), 0).performClick();
            host.deliver();
            assertEquals(modes[m], service().getRepeatMode());
            finish(controller);
        }
    }

    @Test
    public void repeatButtonCyclesModeWithMessage() {
        // Three clicks step through ONE_TRACK, ALL_TRACKS and OFF, with the message at the same
        // index shown for each step.
        String[] messages = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (Class<? extends AppCompatActivity> type : SCREENS) {
            ActivityController<? extends AppCompatActivity> controller = start(type);
            AppCompatActivity activity = controller.get();
            // Playing a track first makes the service available to service() for the checks.
            row(activity, 0).performClick();
            host.deliver();
            for (int i = 0; i < messages.length; i++) {
                activity.findViewById(R.id.indicator_repeat).performClick();
                assertEquals(messages[i], ShadowToast.getTextOfLatestToast());
                assertEquals(modes[i], service().getRepeatMode());
            }
            finish(controller);
        }
    }

    @Test
    public void gotoCurrentTrackShowsItsMessage() {
        AppCompatActivity activity = start(Audio40018.class).get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        // With nothing playing, the menu item answers with this toast.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsWhatIsPlayingOrTheAppName() {
        AppCompatActivity activity = start(Audio40018.class).get();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
        // Before any track plays, the shared text falls back to the app's name.
        assertEquals("Listening to Best HD Car Sounds", sharedText(activity));
        row(activity, 2).performClick();
        host.deliver();
        shadowOf(activity).clickMenuItem(R.id.share);
        // After the third row plays, its title is shared.
        assertEquals("Listening to " + titles(activity)[2], sharedText(activity));
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void listKeepsItsScrollPositionWhenTheScreenComesBack() {
        ActivityController<? extends AppCompatActivity> controller = start(Audio40018.class);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        list.scrollToPosition(2);
        host.deliver();
        int first = ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        // After scrolling to position 2, the first fully visible row must be past row 0.
        assertTrue(first > 0);
        finish(controller);
        list = start(Audio40018.class).get().findViewById(R.id.recycler);
        // The new instance must restore the same first visible position.
        assertEquals(first, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void timeFormatterShowsMinutesAndHours() {
        // Below one second it shows 0:00; minutes and zero-padded seconds up to 59:59; from an
        // hour on, h:mm:ss, so 3725000 ms is 1 h 2 min 5 s, giving 1:02:05.
        assertEquals("0:00", TimeFormatter.format(999));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
