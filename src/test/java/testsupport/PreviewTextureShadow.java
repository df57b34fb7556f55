/*
 * Robolectric shadow for SurfaceTexture that records the last frame listener set on any texture;
 * frame() then delivers a frame to it by hand.
 */
package testsupport;

import android.graphics.SurfaceTexture;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The texture the camera draws its preview into: a new frame tells its listener. */
@Implements(SurfaceTexture.class)
public class PreviewTextureShadow {
    /**
     * Static: every texture shares one slot, so the latest registration replaces any earlier one.
     */
    private static SurfaceTexture latest;
    private static SurfaceTexture.OnFrameAvailableListener listener;

    @RealObject
    private SurfaceTexture texture;

    @Implementation
    protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener frameListener) {
        setOnFrameAvailableListener(frameListener, null);
    }

    @Implementation
    protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener frameListener, Handler handler) {
        latest = texture;
        // The handler is dropped; frame() runs the listener on its caller's thread.
        listener = frameListener;
    }

    static void frame() {
        SurfaceTexture.OnFrameAvailableListener current = listener;
        if (current != null) current.onFrameAvailable(latest);
    }
}
