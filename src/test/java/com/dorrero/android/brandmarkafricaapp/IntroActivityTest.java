/*
 * Checks which screen the launcher screen opens. screenAfterIntro builds IntroActivity and asks
 * Core.nextScreen for the next started activity, idling the main looper for 500 ms between tries
 * so delayed starts can run. With no account, login opens. After a sign-in and Core.reset, the
 * stored account leads to home. With stored credentials but the server stopped, the sign-in fails
 * and login opens.
 */
package com.dorrero.android.brandmarkafricaapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import brandmark.BrandmarkScanner;
import testsupport.Backend;
import testsupport.Core;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private Application app;

    @Rule
    public final Backend backend = new Backend();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
    }

    private String screenAfterIntro() throws InterruptedException {
        Robolectric.buildActivity(IntroActivity.class).setup();
        return Core.nextScreen(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)))
                .getComponent().getClassName();
    }

    @Test
    public void withoutAnAccountTheLauncherOpensLogin() throws Exception {
        assertEquals(LoginActivity.class.getName(), screenAfterIntro());
    }

    @Test
    public void aStoredAccountSignsInAgainAndOpensHome() throws Exception {
        Core.Events events = new Core.Events();
        BrandmarkScanner scanner = BrandmarkScanner.getInstance(app);
        scanner.registerListener(events);
        Core.signIn(scanner, events);
        Core.reset();

        assertEquals(HomeActivity.class.getName(), screenAfterIntro());
    }

    @Test
    public void signInFailingWithoutTheServerAfterTheSplashOpensLogin() throws Exception {
        // The credentials are written straight into the device table, and the server is stopped so
        // the stored sign-in cannot succeed.
        new app.brandmark.BrandmarkDatabase(app, true, 57)
                .execute("UPDATE device SET username = 'demo', password = 'demo123'");
        backend.server().stop();

        // The activity is only created, and three seconds of main looper time are then run for the
        // splash.
        Robolectric.buildActivity(IntroActivity.class).create();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(), Core.nextScreen(() -> shadowOf(Looper.getMainLooper()).idle())
                .getComponent().getClassName());
    }
}
