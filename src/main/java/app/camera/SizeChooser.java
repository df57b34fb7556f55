/*
 * Returns the first offered camera output size whose width and height both equal the requested
 * ones, in array order; a null array and a near miss, such as 1920x1088 for a 1920x1080 row, both
 * give null.
 */
package app.camera;

import android.util.Size;

/**
 * Picks the camera output size that a configuration row asks for.
 */
final class SizeChooser {
    private SizeChooser() {
    }

    /**
     * The size of exactly width x height, or null when the camera offers none, so that the caller
     * tries the next row or the next camera.
     */
    static Size choose(Size[] choices, int width, int height) {
        if (choices == null) return null;
        for (Size size : choices) {
            if (size.getWidth() == width && size.getHeight() == height) {
                return size;
            }
        }
        return null;
    }
}
