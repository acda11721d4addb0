package com.zenlevia.newmusicshaze;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Opens a radio screen from the launcher as a user would, with the stations' stand-in serving the
 * playlist file, the streams and the stats, and closes it after the test.
 */
abstract class ScreenTestBase {
    final String name;
    final String station;
    final Device device = new Device();
    Activity screen;
    AudioService service;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    ScreenTestBase(String name) {
        this.name = name;
        this.station = name.toLowerCase(Locale.ROOT);
    }

    /**
     * Opens the screen from the launcher and waits for its manager's list: the two streams of its
     * playlist file, its live stream and its audio file.
     */
    @Before
    public void openFromTheLauncher() throws Exception {
        StationServer.ensureRunning();
        for (String path : new String[]{"/1", "/2", "/0"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/" + station + path), new ShadowMediaPlayer.MediaInfo(600000, 0));
        }
        service = device.service(AudioService.class);
        Activity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ListView list = ((LauncherActivity) launcher).getListView();
        String title = launcher.getString(launcher.getResources().getIdentifier(name + "_activity_title", "string", launcher.getPackageName()));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i))) {
                shadowOf(list).performItemClick(i);
            }
        }
        screen = open(shadowOf(launcher).getNextStartedActivity(), null);
        device.waitFor(() -> rows() == 4);
    }

    /**
     * Stops the screens the test opened: their receivers would otherwise stay with the
     * process-wide LocalBroadcastManager, and a later test's PLAYLIST_NOT_LOADED would have each
     * of them expand again, whose late PLAYLIST_EXPANDED replaces that test's playlist.
     */
    @After
    public void stopTheScreens() {
        for (ActivityController<? extends Activity> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    Activity open(Intent intent, Bundle state) {
        try {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            opened.add(controller);
            return controller.create(state).start().postCreate(state).resume().visible().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 4000);
        return recycler;
    }

    int rows() {
        RecyclerView.Adapter adapter = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    String rowTitle(int row) {
        return ((TextView) recycler().getChildAt(row).findViewById(android.R.id.text1)).getText().toString();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        device.waitFor(() -> true);
    }

    MenuItem toolbarItem(int id) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Long-presses a row as the context menu does, then picks the entry of the given group.
     */
    void contextMenu(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        recycler().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                screen.onContextItemSelected(menu.getItem(i));
                device.waitFor(() -> true);
                return;
            }
        }
        throw new AssertionError("no context menu entry of group " + group);
    }

    String trackInfo(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view == null ? "" : ((TextView) view).getText().toString();
    }
}
