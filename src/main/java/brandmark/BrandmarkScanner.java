/*
 * Wraps a background scan worker behind one shared object that talks to it only through Android
 * Messages. Public methods post numbered requests to the worker's handler. The worker answers
 * through an EventHandler bound to the looper of the thread that built the scanner. handleEvent
 * caches flags from those answers and turns most of them into a ScanResult for the one registered
 * listener. SurfaceHolder callbacks decide when the preview surface goes to the worker as message
 * 1001, and send the stop request 1004 when the surface is destroyed. The constructor starts the
 * worker and waits for it before its first send, since every request looks up the worker handler.
 */
package brandmark;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;

import app.scanner.ScanThread;

import java.lang.ref.WeakReference;

@TargetApi(21)
public class BrandmarkScanner implements SurfaceHolder.Callback
{
    /**
     * Created by the first getInstance call with a non-null context and never cleared, so every
     * later caller shares it and later contexts are ignored.
     */
    private static BrandmarkScanner instance;
    /**
     * The same context is passed to ScanThread.getInstance; this class itself only stores it.
     */
    private Context context;
    private ScanThread core;
    private Handler handler;
    private String deviceInfo;
    private String language;
    private SurfaceHolder surfaceHolder;
    /**
     * Sent as arg1 of message 1001: the mode or overlay given to setSurface or startPreview, or a
     * ViewIds id chosen in the full-screen branch of surfaceChanged.
     */
    private int surfaceMode;

    /**
     * Holds the isFullScreen argument of setSurface or startPreview; surfaceChanged takes the
     * full-screen branch only when this and fullScreen are both true.
     */
    private boolean barcodeMode;
    private boolean barcodeEnabled;
    private boolean fullScreen = true;
    private boolean autoFocus = true;
    /**
     * Static, so it outlives the instance; set only by the 1125 and 1126 replies.
     */
    private static boolean autoFocusSet;
    /**
     * Keeps this placeholder until a 1106 reply supplies a path, and falls back to it if that
     * reply has no "path" entry.
     */
    private String filePath = "NOT CREATED";
    private boolean paused;

    private final int maxRetry = -1;
    private String timestamp;

    private final boolean fullScreenAllowed = false;

    private boolean adsEnabled = false;

    private boolean audioEnabled = false;
    private boolean active = true;

    /**
     * Filled only from a 1020 reply; indices 0 to 2 match ans1 to ans3, with 0 for a missing key.
     */
    private int answers[] = new int[3];
    private boolean deinitialized = false;
    private boolean modeDefault = true;

    /**
     * Last mode from a 1115 reply; modeDefault is true exactly when it is 0.
     */
    private int mode = 0;
    /**
     * Grows by one on each getPromoIndex call.
     */
    private int counter = 0;
    private boolean resumed;
    private boolean hasTitles;
    private boolean hasDeviceInfo;
    private boolean resumeFlag;
    private String[] titles = null;
    private int surfaceWidth = 0;
    private int surfaceHeight = 0;
    /**
     * Set only in the full-screen branch of surfaceChanged and cleared by surfaceDestroyed; while
     * true, surfaceChanged does nothing.
     */
    private boolean surfaceReady = false;

    private BrandmarkScanner(Context context)
    {
        this.context = context;

        // The worker comes from ScanThread.getInstance, but this class starts it, so its name and
        // UI handler are set before start().
        this.core = ScanThread.getInstance(context);

        // Results from the core are delivered through this handler
        handler = new EventHandler(this);
        // EventHandler uses the looper of the constructing thread, so handleEvent and every
        // listener callback run on that thread; a thread without a looper cannot construct the
        // scanner.
        core.setUiHandler(handler);

        core.setName("Brandmark Core");

        core.start();

        // Wait until the worker handler of the core exists
        core.waitUntilReady();

        // Passing true always sends 1018, since the replay branch of resume needs false; the
        // worker's 1018 reply then fills the cached settings and sets resumed.
        resume(true);
    }

