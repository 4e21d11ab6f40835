package com.RalriVia;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Handles the menu items that the app's screens share.
 */
final class MenuItemHandler {
    static boolean handleMenuItem(Activity activity, MenuItem item) {
        // Up (home) closes the screen; false leaves other items to the caller.
        if (item.getItemId() == android.R.id.home) {
            activity.finish();
            return true;
        }
        return false;
    }
}
