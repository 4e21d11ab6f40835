package com.RalriVia;

/**
 * The app's launcher screen: the dashboard with its action bar shown and a content ad.
 */
public class MainActivity extends DashboardActivity {
    @Override
    protected boolean hidesActionBar() {
        return false;
    }

    @Override
    protected boolean hasContentAd() {
        return true;
    }
}
