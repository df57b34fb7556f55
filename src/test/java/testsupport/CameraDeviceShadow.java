/*
 * Replaces the camera device's session creation. It builds a capture session without running its
 * constructor, fills in the fields the session shadow reads, hands that shadow the handler for
 * state callbacks, and posts onConfigured through it. CameraSessionShadow later posts onActive and
 * onClosed through the same handler.
 */
package testsupport;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera device: as on a phone, a session made without a handler reports to the looper of
 * the thread that asked for it.
 */
@Implements(CameraDeviceImpl.class)
public class CameraDeviceShadow extends ShadowCameraDeviceImpl {
    @RealObject
    private CameraDeviceImpl device;

    @Implementation
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                                        Handler handler) {
        CameraCaptureSessionImpl session = Shadow.newInstanceOf(CameraCaptureSessionImpl.class);
        // CameraSessionShadow.stateCallback() reads mStateCallback back by reflection, so both
        // places must use this field name.
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mStateCallback", callback);
        ReflectionHelpers.setField(CameraCaptureSessionImpl.class, session, "mDeviceImpl", device);
        // Falls back to the calling thread's looper when no handler is passed; the output surfaces
        // are not used.
        Handler stateHandler = handler != null ? handler : new Handler(Looper.myLooper());
        ((CameraSessionShadow) Shadow.extract(session)).stateHandler = stateHandler;
        stateHandler.post(() -> callback.onConfigured(session));
    }
}
