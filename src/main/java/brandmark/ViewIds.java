package brandmark;

import com.dorrero.android.brandmarkapp.R;

/**
 * View ids sent to the core as surface modes.
 */
public final class ViewIds
{
    /**
     * Generated resource ids serve as mode values, so compare against these constants.
     */
    public final static int MODE_BARCODE = R.id.appCard;
    public final static int MODE_BRANDMARK = R.id.bannerImage;
}
