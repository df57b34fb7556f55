/*
 * Opens a rear camera that has a flash through Camera2 and streams its preview into a
 * SurfaceTexture built on a caller-supplied GL texture id. It also runs an autofocus and stop
 * state machine that is driven by capture results. The expected order of calls is getInstance,
 * setResultCallback, initCamera (which selects a camera, preview size, crop region and request
 * template from candidate configurations), then openCamera, and after that captureIfIdle to start
 * a focus pass and requestStop to switch the torch off and close the session. The field
 * captureState is shared between the public methods, the Camera2 callbacks on the background
 * handler thread and short-lived worker threads started from those callbacks. Every outcome is
 * reported to the listener as a CameraError carrying an integer code.
 */
package app.camera;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import brandmark.BrandmarkScanner.ResultListener;
import app.scanner.CameraError;
import app.scanner.ScanThread;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Camera2 wrapper that opens the camera, configures the preview session and drives focus.
 */
public class CameraController {
    /**
     * Holds the single instance. The context from the first getInstance call is kept for the life
     * of the process.
     */
    private static CameraController sInstance = null;

    /**
     * Used only to look up the CameraManager system service.
     */
    private final Context context;
    /**
     * Assigned in onConfigured and cleared in closeCamera. The focus and flash methods send their
     * requests through it.
     */
    private android.hardware.camera2.CameraCaptureSession session;

    /**
     * A snapshot built once per session by buildPreviewRequest. Later changes to requestBuilder do
     * not alter it.
     */
    private CaptureRequest request;
    private String cameraId;
    private boolean cameraFound;
    /**
     * Receives every event code. While it is null, notifyEvent drops events silently.
     */
    private ResultListener<CameraError> callback;
    /**
     * Set by selectCamera. getPreviewWidth, getPreviewHeight and setTextureId dereference it, so
     * they need a successful initCamera first.
     */
    private Size previewSize;
    private final Rect tempRect = new Rect();
    private SurfaceTexture surfaceTexture;
    private CameraDevice cameraDevice;
    /**
     * Reused and mutated by the focus and flash methods. A key set once stays in every later build
     * until it is overwritten. For example, AF_TRIGGER_START stays set until cancelAutoFocus sets
     * it to IDLE.
     */
    private CaptureRequest.Builder requestBuilder;
    private final boolean hasAutoFocus = false;
    private boolean manualFocus = false;
    private Float manualFocusDistance;
    private Float focusOffset = 0f;
    private int textureId = 0;
    private final boolean continuous = false;
    /**
     * Attached to surfaceTexture only in onActive, so frames reach it only once the session is
     * running.
     */
    private ScanThread frameListener;
    /**
     * True between onOpened and the device being disconnected, failing or closed. openCamera uses
     * it to skip reopening the device.
     */
    private boolean cameraOpen;
    private boolean openPending = false;
    /**
     * Set in onActive and cleared in onReady or closeCamera. selectCamera, startFocusMetering,
     * handleFailure and closeCamera all check it.
     */
    private boolean sessionActive;
    /**
     * Volatile because onReady reads it on the camera callback thread.
     */
    private volatile boolean restartPending = false;
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    private Rect sensorArraySize;
    private Integer hardwareLevel;
    private boolean backwardCompatible;
    private Float minFocusDistance;
    private int[] videoStabilizationModes;
    private int[] afModes;
    private boolean hasFlash;
    private Float maxZoom;
    /**
     * A centered sensor-area rectangle computed in selectCamera and sent as SCALER_CROP_REGION
     * with every preview request.
     */
    private Rect cropRegion;
    /**
     * Chosen per configuration through setRequestTemplate. It is used the next time
     * createPreviewSession builds requestBuilder.
     */
    private int requestTemplate = CameraDevice.TEMPLATE_PREVIEW;
    private final int targetWidth = 1920;
    private final int targetHeight = 1080;
    private final int targetFps = 30;
    private final int maxZoomPercent = 100;
    private int frameCounter = 0;
    private int zoomWidth;
    private int zoomHeight;
    private boolean sweepEnabled = false;
    private boolean exposureLocked = false;
    private boolean focusComplete = false;
    private boolean aeLocked = false;
    private boolean frameReady = false;
    private final boolean debugEnabled = false;
    /**
     * Counts the capture results waited through in a focus state. It is reset to 0 whenever that
     * state resolves or times out.
     */
    private int focusFrameCount = 0;
    private int exposureFrameCount = 0;
    private int precaptureFrameCount = 0;
    private int flashFrameCount = 0;
    /**
     * The wait uses a post-increment compared with <=, so the count is checked as 0, 1, …, 200.
     * That lets 201 results return early, and the 202nd result ends the wait.
     */
    private final int maxFocusFrames = 200;
    private final int minFps = 30;
    /**
     * Index into afModeSequence. It moves forward only while sweepEnabled is true.
     */
    private int afModeIndex = 0;
    // first af algo is AUTO, second is CONTINUOUS_PICTURE
    int[] afModeSequence = new int[]{CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE};
    private final int maxAeFrames = 500;
    private boolean flashEnabled = false;
    /**
     * Starts as TORCH. It reaches the camera only through buildPreviewRequest when a session is
     * configured, so setFlashOn and setFlashOff take effect at the next session.
     */
    private Integer flashMode = CaptureRequest.FLASH_MODE_TORCH;
    private final int defaultFlashMode = CaptureRequest.FLASH_MODE_OFF;
    private boolean stopped = false;
    private final int minExposure = 0;
    private final int maxExposure = 0;
    private final int minIso = 0;
    private final int maxIso = 0;
    private final boolean recordingEnabled = false;
    private final ArrayList<Integer> pendingFrames = new ArrayList<>();
    /**
     * The sixth entry of the configuration that selectCamera accepted. It is returned by
     * getConfigId.
     */
    private int configId;
    private boolean started = true;
    private final Integer aeThreshold = 0;
    private int exposureSteps = 10;
    /**
     * Percentage of the crop region used for metering. resetState restores it to 100.
     */
    private int meteringScale = 100;
    private final int minStep = 10;
    private final int maxStep = 100;
    private final boolean loggingEnabled = true;
    private boolean ready = true;


