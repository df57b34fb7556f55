/*
 * Checks the result, ad video and tutorial screens with Robolectric's media player shadow. setUp
 * resets the core, gives every clip a 500 ms length and keeps the newest player in player[0]. idle
 * advances the main looper's clock so timed steps and playback completion run.
 */
package com.dorrero.android.demoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.dorrero.android.brandmarkapp.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import pl.droidsonroids.gif.GifDrawable;
import testsupport.Core;
import testsupport.SurfaceViewShadow;

@RunWith(RobolectricTestRunner.class)
public class ResultAndMediaTest {
    private Application app;
    /**
     * A one-element array, so the create listener lambda can store the newest player for the tests
     * to inspect.
     */
    private final MediaPlayer[] player = new MediaPlayer[1];

    @Before
    public void setUp() throws Exception {
        Core.reset();
        app = RuntimeEnvironment.getApplication();
        // The phone's media framework: each clip plays for half a second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theResultPlaysThenOffersScanSettingsRecordsAndTheRecord() throws Exception {
        // A 316 result with audio shows a GIF, and scan again stays hidden at first.
        Intent genuine = new Intent(app, ResultActivity.class).putExtra("RESULT", 316).putExtra("AUDIO", true);
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, genuine).setup().get();
        ImageView animation = result.findViewById(R.id.givResult);
        assertTrue(animation.getDrawable() instanceof GifDrawable);
        View scanAgain = result.findViewById(R.id.ibScanAgain);
        assertEquals(View.INVISIBLE, scanAgain.getVisibility());

        // After 1.5 s of looper time, longer than the 500 ms clip, the scan again and records
        // buttons are visible.
        idle(1500);
        assertEquals(View.VISIBLE, scanAgain.getVisibility());
        assertEquals(View.VISIBLE, result.findViewById(R.id.ibRecordsAgain).getVisibility());
        result.findViewById(R.id.ibSettingsAgain).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        result.findViewById(R.id.ibRecordsAgain).performClick();
        assertEquals(RecordsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Clicking the animation opens RecordActivity with the ID extra -1.
        animation.performClick();
        Intent record = shadowOf(app).getNextStartedActivity();
        assertEquals(RecordActivity.class.getName(), record.getComponent().getClassName());
        assertEquals(-1, record.getIntExtra("ID", 0));
    }

    @Test
    public void theAdPlaysThenTheResultOpens() throws Exception {
        Intent ad = new Intent(app, AdsVideoActivity.class).putExtra("PATH", R.raw.promo)
                .putExtra("RESULT", 316).putExtra("AUDIO", false);
        AdsVideoActivity screen = Robolectric.buildActivity(AdsVideoActivity.class, ad).setup().get();
        // The surface appearing creates the player, and a 64 by 64 video size is passed straight
        // to the screen. After 1000 ms, past the 500 ms clip, ResultActivity opens with the RESULT
        // 316 passed on.
        SurfaceViewShadow.of((SurfaceView) screen.findViewById(R.id.surface)).appear();
        screen.onVideoSizeChanged(player[0], 64, 64);
        idle(1000);

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(316, next.getIntExtra("RESULT", 0));
    }

    @Test
    public void aNewSurfaceGetsANewPlayerAndBackBeforeTheEndGoesHome() throws Exception {
        Intent ad = new Intent(app, AdsVideoActivity.class).putExtra("PATH", R.raw.promo)
                .putExtra("RESULT", 316).putExtra("AUDIO", false);
        AdsVideoActivity screen = Robolectric.buildActivity(AdsVideoActivity.class, ad).setup().get();
        testsupport.PhoneSurface surface = SurfaceViewShadow.of((SurfaceView) screen.findViewById(R.id.surface));
        surface.appear();
        MediaPlayer first = player[0];
        // Destroying the surface and showing it again leaves the first player in END, so the next
        // surface gets a new player.
        screen.surfaceDestroyed(surface);
        surface.appear();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // Pressing back before the clip ends opens HomeActivity.
        screen.onBackPressed();
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void scanningAgainStopsTheResultsSound() {
        Intent copy = new Intent(app, ResultActivity.class).putExtra("RESULT", 315).putExtra("AUDIO", true);
        ActivityController<ResultActivity> screen = Robolectric.buildActivity(ResultActivity.class, copy).setup();
        // Scan again opens ScanActivity. Destroying the screen leaves its sound player in END.
        screen.get().findViewById(R.id.ibScanAgain).performClick();
        assertEquals(ScanActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        screen.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    @Test
    public void theTutorialPagesThroughFourPages() {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        ImageView tab = tutorial.findViewById(R.id.ivPager);
        int[] tabs = {R.drawable.tab2, R.drawable.tab3, R.drawable.tab4};
        // Pages 1 to 3 show tab2 to tab4, read from tabs[page - 1]; page 0 is not checked.
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            assertEquals(tabs[page - 1], shadowOf(tab.getDrawable()).getCreatedFromResId());
        }
    }
}
