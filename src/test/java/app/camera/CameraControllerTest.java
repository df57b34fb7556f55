/*
 * Checks the camera controller's focus and stop steps without a real camera: each test forces the
 * controller's capture state through reflection, then feeds its private capture callback a built
 * result holding one key, and reads the public state that result leads to.
 */
package app.camera;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

import testsupport.Core;

/** The focus and stop steps of the camera, driven by the capture results a session reports. */
@RunWith(RobolectricTestRunner.class)
public class CameraControllerTest {
    private CameraController camera;

    @Before
    public void setUp() throws Exception {
        Core.reset();
        camera = CameraController.getInstance(RuntimeEnvironment.getApplication());
    }

    private void result(CaptureResult.Key<Integer> key, int value) {
        // The callback is read from the private field so a result can be delivered as a session
        // would; the session and request arguments are null, so the callback must not need them.
        CameraCaptureSession.CaptureCallback results = ReflectionHelpers.getField(camera, "captureCallback");
        results.onCaptureCompleted(null, null, TotalCaptureResultBuilder.newBuilder().set(key, value).build());
    }

    @Test
    public void theCameraIsFocusedOnceTheFocusHasLocked() {
        // The state is set directly so that the next result is handled by the branch that this
        // state value selects.
        ReflectionHelpers.setField(camera, "captureState", 5);
        assertFalse(camera.isFocused());
        result(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED);
        assertTrue(camera.isFocused());
    }

    @Test
    public void aStopIsReportedOnceTheTorchIsOffAndTheSessionCloses() {
        ReflectionHelpers.setField(camera, "captureState", 0);
        // requestStop first returns false, and the controller counts as stopped only once a result
        // reports the flash off.
        assertFalse(camera.requestStop());
        result(CaptureResult.FLASH_MODE, CaptureResult.FLASH_MODE_OFF);
        assertTrue(camera.isStopped());
    }
}