    /**
     * Runs from onConfigured for each new session. It forces sweepEnabled back to false, so
     * setSweepEnabled must be called after the session is configured for sweeping to apply.
     */
    private void buildPreviewRequest() {
        sweepEnabled = false;

        requestBuilder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
        requestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CameraMetadata.CONTROL_AWB_MODE_AUTO);
        // Manual focus turns AF off and fixes the lens distance. Otherwise AUTO mode is requested,
        // without a trigger.
        if (manualFocus) {
            requestBuilder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_OFF);
            requestBuilder.set(
                    CaptureRequest.LENS_FOCUS_DISTANCE,
                    manualFocusDistance);
        } else {
            requestBuilder.set(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_AUTO);
        }

        requestBuilder.set(
                CaptureRequest.FLASH_MODE,
                flashMode);

        requestBuilder.set(
                CaptureRequest.SCALER_CROP_REGION,
                cropRegion);

        // Becomes the initial repeating request in onConfigured.
        request = requestBuilder.build();
    }

    /**
     * Returns the current sequence entry. Only when sweeping does it move the index forward,
     * wrapping at the end. With two entries, index 0 returns AUTO and moves to 1, and the next
     * call returns CONTINUOUS_PICTURE and wraps to 0.
     */
    private int nextAfMode() {
        int mode = afModeSequence[afModeIndex];
        if (!sweepEnabled) {
            return mode;
        }

        afModeIndex++;

        afModeIndex = afModeIndex == afModeSequence.length ? 0 : afModeIndex;

        return mode;
    }

    /**
     * Starts a focus pass by sending one capture with AF_TRIGGER_CANCEL. captureCallback then
     * calls startFocusMetering once AF reports INACTIVE. Without a builder or session it returns
     * without changing state.
     */
    private void triggerAutoFocus() {
        if (requestBuilder == null || session == null) {
            return;
        }
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
        try {
            // Tell #captureCallback to wait for the cancelled AF before metering again.
            session.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            // The state changes only after capture() returns normally. An access error leaves
            // captureState as it was and reports 305.
            focusComplete = false;
            captureState = STATE_WAITING_CANCEL;
        } catch (CameraAccessException e) {
            notifyEvent(305);
        }
    }

    /**
     * Linear search that returns false for an empty array. The array itself must be non-null.
     */
    private boolean contains(int[] modes, int mode) {
        for (int i : modes) {
            if (i == mode) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on a worker thread started from captureCallback. With manual focus it reissues the
     * repeating request at the fixed distance. Otherwise it sends a single AF_TRIGGER_START
     * capture and moves to AUTO_FOCUS, but only from PREVIEW or WAITING_CANCEL. An active session
     * reports 204 even when no request was sent; an inactive one reports 303.
     */
    private void startFocusMetering() {
        int event;
        if (sessionActive) {
            if (manualFocus) {
                requestBuilder.set(
                        CaptureRequest.CONTROL_AF_MODE,
                        CameraMetadata.CONTROL_AF_MODE_OFF);
                requestBuilder.set(
                        CaptureRequest.LENS_FOCUS_DISTANCE,
                        manualFocusDistance);
                try {
                    session.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);
                } catch (CameraAccessException e) {
                    notifyEvent(305);
                    return;
                }
            } else {
                // WAITING_CANCEL is accepted because the callback leaves that state in place until
                // this method moves it to AUTO_FOCUS.
                if (captureState == STATE_PREVIEW || captureState == STATE_WAITING_CANCEL) {
                    if (aeThreshold > 30 && cropRegion != null && cropRegion.width() > 0 && cropRegion.height() > 0) {
                        // metering rectangle examine mode
                        int regionRectHeightDelta = Math.max(0, cropRegion.height() - (int) (cropRegion.height() * (meteringScale / 100f)));
                        int regionRectWidthDelta = Math.max(0, cropRegion.width() - (int) (cropRegion.width() * (meteringScale / 100f)));
                        int regionRectTop = cropRegion.top + regionRectHeightDelta / 2;
                        int regionRectLeft = cropRegion.left + regionRectWidthDelta / 2;
                        int regionRectBottom = cropRegion.bottom - regionRectHeightDelta / 2;
                        int regionRectRight = cropRegion.right - regionRectWidthDelta / 2;
                        Rect regionRect = new Rect(regionRectLeft, regionRectTop, regionRectRight, regionRectBottom);

                        if (regionRectTop < regionRectBottom &&
                                regionRectLeft < regionRectRight &&
                                regionRect.width() > 0 &&
                                regionRect.height() > 0) {
                            MeteringRectangle[] meteringRegions = {new MeteringRectangle(
                                    regionRect,
                                    MeteringRectangle.METERING_WEIGHT_MAX)};
                            requestBuilder.set(
                                    CaptureRequest.CONTROL_AE_REGIONS,
                                    meteringRegions);

                            requestBuilder.set(
                                    CaptureRequest.CONTROL_AF_REGIONS,
                                    meteringRegions);

                            requestBuilder.set(
                                    CaptureRequest.LENS_FOCUS_DISTANCE,
                                    minFocusDistance);
                        }
                    }
                    // Each call moves the sweep forward when sweeping is enabled, so consecutive
                    // focus passes alternate between AUTO and CONTINUOUS_PICTURE.
                    requestBuilder.set(
                            CaptureRequest.CONTROL_AF_MODE,
                            nextAfMode());

                    requestBuilder.set(
                            CaptureRequest.CONTROL_AE_MODE,
                            CameraMetadata.CONTROL_AE_MODE_ON);

                    // This trigger stays in the builder, and so in later builds, until
                    // cancelAutoFocus resets it to IDLE.
                    requestBuilder.set(
                            CaptureRequest.CONTROL_AF_TRIGGER,
                            CameraMetadata.CONTROL_AF_TRIGGER_START);

                    try {
                        // Tell #captureCallback to wait for the focus.
                        session.capture(requestBuilder.build(), captureCallback, backgroundHandler);
                        // Set only after capture() succeeds. On failure the method returns early
                        // with 305, and 204 is not reported.
                        captureState = STATE_AUTO_FOCUS;
                        focusComplete = false;
                    } catch (CameraAccessException e) {
                        notifyEvent(305);
                        return;
                    }
                }
            }
            event = 204;
        } else {
            event = 303;
        }
        notifyEvent(event);
    }

    /**
     * Invoked on backgroundHandler, which openCamera passes to CameraManager.openCamera.
     */
    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;
            // The session is requested before cameraOpen is set. Session configuration completes
            // asynchronously in any case.
            createPreviewSession();
            cameraOpen = true;
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // On disconnect or error the device is closed and its reference dropped. The session,
            // texture and background thread are left as they are.
            camera.close();
            cameraDevice = null;
            cameraOpen = false;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            camera.close();
            cameraDevice = null;
            cameraOpen = false;
        }

        @Override
        public void onClosed(CameraDevice camera) {
            cameraOpen = false;
        }
    };

    /**
     * Wraps surfaceTexture in a Surface that is both the single request target and the only
     * session output. It needs setTextureId to have created the texture and onOpened to have set
     * cameraDevice.
     */
    private void createPreviewSession() {
        try {
            Surface previewSurface = new Surface(surfaceTexture);
            requestBuilder = cameraDevice.createCaptureRequest(requestTemplate);
            requestBuilder.addTarget(previewSurface);

            // The state callback is given a null handler, so Camera2 delivers it on the looper of
            // the calling thread. When this is reached from onOpened, that is the background
            // thread.
            cameraDevice.createCaptureSession(Collections.singletonList(previewSurface),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession sess) {
                            // The device may have been closed and cleared between the session
                            // request and configuration. In that case the session is not adopted.
                            if (cameraDevice == null) {
                                return;
                            }
                            session = sess;


                            try {
                                // Builds the base preview request before starting it as the
                                // repeating request. The focus logic relies on this request
                                // already streaming.
                                buildPreviewRequest();
                                session.setRepeatingRequest(request, captureCallback, backgroundHandler);
                            } catch (CameraAccessException e) {
                                notifyEvent(305);
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession sess) {
                            notifyEvent(309);
                        }

                        @Override
                        public void onClosed(CameraCaptureSession session) {
                            notifyEvent(203);
                        }

                        // Entering PREVIEW here is what lets captureIfIdle start focus passes.
                        @Override
                        public void onActive(CameraCaptureSession session) {
                            captureState = STATE_PREVIEW;
                            sessionActive = true;
                            restartPending = false;
                            notifyEvent(202);
                            surfaceTexture.setOnFrameAvailableListener(frameListener);
                        }

                        // Camera2 calls this when the session has no requests in flight.
                        // closeCamera is called before sessionActive is cleared, because
                        // closeCamera returns immediately when sessionActive is false.
                        @Override
                        public void onReady(CameraCaptureSession session) {
                            if (restartPending) {
                                restartPending = false;
                                closeCamera();
                            }
                            sessionActive = false;
                        }
                    },
                    null
            );
        } catch (CameraAccessException e) {
            e.printStackTrace();
            notifyEvent(305);
        }
    }

    /**
     * Tears down in this order: detach the frame listener and release the texture, close the
     * session, drop the builder, close the device, reset the counters, stop the background thread.
     * It does nothing and returns false unless a session is active. It returns true even when a
     * RuntimeException was reported as 301.
     */
    private boolean closeCamera() {
        if (!sessionActive) {
            return false;
        }
        try {
            sessionActive = false;
            if (surfaceTexture != null) {
                surfaceTexture.setOnFrameAvailableListener(null);
                surfaceTexture.release();
                surfaceTexture = null;
            }
            if (session != null) {
                session.close();
                session = null;
            }
            if (requestBuilder != null) {
                requestBuilder = null;
            }
            if (cameraDevice != null) {
                cameraDevice.close();
                cameraDevice = null;
            }
            // resetState always returns true, so started becomes true.
            started = resetState();
            stopBackgroundThread();
        } catch (RuntimeException exception) {
            notifyEvent(301);
        }
        return true;
    }


    private CameraController(Context context) {
        this.context = context;
    }

    /**
     * Creates the instance lazily on the first call. Later calls return it unchanged, whatever
     * context they pass.
     */
    public static CameraController getInstance(Context context){
        if(sInstance == null) {
            sInstance = new CameraController(context);
        }

        return sInstance;
    }

    /**
     * Returns true without searching when a session is already active. Otherwise it walks the
     * camera ids in the order CameraManager lists them. A camera is accepted when it is not
     * front-facing, has a stream configuration map, has a configuration that yields a preview
     * size, has a flash, has an active array size and produces a non-empty crop region. The first
     * accepted camera sets cameraId and cameraFound.
     */
    private boolean selectCamera(List<List<Integer>> fallback) {
        if (sessionActive) {
            notifyEvent(302);
            return true;
        }
        if (fallback == null || fallback.isEmpty()) return false;
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                notifyEvent(301);
                return false;
            }

            // Iterate over all available cameras
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);

                // Skip front-facing cameras
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue;
                }

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }

                // Each configuration: width, height, zoom width, zoom height, request template,
                // configuration id
                for (List<Integer> cameraConfig : fallback) {
                    // Each configuration must have exactly six entries. Anything else is skipped
                    // rather than rejected.
                    if (cameraConfig == null || cameraConfig.size() != 6) {
                        continue;
                    }
                    // SizeChooser picks from the SurfaceTexture output sizes using the requested
                    // width and height. A null result means the next configuration is tried.
                    previewSize = SizeChooser.choose(map.getOutputSizes(SurfaceTexture.class), cameraConfig.get(0), cameraConfig.get(1));
                    if (previewSize == null) {
                        continue;
                    }
                    configId = cameraConfig.get(5);
                    zoomWidth = cameraConfig.get(2);
                    zoomHeight = cameraConfig.get(3);
                    setRequestTemplate(cameraConfig.get(4));
                    // The first configuration that yields a size wins, so the list order is the
                    // priority order.
                    break;
                }

                if (previewSize == null) {
                    continue;
                }

                // Only cameras with a flash are used
                Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                // Cameras without a flash are skipped. hasFlash and flashEnabled are set before
                // later checks that may still skip this camera.
                if (available != null && available) {
                    hasFlash = true;
                    flashEnabled = true;
                } else {
                    continue;
                }

                maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
                // A missing or zero maximum digital zoom falls back to 5.
                if (maxZoom == null || maxZoom == 0f) {
                    maxZoom = 5f;
                }

                Rect activeArraySize = characteristics
                        .get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                sensorArraySize = activeArraySize;
                if (activeArraySize == null) {
                    continue;
                }

                // Centers the crop in the active array and clamps it to the array. For example, a
                // 4000x3000 array with a 2000x1500 zoom gives left 1000, top 750, right 3000 and
                // bottom 2250. A zoom width of 5000 gives left 0 and right 4000, which is the full
                // width.
                if (zoomWidth > 0 && zoomHeight > 0) {
                    int cropLeft = Math.max((activeArraySize.width() - zoomWidth) / 2, 0);
                    int cropTop = Math.max((sensorArraySize.height() - zoomHeight) / 2, 0);
                    int cropRight = Math.min(cropLeft + zoomWidth, sensorArraySize.width());
                    int cropBottom = Math.min(cropTop + zoomHeight, sensorArraySize.height());
                    Log.d("Examplescan-CAMERA", "Zoom area size is:" + zoomWidth + "x" + zoomHeight);
                    cropRegion = new Rect(cropLeft, cropTop, cropRight, cropBottom);
                }
                // A zero-width or zero-height crop makes this camera unusable, so the search moves
                // on.
                if (cropRegion.width() == 0 || cropRegion.height() == 0) {
                    continue;
                }

                hardwareLevel = characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                int[] availableCapabilities = characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (availableCapabilities != null) {
                    for (int availableCapability : availableCapabilities) {

                    }
                    // The minimum focus distance is read only when the MANUAL_SENSOR capability is
                    // listed. Otherwise minFocusDistance keeps its previous value.
                    backwardCompatible = contains(availableCapabilities, CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR);
                    if (backwardCompatible) {
                        minFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                    }
                }

                int[] availableNoiseReduction = characteristics.get(CameraCharacteristics.NOISE_REDUCTION_AVAILABLE_NOISE_REDUCTION_MODES);

                int[] availableOpticalStabilization = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION);

                videoStabilizationModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    int[] availableControlModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_MODES);
                }

                int[] availableSceneMode = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_SCENE_MODES);

                // The available AF modes are stored for the chosen camera.
                afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);

                int[] availableAutoExposureModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

                // Store selected camera ID and exit loop
                this.cameraId = id;
                // cameraFound makes later initCamera calls skip selection entirely.
                cameraFound = true;
                return true;
            }

            // No suitable camera found
            return false;
        } catch (CameraAccessException | NullPointerException e) {
            // Access errors and null dereferences both end the search with code 301 and false.
            notifyEvent(301);
            return false;
        }
    }
    // Camera2 state: preview/focus workflow.
    private int captureState = STATE_NOT_STARTED;
    /**
     * captureIfIdle treats PREVIEW as idle. The numeric order of the state constants below
     * matters: requestStop only moves states up to AUTO_FOCUS (5) to STOPPING, and closeSession
     * reports 203 directly for states above 5.
     */
    private final int idleState = STATE_PREVIEW;
    // Preview is running, no focus request pending.
    private static final int STATE_PREVIEW = 0;
    // Waiting for the AF state to return to INACTIVE.
    private static final int STATE_WAITING_AF_INACTIVE = 3;
    // AF trigger was cancelled; focus metering restarts once AF is INACTIVE.
    private static final int STATE_WAITING_CANCEL = 4;
    // AF trigger was started; waiting for a focus result.
    private static final int STATE_AUTO_FOCUS = 5;
    // Stop requested; the torch is switched off before closing the session.
    private static final int STATE_STOPPING = 6;
    // Waiting for the flash to report OFF before closing the session.
    private static final int STATE_WAITING_FLASH_ACK = 7;
    // Session close was requested.
    private static final int STATE_CLOSED = 8;
    // No session has been started yet.
    private static final int STATE_NOT_STARTED = 9;

    /**
     * Every result is fed to handleResult, both partial and total. A focus or stop state can
     * therefore resolve on a partial result before the full frame completes.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        // Failures count only while a session is active. Frame delivery to the scan thread is cut
        // off before 306 is reported.
        private void handleFailure(CaptureFailure failure){
            if(sessionActive){
                clearFrameListener();
                notifyEvent(306);
            }
        }
        private void handleResult(CaptureResult result){
            switch (captureState) {
                // Waits for AF to report INACTIVE. When the AF state is missing, it gives up after
                // the frame limit instead. A non-null state other than INACTIVE keeps waiting
                // without counting.
                case STATE_WAITING_AF_INACTIVE: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) {
                        if (focusFrameCount++ <= maxFocusFrames) {
                            return;
                        }
                    } else if (afState != CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        return;
                    }
                    focusFrameCount = 0;
                    focusComplete = true;
                    break;
                }
                // Once AF is INACTIVE, metering restarts on a worker thread, and the method
                // returns without touching captureState. startFocusMetering makes that change
                // itself. Missing or other AF states time out after the frame limit.
                case STATE_WAITING_CANCEL: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) {
                        if (focusFrameCount++ <= maxFocusFrames) {
                            return;
                        }
                    } else if (afState == CaptureResult.CONTROL_AF_STATE_INACTIVE) {
                        focusFrameCount = 0;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                startFocusMetering();
                            }
                        }).start();
                        return;
                    } else {
                        if (focusFrameCount++ <= maxFocusFrames) {
                            return;
                        }
                    }
                    // On timeout the trigger is reset to IDLE and focus is marked complete. The
                    // break then returns the state to PREVIEW.
                    cancelAutoFocus();
                    focusComplete = true;
                    focusFrameCount = 0;
                    break;
                }
                // Waits for AF to lock or to settle passively. A missing AF state waits for the
                // same frame limit.
                case STATE_AUTO_FOCUS: {
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) {
                        if (focusFrameCount++ <= maxFocusFrames) {
                            return;
                        }
                        cancelAutoFocus();
                        focusFrameCount = 0;
                        focusComplete = true;
                        break;
                    }
                    // Because of && short-circuiting, the counter advances only while AF is in
                    // none of the four settled states. A settled state ends the wait immediately.
                    if (afState != CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
                            && afState != CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED
                            && afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED
                            && afState != CaptureResult.CONTROL_AF_STATE_PASSIVE_UNFOCUSED
                            && focusFrameCount++ <= maxFocusFrames) {
                        return;
                    }
                    cancelAutoFocus();
                    focusComplete = true;
                    focusFrameCount = 0;
                    break;
                }
                // A result that reports the flash OFF goes straight to CLOSED and closes the
                // session on a worker thread. A flash reported in any other mode moves to
                // WAITING_FLASH_ACK and turns the torch off. A missing flash mode keeps waiting.
                // Every branch returns, so the state never falls back to PREVIEW from here.
                case STATE_STOPPING: {
                    Integer flashState = result.get(CaptureResult.FLASH_MODE);
                    if (flashState != null && flashState == CaptureResult.FLASH_MODE_OFF) {
                        captureState = STATE_CLOSED;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                closeSession();
                            }
                        }).start();
                    } else {
                        if (flashState == null) {
                            return;
                        }
                        captureState = STATE_WAITING_FLASH_ACK;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                setFlashEnabled(false);
                            }
                        }).start();
                    }
                    return;
                }
                // Only a result that reports the flash OFF lets the close proceed.
                case STATE_WAITING_FLASH_ACK: {
                    Integer flashState = result.get(CaptureResult.FLASH_MODE);
                    if (flashState == null || flashState != CaptureResult.FLASH_MODE_OFF) {
                        return;
                    }
                    captureState = STATE_CLOSED;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            closeSession();
                        }
                    }).start();
                    return;
                }
                // PREVIEW, CLOSED and NOT_STARTED ignore results.
                default:
                    return;
            }
            // Reached only through the break statements in the focus states, so every resolved
            // focus pass ends in PREVIEW.
            captureState = STATE_PREVIEW;
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            handleResult(partialResult);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session,
                                       CaptureRequest request,
                                       TotalCaptureResult result) {

            handleResult(result);
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            handleFailure(failure);
        }
    };

    public int getConfigId(){
        return configId;
    }

    /**
     * Both preview dimension getters require a camera to have been selected.
     */
    public int getPreviewHeight(){ return previewSize.getHeight(); }

    public int getPreviewWidth(){ return previewSize.getWidth(); }

    /**
     * After the first success, later calls report 302 and return true, so new configuration lists
     * are ignored.
     */
    public boolean initCamera(List<List<Integer>> optimalCameraConfiguration){
        if(cameraFound){
            notifyEvent(302);
            return true;
        }
        return selectCamera(optimalCameraConfiguration);
    }

    /**
     * False from the start of a focus pass until that pass resolves or times out. resetState sets
     * it back to true.
     */
    public boolean isFocused(){
        return focusComplete;
    }

    public boolean isStopped(){
        return captureState == STATE_NOT_STARTED || captureState == STATE_CLOSED;
    }

    /**
     * PREVIEW and the focus states (0 to 5) move to STOPPING. The next capture result then drives
     * the torch off and the session close. NOT_STARTED, CLOSED and states already stopping are
     * left unchanged.
     */
    public boolean requestStop(){
        if(captureState <= STATE_AUTO_FOCUS){
            captureState = STATE_STOPPING;
        }
        // This is true only before a session or once the stop sequence has closed it, so a stop
        // requested on a running session returns false.
        return isStopped();
    }

    public void setResultCallback(ResultListener<CameraError> callback){
        this.callback = callback;
    }

    /**
     * Runs on whichever thread reports the event: the caller's, the background handler's or a
     * worker thread's. A new CameraError is built for each event.
     */
    private void notifyEvent(int kind){
        if(callback != null){
            CameraError error = new CameraError(kind, null);
            callback.onResult(error);
        }
    }

    /**
     * SurfaceTexture.updateTexImage must run on the thread whose GL context owns the texture.
     * Returns false when no texture exists.
     */
    public boolean updateTexture(){
        if(surfaceTexture != null){
            surfaceTexture.updateTexImage();
            return true;
        }
        return false;
    }

    /**
     * Rejects ids that are zero or negative. Any earlier texture is detached and released before a
     * new one is created on the id. The buffer takes the chosen preview size, so a 1920x1080
     * preview gives a 1920x1080 buffer.
     */
    private boolean setTextureId(int textureId){
        if(textureId <= 0){
            return false;
        }
        this.textureId = textureId;
        if(surfaceTexture != null){
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
            surfaceTexture = null;
        }

        surfaceTexture = new SurfaceTexture(this.textureId);
        surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        return true;
    }

    /**
     * Checks run in order: a camera found (303), a valid texture (304), a non-null listener (308).
     * The texture is replaced before the listener is checked. When the device is not open yet, it
     * is opened asynchronously and true is returned before onOpened has run. When it is already
     * open, a new session is built directly.
     */
    public boolean openCamera(ScanThread listener, int textureId){
        int code;
        if(!cameraFound){
            code = 303;
        }else if(!setTextureId(textureId)){
            code = 304;
        }else if(listener == null){
            code = 308;
        }else{
            frameListener = listener;
            openPending = true;
            startBackgroundThread();
            if(!cameraOpen) {
                CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
                if (manager != null) {
                    try {
                        // Device callbacks, and through them the session callbacks, run on
                        // backgroundHandler.
                        manager.openCamera(cameraId, deviceStateCallback, backgroundHandler);

                    } catch (CameraAccessException | SecurityException | IllegalArgumentException | NullPointerException e) {
                        notifyEvent(301);
                        return false;
                    }
                    return true;
                }
                else{
                    notifyEvent(301);
                }
                return false;
            }
            createPreviewSession();
            return true;
        }
        notifyEvent(code);
        return false;
    }

    /**
     * Idempotent. A thread that already exists is reused.
     */
    private void startBackgroundThread(){
        if(backgroundThread == null) {
            backgroundThread = new HandlerThread("CameraBackground");
            backgroundThread.start();
            backgroundHandler = new Handler(backgroundThread.getLooper());
        }
    }

    /**
     * Quits the looper and waits for the thread to end. The references are cleared only if join
     * completes, so an interrupted join leaves them set.
     */
    private void stopBackgroundThread(){
        if(backgroundThread != null){
            backgroundThread.quit();
            try{
                backgroundThread.join();
                backgroundThread = null;
                backgroundHandler = null;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Only the preview, record and still-capture templates are accepted. Other values are ignored
     * silently. The choice applies at the next createPreviewSession.
     */
    public void setRequestTemplate(int template){
        if(template != requestTemplate && (template == CameraDevice.TEMPLATE_PREVIEW
                || template == CameraDevice.TEMPLATE_RECORD
                || template == CameraDevice.TEMPLATE_STILL_CAPTURE)) {
            requestTemplate = template;
        }
    }

    /**
     * Changes only flashMode. setFlashEnabled is what changes the running request.
     */
    public void setFlashPreference(boolean preference){
        if(preference){
            setFlashOn();
        }else{
            setFlashOff();
        }
    }

    /**
     * buildPreviewRequest resets this to false when a session is configured.
     */
    public void setSweepEnabled(boolean sweep){
        sweepEnabled = sweep;
    }

    public void clearFrameListener(){
        if(surfaceTexture != null){
            surfaceTexture.setOnFrameAvailableListener(null);
        }
    }

    /**
     * Resets the trigger to IDLE and replaces the repeating request. The AF mode, regions and AE
     * mode set during metering carry into it.
     */
    private void cancelAutoFocus(){
        if(requestBuilder == null || session == null){
            return;
        }
        requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

        try{
            session.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);

        }catch (CameraAccessException e){
            notifyEvent(305);
        }
    }

    /**
     * Clears the per-session counters and restores the metering defaults. It always returns true.
     */
    private boolean resetState(){
        pendingFrames.clear();
        focusComplete = true;
        exposureLocked = false;
        exposureFrameCount = 0;
        focusFrameCount = 0;
        precaptureFrameCount = 0;
        meteringScale = 100;
        exposureSteps = 10;
        return true;
    }

    /**
     * Starts a focus pass only in PREVIEW. It returns true even when triggerAutoFocus found no
     * builder or session and sent nothing.
     */
    public boolean captureIfIdle() {
        if (captureState == idleState) {
            triggerAutoFocus();
            return true;
        }
        return false;
    }

    /**
     * Uses requestBuilder and session directly, so it needs a configured session. The stop
     * sequence calls it with false. The resulting FLASH_MODE OFF in later results is what
     * WAITING_FLASH_ACK waits for.
     */
    public void setFlashEnabled(boolean toggle){
        flashEnabled = toggle;
        if(toggle){
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
        }else{
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);
        }
        try{
            session.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);


        }catch (CameraAccessException e){
            notifyEvent(305);
        }
    }

    public void setFlashOff(){
        flashMode = CaptureRequest.FLASH_MODE_OFF;
    }

    public void setFlashOn(){
        flashMode = CaptureRequest.FLASH_MODE_TORCH;
    }

    /**
     * With a session, closing it leads to onClosed reporting 203. Without one, 203 is reported
     * directly for states past AUTO_FOCUS, so the listener sees the same event either way.
     */
    private void closeSession(){
        if(session != null) {
            session.close();
        }else if(captureState > STATE_AUTO_FOCUS){
            notifyEvent(203);
        }
    }
}
