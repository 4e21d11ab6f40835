package com.RalriVia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

/**
 * Base screen holding a grid laid out by ColumnGridLayoutManager.
 */
public abstract class AndromoRecyclerActivity extends AppCompatActivity {
    /**
     * Span count that every screen built on this class hands to ColumnGridLayoutManager.
     */
    static final int MIN_SPAN_COUNT = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must hold a RecyclerView with id recycler_view; otherwise findViewById
        // returns null and the next line throws.
        setContentView(R.layout.recycler_activity);
        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, MIN_SPAN_COUNT));
    }

    /**
     * Names of the app's navigation activities, relative to the package.
     */
    protected String[] getNavigationActivities() {
        return getResources().getStringArray(R.array.navigation_activities);
    }
}
