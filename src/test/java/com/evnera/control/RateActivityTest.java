/*
 * Robolectric tests of RateActivity: each builds the screen fresh after clearing the "was_rated"
 * flag, then checks the titles, the image's visibility by orientation, the store link with its web
 * fallback, and that the toolbar's navigation button finishes the Activity. assertNavigationCloses
 * is package-visible so DonateActivityTest reuses it.
 */
package com.evnera.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RateActivityTest {

    @Before
    public void firstVisit() {
        // Runs before every test, since a tap on rate makes later screens show the rated titles
        // that the first-visit test must not see.
        SettingsHelper.getInstance(RuntimeEnvironment.getApplication()).setBoolean("was_rated", false);
    }

    private static Activity open() {
        return Robolectric.buildActivity(RateActivity.class).setup().get();
    }

    private static void assertTitles(Activity activity, int title, int title2) {
        assertEquals(activity.getString(title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
        assertEquals(activity.getString(title2), ((TextView) activity.findViewById(R.id.title2)).getText().toString());
    }

    /**
     * Clicks every ImageButton child of the toolbar, where the navigation arrow sits; if there is
     * none, nothing is clicked and the finishing assert fails.
     */
    static void assertNavigationCloses(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton)
                toolbar.getChildAt(i).performClick();
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstVisitShowsFirstTitlesAndImageButNoImageInLandscape() {
        Activity activity = open();
        assertTitles(activity, R.string.rate_title, R.string.rate_title_2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image).getVisibility());
        // Only the second screen is built after the switch, so it alone is laid out in landscape.
        RuntimeEnvironment.setQualifiers("+land");
        assertEquals(View.GONE, open().findViewById(R.id.image).getVisibility());
    }

    @Test
    public void rateOpensStoreAndNextVisitShowsRatedTitles() {
        Activity activity = open();
        activity.findViewById(R.id.rate_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.evnera.control", intent.getDataString());
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=com.evnera.control");
        // Registers only the web URL, and checkActivities(true) then makes unresolvable intents
        // fail, so the second click's market intent finds no handler and the web page is expected
        // instead.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent.setData(web), new ResolveInfo());
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.findViewById(R.id.rate_button).performClick();
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getData());
        // A screen opened after rating shows the rated titles, so the choice outlives the
        // Activity.
        assertTitles(open(), R.string.rate_title_rated, R.string.rate_title_rated_2);
    }

    @Test
    public void navigationArrowClosesScreen() {
        assertNavigationCloses(open());
    }
}
