/*
 * Exercises DashboardActivity behaviour through Robolectric, where each test builds its activity
 * with buildActivity().setup(), so the full create, start and resume sequence has run before any
 * view, menu or field is read. MainActivity is the default case. HiddenBarDashboard overrides two
 * hooks to check how setup reacts when the action bar is to be hidden and no content ad is wanted.
 * The grid tests read the RecyclerView's GridLayoutManager span count under different screen
 * qualifiers, and the last test inflates a CustomCheckboxPreference view to check that its title
 * can wrap.
 */
package com.RalriVia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    /**
     * Public and static so Robolectric can create it by reflection without an enclosing test
     * instance; the two overrides steer the base class onto the hidden-bar, no-ad path.
     */
    public static class HiddenBarDashboard extends DashboardActivity {
        @Override
        protected boolean hidesActionBar() {
            return true;
        }

        @Override
        protected boolean hasContentAd() {
            return false;
        }
    }

    private int spanCount() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = activity.findViewById(R.id.recycler_view);
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    public void dashboardStartsWithBarShownNavIndexFoundAndNoAds() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getActionBar().isShowing());
        assertEquals(0, activity.navIndex);
        LinearLayout contentAd = activity.findViewById(R.id.contentAdLayout);
        assertEquals(View.GONE, contentAd.getVisibility());
        // The static helper must still be null after setup, meaning no interstitial helper was
        // installed.
        assertNull(AdSupport.interstitialHelper);
        for (InterstitialHelperBase helper : new InterstitialHelperBase[] {
                new AppBrainInterstitialHelper(), new NoOpInterstitialHelper()}) {
            // The || short-circuits, so tryShowAd runs only when canShowAd has already returned
            // false; both helper kinds must refuse.
            assertFalse(helper.canShowAd(activity) || helper.tryShowAd(activity));
        }
    }

    @Test
    public void dashboardThatHidesItsBarHidesIt() {
        HiddenBarDashboard activity = Robolectric.buildActivity(HiddenBarDashboard.class).setup().get();
        assertFalse(activity.getActionBar().isShowing());
        assertEquals(-1, activity.navIndex);
    }

    @Test
    public void shareStartsChooserAndOtherItemsReachSuperclass() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.share)));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.getString(R.string.share_text), send.getStringExtra(Intent.EXTRA_TEXT));

        // An id the activity does not handle itself must yield false and leave it running, while
        // android.R.id.home must be consumed and finish the activity.
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.copy)));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
    public void tabletGridWidensColumns() {
        assertTrue(spanCount() > AndromoRecyclerActivity.MIN_SPAN_COUNT);
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp")
    public void phoneGridKeepsMinimumColumns() {
        assertEquals(AndromoRecyclerActivity.MIN_SPAN_COUNT, spanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title");
        // With no convertView and no parent, the preference inflates and binds a fresh view; a max
        // line count above 1 lets the title wrap.
        View view = preference.getView(null, null);
        TextView title = view.findViewById(android.R.id.title);
        assertEquals("A long title", title.getText().toString());
        assertTrue(title.getMaxLines() > 1);
    }
}
