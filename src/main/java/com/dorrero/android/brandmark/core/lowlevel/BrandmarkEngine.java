/*
 * Drives one native scan session through a single shared engine. startScan rejects non-positive
 * sizes, then loads model patterns from a ModelCatalog, applies thresholds from
 * DeviceConfiguration and adds frame samples from a RotationTemplate. Only after that does it set
 * canvas and preview parameters and create a native handle; patterns and frames are skipped on
 * later calls once they have loaded. After scanning, buildResult and getBundle read images and
 * text from the native side and encode the images with BitmapCodec. stop ends an active scan and
 * reports code 3 to the listener set through setListener.
 */
package com.dorrero.android.brandmark.core.lowlevel;

import android.os.Bundle;

import brandmark.BitmapCodec;
import app.data.DeviceConfiguration;
import app.data.ModelCatalog;
import app.data.RotationTemplate;
import app.data.ScanRecord;
import app.data.VipPhotoStore;
import app.scanner.CameraError;

public class BrandmarkEngine {

    /**
     * Created on the first getInstance call and returned by every later call; the private
     * constructor leaves getInstance as the only way to get an engine.
     */
    private static BrandmarkEngine instance = null;
    /**
     * Receives the results built by notifyListener; while it is null, notifications are dropped.
     */
    private brandmark.BrandmarkScanner.ResultListener<CameraError> listener;

    private boolean scanning = false;
    private boolean paused = false;
    /**
     * Native handle from createHandle; it is -1 before any scan, and getHandle hides whatever it
     * holds while scanning is false.
     */
    private int handle = -1;
    private boolean expandedMode = false;
    /**
     * patternsLoaded and framesLoaded make each load happen only until it first succeeds;
     * thresholdsPassed records only the last threshold result.
     */
    private boolean patternsLoaded = false;
    private boolean thresholdsPassed = false;
    private boolean framesLoaded = false;
    private boolean pending = false;

    String barcodeType = "barcode";
    String visibleData;
    String decodedData;
    String defaultImage = "data:image/png;base64,doculok";
    
    private BrandmarkEngine() {
    }

    public static BrandmarkEngine getInstance() {
        if (instance == null)
            instance = new BrandmarkEngine();

        return instance;
    }

    public void release() {
    }

    /**
     * Walks the catalog by index from 0 until selectModel returns false, passing each selected
     * model's type, mode, block and row to the native initializer. The first failed model returns
     * false without setting patternsLoaded, so a later call retries from index 0. A null catalog,
     * or one whose index 0 cannot be selected, also returns false.
     */
    private boolean loadPatterns(ModelCatalog catalog) {
        if (patternsLoaded) {
            return true;
        }

        if (catalog == null) {
            return false;
        }

        for (int p = 0; catalog.selectModel(p); p++) {
            boolean result = BrandmarkNativeLibrary.initialize(catalog.getCurrentModel(),
                    catalog.getModelType(), catalog.getModelMode(),
                    catalog.getBlock(), catalog.getRow());

            if (!result) {
                return false;
            }

            patternsLoaded = result;
        }

        return patternsLoaded;
    }

    /**
     * Template load f (counting from 1) fills slots (f - 1) * 4 to (f - 1) * 4 + 3, so template 3
     * fills slots 8, 9, 10 and 11. The first failed sample stops the loop with framesLoaded false.
     * If load(1) already fails, nothing is added and false is returned.
     */
    private boolean loadFrames(RotationTemplate template) {
        if (framesLoaded) {
            return true;
        }

        // each template holds four samples, stored at consecutive indices
        for (int f = 1; template.load(f); f++) {
            framesLoaded = BrandmarkNativeLibrary.addSample((f - 1) * 4,
                    template.getWidth(0), template.getHeight(0), template.getRotation(0));

            if (!framesLoaded) {
                break;
            } else {
                framesLoaded = BrandmarkNativeLibrary.addSample((f - 1) * 4 + 1,
                        template.getWidth(1), template.getHeight(1), template.getRotation(1));
                if (!framesLoaded) {
                    break;
                } else {
                    framesLoaded = BrandmarkNativeLibrary.addSample((f - 1) * 4 + 2,
                            template.getWidth(2), template.getHeight(2), template.getRotation(2));
                    if (!framesLoaded) {
                        break;
                    } else {
                        framesLoaded = BrandmarkNativeLibrary.addSample((f - 1) * 4 + 3,
                                template.getWidth(3), template.getHeight(3), template.getRotation(3));
                        if (!framesLoaded) {
                            break;
                        }
                    }
                }
            }
        }

        return framesLoaded;
    }

