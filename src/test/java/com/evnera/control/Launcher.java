/*
 * Run as a Robolectric test, it loads the Activity whose simple class name is given in the screen
 * system property, builds it through setup, drains the main looper so posted work has run, and
 * prints the text of every shown TextView in its window, depth first.
 */
package com.evnera.control;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: prints the texts of the screen named by -Dscreen. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        Class<?> screen = Class.forName("com.evnera.control." + System.getProperty("screen"));
        Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(activity.getWindow().getDecorView());
    }

    private void print(View view) {
        if (view instanceof TextView && view.isShown())
            System.out.println(((TextView) view).getText());
        // The loop condition doubles as the ViewGroup check, so a leaf view ends the recursion
        // without iterating.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
            print(((ViewGroup) view).getChildAt(i));
    }
}
