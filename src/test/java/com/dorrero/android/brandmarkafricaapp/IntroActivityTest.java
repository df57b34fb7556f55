package com.dorrero.android.brandmarkafricaapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import brandmark.BrandmarkScanner;
import testsupport.Core;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        Core.reset();
        app = RuntimeEnvironment.getApplication();
        server = Core.startBackend();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String screenAfterIntro() throws InterruptedException {
        Robolectric.buildActivity(IntroActivity.class).setup();
        Intent[] next = new Intent[1];
        Core.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            do {
                next[0] = shadowOf(app).getNextStartedActivity();
            } while (next[0] != null && next[0].getComponent() == null);
            return next[0] != null;
        });
        return next[0].getComponent().getClassName();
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
}