    /**
     * Wraps the code in a CameraError with a null second argument; stop uses this with code 3.
     */
    private void notifyListener(int code) {
        if (listener != null) {
            CameraError error = new CameraError(code, null);
            listener.onResult(error);
        }
    }

    /**
     * Sends each value with its array index, so thresholds[2] goes to index 2. Each result
     * overwrites thresholdsPassed, so the return value comes from the last call only. An empty
     * array returns whatever the field already held, which is false on first use.
     */
    private boolean applyThresholds(float[] thresholds) {
        for (int t = 0; t < thresholds.length; t++) {
            thresholdsPassed = BrandmarkNativeLibrary.setThreshold(thresholds[t], t);
        }

        return thresholdsPassed;
    }


    /**
     * Substitutes "n/a" when the native side returns null; buildResult calls
     * BrandmarkNativeLibrary.getText directly and does not get this substitution.
     */
    public String getText(int type) {
        String text = BrandmarkNativeLibrary.getText(type);
        return ( text == null ? "n/a" : text );
    }

    public float getConfidence() {
        return  BrandmarkNativeLibrary.getConfidence();
    }

    /**
     * Returns -1 instead of the stored handle whenever no scan is active, such as after stop or
     * after a startScan that stored a negative handle.
     */
    public int getHandle() {
        return scanning ? handle : -1;
    }

    /**
     * Each of the three images is fetched and encoded in its own try block. A null array or an
     * exception for one image stores that image's fixed fallback string, and the other images are
     * still read.
     */
    public ScanRecord buildResult(boolean value, String code) {
        ScanRecord result = new ScanRecord();

        try {
            byte[] acquiredImage = BrandmarkNativeLibrary.getImageData(2);
            if (acquiredImage != null) {
                String visibleEncoded = BitmapCodec.encodeBytes(acquiredImage);
                result.setValue(ScanRecord.acquiredImage, visibleEncoded);
            } else {
                result.setValue(ScanRecord.acquiredImage, "data:image/png;base64,visible");
            }
        } catch (Exception e) {
            result.setValue(ScanRecord.acquiredImage, "data:image/png;base64,visible");
        }

        try {
            byte[] decodedImage = BrandmarkNativeLibrary.getImageData(1);
            if (decodedImage != null) {
                String decodedEncoded = BitmapCodec.encodeBytes(decodedImage);
                result.setValue(ScanRecord.decodedImage, decodedEncoded);
            } else {
                result.setValue(ScanRecord.decodedImage, "data:image/png;base64,hidden");
            }
        } catch (Exception e) {
            result.setValue(ScanRecord.decodedImage, "data:image/png;base64,hidden");
        }


        try {
            byte[] blendedImage = BrandmarkNativeLibrary.getImageData(4);
            if (blendedImage != null) {
                String blendedEncoded = BitmapCodec.encodeBytes(blendedImage);
                result.setValue(ScanRecord.blendedImage, blendedEncoded);
            } else {
                result.setValue(ScanRecord.blendedImage, "data:image/png;base64,expanded");
            }
        } catch (Exception e) {
            result.setValue(ScanRecord.blendedImage, "data:image/png;base64,expanded");
        }

        result.setValue(ScanRecord.scanResult, BrandmarkNativeLibrary.getText(0));

        // Text type 4 is read once and stored as both authDecision2 and barcodeNumber.
        String extractedCode = BrandmarkNativeLibrary.getText(4);

        result.setValue(ScanRecord.authDecision1, BrandmarkNativeLibrary.getText(2));
        result.setValue(ScanRecord.authDecision2, extractedCode);
        result.setValue(ScanRecord.barcodeNumber, extractedCode);
        // barcodeResult holds the caller's code only when value is true; otherwise it holds
        // "unknown".
        result.setValue(ScanRecord.barcodeResult, value ? code : "unknown");

        result.setValue(ScanRecord.doculokImage, defaultImage);

        return  result;
    }

