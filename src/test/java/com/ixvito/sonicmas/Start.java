/*
 * Launches the app as the launcher would under Robolectric, then follows each activity that the
 * front one starts until none is started. It prints the class of the last activity and the text of
 * every visible text view on its screen. The loop and the tree walk share only the final front
 * activity.
 */
package com.ixvito.sonicmas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android's launcher does and prints the screen in front. Run it with the
 * README's start command; the plain test command does not pick it up.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // This is the manifest's launcher entry for this package; if there is none it is null and
        // the loop never runs.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity front = null;
        // The host starts each activity that the one in front asks for.
        while (intent != null) {
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() drives the activity through create, start and resume, so any startActivity
            // made in onCreate or onResume is already recorded.
            front = Robolectric.buildActivity(type, intent).setup().get();
            // Runs work posted to the main thread, such as a delayed startActivity, before the
            // next started intent is looked for.
            shadowOf(Looper.getMainLooper()).idle();
            // Takes the oldest recorded start from this activity, or null when it started none,
            // which ends the loop; later starts from the same activity are not followed.
            intent = shadowOf(front).getNextStartedActivity();
        }
        System.out.println("In front: " + front.getClass().getName());
        print(front.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first, parents before children, so lines come out in layout order.
     */
    private static void print(View view) {
        // Buttons and edit fields are TextView subclasses, so their text prints too; isShown also
        // requires every ancestor to be visible.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
