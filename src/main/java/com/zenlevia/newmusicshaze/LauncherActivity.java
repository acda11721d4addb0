/*
 * Two parallel arrays drive the list. onCreate turns each string id in TITLES into a row, and a
 * tap on row i starts the activity class at SCREENS[i]. The arrays must keep the same length and
 * order, because the row position indexes both.
 */
package com.zenlevia.newmusicshaze;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start: lists the radio screens by title and opens the one picked. It is the
 * screens' parent for Up.
 */
public class LauncherActivity extends ListActivity {
    /**
     * Entry i must match TITLES[i]. A screen added here without a title never shows, and an extra
     * title makes its row throw an index error when tapped.
     */
    private static final Class<?>[] SCREENS = {
            Radio254910.class,
            Radio254911.class,
            Radio254912.class,
            Radio254913.class,
            Radio254914.class,
            Radio254915.class,
            Radio254916.class,
            Radio254917.class,
            Radio254918.class,
            Radio254919.class,
    };
    private static final int[] TITLES = {
            R.string.Radio254910_activity_title,
            R.string.Radio254911_activity_title,
            R.string.Radio254912_activity_title,
            R.string.Radio254913_activity_title,
            R.string.Radio254914_activity_title,
            R.string.Radio254915_activity_title,
            R.string.Radio254916_activity_title,
            R.string.Radio254917_activity_title,
            R.string.Radio254918_activity_title,
            R.string.Radio254919_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        // The row position equals the array index because the adapter keeps the titles in TITLES
        // order.
        startActivity(new Intent(this, SCREENS[position]));
    }
}
