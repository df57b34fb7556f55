/*
 * Shares state through the static active field. PhoneCamera.frame calls frame() here, which
 * advances only the session that last got a repeating request. Single captures are answered at
 * once with the current focus and flash state, while repeating results leave through a queue and
 * so trail the frames.
 */
package testsupport;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;

import java.util.ArrayDeque;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.TotalCaptureResultBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The camera's capture session: it turns active with its first repeating request, answers every
 * single capture, focuses two frames after a focus trigger, and on each frame reports the result
 * of the repeating request that entered its three-frame pipeline three frames before.
 */
@Implements(CameraCaptureSessionImpl.class)
public class CameraSessionShadow {
    /**
     * The session that last received a repeating request; close() clears this only if it still
     * points here.
     */
    private static CameraSessionShadow active;

    @RealObject
    private CameraCaptureSessionImpl session;
    /**
     * Set by CameraDeviceShadow right after creation and before any request, since every state
     * callback is posted through it.
     */
    Handler stateHandler;
    private boolean activated;
    private CaptureRequest repeating;
    private final ArrayDeque<CaptureRequest> pipeline = new ArrayDeque<>();
    private CameraCaptureSession.CaptureCallback repeatingCallback;
    private Handler repeatingHandler;
    private int afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    private int focusFrames;

    private CameraCaptureSession.StateCallback stateCallback() {
        return ReflectionHelpers.getField(session, "mStateCallback");
    }

    @Implementation
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                                      Handler handler) {
        repeating = request;
        repeatingCallback = callback;
        repeatingHandler = handler;
        active = this;
        // A later repeating request only replaces the request, callback and handler; onActive is
        // posted once per session.
        if (!activated) {
            activated = true;
            stateHandler.post(() -> stateCallback().onActive(session));
        }
        return 1;
    }

    @Implementation
    protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        Integer trigger = request.get(CaptureRequest.CONTROL_AF_TRIGGER);
        if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_CANCEL) {
            afState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
        } else if (trigger != null && trigger == CaptureRequest.CONTROL_AF_TRIGGER_START) {
            afState = CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN;
            focusFrames = 0;
        }
        // Results carry the focus state at delivery time, so a start trigger's own result already
        // reports ACTIVE_SCAN.
        deliver(request, callback, handler);
        return 2;
    }

    @Implementation
    protected void close() {
        if (active == this) active = null;
        stateHandler.post(() -> stateCallback().onClosed(session));
    }

    private void deliver(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
        Integer flash = request.get(CaptureRequest.FLASH_MODE);
        TotalCaptureResultBuilder result = TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, afState)
                .set(CaptureResult.FLASH_MODE, flash == null ? CaptureResult.FLASH_MODE_OFF : flash);
        handler.post(() -> callback.onCaptureCompleted(session, request, result.build()));
    }

    static void frame() {
        CameraSessionShadow session = active;
        if (session == null || session.repeating == null) return;
        // Example: START sets focusFrames to 0; the next frame makes it 1, and the one after makes
        // it 2 and locks focus.
        if (session.afState == CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN && ++session.focusFrames >= 2) {
            session.afState = CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED;
        }
        session.pipeline.add(session.repeating);
        // Frames 1 to 3 only fill the queue. Frame 4 delivers the request queued on frame 1, and
        // each later frame delivers one more, carrying the focus state current at delivery.
        if (session.pipeline.size() > 3) {
            session.deliver(session.pipeline.poll(), session.repeatingCallback, session.repeatingHandler);
        }
    }
}
