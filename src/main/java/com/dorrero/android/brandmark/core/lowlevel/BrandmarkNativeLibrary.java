package com.dorrero.android.brandmark.core.lowlevel;

/**
 * Static wrapper: each package-private method forwards its arguments unchanged to one native entry
 * point, so all engine state lives on the native side.
 */
public class BrandmarkNativeLibrary {
    
    static {
        // Runs on first use of the class; if the library cannot be loaded, class initialization
        // fails and none of these methods can be called.
        System.loadLibrary("brandmark-library");
    }

    private static native boolean r2(String model, String type, String path, int block, int row);
    private static native void n();
    private static native boolean aa(int width, int height, int rotation, byte[] rect);
    private static native int a(int width, int height);
    private static native boolean i(float threshold, int format);
    private static native void l();
    private static native void j(String type);
    private static native void f(int width, int height, boolean cumulate);
    private static native void w(int mode, int method, int debug);
    private static native void t();
    private static native void d();
    private static native void srb(boolean flag);
    private static native byte[] s(int type);
    private static native String tt(int type);
    private static native float ii();
    private static native int g();
    
    static boolean initialize(String model, String type, String path, int block, int row)
    {
        return r2(model, type, path, block, row);
    }
    
    static void startSession() {
        n();
    }

    static void finishScan() {
        l();
    }

    static void releaseSession() { d(); }

    static boolean addSample(int type, int width, int height, byte[] data)
    {
      return aa(type, width, height, data);
    }

    static void reset() { t(); }

    static void setFlags(int width, int height, boolean cumulate) { f(width, height, cumulate); }

    static void setParams(int mode, int method, int debug) { w(mode, method, debug);  }

    /**
     * The native result is returned as is; BrandmarkEngine treats any negative value as a failed
     * start.
     */
    static int createHandle(int width, int height) { int handle = a(width, height); return handle; }

    static boolean checkFrame(float threshold, int format) { return i(threshold, format); }

    static float getConfidence() { return ii(); }

    static void setMode(String type) { j(type); }

    static int getState() { return g(); }

    public static void setDebugMode(boolean mode) { srb(mode);  }

    static byte[] getImageData(int type) { return  s(type); }

    static String getText(int type) { return tt(type); }
}
