/*
 * Stands in for a SurfaceView's holder. It keeps the callbacks the view registers and, on
 * appear(), reports the surface as created and then as changed to its current frame size in
 * RGBA_8888. Drawing calls do nothing, and lockCanvas returns null.
 */
package testsupport;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The window surface of a SurfaceView filling a 1080 x 1920 phone screen, as the window system
 * hands it to the view; appear() tells the holder's callbacks that it was made.
 */
public final class PhoneSurface implements SurfaceHolder {
    private final Surface surface = new Surface(new SurfaceTexture(1));
    private final Rect frame = new Rect(0, 0, 1080, 1920);
    private final List<Callback> callbacks = new ArrayList<>();

    public void appear() {
        // Iterates over a copy, so a callback may add or remove callbacks without breaking the
        // loop.
        for (Callback callback : new ArrayList<>(callbacks)) {
            callback.surfaceCreated(this);
            callback.surfaceChanged(this, PixelFormat.RGBA_8888, frame.width(), frame.height());
        }
    }

    @Override public void addCallback(Callback callback) { callbacks.add(callback); }
    @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
    @Override public boolean isCreating() { return false; }
    @Override public void setType(int type) { }
    /**
     * Changes the size the next appear() reports; getSurfaceFrame hands out this same Rect, so
     * callers see the change.
     */
    @Override public void setFixedSize(int width, int height) { frame.set(0, 0, width, height); }
    @Override public void setSizeFromLayout() { }
    @Override public void setFormat(int format) { }
    @Override public void setKeepScreenOn(boolean screenOn) { }
    @Override public Canvas lockCanvas() { return null; }
    @Override public Canvas lockCanvas(Rect dirty) { return null; }
    @Override public void unlockCanvasAndPost(Canvas canvas) { }
    @Override public Rect getSurfaceFrame() { return frame; }
    @Override public Surface getSurface() { return surface; }
}
