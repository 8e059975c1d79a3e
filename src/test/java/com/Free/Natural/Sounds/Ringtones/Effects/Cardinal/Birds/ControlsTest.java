/*
 * Robolectric tests of several app pieces, each on a fresh activity. ColumnGridLayoutManager's
 * span count is checked on two screen configurations. The player list's adapter is checked across
 * a detach and reattach, with playlists loaded through the playlist manager service that Host
 * runs. CustomCheckboxPreference's title is checked for wrapping, and Glide's decode format is
 * read. The playlist test needs Host so that its service starts are delivered and its worker
 * threads finish before anything is asserted.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {
    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void columnGridFitsColumnsToThePhoneScreenAfterTheFirstLayoutKeepsThemWhenAttachedAgainAndKeepsTheCountOnATablet() {
        // On the phone, 360 dp at xxhdpi (3x) makes the screen 1080 px wide, and the laid-out
        // count must be 4.
        assertEquals(4, spanCountOnceLaidOut());
        // A tablet with the same 1080 px wide screen.
        RuntimeEnvironment.setQualifiers("w720dp-h1280dp-hdpi");
        // 720 dp at hdpi (1.5x) is also 1080 px, yet 2 is expected, so the count must not depend
        // on the pixel width alone.
        assertEquals(2, spanCountOnceLaidOut());
    }

    /**
     * Builds a new activity on every call so that the qualifiers set at that moment apply. It
     * returns the count after the first layout, and it fails if a detach and reattach changes that
     * count.
     */
    private static int spanCountOnceLaidOut() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        RecyclerView recycler = new RecyclerView(activity);
        // The constructor's 2 is the count the manager reports before any layout.
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(layoutManager);
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // A fixed 2160 px width, twice the 1080 px screen, so the recycler's width differs from
        // the screen's.
        content.addView(recycler, new ViewGroup.LayoutParams(2160, ViewGroup.LayoutParams.MATCH_PARENT));
        // The worked example: screen 1080 px, recycler 2160 px. Attached before it has a width,
        // it keeps the minimum until the first layout.
        assertEquals(2, layoutManager.getSpanCount());
        // Idling the main looper runs the pending layout pass, after which the count reflects the
        // width.
        shadowOf(Looper.getMainLooper()).idle();
        int laidOut = layoutManager.getSpanCount();
        // Detached and attached again, as a list in a pager is: the same width, the same count.
        content.removeView(recycler);
        content.addView(recycler, new ViewGroup.LayoutParams(2160, ViewGroup.LayoutParams.MATCH_PARENT));
        // A second layout has to run before the comparison, or the check would only see the count
        // left over from the first layout.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(laidOut, layoutManager.getSpanCount());
        return laidOut;
    }

    @Test
    public void playerListDropsItsAdapterWhenDetachedAndGetsItBackWithTheNextPlaylist() {
        // Launches the launcher activity and pumps until the app is quiet.
        Host host = Host.launch();
        Intent load = Audioplayer_1600124377_766916a3c2_PlaylistManager.createLoadIntent(
            host.app, "Audioplayer_1600124377_766916a3c2_playlist.json");
        // None saved yet: the manager builds the playlist and saves it.
        host.app.startService(load);
        // Delivers the start to the manager service and waits for its worker thread, so the list
        // has its playlist before it is looked at.
        host.pump();
        RecyclerView list = (RecyclerView) host.activity().findViewById(R.id.recycler);
        ViewGroup parent = (ViewGroup) list.getParent();
        int index = parent.indexOfChild(list);
        // Taking the list out of its parent detaches it from the window, which must clear its
        // adapter.
        parent.removeView(list);
        assertNull(list.getAdapter());

        // Puts the list back at its old index so the sibling order is unchanged.
        parent.addView(list, index);
        // The same load intent again, this time after the first one has saved a playlist.
        host.app.startService(load);
        host.pump();
        // Rows exist only after a measure and layout pass, so the layout has to come before the
        // count.
        host.layOut();
        assertEquals(3, list.getChildCount());
    }

    /**
     * A minimal preference screen with one CustomCheckboxPreference whose title is too long for
     * one line.
     */
    public static class Settings extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(getContext());
            CustomCheckboxPreference preference = new CustomCheckboxPreference(getContext());
            preference.setTitle("A checkbox title long enough to need more than one line");
            screen.addPreference(preference);
            setPreferenceScreen(screen);
        }
    }

    @Test
    public void customCheckboxLetsItsTitleWrap() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        // commitNow attaches the fragment at once, so its views exist before the looper is idled.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Settings()).commitNow();
        // Lets the preference list bind its row.
        shadowOf(Looper.getMainLooper()).idle();
        TextView title = (TextView) activity.findViewById(android.R.id.title);
        // More than one allowed line is what lets the title wrap.
        assertTrue(title.getMaxLines() > 1);
    }

    @Test
    public void glideDecodesWithArgb8888() {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is called through reflection; the value comes from however the app's
        // Glide setup configured the singleton.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.callInstanceMethod(glide, "getDecodeFormat"));
    }
}