    /**
     * Returns null, not an empty bundle, when either image is null or has length 0; both checks
     * happen before any encoding. On success the encoded strings are also kept in visibleData and
     * decodedData.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();

        byte[] visible = BrandmarkNativeLibrary.getImageData(4);
        if (visible == null || visible.length == 0) {
            return null;
        }

        byte[] decoded = BrandmarkNativeLibrary.getImageData(5);
        if (decoded == null || decoded.length == 0) {
            return null;
        }

        visibleData = BitmapCodec.encodeBytes(visible);
        decodedData = BitmapCodec.encodeBytes(decoded);

        bundle.putString("visible", visibleData);
        bundle.putString("decoded", decodedData);

        return  bundle;
    }

    /**
     * Returns false when no scan is active, which lets stop skip the listener notification.
     */
    private boolean stopScan() {
        if (!scanning)
            return false;

        BrandmarkNativeLibrary.finishScan();

        scanning = false;

        return true;
    }

    /**
     * The checks run in order, and the first failure returns false with scanning and handle
     * unchanged. Patterns, thresholds and frames must all load before the native flags, parameters
     * and handle are set.
     */
    public boolean startScan(int scanMode,
                             ModelCatalog catalog,
                             DeviceConfiguration config,
                             RotationTemplate frameTemplate,
                             VipPhotoStore photoStore,
                             int configId,
                             int textureId,
                             int canvasWidth,
                             int canvasHeight,
                             int previewHeight,
                             int previewWidth,
                             float scaleFactor,
                             boolean expanded) {

        // Each pair is rejected only when both values are zero or below; one positive value is
        // enough.
        if ((configId <= 0 && textureId <= 0)) {
            return false;
        }

        if ((canvasWidth <= 0 && canvasHeight <= 0)) {
            return false;
        }

        if ((previewHeight <= 0 && previewWidth <= 0)) {
            return false;
        }

        if (scaleFactor <= 0) {
            return false;
        }

        if (!loadPatterns(catalog)) {
            return false;
        }

        if (!applyThresholds(config.getSettings())) {
            return false;
        }

        if (!loadFrames(frameTemplate)) {
            return false;
        }

        expandedMode = expanded;

        BrandmarkNativeLibrary.setFlags(canvasWidth, canvasHeight, expanded);
        // The scale factor is sent as a truncated percentage: 1.25 becomes 125, and 0.004 passes
        // the check above but becomes 0.
        BrandmarkNativeLibrary.setParams(previewHeight, previewWidth, (int) (scaleFactor * 100));

        handle = BrandmarkNativeLibrary.createHandle(configId, textureId);

        // Only a handle of 0 or more counts as a started scan; a negative one leaves scanning
        // false, so startScan returns false.
        scanning = handle >= 0;

        return scanning;
    }

    

    public int getState() {
        return  BrandmarkNativeLibrary.getState();
    }

    public void setListener(brandmark.BrandmarkScanner.ResultListener<CameraError> listener) {
        this.listener = listener;
    }

    public void setMode(String mode) {
        BrandmarkNativeLibrary.setMode(mode);
    }

    /**
     * true starts a native session and false calls the native reset; neither changes the scanning
     * flag.
     */
    public void setRunning(boolean status) {
        if  (status) {
            BrandmarkNativeLibrary.startSession();
        } else {
            BrandmarkNativeLibrary.reset();
        }
    }

    public void setDebug(boolean status) {
        BrandmarkNativeLibrary.setDebugMode(status);
    }

    /**
     * Calls the native release only during a scan. The scanning flag stays set, so stop still
     * notifies afterwards.
     */
    public void pause() {
        if (!scanning)
            return;
        BrandmarkNativeLibrary.releaseSession();

    }

    /**
     * Notifies the listener with code 3 only when stopScan actually ended an active scan.
     */
    public void stop() {
        if (stopScan()) {
            notifyListener(3);
        }
    }

}
