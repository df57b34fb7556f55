/*
 * Copies three view identifiers from the generated R.id class into constants, assigned once when
 * the class initializes.
 */
package resources;

import com.dorrero.android.brandmarkapp.R;

public final class ResourceIds {
    public static final int containerId;
    public static final int navigationId;
    public static final int surfaceId;

    static {
        containerId = R.id.container;
        navigationId = R.id.navigation;
        surfaceId = R.id.surface;
    }
}
