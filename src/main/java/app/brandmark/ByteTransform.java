/*
 * Offers one static step over a byte buffer whose body is empty, so any buffer given to it comes
 * back exactly as read.
 */
package app.brandmark;

/**
 * Stand-in for the step that hides the shipped assets from a reader. The assets of this build are
 * shipped plain, so the bytes are left as they are.
 */
final class ByteTransform {
    private ByteTransform() {
    }

    static void decipher(byte[] buffer, int length, int first, int second) {
    }
}
