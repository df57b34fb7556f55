/*
 * Runs a singleton worker thread with its own Looper that coordinates a camera scanning session
 * and reports to a UI handler. Requests arrive as Messages on the worker handler. dispatchMessage
 * maps each message code to a listener code, and one shared listener acts on it by driving the
 * camera, renderer, engine and manager or by posting result codes back to the UI. Camera frames
 * enter through onFrameAvailable, which posts code 210 so that decodeFrame reads the engine state
 * and handleCode turns it into UI events or a final result. Callers must start the thread and pass
 * waitUntilReady before using the worker handler, and startScan must succeed before startSession
 * can open the camera.
 */
package app.scanner;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.SurfaceHolder;

import java.lang.ref.WeakReference;

import app.brandmark.ScannerManager;

import app.data.ScanRecord;

import brandmark.BrandmarkScanner;

import app.render.PreviewRenderer;

import app.camera.CameraController;

import com.dorrero.android.brandmark.core.lowlevel.BrandmarkEngine;

/**
 * Doubles as the frame listener for the camera's SurfaceTexture, so frame callbacks are funnelled
 * into the worker message queue rather than processed where they arrive.
 */
public class ScanThread extends Thread implements SurfaceTexture.OnFrameAvailableListener
{
    /**
     * Lazily created by getInstance; every caller after the first gets this object, and the
     * Context passed by those later callers is ignored.
     */
    private static ScanThread instance = null;

    /**
     * Shared by the instance and the static dispatchMessage. It is also installed as the listener
     * of the renderer, camera, engine and manager objects.
     */
    private static BrandmarkScanner.ResultListener<CameraError> callback;
    /**
     * Receives every outgoing event. While it is null, postState and all send helpers return
     * without doing anything, so events produced before setUiHandler are dropped.
     */
    private Handler uiHandler;
    /**
     * Created inside run on this thread, so it stays null until the thread has started and
     * waitUntilReady has returned.
     */
    private MessageHandler workerHandler;
    private final Context context;
    /**
     * Guards ready, the handshake between run and waitUntilReady.
     */
    private Object lock = new Object();
    private boolean ready = false;


    private CameraController camera;
    private PreviewRenderer renderer;
    private ScannerManager manager;

    /**
     * True from a successful startScan until abortSession. stopScanning leaves it set, so a later
     * startSession can reopen the camera without rebuilding the renderer and engine.
     */
    private boolean scanning = false;
    /**
     * Re-entry guard for decodeFrame: while true, incoming frames are ignored. It is set by stop
     * and abort, set again when handleCode reports a final result, and cleared by startSession.
     */
    private boolean processing = false;
    /**
     * Incremented by resetCounters, and compared against cycleLimit to set limitReached.
     */
    private int cycleCount = 0;
    /**
     * The three counters below throttle repeated frame warnings in handleCode; each fires a UI
     * event on its sixth increment and then restarts from zero.
     */
    private int badFrameCount = 0;
    private int lowLightCount = 0;
    private int shakeCount = 0;
    private int overexposeCount = 0;
    private int cycleLimit = 2;
    private boolean limitReached = false;
    /**
     * True only while the camera is open and frames should be decoded; set by startSession and
     * cleared by stopScanning and abortSession.
     */
    private boolean sessionActive = false;
    private boolean enabled = true;
    /**
     * Last state reported through handleCode's default branch, so that a repeated state is sent to
     * the UI once.
     */
    private int lastState = 0;
    private boolean paused = false;
    /**
     * Set by listener code 627 and passed to loadPhotoStore on the next startScan; null until
     * then.
     */
    private String title = null;
    /**
     * Set while a barcode lookup is queued and its answer, delivered as code 630 or 631, or its
     * network failure, delivered as 701 or 709, is still outstanding.
     */
    private boolean awaitingResult = false;
    private boolean resultPending = false;
    /**
     * Mode from the last 611 result; it is sent back as arg1 with the result bundle and remapped
     * on network failure.
     */
    private int currentMode = 315;
    private boolean autoRetry = false;
    private boolean ignoreErrors = false;
    private boolean calibrated = false;
    /**
     * Set when requestSync succeeds, so that the next 701 or 709 is treated as the end of that
     * sync and posts 5004 instead of a scan error.
     */
    private boolean pendingStop = false;
    /**
     * Id returned by saveScan for the latest result; it keeps its previous value, initially -1,
     * when a result is not saved.
     */
    private long scanId = -1;
    /**
     * Lets handleCode alternate on result states: a zero value gives one immediate 611 with 315,
     * and the next result state resets it.
     */
    private int attemptCount = 0;

    private BrandmarkEngine engine;

    public static ScanThread getInstance(Context ctx)
    {
        // No locking here, so the first call must come from one thread before others use the
        // instance.
        if (instance == null) {
            instance = new ScanThread(ctx);
        }

        return instance;
    }

    private ScanThread(Context context)
    {
        // All collaborators below are singletons too, and each is given the same listener so their
        // reports share one switch.
        this.context = context;

        try {
            this.manager = ScannerManager.getInstance(this.context);
            this.renderer = PreviewRenderer.getInstance(this.context);
            this.camera = CameraController.getInstance(this.context);
            this.engine = BrandmarkEngine.getInstance();

            // Must run before the setters below, since they are passed the static callback it
            // assigns.
            this.initCallback();

            this.renderer.setListener(callback);
            this.camera.setResultCallback(callback);
            this.engine.setListener(callback);
            this.manager.setResultListener(callback);
        }
        catch (Exception ex) {
            // At this point scanning is false and uiHandler is null, so abortSession releases
            // nothing and posts nothing.
            this.abortSession();
        }
    }