    private void sendSurfaceMessage(Handler h, int id, SurfaceHolder holder, int mode, boolean isFullScreen)
    {
        // arg1 carries the mode, arg2 the full-screen flag as 1 or 0, and obj the holder, so the
        // worker gets all three in one Message.
        int flag;
        if (isFullScreen) {
            flag = 1;
        } else {
            flag = 0;
        }
        // A RuntimeException from sending is printed and swallowed, so callers never learn that a
        // request was lost; the other send helpers behave the same.
        try {
            h.sendMessage(Message.obtain(h, id, mode, flag, holder));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    private void attachSurface(SurfaceHolder sh, int mode, boolean isFullScreen)
    {
        // Only remembers the holder and listens to it; the surface reaches the worker later, from
        // surfaceChanged.
        if (isValidHolder(sh)) {
            this.surfaceHolder = sh;
            barcodeMode = isFullScreen;
            surfaceMode = mode;
            surfaceHolder.addCallback(this);
        } else {
            // A null holder is reported as result 4001 instead of being stored; without a listener
            // the call has no effect.
            if (resultListener != null) resultListener.onResult(new ScanResult(4001, null));
        }
    }

    public static BrandmarkScanner getInstance(Context context)
    {
        // A null context on the first call returns null and creates nothing.
        if (BrandmarkScanner.instance == null && context != null) {
            BrandmarkScanner.instance = new BrandmarkScanner(context);
        }
        return BrandmarkScanner.instance;
    }

    private boolean isValidHolder(SurfaceHolder sh)
    {

        return sh != null;
    }

    /** Translates messages from the core into results for the listener. */
    private void handleEvent(Message msg)
    {
        // With no listener the state updates below still happen; only the result is dropped.
        ScanResult r;
        // State-only replies return at once and reach no listener; every other case builds r and
        // breaks to the single listener call at the end, and unknown codes are ignored.
        switch (msg.what) {
        case 1016:
            // msg.obj must be a Boolean; a null would throw when unboxed.
            audioEnabled = (Boolean) msg.obj;
            return;
        case 1017:
            adsEnabled = (Boolean) msg.obj;
            return;
        case 1018:
            audioEnabled = msg.getData().getBoolean("audio", false);
            barcodeEnabled = msg.getData().getBoolean("barcode", false);
            adsEnabled = msg.getData().getBoolean("ads", false);
            language = msg.getData().getString("language", "en");
            // modeDefault here follows the stored mode, not anything in the bundle.
            modeDefault = mode == 0;
            fullScreen = msg.getData().getBoolean("fullscreen", false);

            // Missing keys fall back to the given defaults, so a 1018 with an empty bundle turns
            // audio, barcode, ads and fullscreen off and sets language to en.
            resumeFlag = msg.getData().getBoolean("resume", false);
            timestamp = msg.getData().getString("timestamp", "");
            resumed = true;

            // 3117 is the same result that resume replays when already resumed.
            r = new ScanResult(3117, null);
            break;
        case 1020:
            answers[0] = msg.getData().getInt("ans1", 0);
            answers[1] = msg.getData().getInt("ans2", 0);
            answers[2] = msg.getData().getInt("ans3", 0);
            return;
        case 1021:
            language = (String) msg.obj;
            return;
        case 1026:
            // An empty string keeps the previous titles; "a;b" stores two titles, while ";" stores
            // an empty array and leaves hasTitles as it was. 3118 is sent in every case.
            String titles = msg.getData().getString("titles", "");
            if (titles.length() > 0) {
                String t[] = titles.split(";");
                this.titles = t;
                if (t != null && t.length > 0) hasTitles = true;
            }
            r = new ScanResult(3118, null);
            break;
        case 1030:
            barcodeEnabled = (Boolean) msg.obj;
            return;
        case 1033:
            // The four parts are joined with no separator: a model of M1 and nothing else gives
            // "M1N/AN/AN/A".
            deviceInfo = msg.getData().getString("model", "N/A");
            deviceInfo += msg.getData().getString("camera", "N/A");
            deviceInfo += msg.getData().getString("screen", "N/A");
            deviceInfo += msg.getData().getString("cpu", "N/A");
            hasDeviceInfo = true;
            r = new ScanResult(3119, null);
            break;
        case 1038:
            // Results built from msg.arg1 pick the int-argument ScanResult constructor, so the
            // listener reads the number through getArg, not getData.
            r = new ScanResult(3132, msg.arg1);
            break;
        case 1100:
            // recording follows the worker: 1100 sets it, 1101 and 1105 clear it, and
            // isPreviewRunning reports it.
            recording = true;
            r = new ScanResult(3105, null);
            break;
        case 1101:
            recording = false;
            r = new ScanResult(3106, msg.arg1);
            break;
        case 1102:
            r = new ScanResult(3110, null);
            break;
        case 1103:
            r = new ScanResult(3104, null);
            break;
        case 1104:
            r = new ScanResult(3103, msg.arg1, msg.getData());
            break;
        case 1105:
            recording = false;
            r = new ScanResult(3107, null);
            break;
        case 1106:
            // 1106 and 1107 both mark the device as checked, which stops verifyDevice from sending
            // more 1007 queries.
            deviceChecked = true;
            deviceSupported = true;
            // Only the supported case carries a path; 1107 leaves filePath as it was.
            filePath = msg.getData().getString("path", "NOT CREATED");
            r = new ScanResult(3108, null);
            break;
        case 1107:
            deviceChecked = true;
            deviceSupported = false;
            r = new ScanResult(3109, null);
            break;
        case 1108:
            r = new ScanResult(3100, null);
            break;
        case 1109:
            r = new ScanResult(3101, null);
            break;
        case 1110:
            r = new ScanResult(3102, msg.getData());
            break;
        case 1111:
            r = new ScanResult(3111, msg.getData());
            break;
        case 1112:
            r = new ScanResult(3112, msg.getData());
            break;
        case 1113:
            r = new ScanResult(3113, null);
            break;
        case 1114:
            r = new ScanResult(3114, null);
            break;
        case 1115:
            // mode changes only here; the 1018 case recomputes modeDefault from it.
            mode = msg.arg1;
            modeDefault = mode == 0;
            r = new ScanResult(3115, null);
            break;
        case 1116:
            r = new ScanResult(3116, null);
            break;
        case 1117:
            r = new ScanResult(3120, msg.arg1);
            break;
        case 1118:
            r = new ScanResult(3121, msg.getData());
            break;
        case 1119:
            // Re-attaches the holder already stored, with the stored mode and flag; if none was
            // ever set this reports 4001.
            attachSurface(surfaceHolder, surfaceMode, barcodeMode);
            return;
        case 1120:
            r = new ScanResult(3125, msg.arg1);
            break;
        case 1122:
            r = new ScanResult(3126, null);
            break;
        case 1123:
            r = new ScanResult(3127, null);
            break;
        case 1125:
            // Both cases mark autoFocus as decided; 1125 turns it on and 1126 turns it off.
            autoFocusSet = true;
            autoFocus = true;
            r = new ScanResult(3128, null);
            break;
        case 1126:
            autoFocusSet = true;
            autoFocus = false;
            r = new ScanResult(3129, null);
            break;
        case 1127:
            r = new ScanResult(3130, msg.arg1);
            break;
        case 1128:
            r = new ScanResult(3131, msg.arg1);
            break;
        case 2001:
            r = new ScanResult(4002, msg.getData());
            break;
        case 2002:
            r = new ScanResult(4003, msg.getData());
            break;
        case 2004:
            r = new ScanResult(4000, msg.getData());
            break;
        case 5004:
            r = new ScanResult(3124, null);
            break;
        case 5205:
            deinitialized = true;
            r = new ScanResult(3122, null);
            break;
        default:
            return;
        }
        // r is assigned on every path that reaches here, since each state-only case returns
        // earlier.
        if (resultListener != null) resultListener.onResult(r);
    }

    private void sendEmpty(Handler h, int msg)
    {
        try {
            // The Message carries only the code, with no arguments or data.
            h.sendEmptyMessage(msg);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void sendWithBundle(Handler h, int msg, Bundle b)
    {
        try {
            // Message.obtain with the handler sets it as the target, and the bundle travels as the
            // Message's data.
            Message m = Message.obtain(h, msg);
            m.setData(b);
            h.sendMessage(m);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    private void sendWithArg(Handler h, int msg, int arg)
    {
        try {
            // The value travels in arg1; requestRecord(42) sends 1010 with arg1 42.
            Message m = Message.obtain(h, msg);
            m.arg1 = arg;
            h.sendMessage(m);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    public void sendReport(long id, String time, String date, String bussiness, String address)
    {

        // A negative id or any null string drops the report silently; id 0 and empty strings pass.
        if (id < 0 || time == null || date == null || bussiness == null || address == null) return;

        Bundle b = new Bundle();
        b.putLong("id", id);
        b.putString("time", time);
        b.putString("date", date);
        b.putString("bussiness", bussiness);
        b.putString("address", address);

        // The keys are sent as written, including "bussiness"; any rename must match the receiving
        // side.
        sendWithBundle(core.getWorkerHandler(), 1121, b);

    }

    public void startScan()
    {
        // This and the other no-argument requests only post a code; outcomes come back later
        // through handleEvent.
        sendEmpty(core.getWorkerHandler(), 1002);
    }

    public void requestStop()
    {
        sendEmpty(core.getWorkerHandler(), 1004);
    }

    public void checkBarcodes()
    {
        sendEmpty(core.getWorkerHandler(), 1036);
    }

    public void uploadScans()
    {
        sendEmpty(core.getWorkerHandler(), 1034);
    }

    public void connect()
    {
        sendEmpty(core.getWorkerHandler(), 1031);
    }

    public void resumeSession()
    {
        sendEmpty(core.getWorkerHandler(), 1009);
    }

    public void setPaused(boolean paused)
    {
        // Only a local flag; nothing is sent to the worker.
        this.paused = paused;
    }

    public void sendCredentials(String username, String password)
    {
        Bundle b = new Bundle();
        b.putString("user", username);
        // Both values go into the bundle as plain strings under "user" and "pass".
        b.putString("pass", password);

        sendWithBundle(core.getWorkerHandler(), 1008, b);
    }

    public void deleteRecords()
    {
        sendEmpty(core.getWorkerHandler(), 1032);
    }

    public void requestProducts()
    {
        sendEmpty(core.getWorkerHandler(), 1037);
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public void requestRecords(int resultCode)
    {
        sendWithArg(core.getWorkerHandler(), 1011, resultCode);
    }

    public void requestRecord(int recordId)
    {
        sendWithArg(core.getWorkerHandler(), 1010, recordId);
    }

    public void setSurface(SurfaceHolder sh, int mode, boolean isFullScreen)
    {
        attachSurface(sh, mode, isFullScreen);
    }

    public boolean isPaused()
    {
        return paused;
    }

    private static boolean deviceChecked;
    private static boolean deviceSupported;

    /** Asks the core whether this device is supported until it has answered; returns the answer. */
    public boolean verifyDevice(boolean update)
    {
        // update=true forces a new query and returns false even if the answer was known. Until 1106 or
        // 1107 arrives, every call sends another 1007.
        if (update) deviceChecked = false;
        if (!deviceChecked) {
            sendEmpty(core.getWorkerHandler(), 1007);
            return false;
        } else {
            // Cached from the last 1106 or 1107 reply; static, so shared across instances.
            return deviceSupported;
        }
    }

    public boolean isFullScreen()
    {
        return fullScreen;
    }

    public void setBarcodeEnabled(boolean enabled)
    {
        // The local flag changes at once, before any reply; a later 1030 from the worker can
        // overwrite it.
        barcodeEnabled = enabled;
        if (enabled) {
            sendEmpty(core.getWorkerHandler(), 1028);
        } else {
            sendEmpty(core.getWorkerHandler(), 1029);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder sh, int format, int width, int height)
    {
        Log.d("Brandmark Library", "surfaceChanged entered: shInit: " + surfaceReady + " fR: " + barcodeMode + " fA: "
                + isFullScreen());
        Log.d("Brandmark Library", "surfaceChanged requested size is:" + width + " x " + height);
        Log.d("Brandmark Library", "surfaceChanged holder size is:" + sh.getSurfaceFrame().width() + " x "
                + sh.getSurfaceFrame().height());
        if (!surfaceReady) {
            // The square path runs unless both fullScreen and barcodeMode are true.
            if (!isFullScreen() || !barcodeMode) {
                // Shrink to a square until the holder reports the requested size
                float size = Math.min(width, height) * ((width == height) ? 1.0f : 0.9f);
                // For 1080 x 1920, size = 1080 * 0.9 = 972, so the holder is fixed to 972 x 972.
                // The resulting surfaceChanged call has width == height, the factor becomes 1.0,
                // and 1001 goes out with full-screen false. surfaceReady stays false here, so
                // every later square size change sends 1001 again.
                if (((int) size != width) || ((int) size != height)) {
                    sh.setFixedSize((int) size, (int) size);
                    Log.d("Brandmark Library", "surfaceChanged requested size is:" + size + " x " + size);
                    Log.d("Brandmark Library", "surfaceChanged holder size is:" + sh.getSurfaceFrame().width() + " x "
                            + sh.getSurfaceFrame().height());
                } else {
                    Log.d("Brandmark Library", "surfaceChanged holder size is:" + sh.getSurfaceFrame().width() + " x "
                            + sh.getSurfaceFrame().height());
                    // The stored surfaceHolder is sent, not the sh argument, so the holder must
                    // have been stored by setSurface or startPreview.
                    sendSurfaceMessage(core.getWorkerHandler(), 1001, surfaceHolder, surfaceMode, false);
                }
            } else {
                // ratio is only logged.
                float ratio = sh.getSurfaceFrame().height() / (float) sh.getSurfaceFrame().width();
                // The mode given to setSurface is replaced by a view id chosen from
                // barcodeEnabled.
                surfaceMode = barcodeEnabled ? ViewIds.MODE_BARCODE : ViewIds.MODE_BRANDMARK;
                // Set before sending, so further size changes are ignored until the surface is
                // destroyed.
                surfaceReady = true;
                Log.d("Brandmark Library", "surfaceChanged sending.. ratio: " + ratio + " barcode: " + barcodeEnabled);
                sendSurfaceMessage(core.getWorkerHandler(), 1001, surfaceHolder, surfaceMode, true);
            }
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder sh)
    {
        Log.d("Brandmark Library", "surfaceCreated entered");
        Log.d("Brandmark Library", "surfaceCreated holder size is:" + sh.getSurfaceFrame().width() + " x "
                + sh.getSurfaceFrame().height());
        // The frame size at creation is kept here and reset to 0 when the surface is destroyed.
        surfaceWidth = sh.getSurfaceFrame().width();
        surfaceHeight = sh.getSurfaceFrame().height();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder sh)
    {
        Log.d("Brandmark Library", "Surface destroyed entered");
        surfaceWidth = 0;
        surfaceHeight = 0;
        // Clearing the flag lets the next surfaceChanged hand a new surface over.
        surfaceReady = false;
        // Sends 1004 through requestStop whenever the surface goes away.
        requestStop();
    }

    public boolean isBarcodeEnabled()
    {
        return barcodeEnabled;
    }

    public boolean isAdsEnabled()
    {
        return adsEnabled;
    }

    public boolean isAudioEnabled()
    {
        return audioEnabled;
    }

    public void setAdsEnabled(boolean enabled)
    {
        adsEnabled = enabled;
        // 1023 switches ads on and 1022 switches them off.
        sendEmpty(core.getWorkerHandler(), enabled ? 1023 : 1022);
    }

    public void setAudioEnabled(boolean enabled)
    {
        audioEnabled = enabled;
        // Here the order is reversed: 1012 switches audio on and 1013 switches it off.
        sendEmpty(core.getWorkerHandler(), enabled ? 1012 : 1013);
    }

    /** Sends the three survey answers to the core, which stores them and echoes them as 1020. */
    public void sendSurveyAnswers(int[] answers)
    {
        // answers needs at least three elements, or indexing throws ArrayIndexOutOfBoundsException
        // before anything is sent; the whole array also goes under "survey".
        Bundle b = new Bundle();
        b.putIntArray("survey", answers);
        b.putInt("ans1", answers[0]);
        b.putInt("ans2", answers[1]);
        b.putInt("ans3", answers[2]);
        sendWithBundle(core.getWorkerHandler(), 1019, b);
    }

    /** Each call selects the next of the three promos. */
    public int getPromoIndex()
    {
        // Yields 0, 1, 2, 0, ... Once counter passes Integer.MAX_VALUE it wraps negative, and the
        // remainder can then be -2, -1 or 0.
        return counter++ % 3;
    }

    public boolean isPreviewRunning()
    {
        return recording;
    }

    /**
     * Starts the preview on a holder the screen sizes itself: the overlay resource and the
     * full-screen flag go to the core at once, without waiting for a size change.
     */
    public void startPreview(SurfaceHolder sh, int overlay, boolean isFullScreen)
    {
        // Unlike setSurface, no SurfaceHolder callback is added and no size is fixed; the values
        // are still stored so a 1119 reply can re-attach this holder.
        surfaceHolder = sh;
        surfaceMode = overlay;
        barcodeMode = isFullScreen;
        sendSurfaceMessage(core.getWorkerHandler(), 1001, sh, overlay, isFullScreen);
    }

    /** Lets the listener take a new account: it is told, as after a refused login, to ask for one. */
    public void changeAccount()
    {
        // Sends 3101 only to the listener; the worker is not contacted.
        if (resultListener != null) resultListener.onResult(new ScanResult(3101, null));
    }

    public void cancelScan(int reason)
    {
        // reason travels in arg1 of 1003.
        sendWithArg(core.getWorkerHandler(), 1003, reason);
    }

    public void focus()
    {
        sendEmpty(core.getWorkerHandler(), 1024);
    }

    /**
     * A non-static inner class, so each result keeps a reference to the scanner that made it.
     */
    public class ScanResult
    {
        private int code;
        private Object data;
        private int arg;

        /**
         * new ScanResult(3132, 7) lands here with data null. new ScanResult(3117, null) cannot
         * match an int, so it uses the Object overload and gets arg -1.
         */
        public ScanResult(int code, int arg)
        {
            this.code = code;
            this.data = null;
            this.arg = arg;
        }

        public ScanResult(int code, int arg, Object data)
        {
            this.code = code;
            this.data = data;
            this.arg = arg;
        }

        public ScanResult(int code, Object data)
        {
            this.code = code;
            this.data = data;
            this.arg = -1;
        }

        public Object getData()
        {
            return data;
        }

        public int getArg()
        {
            return arg;
        }

        public int getCode()
        {
            return code;
        }
    }

    /**
     * Only one listener at a time; results produced while it is null are lost, not queued.
     */
    private ResultListener<ScanResult> resultListener;

    public interface ResultListener<INFO>
    {
        void onResult(INFO result);
    }

    /** Replaces the current listener and notifies the new one. */
    public boolean registerListener(ResultListener<ScanResult> resultListener)
    {
        // A null listener is refused with false and leaves the current one in place.
        if (resultListener == null) return false;
        if (this.resultListener != null) {
            this.resultListener = null;
        }
        this.resultListener = resultListener;
        // The new listener gets 3000 at once, on the caller's thread, before this method returns.
        this.resultListener.onResult(new ScanResult(3000, null));
        return true;

    }

    /** Drops the listener of a screen that is gone, unless another one has replaced it. */
    public void unregisterListener(ResultListener<ScanResult> resultListener)
    {
        // Compared by identity, so only the object that is registered can remove itself.
        if (this.resultListener == resultListener) this.resultListener = null;
    }

    private boolean recording = false;

    /**
     * Repeats the last confirmation if already resumed, otherwise asks the core to open.
     */
    public void resume(boolean resume)
    {
        // The constructor passes true, so the first call always reaches the worker; resumed is set
        // only by the 1018 reply.
        if (resumed && !resume) {
            if (resultListener != null) resultListener.onResult(new ScanResult(3117, null));
        } else {
            sendEmpty(core.getWorkerHandler(), 1018);
        }
    }

    /**
     * Static with a weak reference, so queued Messages do not keep the scanner reachable through
     * the handler.
     */
    private static class EventHandler extends Handler
    {
        private final WeakReference<BrandmarkScanner> sc;

        EventHandler(BrandmarkScanner s)
        {
            sc = new WeakReference<BrandmarkScanner>(s);
        }

        @Override
        public void handleMessage(Message msg)
        {
            BrandmarkScanner s = sc.get();
            // Messages that arrive after the scanner has been collected are dropped.
            if (s != null) {
                s.handleEvent(msg);
            }
        }
    }

}
