package com.Free.Natural.Sounds.Ringtones.Effects.Cardinal.Birds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    @Test
    public void launcherOpensThePlayerScreenWithItsThreeTracks() {
        Host host = Host.launch();
        Activity activity = host.activity();
        host.layOut();

        assertEquals("Nature Sounds", ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(3, list.getChildCount());
        assertEquals("Middle tone", ((TextView) list.getChildAt(1).findViewById(R.id.item_title)).getText().toString());
        assertNotNull(activity.findViewById(R.id.music_controls));
        assertNotNull(activity.findViewById(R.id.seekbar));
    }
}