    /**
     * Handles listener code 0. Each setup step must succeed before the next, and any failure
     * aborts. While already scanning it only reposts 1103. It posts 1107 when the device
     * configuration is not loaded.
     */
    private void startScan(SurfaceHolder surface, int overlayId, boolean fullScreen)
    {
        // A repeat start leaves the running session untouched and only re-announces 1103.
        if (this.scanning) {
            this.postState(1103, null);
        }
        else if (this.manager.isConfigLoaded()) {
            // Each step below consumes what the step before produced: the camera is set up from
            // the manager's parsed rows, and the config is then chosen by the camera's config id.
            if (!this.camera.initCamera(this.manager.getParsedRows())) {
                this.abortSession();
            }
            else if (!this.manager.selectConfig(this.camera.getConfigId())) {
                this.abortSession();
            }
            else if (!this.renderer.setup(surface, overlayId, this.manager.isActive(fullScreen), this.manager.isWide())) {
                this.abortSession();
            }
            else {
                // The engine's debug flag follows the manager's barcode setting, and startSession
                // sets it again the same way.
                this.engine.setDebug(this.manager.isBarcodeEnabled());

                // The engine is given the renderer's texture and view size together with the
                // camera preview size, so the renderer setup and camera init above must both have
                // succeeded.
                if (!this.engine.startScan(this.manager.getScanMode(), this.manager.getModelCatalog(), this.manager.getDeviceConfig(), this.manager.getRotationTemplate(), this.manager.loadPhotoStore(this.title), this.manager.getConfigId(), this.renderer.getTextureId(), this.renderer.getViewWidth(), this.renderer.getViewHeight(), this.camera.getPreviewHeight(), this.camera.getPreviewWidth(), this.manager.getRatio(), this.manager.isActive(fullScreen))) {
                    this.abortSession();
                }
                else {
                    // The renderer needs the engine handle, which exists only after
                    // engine.startScan has returned true.
                    this.renderer.setEngineHandle(this.engine.getHandle());

                    if (this.renderer.start()) {
                        this.camera.setFlashPreference(this.manager.isTorchReady());
                        this.camera.setSweepEnabled(this.manager.isWide());
                        // scanning becomes true only after every step has succeeded, and the frame
                        // counters and lastState start fresh for the new session.
                        this.scanning = true;
                        this.lastState = 0;
                        this.cycleCount = 0;
                        this.lowLightCount = 0;
                        this.badFrameCount = 0;
                        this.overexposeCount = 0;
                        this.shakeCount = 0;
                        this.postState(1103, null);
                    }
                    else {
                        this.abortSession();
                    }
                }
            }
        }
        else {
            this.postState(1107, null);
        }
    }

