/*
 * Loads the native library when the class is first initialized and exposes static wrappers, each
 * of which forwards its arguments unchanged to one native method and returns its result. Every
 * wrapper except setDebugMode is package-private, so only code in this package, such as
 * BrandmarkEngine, can call them.
 */
package com.dorrero.android.brandmark.core.lowlevel;

public class BrandmarkNativeLibrary {
    
    static {
        System.loadLibrary("brandmark-library");
    }

    /**
     * The native methods are private; the named wrappers below are the only way in.
     */
    private static native boolean r2(String model, String type, String mode, int block, int row);
    private static native void n();
    private static native boolean aa(int slot, int width, int height, byte[] data);
    private static native int a(int configId, int textureId);
    private static native boolean i(float threshold, int index);
    private static native void l();
    private static native void j(String type);
    private static native void f(int width, int height, boolean cumulate);
    private static native void w(int previewHeight, int previewWidth, int scalePercent);
    private static native void t();
    private static native void d();
    private static native void srb(boolean flag);
    private static native byte[] s(int type);
    private static native String tt(int type);
    private static native float ii();
    private static native int g();
    
    static boolean initialize(String model, String type, String mode, int block, int row)
    {
        return r2(model, type, mode, block, row);
    }
    
    static void startSession() {
        n();
    }

    static void finishScan() {
        l();
    }

    static void releaseSession() { d(); }

    static boolean addSample(int slot, int width, int height, byte[] data)
    {
      return aa(slot, width, height, data);
    }

    static void reset() { t(); }

    static void setFlags(int width, int height, boolean cumulate) { f(width, height, cumulate); }

    static void setParams(int previewHeight, int previewWidth, int scalePercent) { w(previewHeight, previewWidth, scalePercent);  }

    static int createHandle(int configId, int textureId) { return a(configId, textureId); }

    static boolean setThreshold(float threshold, int index) { return i(threshold, index); }

    static float getConfidence() { return ii(); }

    static void setMode(String type) { j(type); }

    static int getState() { return g(); }

    public static void setDebugMode(boolean enabled) { srb(enabled);  }

    static byte[] getImageData(int type) { return  s(type); }

    static String getText(int type) { return tt(type); }
}
