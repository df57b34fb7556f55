/*
 * Checks the demo app's settings, survey, login and records screens against the Backend server.
 * Screens are built with Robolectric, and results stored by the core are polled with Core.waitFor.
 * resume() runs before screens that show settings so that the core has answered first.
 */
package com.dorrero.android.demoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.dorrero.android.brandmarkapp.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.brandmark.BrandmarkDatabase;
import app.brandmark.ScannerManager;
import brandmark.BrandmarkScanner;
import testsupport.Backend;
import testsupport.Core;

@RunWith(RobolectricTestRunner.class)
public class DemoScreensTest {
    private Application app;

    @Rule
    public final Backend backend = new Backend();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
    }

    /** The settings the core sent when the app came up, as the launcher's resume(true) asks. */
    private static void resume() throws InterruptedException {
        Core.Events events = new Core.Events();
        BrandmarkScanner scanner = BrandmarkScanner.getInstance(RuntimeEnvironment.getApplication());
        scanner.registerListener(events);
        scanner.resume(true);
        // Returns only after 3117 arrives, so a screen built next starts after the core has sent
        // its settings.
        events.await(3117);
    }

    @Test
    public void settingsSwitchesAreKeptByTheCore() throws Exception {
        resume();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        ((Switch) settings.get().findViewById(R.id.tbAds)).setChecked(true);
        ((Switch) settings.get().findViewById(R.id.tbAudio)).setChecked(false);
        ((Switch) settings.get().findViewById(R.id.tbBarcode)).setChecked(true);
        ScannerManager core = ScannerManager.getInstance(app);
        // The core stores the switch values asynchronously, so the wait polls all three. After
        // Core.reset and another resume, a new screen shows the same states.
        Core.waitFor(() -> core.isAdsEnabled() && !core.isAudioEnabled() && core.isBarcodeEnabled());
        settings.pause().stop().destroy();

        Core.reset();
        resume();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.tbAds)).isChecked());
        assertTrue(!((Switch) again.findViewById(R.id.tbAudio)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.tbBarcode)).isChecked());
    }

    @Test
    public void theSurveysThreeAnswersAreStored() throws Exception {
        SurveyActivity survey = Robolectric.buildActivity(SurveyActivity.class).setup().get();
        // One pick per page, each followed by Next. The third Next finishes the screen, and the
        // picks 2, 4 and 1 are stored as survey answers 1 to 3 in device row 1. The wait polls the
        // third answer, then the first two are checked.
        int[] picks = {R.id.rb2, R.id.rb4, R.id.rb1};
        for (int pick : picks) {
            survey.findViewById(pick).performClick();
            survey.findViewById(R.id.btnNext).performClick();
        }
        assertTrue(survey.isFinishing());
        BrandmarkDatabase database = new BrandmarkDatabase(app, true, 57);
        Core.waitFor(() -> "1".equals(database.getValue("device", "survey_answer3", "_id='1'", 0)));
        assertEquals("2", database.getValue("device", "survey_answer1", "_id='1'", 0));
        assertEquals("4", database.getValue("device", "survey_answer2", "_id='1'", 0));
    }

    @Test
    public void changeOfAccountSignsInWithTypedCredentials() throws Exception {
        Intent change = new Intent(app, LoginActivity.class).putExtra("change", true);
        // The change extra makes the login button visible. The typed demo credentials sign in
        // against the server and open HomeActivity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, change).setup().get();
        View button = login.findViewById(R.id.btnLogIn);
        assertEquals(View.VISIBLE, button.getVisibility());
        ((EditText) login.findViewById(R.id.etUser)).setText("demo");
        ((EditText) login.findViewById(R.id.etPassword)).setText("demo123");
        button.performClick();
        assertEquals(HomeActivity.class.getName(), Core.nextScreen().getComponent().getClassName());
    }

    @Test
    public void aScreenThatIsGoneNoLongerHearsTheCore() throws Exception {
        Intent change = new Intent(app, LoginActivity.class).putExtra("change", true);
        ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class, change).setup();
        ActivityController<LoginActivity> second = Robolectric.buildActivity(LoginActivity.class, change).setup();
        BrandmarkScanner scanner = BrandmarkScanner.getInstance(app);
        ShadowToast.reset();
        // With the first screen destroyed, the second still hears changeAccount and shows the
        // Login Failed toast. Once both are destroyed no toast appears, so a destroyed screen
        // stops listening.
        first.pause().stop().destroy();
        scanner.changeAccount();
        assertEquals("the screen in front still hears", "Login Failed", ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        second.pause().stop().destroy();
        scanner.changeAccount();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void loginWithEmptyFieldsGivesTheButtonBack() throws Exception {
        Intent change = new Intent(app, LoginActivity.class).putExtra("change", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, change).setup().get();
        View button = login.findViewById(R.id.btnLogIn);
        button.performClick();
        // The wait polls until the button is visible again, then checks that it is enabled and
        // that the failure toast was shown.
        Core.waitFor(() -> button.getVisibility() == View.VISIBLE);
        assertTrue(button.isEnabled());
        assertEquals("Login Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recordsAreListedDeletedAndOneIsShown() throws Exception {
        // getInstance starts the core before scans are saved straight into it.
        BrandmarkScanner.getInstance(app);
        long first = Core.saveScan("316", "6001234567890");
        Core.saveScan("315", "6001234567906");

        ActivityController<RecordsActivity> recordsScreen = Robolectric.buildActivity(RecordsActivity.class).setup();
        RecordsActivity records = recordsScreen.get();
        ListView list = records.getListView();
        Core.waitFor(() -> list.getAdapter().getCount() == 2);

        Intent show = new Intent(app, RecordActivity.class).putExtra("ID", (int) first);
        RecordActivity record = Robolectric.buildActivity(RecordActivity.class, show).setup().get();
        TextView date = record.findViewById(R.id.tvDate);
        // The date is filled asynchronously as Date: followed by spaces, a date and a time. The
        // barcode text has two spaces after the colon.
        Core.waitFor(() -> date.getText().toString().matches("Date: +\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Barcode:  6001234567890", ((TextView) record.findViewById(R.id.tvBarcode)).getText().toString());
        assertEquals(View.VISIBLE, ((ImageView) record.findViewById(R.id.ivDecision)).getVisibility());
        TextView map = (TextView) record.getFragmentManager().findFragmentById(R.id.map).getView();
        // The map fragment's view is read as a TextView, and it names the scan by its id.
        Core.waitFor(() -> map.getText().toString().contains("Scan " + first + " @ "));

        Core.saveScan("316", "6001234567913");
        // Pausing and resuming the list reloads it with the third scan. Delete then removes every
        // row.
        recordsScreen.pause().resume();
        Core.waitFor(() -> list.getAdapter().getCount() == 3);
        records.findViewById(R.id.ibDelete).performClick();
        Core.waitFor(() -> list.getAdapter().getCount() == 0);
    }
}
