package com.RalriVia;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Starts the app's launcher activity in Robolectric, the Android host here, and prints what its
 * screen shows. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        // setup() runs through resume, so the options menu and grid can be read.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Title: " + activity.getTitle());
        System.out.println("Action bar shown: " + activity.getActionBar().isShowing());
        // RoboMenu collects the items that onCreateOptionsMenu adds, with no real menu UI.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu item: " + menu.getItem(i).getTitle());
        }
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        // The count depends on Robolectric's default screen qualifiers.
        System.out.println("Grid columns: " + ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}
