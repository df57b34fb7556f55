package brandmark;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

public final class BitmapCodec
{

    /** Decodes Base64 greyscale bytes into a square bitmap. */
    public static Bitmap decodePixelImage(String image)
    {
        // Null input returns null rather than throwing.
        if (image == null) {
            return null;
        }

        byte data[] = Base64.decode(image, Base64.DEFAULT);

        // Assume that this is full square
        int side = (int) Math.sqrt(data.length);

        // Only side*side bytes become pixels and extra bytes are ignored. For example, 10 bytes
        // give side 3, so 9 pixels and the last byte is dropped.
        int len = side * side;
        int colors[] = new int[data.length];
        int colorByte;
        int color;
        for (int k = 0; k < len; k++) {
            // Expand each grey byte to an opaque ARGB pixel
            colorByte = data[k] & 0xff;
            // Each grey value is copied into red, green and blue, so 0x80 becomes 0xff808080.
            color = 0xff000000 | colorByte << 16 | colorByte << 8 | colorByte;
            colors[k] = color;
        }
        // Create bitmap from int array
        Bitmap bitmap = Bitmap.createBitmap(colors, side, side, Bitmap.Config.ARGB_8888);

        return bitmap;
    }

    /** Compresses a bitmap and encodes it as Base64. */
    public static String encodeImage(Bitmap bitmap, Bitmap.CompressFormat format, int quality)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(format, quality, baos);
        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    /** Encodes bytes as Base64. */
    public static String encodeBytes(byte[] data)
    {
        return Base64.encodeToString(data, Base64.DEFAULT);
    }

    public static Bitmap decodeImage(String image)
    {
        byte[] byteArray = Base64.decode(image, Base64.DEFAULT);
        // Returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
    }
}
