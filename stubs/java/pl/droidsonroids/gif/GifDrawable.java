/*
 * Stand-in for the GIF library's GifDrawable, whose native decoder no JVM loads: the asset is
 * decoded with Android's own BitmapFactory and shown still; the listeners are told once a loop's
 * time has passed.
 */
package pl.droidsonroids.gif;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class GifDrawable extends Drawable {
    private static final long LOOP_MILLIS = 1000;

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final List<AnimationListener> listeners = new ArrayList<>();

    public GifDrawable(AssetManager assets, String name) throws IOException {
        try (InputStream in = assets.open(name)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null) throw new IOException("Not an image: " + name);
        // The timer starts at construction and fires once after a fixed second, whatever the GIF's
        // own frame delays. It always reports loop 0, and a listener added after it fired is never
        // told.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            for (AnimationListener listener : new ArrayList<>(listeners)) {
                listener.onAnimationCompleted(0);
            }
        }, LOOP_MILLIS);
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(bitmap, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
