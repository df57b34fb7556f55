package resources;

import com.dorrero.android.brandmarkapp.R;

/**
 * Copies view ids into static fields once, on class initialization.
 */
public final class ResourceIds {
    public static final int firstId;
    public static final int secondId;
    public static final int thirdId;

    static {
        firstId = R.id.container;
        secondId = R.id.navigation;
        thirdId = R.id.surface;
    }
}
