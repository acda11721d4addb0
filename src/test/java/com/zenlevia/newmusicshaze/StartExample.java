/*
 * Drives the launcher and one station screen from start to playback and prints each list it passes
 * through, so the run can be read from standard output. The launcher's click yields an intent, and
 * that intent both names the screen's class and is handed to the screen, so the screen gets the
 * launcher's extras.
 */
package com.zenlevia.newmusicshaze;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start, under Robolectric (the app's host here): opens the launcher, picks a screen
 * (-Dscreen=N, from 0), plays its first station and prints what they show. The device's part is
 * done by Device, and by registering the stations' streams as playable media.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        StationServer.ensureRunning();
        // Every media source is reported as 600000 ms long (ten minutes) with no preparation
        // delay, so playback of any station URL can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        Device device = new Device();
        device.service(AudioService.class);

        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = ((LauncherActivity) launcher).getListView();
        System.out.println(launcher.getTitle());
        for (int i = 0; i < list.getCount(); i++) {
            System.out.println("  " + i + ": " + list.getItemAtPosition(i));
        }
        // The system property "screen" picks the launcher row; when it is unset, row 0 is used.
        shadowOf(list).performItemClick(Integer.getInteger("screen", 0));
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        // The class is loaded by name from the started intent, so any launcher entry works without
        // this test naming the screen classes.
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // The printing below needs an adapter that already holds rows, which may be filled only
        // after the screen has loaded its stations.
        device.waitFor(() -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
        recycler.measure(0, 0);
        // A RecyclerView creates no child views until it is measured and laid out; the 1000 by
        // 4000 bounds leave room for several rows, and getChildCount counts only the rows created
        // here.
        recycler.layout(0, 0, 1000, 4000);
        System.out.println(screen.getTitle());
        for (int i = 0; i < recycler.getChildCount(); i++) {
            TextView title = (TextView) recycler.getChildAt(i).findViewById(android.R.id.text1);
            TextView description = (TextView) recycler.getChildAt(i).findViewById(android.R.id.text2);
            System.out.println("  " + title.getText() + " - " + description.getText());
        }
        // Clicks the first visible row; the wait below then expects the service to report that it
        // is playing.
        recycler.getChildAt(0).performClick();
        AudioService service = device.service(AudioService.class);
        device.waitFor(service::isPlaying);
        System.out.println("Now playing: " + ((TextView) screen.findViewById(R.id.track_title)).getText());
    }
}
