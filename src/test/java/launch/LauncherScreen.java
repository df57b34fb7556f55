/*
 * Opens IntroActivity under Robolectric and follows the app's navigation for twenty seconds of
 * looper time. It builds each activity the app starts and prints that activity's visible view tree
 * with ids, texts and content descriptions.
 */
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrero.android.brandmarkafricaapp.IntroActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of a start: opens the launcher activity, lets the app run for a while and shows
 * what each screen it reaches holds.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherScreen {
    @Test
    public void run() throws Exception {
        Activity screen = Robolectric.buildActivity(IntroActivity.class).setup().get();
        show(screen);
        // Twenty rounds, each a real 250 ms sleep plus one second of main-looper time. The app
        // thus gets twenty seconds of posted work in about five real seconds, and the real sleep
        // lets work on other threads progress.
        for (int second = 0; second < 20; second++) {
            Thread.sleep(250);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // One started intent is taken per round and any others wait for later rounds; intents
            // without a component are not opened.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
                show(screen);
            }
        }
    }

    private static void show(Activity screen) {
        System.out.println("== " + screen.getClass().getName());
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // Returning here also leaves out the whole subtree of a hidden or gone view.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() > 0) {
            // An id with no resource entry makes the lookup throw a RuntimeException; the line is
            // then printed without a name.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
            }
        }
        // Non-empty text wins over the content description; a TextView with empty text falls back
        // to its description.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        } else if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
