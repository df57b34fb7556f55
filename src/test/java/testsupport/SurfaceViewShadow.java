/*
 * Robolectric shadow giving each SurfaceView its own PhoneSurface holder, returned by every
 * getHolder() call; of(view) lets a test reach that same holder.
 */
package testsupport;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** A SurfaceView whose holder is a phone's window surface (see PhoneSurface). */
@Implements(SurfaceView.class)
public class SurfaceViewShadow extends ShadowSurfaceView {
    private final PhoneSurface holder = new PhoneSurface();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public static PhoneSurface of(SurfaceView view) {
        // The cast holds only while this class is the shadow registered for SurfaceView; otherwise
        // it throws ClassCastException.
        return ((SurfaceViewShadow) org.robolectric.shadow.api.Shadow.extract(view)).holder;
    }
}