    private void initCallback()
    {
        // A new listener replaces the static one each time this runs; since the constructor is
        // private and reached only through getInstance, there is one per process.
        callback = new BrandmarkScanner.ResultListener<CameraError>() {
            @Override
            public void onResult(CameraError message)
            {
                switch(message.getCode()) {
                    // Codes -5 and -1 both stop the camera but keep the renderer and engine alive.
                    case -5:
                        ScanThread.this.stopScanning();
                        break;
                    case -4:
                        try {
                            // Failures in session start or scan start are turned into a full
                            // abort, so no exception escapes the listener.
                            ScanThread.this.startSession();
                        }
                        catch (Exception ex) {
                            ScanThread.this.abortSession();
                        }
                        break;
                    case -1:
                        ScanThread.this.stopScanning();
                        break;
                    case 0:
                        try {
                            ScanThread.this.startScan((SurfaceHolder)message.getPayload(), message.getArg(), message.getFlag());
                        }
                        catch (Exception ex) {
                            ScanThread.this.abortSession();
                        }
                        break;
                    case 203:
                        ScanThread.this.abortSession();
                        break;
                    case 205:
                        // Behaves like engine state 319 in handleCode: counters are reset and 318
                        // is reported.
                        ScanThread.this.resetCounters();
                        ScanThread.this.sendInt(1104, 318);
                        break;
                    case 210:
                        ScanThread.this.decodeFrame();
                        break;
                    case 401:
                        // Reached from worker message 1000.
                        ScanThread.this.engine.release();
                        break;
                    case 601:
                        // Login is attempted only once the configuration is loaded; a rejected
                        // login posts 2001, and a missing config posts 1107 instead.
                        if (ScanThread.this.manager.isConfigLoaded()) {
                            if (!ScanThread.this.manager.login((Bundle)message.getPayload())) {
                                ScanThread.this.postState(2001, null);
                            }
                        } else {
                            ScanThread.this.postState(1107, null);
                        }
                        break;
                    case 603:
                        ScanThread.this.postState(1108, null);
                        break;
                    case 604:
                        ScanThread.this.postState(1109, null);
                        break;
                    case 605:
                        // If the download cannot be requested, any sync marked by 636 is cleared
                        // and 5004 is posted right away.
                        if (!ScanThread.this.manager.requestDownload()) {
                            ScanThread.this.pendingStop = false;
                            ScanThread.this.postState(5004, null);
                        }
                        break;
                    case 606:
                        ScanThread.this.pendingStop = false;
                        ScanThread.this.postState(5004, null);
                        break;
                    case 608:
                        ScanThread.this.sendInt(1120, ScanThread.this.manager.getAttempts());
                        break;
                    case 609:
                        if (ScanThread.this.manager.isConfigLoaded()) {
                            // With the config loaded, the choice depends on whether a password is
                            // stored: 1108 if it is, 1109 if not.
                            if(ScanThread.this.manager.hasPassword())
                                ScanThread.this.postState(1108, null);
                            else
                                ScanThread.this.postState(1109,null);
                        }else{
                            ScanThread.this.postState(1107, null);
                        }
                        break;
                    case 610:
                        ScanThread.this.postState(ScanThread.this.manager.isConfigLoaded()?1106: 1107, null);
                        break;
                    case 611: {
                        // Code 611 carries the final engine state as payload, sent from
                        // handleCode. The camera is stopped first, so no more frames are decoded
                        // while the result is handled.
                        ScanThread.this.stopScanning();
                        int mode = ((Integer)message.getPayload()).intValue();
                        ScanThread.this.currentMode = mode;
                        Bundle bundle;

                        // A scan record is saved only when the manager allows it and the mode is
                        // not 331. With barcode lookup on, buildResult gets (false, null); with it
                        // off, (true, "true").
                        if (ScanThread.this.manager.isLocationAllowed()&&mode!= 331) {
                            if (ScanThread.this.manager.isBarcodeEnabled())
                                ScanThread.this.scanId = ScanThread.this.manager.saveScan(ScanThread.this.engine.buildResult(false, null));
                            else
                                ScanThread.this.scanId = ScanThread.this.manager.saveScan(ScanThread.this.engine.buildResult(true, "true"));
                        }

                        // With barcode lookup off, the result is sent at once with the current
                        // mode as arg1, and stored scans are uploaded.
                        if(!ScanThread.this.manager.isBarcodeEnabled()) {
                            bundle = new Bundle();
                            bundle.putString("json", ScanThread.this.manager.buildCqrJson(ScanThread.this.engine.getText(4)));
                            bundle.putString("scan_id", String.valueOf(ScanThread.this.scanId));
                            bundle.putString("scan_date", ScanThread.this.manager.getScanDate(ScanThread.this.scanId));
                            bundle.putString("scan_time", ScanThread.this.manager.getScanTime(ScanThread.this.scanId));
                            ScanThread.this.sendBundleWithArg(1104, bundle,ScanThread.this.currentMode);
                            ScanThread.this.manager.uploadScans();
                        }else
                            if (mode == 316) {
                                ScanThread.this.resultPending = true;

                                if (!ScanThread.this.manager.queueBarcodeNumber(ScanThread.this.engine.getText(4), ScanThread.this.scanId)) {
                                    ScanThread.this.resultPending = false;
                                    bundle = new Bundle();

                                    bundle.putString("json", ScanThread.this.manager.buildCqrJson(ScanThread.this.engine.getText(4)));
                                    bundle.putString("scan_id", String.valueOf(ScanThread.this.scanId));

                                    bundle.putString("scan_date", ScanThread.this.manager.getScanDate(ScanThread.this.scanId));
                                    bundle.putString("scan_time", ScanThread.this.manager.getScanTime(ScanThread.this.scanId));

                                    ScanThread.this.sendBundleWithArg(1104, bundle, 320);
                                }
                            } else {
                                // Mode 331 sends only the json, with no scan id, date or time.
                                if (mode == 331) {
                                    bundle = new Bundle();
                                    bundle.putString("json", ScanThread.this.manager.buildCqrJson(ScanThread.this.engine.getText(4)));
                                    ScanThread.this.sendBundleWithArg(1104, bundle, 331);
                                } else {
                                    // Every other mode also queues a lookup. On failure, the saved
                                    // record's barcode field is set to "false" and the result goes
                                    // out with arg1 315.
                                    ScanThread.this.resultPending = true;
                                    if (!ScanThread.this.manager.queueBarcodeNumber(ScanThread.this.engine.getText(4), ScanThread.this.scanId)) {
                                        ScanThread.this.resultPending = false;

                                        if (ScanThread.this.manager.isLocationAllowed()) {
                                            ScanThread.this.manager.updateScanField(ScanThread.this.scanId, ScanRecord.barcodeResult, "false");
                                        }

                                        bundle = new Bundle();
                                        bundle.putString("json", ScanThread.this.manager.buildCqrJson(ScanThread.this.engine.getText(4)));
                                        bundle.putString("scan_id", String.valueOf(ScanThread.this.scanId));
                                        bundle.putString("scan_date", ScanThread.this.manager.getScanDate(ScanThread.this.scanId));
                                        bundle.putString("scan_time", ScanThread.this.manager.getScanTime(ScanThread.this.scanId));
                                        ScanThread.this.sendBundleWithArg(1104, bundle, 315);
                                        if (ScanThread.this.manager.isLocationAllowed()) {
                                            ScanThread.this.manager.uploadScans();
                                        }
                                    }
                                }
                            }
                        break;
                    }
                    case 612:
                        // Payload is the Integer from worker message 1011's arg1.
                        if (!ScanThread.this.manager.isLocationAllowed()) {
                            ScanThread.this.postState(1114, null);
                        } else {
                            if (!ScanThread.this.manager.isBusy()) {
                                // Listing is refused with 1116 while the manager is busy. 1114 is
                                // posted when history is off.
                                ScanThread.this.manager.sendStoredScans((Integer)message.getPayload());
                            } else {
                                ScanThread.this.postState(1116, null);
                            }
                        }
                        break;
                    case 613:
                        if (ScanThread.this.manager.isLocationAllowed()) {
                            // A payload of -1 selects the scan saved most recently; any other
                            // value is used as the id itself.
                            long id = ((Integer)message.getPayload()).intValue() == -1 ? ScanThread.this.scanId : ((Integer)message.getPayload()).intValue();

                            try {
                                Bundle bundle = ScanThread.this.manager.getScanBundle((int)id);
                                if (bundle != null) {
                                    ScanThread.this.sendBundle(1111, bundle);
                                } else {
                                    ScanThread.this.postState(1113, null);
                                }

                                // Returning here skips the 1113 below. Only an exception, or
                                // history not being allowed, reaches that fallback.
                                return;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        ScanThread.this.postState(1113, null);
                        break;
                    case 614:
                        // The pending location is saved only when the manager reports a record
                        // awaiting it.
                        if (ScanThread.this.manager.isRecordPending()) {
                            ScanThread.this.manager.savePendingLocation();
                        }
                        break;
                    case 615:
                        // A null record is reported as 1114, the same code 612 uses when history
                        // is off.
                        Bundle record = (Bundle)message.getPayload();
                        if (record != null) {
                            ScanThread.this.sendBundle(1112, record);
                        } else {
                            ScanThread.this.postState(1114, null);
                        }
                        break;
                    case 616:
                        ScanThread.this.postState(1115, null);
                        break;
                    case 617:
                        ScanThread.this.manager.handleResponse((String)message.getPayload());
                        break;
                    case 618:
                        ScanThread.this.manager.handleToken((String)message.getPayload());
                        break;
                    case 619:
                        ScanThread.this.manager.handleHash((String)message.getPayload());
                        break;
                    case 620:
                        ScanThread.this.manager.setAudioEnabled((Boolean)message.getPayload());
                        break;
                    case 621:
                        ScanThread.this.manager.setBarcodeEnabled((Boolean)message.getPayload());
                        break;
                    case 622:
                        // Snapshot of the current settings sent to the UI as event 1018;
                        // fullscreen is read as isActive(true).
                        Bundle state = new Bundle();
                        state.putBoolean("audio", ScanThread.this.manager.isAudioEnabled());
                        state.putBoolean("barcode", ScanThread.this.manager.isBarcodeEnabled());
                        state.putBoolean("ads", ScanThread.this.manager.isAdsEnabled());
                        state.putString("language", ScanThread.this.manager.getLanguage());
                        state.putBoolean("fullscreen", ScanThread.this.manager.isActive(true));
                        state.putString("timestamp", ScanThread.this.manager.getDatabaseDate());
                        ScanThread.this.sendBundle(1018, state);
                        break;
                    case 623:
                        Bundle survey = (Bundle)message.getPayload();
                        // The payload bundle must hold an int array under "survey". The same
                        // bundle is echoed to the UI as 1020.
                        ScanThread.this.manager.setSurveyAnswers(survey.getIntArray("survey"));
                        ScanThread.this.sendBundle(1020, survey);
                        break;
                    case 624:
                        ScanThread.this.manager.setAdsEnabled((Boolean)message.getPayload());
                        break;
                    case 625:
                        Bundle images = ScanThread.this.engine.getBundle();
                        if (images != null) {
                            ScanThread.this.sendBundle(1111, images);
                        } else {
                            ScanThread.this.postState(1113, null);
                        }
                        break;
                    case 626:
                        Bundle joinedTitles = new Bundle();
                        String[] titles = ScanThread.this.manager.getTitles();
                        // Titles are joined with ';' between them, so ["a","b","c"] becomes
                        // "a;b;c", one title stays as it is, and an empty array gives "".
                        String joined = "";
                        if (titles.length > 0) {
                            StringBuffer builder = new StringBuffer();
                            builder.append(titles[0]);

                            for(int index = 1; index < titles.length; ++index) {
                                builder.append(";");
                                builder.append(titles[index]);
                            }

                            joined = builder.toString();
                        }

                        joinedTitles.putString("titles", joined);
                        ScanThread.this.sendBundle(1026, joinedTitles);
                        break;
                    case 627:
                        ScanThread.this.title = ScanThread.this.manager.getTitle((Integer)message.getPayload());
                        break;
                    case 628:
                        // 1103 is re-posted only once per waiting period, since the flag is
                        // cleared first.
                        if (ScanThread.this.awaitingResult) {
                            ScanThread.this.awaitingResult = false;
                            ScanThread.this.postState(1103, null);
                        }

                        break;
                    case 629:
                        ScanThread.this.manager.geocodeLastScan();
                        break;
                    case 630:
                        // The lookup answer is sent with the json from the payload, only while a
                        // result is still pending, and uses the current mode as arg1. With nothing
                        // pending, it only triggers an upload when allowed.
                        if (ScanThread.this.resultPending) {
                            Bundle bundle = new Bundle();
                            bundle.putString("json", (String)message.getPayload());
                            bundle.putString("scan_id", String.valueOf(ScanThread.this.scanId));

                            bundle.putString("scan_date", ScanThread.this.manager.getScanDate(ScanThread.this.scanId));
                            bundle.putString("scan_time", ScanThread.this.manager.getScanTime(ScanThread.this.scanId));

                            ScanThread.this.resultPending = false;
                            ScanThread.this.sendBundleWithArg(1104, bundle,ScanThread.this.currentMode);
                            if (ScanThread.this.manager.isLocationAllowed()) {
                                ScanThread.this.manager.uploadScans();
                            }
                        } else if (ScanThread.this.manager.isLocationAllowed()) {
                            ScanThread.this.manager.uploadScans();
                        }

                        return;
                    case 631:
                        // Same as 630 except that arg1 is always 315.
                        if (ScanThread.this.resultPending) {
                            Bundle bundle = new Bundle();
                            bundle.putString("json", (String)message.getPayload());
                            bundle.putString("scan_id", String.valueOf(ScanThread.this.scanId));

                            bundle.putString("scan_date", ScanThread.this.manager.getScanDate(ScanThread.this.scanId));
                            bundle.putString("scan_time", ScanThread.this.manager.getScanTime(ScanThread.this.scanId));

                            ScanThread.this.resultPending = false;
                            ScanThread.this.sendBundleWithArg(1104, bundle, 315);
                            if (ScanThread.this.manager.isLocationAllowed()) {
                                ScanThread.this.manager.uploadScans();
                            }
                        } else if (ScanThread.this.manager.isLocationAllowed()) {
                            ScanThread.this.manager.uploadScans();
                        }

                        return;
                    case 633:
                        ScanThread.this.sendInt(1128, ScanThread.this.manager.deleteScans());
                        break;
                    case 634:
                        ScanThread.this.manager.setBarcodeEnabled((Boolean)message.getPayload());
                        break;
                    case 635:
                        // Uploads run only when the Boolean payload is false.
                        if (!(Boolean)message.getPayload()) {
                            ScanThread.this.manager.uploadScans();
                        }
                        break;
                    case 636:
                        // A successful sync request marks pendingStop so that the next 701 or 709
                        // closes the sync; a refused request posts 5004 at once.
                        if (!ScanThread.this.manager.requestSync()) {
                            ScanThread.this.postState(5004, null);
                        } else {
                            ScanThread.this.pendingStop = true;
                        }
                        break;
                    case 637:
                        // Codes 637, 642 and 644 share the same guard: while the manager is busy
                        // they post 1116 and do nothing else.
                        if (!ScanThread.this.manager.isBusy()) {
                            ScanThread.this.manager.resetAttempts();
                            ScanThread.this.manager.uploadScans();
                        } else {
                            ScanThread.this.postState(1116, null);
                        }
                        break;
                    case 638:
                        ScanThread.this.manager.sendSavedReport((Bundle)message.getPayload());
                        break;
                    case 639:
                        ScanThread.this.postState(1122, null);
                        break;
                    case 640:
                        ScanThread.this.postState(1123, null);
                        break;
                    case 641:
                        ScanThread.this.postState(ScanThread.this.manager.isUserMatch()? 1125: 1126, null);
                        break;
                    case 642:
                        if (!ScanThread.this.manager.isBusy()) {
                            ScanThread.this.manager.resetAttempts();
                            ScanThread.this.manager.processScan();
                        } else {
                            ScanThread.this.postState(1116, null);
                        }
                        break;
                    case 643:
                        ScanThread.this.sendInt(1127, ScanThread.this.manager.getAttempts());
                        break;
                    case 644:
                        if (!ScanThread.this.manager.isBusy()) {
                            // When queueing succeeds the case returns. When not busy but queueing
                            // fails, there is no break, so control falls into 645 and posts 1038.
                            if (ScanThread.this.manager.queueSelectedProducts()) {
                                return;
                            }
                        } else {
                            ScanThread.this.postState(1116, null);
                            return;
                        }
                    case 645:
                        ScanThread.this.postState(1038, null);
                        break;
                    case 704:
                        ScanThread.this.manager.resetState();
                        break;
                    case 706:
                        ScanThread.this.manager.resetState();
                        break;
                    case 707:
                        ScanThread.this.postState(2003, null);
                        break;
                    case 701:
                        // 701 and 709 are handled alike. A pending sync is closed with 5004;
                        // otherwise a queued barcode lookup is given up with an error bundle, and
                        // any other case posts 2002.
                        if (!ScanThread.this.pendingStop) {
                            if (ScanThread.this.manager.isBarcodeFound() && ScanThread.this.resultPending) {

                                ScanThread.this.manager.clearPendingBarcodes();
                                ScanThread.this.resultPending = false;
                                Bundle bundle = new Bundle();
                                bundle.putString("error", "no internet");
                                bundle.putInt("ID", (int) ScanThread.this.scanId);

                                // The mode sent with the error is 320 when the current mode is 316
                                // and 315 for every other mode, and currentMode keeps that new
                                // value.
                                ScanThread.this.currentMode = ScanThread.this.currentMode == 316 ? 320 : 315;
                                ScanThread.this.sendBundleWithArg(1104, bundle, ScanThread.this.currentMode);
                            } else {
                                ScanThread.this.postState(2002, null);
                            }
                        } else {
                            ScanThread.this.pendingStop = false;
                            ScanThread.this.postState(5004, null);
                        }
                        break;
                    case 709:
                        if (!ScanThread.this.pendingStop) {
                            if (ScanThread.this.manager.isBarcodeFound() && ScanThread.this.resultPending) {

                                ScanThread.this.manager.clearPendingBarcodes();
                                ScanThread.this.resultPending = false;
                                Bundle bundle = new Bundle();
                                bundle.putString("error", "no internet");
                                bundle.putInt("ID", (int) ScanThread.this.scanId);

                                ScanThread.this.currentMode = ScanThread.this.currentMode == 316 ? 320 : 315;
                                ScanThread.this.sendBundleWithArg(1104, bundle, ScanThread.this.currentMode);
                            } else {
                                ScanThread.this.postState(2002, null);
                            }
                        } else {
                            ScanThread.this.pendingStop = false;
                            ScanThread.this.postState(5004, null);
                        }
                        break;
                    default:
                }
            }
        };
    }

    private void stopScanning()
    {
        // When not scanning, nothing happens. Otherwise processing is set so that decodeFrame
        // ignores frames while the camera stops, and scanning stays true so the engine and
        // renderer can be reused.
        if (!this.scanning) {
        }else {
            this.processing = true;
            this.sessionActive = false;
            this.camera.requestStop();
        }
    }

    /**
     * Runs for listener code 210, one call per posted frame. The processing flag lets only one
     * frame in at a time and blocks frames entirely after a final result.
     */
    private synchronized void decodeFrame()
    {
        if (!this.processing && this.sessionActive) {
            this.processing = true;

            try {
                // When the texture does not update, processing is cleared so the next frame is
                // tried.
                if (this.camera.updateTexture()) {
                    // The engine runs only while the camera reports focus.
                    this.engine.setRunning(this.camera.isFocused());
                    int state = this.engine.getState();
                    this.renderer.setThreshold(this.thresholdFor(state));
                    // handleCode's result becomes the new guard value: false lets the next frame
                    // through, and true holds frames off until startSession clears it.
                    this.processing = this.handleCode(state);
                }
                else {
                    this.processing = false;
                }
            }
            catch (RuntimeException ex) {
                // Any runtime failure while decoding ends the whole session, including the
                // renderer and engine.
                this.abortSession();
            }
        }

    }

    // Translates messages received on the worker thread into listener events.
    private static void dispatchMessage(Message message)
    {
        CameraError cam = null;

        // Message codes from 1000 up are mapped to different listener codes, for example 1002 to
        // -4 (start session) and 1003 and 1004 to the two stop codes, while the listener's own
        // codes pass through unchanged.
        switch(message.what) {
            case 210:
                cam = new CameraError(210, null);
                break;
            case 604:
                cam = new CameraError(604, null);
                break;
            case 614:
                cam = new CameraError(614,message.obj);
                break;
            case 617:
                cam = new CameraError(617,message.obj);
                break;
            case 618:
                cam = new CameraError(618,message.obj);
                break;
            case 619:
                cam = new CameraError(619,message.obj);
                break;
            case 628:
                cam = new CameraError(628, null);
                break;
            case 630:
                cam = new CameraError(630,message.obj);
                break;
            case 631:
                cam = new CameraError(631,message.obj);
                break;
            case 635:
                cam = new CameraError(635,message.obj);
                break;
            case 701:
                cam = new CameraError(701, null);
                break;
            case 706:
                cam = new CameraError(706, null);
                break;
            case 707:
                cam = new CameraError(707, null);
                break;
            case 1000:
                cam = new CameraError(401, null);
                break;
            case 1001:
                // The start request carries obj, arg1 and arg2. Case 0 reads them back through
                // getPayload, getArg and getFlag as startScan's surface, overlay id and full-screen
                // arguments.
                cam = new CameraError(0, message.obj, message.arg1, message.arg2);
                break;
            case 1002:
                cam = new CameraError(-4,null);
                break;
            case 1003:
                cam = new CameraError(-5,null);
                break;
            case 1004:
                cam = new CameraError(-1,null);
                break;
            case 1007:
                cam = new CameraError(610,null);
                break;
            case 1008:
                // The login data travels in the message's data Bundle rather than in obj.
                cam = new CameraError(601,message.getData());
                break;
            case 1009:
                cam = new CameraError(609,null);
                break;
            case 1010:
                cam = new CameraError(613, Integer.valueOf(message.arg1));
                break;
            case 1011:
                cam = new CameraError(612, Integer.valueOf(message.arg1));
                break;
            // 1012 and 1016 both enable audio, 1013 disables it, and 1014 and 1015 set the barcode
            // option through 621.
            case 1012:
                cam = new CameraError(620,true);
                break;
            case 1013:
                cam = new CameraError(620,false);
                break;
            case 1014:
                cam = new CameraError(621,true);
                break;
            case 1015:
                cam = new CameraError(621,false);
                break;
            case 1016:
                cam = new CameraError(620,true);
                break;
            case 1018:
                cam = new CameraError(622,null);
                break;
            case 1019:
                cam = new CameraError(623, message.getData());
                break;
            case 1022:
                cam = new CameraError(624,false);
                break;
            case 1023:
                cam = new CameraError(624,true);
                break;
            case 1024:
                cam = new CameraError(205,null);
                break;
            case 1025:
                cam = new CameraError(625,null);
                break;
            case 1026:
                cam = new CameraError(626,null);
                break;
            case 1027:
                cam = new CameraError(627,Integer.valueOf(message.arg1));
                // 1028 and 1030 both turn barcode on through 634; 1029 turns it off.
                break;
            case 1028:
                cam = new CameraError(634,true);
                break;
            case 1029:
                cam = new CameraError(634,false);
                break;
            case 1030:
                cam = new CameraError(634,true);
                break;
            case 1031:
                cam = new CameraError(636,null);
                break;
            case 1032:
                cam = new CameraError(633,null);
                break;
            case 1034:
                cam = new CameraError(637,null);
                break;
            case 1035:
                cam = new CameraError(641,null);
                break;
            case 1036:
                cam = new CameraError(642,null);
                break;
            case 1037:
                cam = new CameraError(644,null);
                break;
            case 1101:
                cam = new CameraError(-2,null);
                break;
            case 1121:
                cam = new CameraError(638, message.getData());
                break;
            default:
                // Any code not listed returns here, so the listener is never called with a null
                // event.
                return;
        }

        // Only reached through MessageHandler, so every case here runs on the worker thread.
        callback.onResult(cam);
    }

    private void postState(int message, String state)
    {
        // Sends only the message code; UI events posted this way carry no arguments or data.
        if (this.uiHandler != null) {
            this.sendEmptyToUi(message);
        }
    }

    // Reacts to the engine state of the current frame; returns true when frame processing should pause.
    private Boolean handleCode(int state)
    {
        // Result states reach the 611 call at the end: 316, 325 and 326 break into it directly,
        // and the 301–320 group arrives there by falling through into 316 when attemptCount is not
        // zero.
        switch(state) {
            case 301:
            case 302:
            case 303:
            case 305:
            case 315:
            case 320:
                // Example: state 315 with attemptCount 0 sets attemptCount to 1 and sends 611 with
                // 315, not the actual state. The next result state finds 1, falls through to 316,
                // resets to 0 and sends 611 with its own state.
                if(this.attemptCount==0) {
                    this.attemptCount++;
                    ScanThread.callback.onResult(new CameraError(611,Integer.valueOf(315)));
                    return Boolean.TRUE;
                }
            case 316:
                this.attemptCount = 0;
                break;
            case 304:
            case 310:
                // 304 and 310 share one counter and both report as 304: six hits total send one
                // event and restart the count.
                if (++this.badFrameCount > 5) {
                    this.badFrameCount = 0;
                    this.sendInt(1104, 304);
                }

                return Boolean.FALSE;
            case 306:
                if (++this.shakeCount > 5) {
                    this.shakeCount = 0;
                    this.sendInt(1104, state);
                }

                return Boolean.FALSE;
            case 307:
            case 308:
            case 318:
                // These states are sent to the UI on every frame, without throttling.
                this.sendInt(1104, state);
                return Boolean.FALSE;

            case 309:
                if (++this.lowLightCount > 5) {
                    this.lowLightCount = 0;
                    this.sendInt(1104, 309);
                }

                return Boolean.FALSE;
            case 312:
                return Boolean.FALSE;
            case 317:
                this.sendInt(1104, 317);
                // After showing the hint, the engine is asked again and that new state decides the
                // result; if it is 317 again, this repeats.
                this.renderer.showHint(this.manager.getInfoText());
                return this.handleCode(this.engine.getState());
            case 319:
                // Counts one cycle and reports 318, just as listener code 205 does.
                this.resetCounters();
                this.sendInt(1104, 318);
                return Boolean.FALSE;
            case 321:
                if (++this.overexposeCount > 5) {
                    this.overexposeCount = 0;
                    this.sendInt(1104, state);
                }
                return Boolean.FALSE;
            case 324:
                // The overlay is shown only when it is enabled and not already visible, so later
                // 324 frames leave it alone.
                if (this.renderer.isOverlayEnabled() && !this.renderer.isOverlayVisible()) {
                    this.renderer.showOverlay(this.engine.getConfidence(), true);
                }
                return Boolean.FALSE;
            case 325:
            case 326:
                break;
            case 330:
                this.sendInt(1104, state);
                return Boolean.FALSE;
            default:
                // Only changes are reported: a state repeated on consecutive frames is sent once,
                // until a different state reaches this branch.
                if (this.lastState != state) {
                    this.lastState = state;
                    this.sendInt(1104, state);
                }

                return Boolean.FALSE;
        }

        // Called synchronously on this thread, so code 611 stops the camera and handles the result
        // before decodeFrame stores the returned true.
        callback.onResult(new CameraError(611,Integer.valueOf(state)));
        return Boolean.TRUE;
    }

    private void resetCounters()
    {
        // overexposeCount is not reset here; only lowLight, shake and bad-frame counts restart.
        this.badFrameCount = 0;
        this.lowLightCount = 0;
        this.shakeCount = 0;
        ++this.cycleCount;
        // With cycleLimit 2, the first call makes cycleCount 1 and limitReached false, and the
        // second makes it 2 and true.
        this.limitReached = this.cycleCount >= cycleLimit;
        this.camera.captureIfIdle();
    }

    private void sendEmptyToUi(int eventId)
    {
        if(this.uiHandler==null)
            return;
        this.uiHandler.sendEmptyMessage(eventId);
    }

    private void sendBundle(int eventId, Bundle data)
    {
        if(this.uiHandler==null)
            return;
        Message msg = Message.obtain(this.uiHandler, eventId);
        msg.setData(data);
        this.uiHandler.sendMessage(msg);
    }

    private void sendBundleWithArg(int eventId, Bundle data, int arg)
    {
        if(this.uiHandler==null)
            return;
        Message msg = Message.obtain(this.uiHandler, eventId);
        msg.setData(data);
        msg.arg1 = arg;
        this.uiHandler.sendMessage(msg);
    }

    private void sendInt(int eventId, int data)
    {
        if(this.uiHandler==null)
            return;
        // obtainMessage puts data in arg1 and 0 in arg2; the UI reads the state or count from
        // arg1.
        this.uiHandler.sendMessage(this.uiHandler.obtainMessage(eventId, data, 0));
    }

    private void startSession()
    {
        // A second start while the session is active only re-posts 1100.
        if (this.sessionActive) {
            this.postState(1100, null);
        }
        else {
            // Location tracking starts before the checks below, so it also starts when 1102 ends
            // the call.
            this.manager.startLocationTracking();
            // The camera can be opened only after startScan has set scanning and the renderer is
            // ready; otherwise 1102 is posted.
            if (this.scanning && this.renderer.isReady()) {
                // Mode string is brand, model and OS version joined by underscores, as in
                // "<brand>_<model>_<os>".
                this.engine.setMode(this.manager.getDeviceBrand() + "_" + this.manager.getDeviceModel() + "_" + this.manager.getOsVersion());
                // This object is passed as the frame listener, so frames from the opened camera
                // arrive at onFrameAvailable.
                if (this.camera.openCamera(this, this.renderer.getTextureId())) {
                    this.engine.setDebug(this.manager.isBarcodeEnabled());
                    this.engine.pause();
                    this.sessionActive = true;
                    // Clearing processing only after sessionActive is set lets decodeFrame start
                    // accepting frames.
                    this.processing = false;
                    this.camera.captureIfIdle();
                    this.postState(1100, null);
                }
                else {
                    this.abortSession();
                }
            }
            else {
                this.postState(1102, null);
            }
        }

    }

    /**
     * When not scanning it only posts 1101, so repeat calls release nothing twice. Setting
     * processing keeps decodeFrame away from the released engine and renderer, and the camera is
     * asked to stop as well.
     */
    private void abortSession()
    {
        if (!this.scanning) {
            this.postState(1101, null);
        }
        else {
            this.renderer.release();
            this.engine.stop();
            this.camera.requestStop();
            this.manager.stopTracking();
            this.scanning = false;
            this.processing = true;
            this.sessionActive = false;
            this.postState(1101, null);
        }
    }

    /**
     * Returns 5 for states 100–199 and for 306, 307, 308 and 309, and 0 for the rest; for example
     * 150 gives 5 and 310 gives 0.
     */
    private float thresholdFor(int state)
    {
        return state >= 100 && state < 200 || state == 308 || state == 307 || state == 306 || state == 309?5:0;
    }

    public void setUiHandler(Handler handler)
    {
        // The new handler receives all later events; passing null silences every post and send
        // helper.
        if (this.uiHandler != null) {
            this.uiHandler = null;
        }

        this.uiHandler = handler;
    }

    public void waitUntilReady()
    {
        synchronized(this.lock) {
            // The while loop rechecks ready after each wakeup, and interrupts are swallowed, so
            // the caller waits until run has set ready.
            while(!this.ready) {
                try {
                    this.lock.wait();
                }
                catch (InterruptedException ex) {
                }
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        try {
            // The frame is handed to the worker thread as code 210. If run has not yet created the
            // handler, the resulting NullPointerException is caught and that frame is dropped.
            this.workerHandler.sendEmptyMessage(210);
        }catch(RuntimeException e){}
    }

    /**
     * Looper.prepare must come before creating the handler, which binds to this thread's looper.
     * manager receives the handler before ready is signalled. loop blocks until the looper quits,
     * and ready is cleared after that.
     */
    @Override
    public void run() {
        Looper.prepare();
        this.workerHandler = new MessageHandler(this);
        this.manager.setHandler(this.workerHandler);
        synchronized(this.lock) {
            this.ready = true;
            this.lock.notify();
        }

        Looper.loop();
        synchronized(this.lock) {
            this.ready = false;
        }
    }

    /**
     * Null until run has created the handler; call waitUntilReady first.
     */
    public Handler getWorkerHandler() {
        return this.workerHandler;
    }

    /**
     * Holds the thread only weakly, and drops messages once it has been collected; it then
     * forwards each message to the static dispatch.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<ScanThread> owner;

        public MessageHandler(ScanThread owner) {
            this.owner = new WeakReference<>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            ScanThread ct = this.owner.get();
            if(ct != null) {
                ScanThread.dispatchMessage(msg);
            }

        }
    }
}
