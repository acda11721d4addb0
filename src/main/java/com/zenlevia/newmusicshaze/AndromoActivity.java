package com.zenlevia.newmusicshaze;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays a screen out through its setContentView() hook, sets up its
 * toolbar, and takes Up to the parent screen it names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent can be opened, so that Up is offered.
     */
    public static class ActivityHelper {
        /**
         * True when the screen names a parent class that exists; the style does not change that.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] parents = activity.getParentClassNamesArray();
            if (parents == null || parents.length == 0) {
                return false;
            }
            try {
                Class.forName(parents[0]);
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Class names of the screen's parents, the nearest first.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called from onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called when the screen may load its ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colours once they are known; -1 for a colour that is not.
     */
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        if (getSupportActionBar() != null && isParentReachable()) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /**
     * The screens' menus are complete once inflated; the flag would ask for the base's own items,
     * of which there are none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent().setClassName(this, getParentClassNamesArray()[0]).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
