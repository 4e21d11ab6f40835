/*
 * Base for dashboard screens, where subclasses choose whether the action bar is hidden and whether
 * a content ad is shown. When the bar stays, onCreate finds this activity's position in the
 * navigation list by comparing full class names. The options menu gets a share item that is
 * handled here, while other items go first to MenuItemHandler and then to the base class. The logo
 * view, if set, has its drawables cleared in onDestroy.
 */
package com.RalriVia;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

public abstract class DashboardActivity extends AndromoRecyclerActivity {
    protected abstract boolean hidesActionBar();

    protected abstract boolean hasContentAd();

    /**
     * -1 means no position; it stays -1 when the action bar is hidden or no navigation entry
     * matches.
     */
    int navIndex = -1;

    private ImageView logoView;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean hideActionBar = hidesActionBar();
        if (hideActionBar) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            // Find the position of this activity among the navigation activities
            final String packagePrefix = getPackageName() + ".";
            final String thisActivityClass = getClass().getName();
            if (navIndex == -1) {
                int i = 0;
                // Entries are class names relative to the package. Example: in package
                // com.RalriVia an entry Home matches only a runtime class com.RalriVia.Home, and
                // navIndex is the count of entries before it.
                for (final String activityClass : getNavigationActivities()) {
                    final String expectedThisActivityClass = packagePrefix + activityClass;
                    if (thisActivityClass.equals(expectedThisActivityClass)) {
                        navIndex = i;
                        break;
                    }
                    i++;
                }
            }
        }

        if (hasContentAd()) {
            // The layout must contain contentAdLayout whenever hasContentAd returns true.
            LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
            AdSupport.loadContentAd(this, contentAdLayout);
        }
        // Runs for every dashboard, with or without a content ad.
        AdSupport.preload();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (inflater != null) {
            inflater.inflate(R.menu.dashboard_options_menu, menu);
        }
        // Added after inflating, so it appears alongside the items from the menu resource.
        MenuItem shareItem = menu.add(Menu.NONE, R.id.share, Menu.NONE, R.string.options_menu_share);

        if (shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (logoView != null) {
            // Both drawables are detached before the reference is dropped so the view no longer
            // holds them.
            logoView.setImageDrawable(null);
            logoView.setBackgroundDrawable(null);
            logoView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean success;
        switch (item.getItemId()) {
            case R.id.share:
                startActivity(ShareIntents.createShareIntent(this));
                success = true;
                break;
            default:
                // MenuItemHandler gets the first chance at other items; the base class is asked
                // only when it returns false.
                success = MenuItemHandler.handleMenuItem(this, item);
                if (!success) {
                    success = super.onOptionsItemSelected(item);
                }
        }

        return success;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
