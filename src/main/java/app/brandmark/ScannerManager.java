/*
 * Brokers a scanning app's backend traffic, device location and stored scans through one shared
 * instance built over a local database and a Volley request queue. Public methods add GET entries
 * of the form "path;query" to urlQueue, and drainUrlQueue sends them with the cached access token.
 * When no valid token exists, getAccessToken queues a token request and returns null; its reply is
 * posted as 618 for handleToken, which resends the uploads, the URL queue and the saved report.
 * Other successful replies are posted as 617 for handleResponse, which dispatches on the
 * ScanResult code and reports through the result listener. Barcode lookups are paired with
 * "barcode;timestamp" entries in barcodeQueue and answered oldest first, while location fixes and
 * geocoded addresses feed saveScan.
 */
package app.brandmark;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import app.data.DeviceConfiguration;
import app.data.DeviceSettings;
import app.data.ModelCatalog;
import app.data.ModificationDateStore;
import app.data.ProductCatalog;
import app.data.ProductRecord;
import app.data.RotationTemplate;
import app.data.ScanRecord;
import app.data.ScanStore;
import app.data.UserAccount;
import app.data.VipPhotoStore;
import app.scanner.CameraError;
import brandmark.BrandmarkScanner;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.Vector;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import oauth.AccessToken;
import oauth.OAuthConfig;

import response.HashResult;
import response.ScanResult;
import response.TokenResponse;

/**
 * Singleton that queues backend requests, tracks the device location and
 * keeps the state of the current scans. Results are posted to the Handler
 * set with {@link #setHandler(android.os.Handler)} and to the listener set
 * with {@link #setResultListener(brandmark.BrandmarkScanner.ResultListener)}.
 */
public class ScannerManager {
    /**
     * Created lazily by getInstance; later calls get this object and ignore their own context
     * argument.
     */
    private static ScannerManager instance;
    /**
     * Context of the first getInstance caller, used for the tracker, the Geocoder, the location
     * service and the external files folder.
     */
    private Context context;
    /**
     * Built in the constructor; every store and catalog below is obtained from it, so it must
     * exist before them.
     */
    private BrandmarkDatabase database;
    /**
     * A single Volley queue carries the token, login, GET, scan, report and geocode requests
     * alike.
     */
    private RequestQueue requestQueue;
    /**
     * Built once by getErrorListener and shared by GET, scan, report and remote geocode requests;
     * token and login requests use their own listeners.
     */
    private Response.ErrorListener errorListener;
    /**
     * Replaced by startTracking on each start and set to null on stop; its listener is onLocation.
     */
    private LocationTracker tracker;

    /**
     * Built once by getStringListener; every reply it receives is posted as 617 whatever request
     * produced it.
     */
    private Response.Listener<String> stringListener;

    /**
     * Paired with gpsLocation; set by updateAddress or by saveScan's geocode of that fix.
     */
    private Address gpsAddress;

    /**
     * Paired with networkLocation; set by updateAddress or saveScan's geocode.
     */
    private Address networkAddress;

    /**
     * Paired with ipLocation, which a code 8 reply fills in; set by its geocode or updateAddress.
     */
    private Address ipAddress;
    /**
     * Paired with fusedLocation; refreshed on every fix in onLocation and matched first by
     * updateAddress.
     */
    private Address fusedAddress;
    /** Cached access token; null until a token response has arrived. */
    AccessToken accessToken;
    /**
     * Incremented once for each non-null fix that onLocation receives.
     */
    private int locationCount = 0;
    /**
     * Both flags are rewritten on each isLocationEnabled call; startLocationTracking reads them
     * right after to choose a provider.
     */
    private boolean gpsEnabled;
    private boolean networkEnabled;

    // --- User / session state ---
    private DeviceSettings settings;
    /**
     * Holds the stored credentials; hasOAuthConfig builds the token configuration from it, and
     * sendLogin stores pending credentials in it.
     */
    private UserAccount userAccount;
    /** Built from the stored account when a token is first requested. */
    private OAuthConfig oauthConfig;

    private final int limit = 2;

    // --- Persistence, configuration and domain stores ---
    private ScanStore scanStore;
    /**
     * These stores share the database; modificationDates is a new object, while the others come
     * from getInstance on the same database.
     */
    private ModelCatalog modelCatalog;
    private DeviceConfiguration deviceConfig;
    private RotationTemplate rotationTemplate;
    private VipPhotoStore photoStore;
    private ProductCatalog productCatalog;
    private ModificationDateStore modificationDates;

    // --- Current location ---
    private Location gpsLocation = null;
    /**
     * Together with gpsLocation, fusedLocation and ipLocation, read in a fixed order by saveScan,
     * savePendingLocation and updateAddress.
     */
    private Location networkLocation = null;
    private Location ipLocation = null;
    private Location fusedLocation = null;

    // --- Scan / queue state ---
    private boolean scanning = false;
    /**
     * FIFO of "path;query" strings; queueUrl refuses exact duplicates, and entries leave only once
     * drainUrlQueue has handed them to Volley.
     */
    private Vector<String> urlQueue;
    private Vector<String> spareQueue;
    /**
     * True while urlQueue is being drained; together with scanning it makes up isBusy, and
     * resetState clears both queues only while it is set.
     */
    private boolean queueActive = false;
    /**
     * Set when a tracker is started and cleared by the first fix in onLocation.
     */
    private boolean locating = false;
    private int timeoutMs = 5000;
    /**
     * Mirrors tracker.isRequesting right after a new tracker is started; false otherwise.
     */
    private boolean trackerActive = false;
    /**
     * Set when a barcode lookup is queued, and cleared by lookup replies (codes 12, 13, 14) and
     * clearPendingBarcodes; isBarcodeFound returns it.
     */
    private boolean barcodeDetected = false;
    /**
     * Barcode of the last successful queueBarcodeNumber call.
     */
    private String lastBarcode = "";

    // --- Scan session ---
    private int scanMode = 4;
    /**
     * True after a code 12 reply, false after codes 13 and 14.
     */
    private boolean resultFlag = true;
    /**
     * Entries "barcode;timestamp" in lookup order; the head is the scan that the next lookup reply
     * belongs to, because replies are matched strictly first in, first out.
     */
    private Vector<String> barcodeQueue;
    private String statusText = "NOT CREATED";
    /**
     * When true, onLocation stops the tracker after the first fix; startLocationTracking always
     * sets it.
     */
    private boolean singleShot = false;
    /**
     * Counts lookup replies answered while walking stored scans; read with getAttempts and cleared
     * with resetAttempts.
     */
    private int attempts = 0;
    /**
     * Report fields kept after sendSavedReport so that a token refresh can resend them; dropped
     * only by a code 15 reply.
     */
    private Bundle savedBundle = null;

    /** Most recently saved scan record. */
    private ScanRecord scanRecord;
    /**
     * Checked by stopTracking and savePendingLocation; saveScan clears it on entry.
     */
    private boolean recordPending;
    /**
     * Timestamp of the last queued barcode; updateScanField maps the timestamp -1 to it.
     */
    private long barcodeTime;
    /**
     * True while processNextScan walks the stored scans; lookup replies then continue the walk
     * instead of posting their result.
     */
    private boolean awaitingResult;

    /** Receives the messages posted by this manager. */
    private Handler handler;

    /** Caller-supplied sink for brokered scan results. */
    private BrandmarkScanner.ResultListener<CameraError> resultListener;

    /** Set while a product batch started by {@link #queueSelectedProducts} is pending. */
    private boolean productBatchActive;

    /**
     * Message code and raw reply from a code 12 or 14 result, held back until a code 17 product
     * reply arrives outside a batch and posts them.
     */
    private int pendingCode;
    private String pendingPayload;

    /** Delivers a payload-bearing message to the handler. */
    private void postString(int what, String value) {
        // Messages come from Volley reply callbacks; without a handler they are dropped, and
        // Message.obtain reuses a pooled message targeted at the handler.
        if (handler == null) return;
        Message msg = Message.obtain(handler, what);
        msg.obj = value;
        handler.sendMessage(msg);
    }

    /**
     * Scan key that assignRecordId returned for the last code 12 or 14 reply; -1 when no queued
     * barcode was matched.
     */
    private int lastRecordId = -1;

    private long lastTimestamp = -1;

    /** Payload-less message to the handler (e.g. 701 errors). */
    private void postEmpty(int what) {
        // Used for error codes such as 701, 604 and 710, where no reply text is needed.
        if (handler == null) return;
        handler.sendEmptyMessage(what);

    }

    /**
     * Wraps the code in a CameraError with no bundle; nothing happens while no listener is set.
     */
    private void notifyResult(int mode) {
        if (resultListener != null) {
            CameraError error = new CameraError(mode, null);
            resultListener.onResult(error);
        }
    }

    /**
     * Like notifyResult but carries a stored scan bundle; sendStoredScans uses it for each 615
     * result.
     */
    private void notifyResultWithBundle(int mode, Bundle bundle) {
        if (resultListener != null) {
            CameraError error = new CameraError(mode, bundle);
            resultListener.onResult(error);
        }
    }

    /**
     * Maps request codes to paths from settings; any other code yields null, and queueUrl rejects
     * null, so such a request is never queued.
     */
    private String endpointFor(int code) {
        switch (code) {
            case 1000:
                return settings.getDownloadPath();
            case 1001:
                return settings.getTimePath();
            case 1011:
                return settings.getSerializationPath();
            case 1013:
                return settings.getProductPath();
            default:
                return null;
        }
    }

    /**
     * The database must come first because each store is obtained from it; stored points load and
     * tracking starts only when the settings allow location.
     */
    private ScannerManager(Context context) {
        this.context = context;
        // The database and the request queue are both built on the application context rather than
        // the caller's context.
        database = new BrandmarkDatabase(context.getApplicationContext(),
                true, 57);
        requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        // Persisted settings + user account.
        settings = DeviceSettings.getInstance(database);
        userAccount = UserAccount.getInstance(database);
        scanStore = ScanStore.getInstance(database);
        modelCatalog = ModelCatalog.getInstance(database);
        deviceConfig = DeviceConfiguration.getInstance(database);
        rotationTemplate = RotationTemplate.getInstance(database);
        photoStore = VipPhotoStore.getInstance(database);
        productCatalog = ProductCatalog.getInstance(database);
        modificationDates = new ModificationDateStore(database);
        // Seeds the in-memory modification date from the database so that a code 5 reply is
        // compared with the last committed date.
        modificationDates.setLastModified(database.getDate());
        // Load the stored points and start tracking when location use is allowed.
        if (isLocationAllowed()) {
                // Stored points are loaded before tracking starts, so they are in place when the
                // first fix arrives.
                scanStore.loadPoints();
                startLocationTracking();
        }
    }

    /**
     * Any failed request runs resetState, which empties the whole URL queue while it is active,
     * not just the failed entry, and then posts 701.
     */
    private Response.ErrorListener getErrorListener() {
        if (errorListener != null) return errorListener;
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                resetState();
                postEmpty(701);
            }
        };
        return errorListener;
    }

    /**
     * Successful GET, scan upload, report and geocode responses all arrive as 617. The handler must
     * tell them apart by content.
     */
    private Response.Listener<String> getStringListener() {
        // Cached so every request shares one listener; the reply text alone must tell the handler
        // what kind of answer it is.
        if (stringListener != null) return stringListener;
        stringListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                postString(617, response);
            }
        };
        return stringListener;
    }

    /**
     * Posts the given scan fields; false when there are no fields or no
     * valid access token.
     */
    private boolean postScan(final Map<String, String> params, AccessToken token) {
        // The token state is computed before the null check, but a null field map returns false
        // first. The token string is appended directly to base plus scan path, and the fields
        // travel as a form body through getParams.
        boolean ok;
        boolean expired = (token == null || token.isExpired());
        if (params == null) {
            return false;
        }
        if (expired) {
            ok = false;
        } else {
            String url = settings.getBasePath() + settings.getScanPath() + token.getAccessToken();
            Request<String> request = new StringRequest(
                    Request.Method.POST, url, getStringListener(), getErrorListener()) {

                // Adds no headers of its own, so the request carries only what Volley sets.
                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    return headers;
                }

                @Override
                protected Map<String, String> getParams() {
                    return params;
                }
            };
            // DefaultRetryPolicy takes a 15000 ms timeout, one retry and a backoff multiplier of
            // 1.0, so a retry waits just as long.
            DefaultRetryPolicy policy = new DefaultRetryPolicy(15000, 1, 1.0f);
            request.setRetryPolicy(policy);
            // add the request object to the queue to be executed
            requestQueue.add(request);
            ok = true;
        }
        return ok;
    }

    /**
     * Builds base + path + "?access_token=" + token + extra; extra must begin with "&". For
     * example path "/p", token "t" and extra "&application_id=3" give base +
     * "/p?access_token=t&application_id=3". It returns false with no request queued when the token
     * is missing or expired.
     */
    private boolean sendGet(String path, AccessToken token, String extra) {
        boolean ok;
        boolean noToken = (token == null || token.isExpired());
        if (noToken) {
            ok = false;
        } else {
            StringBuilder url = new StringBuilder(settings.getBasePath());
            url.append(path);
            url.append("?access_token=");
            url.append(token.getAccessToken());
            url.append(extra);
            Request<String> request = new StringRequest(
                    Request.Method.GET, url.toString(), getStringListener(), getErrorListener());
            DefaultRetryPolicy policy = new DefaultRetryPolicy(15000, 1, 1.0f);
            request.setRetryPolicy(policy);
            // add the request object to the queue to be executed
            requestQueue.add(request);
            ok = true;
        }
        return ok;
    }

    /** Returns the process-wide singleton, creating it on first use. */
    public static ScannerManager getInstance(Context context) {
        // The check and the creation are not synchronized, so first use is expected to come from a
        // single thread.
        if (instance == null) {
            instance = new ScannerManager(context);
        }
        return instance;
    }

    /** Sets the Handler that receives posted messages; a null handler disables delivery. */
    public void setHandler(Handler h) {
        // May be replaced at any time; replies that arrive later go to whichever handler is set
        // when they come back.
        handler = h;
    }

    /** Registers the caller's broker; receives {@link CameraError} results for scan events. */
    public void setResultListener(BrandmarkScanner.ResultListener<CameraError> listener) {
        resultListener = listener;
    }

    /** Delivers a message with an object payload to the handler. */
    private void postObject(int what, Object value) {
        // Same delivery as postString, but the payload may be any object, such as the Boolean sent
        // with 614.
        if (handler == null) return;
        Message msg = Message.obtain(handler, what);
        msg.obj = value;
        handler.sendMessage(msg);
    }

    /** Whether the settings allow the use of location. */
    public boolean isLocationAllowed() {
        // Checked by the constructor, saveScan, stopTracking, startLocationTracking and
        // geocodeLastScan before any location work.
        return settings.isLocation();
    }

    /**
     * True when there is no stored account, its client id is empty, or it
     * equals the stored user name.
     */
    public boolean isUserMatch() {
        // An account with no password counts as a match; getScanBundle adds the manufacture date
        // and hash lines only when this is false.
        if ((userAccount == null) || !userAccount.hasPassword()) {
            return true;
        }
        String storedClientId = userAccount.getClientId();
        if (storedClientId.equals("")) {
            return true;
        }
        return settings.getUsername().equals(userAccount.getClientId());
    }

    /**
     * Returns true once a login request is queued; the outcome arrives later as 619, or as 701 or
     * 604 on failure. Each call sends a fresh random device id and a device name of manufacturer,
     * a space, then model, so manufacturer M with model X gives "M X".
     */
    public boolean login(Bundle bundle) {
        boolean ok;
        if (bundle == null) {
            String user = settings.getUsername();
            String pass = settings.getPassword();
            String device_id = UUID.randomUUID().toString();
            String system =
                    Build.MODEL;
            system = Build.MANUFACTURER
                    + " " + system;
            if (user.equals("") || pass.equals("")) {
                ok = false;
            } else {
                ok = sendLogin(user, pass, device_id, system, "Android");
            }
        } else {
            // A bundle must carry both keys, even if empty; a bundle without them fails at once
            // and never falls back to the stored credentials.
            boolean hasCredentials =
                    bundle.containsKey("user") && bundle.containsKey("pass");
            if (!hasCredentials) {
                ok = false;
            } else {
                String user = bundle.getString("user");
                String pass = bundle.getString("pass");
                // The fallback applies only when both values are empty; if just one is empty, the
                // check below fails the login.
                if (user.equals("") && pass.equals("")) {
                    // Fall back to the persisted credentials.
                    user = settings.getUsername();
                    pass = settings.getPassword();
                }
                String device_id = UUID.randomUUID().toString();
                String system =
                        Build.MODEL;
                system = Build.MANUFACTURER
                        + " " + system;

                if (user.equals("") || pass.equals("")) {
                    ok = false;
                } else {
                    ok = sendLogin(user, pass, device_id, system, "Android");
                }
            }
        }
        return ok;
    }

    // Stores the check result and product id for the oldest queued barcode; returns its record id or -1.
    private int assignRecordId(String check, int productId) {
        // Acts only with a non-empty barcode queue, a check containing "true", "false" or
        // "unknown", and a positive product id; otherwise the queue is untouched and -1 is
        // returned. The head "barcode;timestamp" is split on ";". For example "123;1700" stores
        // the result and product id under 1700 and returns 1700.
        boolean match = (barcodeQueue != null);
        int newResult = -1;
        if ((match) && (!barcodeQueue.isEmpty())) {
            boolean containsCheck =
                   check != null;
            boolean validCode = false;
            if (containsCheck) {
                validCode = check.contains("true") || check.contains("false")
                        || check.contains("unknown");
            }
            if (validCode && (productId > 0)) {
                String[] params = barcodeQueue.get(0).split(";");

                int target = -1;
                // A barcode containing ";" splits into more than two parts, so nothing is stored,
                // yet the entry is still removed below and -1 is returned.
                if (params.length == 2) {
                    scanStore.setBarcodeResult(Long.valueOf(params[1]), check);
                    scanStore.setProductId(Long.valueOf(params[1]), String.valueOf(productId));
                    try {
                        // A timestamp beyond int range makes parseInt throw; the store is still
                        // updated under the long value, but -1 is returned.
                        target = Integer.parseInt(params[1]);
                    } catch (NumberFormatException ex) {
                        // ignore
                    }
                }
                barcodeQueue.remove(0);
                newResult = target;
            }
        }
        return newResult;
    }

    // Stores the check result for the oldest queued barcode.
    private void markBarcodeResult(String check) {
        // Like assignRecordId without the product id: the head entry is consumed whenever the
        // check is valid, even if it cannot be split into two parts.
        if (barcodeQueue != null && !barcodeQueue.isEmpty() && check != null
                && (check.contains("true") || check.contains("false") || check.contains("unknown"))) {
            String[] params = barcodeQueue.get(0).split(";");
            if (params.length == 2) {
                scanStore.setBarcodeResult(Long.valueOf(params[1]), check);
            }
            barcodeQueue.remove(0);
        }
    }

    /**
     * Clears scanning and resets the scan store only when a scan was running. Both URL queues are
     * emptied only while queueActive is set, and barcodeQueue is left alone.
     */
    public void resetState() {
        if (scanning) {
            scanning = false;
            scanStore.reset();
        }
        if (queueActive) {
            if (urlQueue != null) {
                urlQueue.clear();
            }
            if (spareQueue != null) {
                spareQueue.clear();
            }
            queueActive = false;
        }
    }

    /**
     * Sends entries from the head of the queue, removing each only after sendGet accepts it. When
     * no token is available, getAccessToken queues a token request and sendGet returns false, so
     * the loop stops with the entry kept and queueActive still true for handleToken's retry. Once
     * every entry is sent, queueActive drops even though replies are still pending.
     */
    private void drainUrlQueue() {
        boolean cont = false;
        if (queueActive) {
            cont = true;
            while (cont) {
                boolean hasUrl =
                        !urlQueue.isEmpty();
                if (hasUrl && cont) {
                    String ln = urlQueue.firstElement();
                    String[] pathAndQuery = ln.split(";");
                    // An entry made only of ";" splits into no parts and is dropped unsent.
                    if (pathAndQuery.length > 0) {
                        String path = pathAndQuery[0];
                        // An entry "path;" with an empty parameter splits into one part, so the
                        // query stays empty.
                        String query = "";
                        if (pathAndQuery.length > 1) {
                            query = pathAndQuery[1];
                        }
                        cont = sendGet(path, getAccessToken(), query);
                        if (cont) urlQueue.removeElementAt(0);
                    } else {
                        // nothing to send for this entry
                        urlQueue.removeElementAt(0);
                    }

                } else {
                    cont = false;
                    if ((urlQueue.isEmpty())) {
                        queueActive = false;
                    }
                }
            }
        }
    }

    /**
     * Queues the barcode of the next stored scan; skips scans that cannot be
     * queued and reports 643 when none is left.
     */
    private void processNextScan() {
        // When a scan cannot be queued, for example because its barcode is "n/a" or the same
        // lookup is already queued, the method calls itself for the next id; 643 is reported when
        // nextId is no longer positive.
        long id = scanStore.nextId();
        boolean hasId = (id > 0);
        if (hasId) {
            // A successful queue marks the manager as scanning and awaiting, so the lookup reply
            // continues this walk through handleResponse.
            boolean queued = queueBarcodeNumber(scanStore.getLastBarcode(), id);
            if (queued) {
                scanning = true;
                awaitingResult = true;
            } else {
                scanning = false;
                awaitingResult = false;
                processNextScan();
            }
        } else {
            scanning = false;
            awaitingResult = false;
            notifyResult(643);
        }
    }

    /**
     * Fails without sending when the path or parameter is null, or when the same entry is already
     * queued; a new entry starts draining at once.
     */
    public boolean requestDownload() {
        String base = endpointFor(1000);
        String param = applicationParam(1000);
        boolean queued = queueUrl(base, param);
        boolean ok;
        if (queued) {
            queueActive = true;
            drainUrlQueue();
            ok = true;
        } else {
            ok = false;
        }
        return ok;
    }

    /** Like {@link #requestDownload}, for the time endpoint. */
    public boolean requestSync() {
        // Shares requestDownload's rules; the parameter comes from applicationParam(1001).
        String base = endpointFor(1001);
        String param = applicationParam(1001);
        boolean queued = queueUrl(base, param);
        if (queued) {
            queueActive = true;
            drainUrlQueue();
            return true;
        }
        return false;
    }

    /** The {@code &application_id=} query parameter for a request code. */
    private String applicationParam(int code) {
        // With a run count of 3, codes 1000 and 1001 give "&application_id=3"; 1011 gives an empty
        // suffix, and other codes give null, which queueUrl rejects.
        switch (code) {
            case 1000:
            case 1001:
                return "&application_id=" + settings.getRunCount();
            case 1011:
                return "";
            default:
                return null;
        }
    }

    /** Queues a scan upload POST if one is not already pending. */
    public void uploadScans() {
        // Does nothing while busy. A null token means a token request is now queued, and
        // handleToken calls this method again once the token arrives.
        if (!isBusy()) {
            AccessToken token = getAccessToken();
            if (token != null) {
                uploadNextScan(false);
            }
        }
    }

    /** Sends the next pending scan, optionally discarding the last. */
    private void uploadNextScan(boolean pop) {
        // A pop follows a code 6 reply: the previous scan is marked sent and removed before the
        // next one is read. The three survey fields are always sent empty, and scanning stays true
        // only if postScan queued the request.
        if (pop) {
            scanStore.markSent();
            scanStore.removeFirst();
        }
        Map<String, String> fields = scanStore.nextMap();
        if (fields != null) {
            fields.put("survey_answer1", "");
            fields.put("survey_answer2", "");
            fields.put("survey_answer3", "");
            scanning = postScan(fields, getAccessToken());
        } else {
            scanning = false;
            notifyResult(608);
        }
    }

    /**
     * A null return means "not yet": a token request has been queued, or no OAuth config exists.
     * Callers must treat null as a reason to wait. handleToken retries the scan upload, the URL
     * queue and the saved report once the 618 response has been turned into a token.
     */
    private AccessToken getAccessToken() {
        // An expired or missing token starts a new token request every time this is called, so
        // several callers in a row can queue several token requests before the first reply comes
        // back.
        boolean getNewToken =
                (accessToken == null || accessToken.isExpired());
        if (getNewToken) {
            if (!hasOAuthConfig()) {
                resetState();
                notifyResult(709);

                return null;
            }
            // The reply is posted as 618 for handleToken; a failure clears the token, resets the
            // queues and posts 701.
            final StringRequest request = new StringRequest(Request.Method.POST,
                    oauthConfig.getTokenUrl(),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            postString(618, response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            accessToken = null;
                            resetState();
                            postEmpty(701);
                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    // getParams runs when Volley sends the request, and a login reply may have
                    // cleared oauthConfig by then; in that case the form goes out empty.
                    if (oauthConfig != null) {
                        params.put("grant_type", oauthConfig.getGrantType());
                        params.put("client_id", oauthConfig.getClientId());
                        params.put("client_secret", oauthConfig.getClientSecret());
                        params.put("username", oauthConfig.getUsername());
                        params.put("password", oauthConfig.getPassword());
                    }
                    return params;
                }
            };
            requestQueue.add(request);
            return null;
        } else {
            return accessToken;
        }
    }

    /** Path of the alias file in the app's external files folder. */
    public String getAliasFilePath() {
        // getExternalFilesDir returns null when shared storage is unavailable, and requireNonNull
        // then throws instead of returning a bad path.
        File file = context.getExternalFilesDir(null);
        Objects.requireNonNull(file);
        return file.getAbsolutePath() + "/" + deviceConfig.getAlias();

    }

    /**
     * Built once from the stored account with the "password" grant type; it is rebuilt only after
     * sendLogin clears it. An account without a password yields false.
     */
    private boolean hasOAuthConfig() {
        boolean configured;
        if (oauthConfig != null) {
            configured = true;
        } else if (!userAccount.hasPassword()) {
            configured = false;
        } else {
            oauthConfig = new OAuthConfig(userAccount.getUsername(),
                    userAccount.getPassword(),
                    userAccount.getClientId(),
                    userAccount.getClientPassword(),
                    settings.getBasePath(),
                    "password");
            configured = true;
        }
        return configured;
    }

    /**
     * Pending credentials are stored before the request is sent. Both reply paths clear the token
     * and config so the next token request is built from the new account, and a failure whose
     * message mentions ConnectException posts 701, while any other failure posts 604. It always
     * returns true.
     */
    private boolean sendLogin(final String user, final String pass, final String device_id, final String system, final String os) {
        userAccount.setPendingCredentials(device_id, user, pass);
        StringRequest request = new StringRequest(
                Request.Method.POST, settings.getCreatePath(), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                accessToken = null;
                oauthConfig = null;
                postString(619, response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                accessToken = null;
                oauthConfig = null;
                if (error.getMessage() != null
                        && error.getMessage().contains("ConnectException")) {
                    postEmpty(701);
                } else {

                    postEmpty(604);
                }
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", user);
                params.put("password", pass);
                params.put("device_id", device_id);
                params.put("device_name", system);
                params.put("os_name", os);
                return params;
            }
        };
        requestQueue.add(request);
        return true;
    }

    /**
     * A start request while the current tracker is still requesting changes nothing. Any other
     * call stops and drops the current tracker, then builds a new one only when start is true.
     * Both branches return true.
     */
    private boolean startTracking(boolean start, LocationTracker.Provider provider,
                                  boolean single) {
        boolean handled;
        if (start && tracker != null && tracker.isRequesting()) {
            handled = true; // poll already in flight
        } else {
            trackerActive = false;
            singleShot = single;
            if (tracker != null) {
                tracker.stopUpdates();
            }
            tracker = null;
            if (start) {
                locating = true;
                tracker = new LocationTracker(context, provider);
                // An unavailable provider leaves the new tracker without a listener, and
                // trackerActive stays false.
                if (tracker.isAvailable()) {
                    tracker.setLocationListener(this::onLocation);
                    trackerActive = tracker.isRequesting();
                }
            }
            handled = true;
        }
        return handled;
    }

    /**
     * Only the new fix is used here. It is copied so that later changes by the tracker do not
     * alter the stored fused location.
     */
    private void onLocation(Location oldLocation, long oldTime, Location newLocation, long newTime) {
        // Every fix replaces fusedLocation whichever provider the tracker uses, geocodes it and
        // posts 614 with false.
        if (newLocation != null) {
            this.fusedLocation = null;
            this.fusedLocation = new Location(newLocation);
            fusedAddress = reverseGeocode(this.fusedLocation);
            locating = false;
            postObject(614, Boolean.FALSE);
            locationCount++;
            // Single-shot tracking stops after this first fix, leaving the stopped tracker in
            // place.
            if (singleShot) {
                tracker.stopUpdates();
            }
        }

    }

    private boolean queueBarcode(String barcode, long timestamp) {
        boolean queued;
        // Rejects a null barcode, the literal "n/a" and timestamps of zero or below; barcode "123"
        // with timestamp 1700 is stored as "123;1700".
        if ((barcode == null) || (timestamp <= 0) || (barcode.equals("n/a"))) {
            queued = false;
        } else {
            if (barcodeQueue == null) {
                barcodeQueue = new Vector<>();
            }
            StringBuilder toStore = new StringBuilder(barcode);
            toStore.append(";");
            toStore.append(timestamp);
            barcodeQueue.add(toStore.toString());
            queued = true;
        }
        return queued;
    }

    private boolean queueUrl(String request, String parameter) {
        boolean queuedOK;
        // Both parts must be non-null; "/p" with "&a=1" becomes "/p;&a=1". An identical entry
        // already queued is refused, which callers report as a failure.
        if (request == null) {
            queuedOK = false;
        } else if (parameter == null) {
            queuedOK = false;
        } else {
            if (urlQueue == null) {
                urlQueue = new Vector<>();
            }
            StringBuilder toStore = new StringBuilder(request);
            toStore.append(";");
            toStore.append(parameter);
            if (urlQueue.contains(toStore.toString())) {
                queuedOK = false;
            } else {
                urlQueue.add(toStore.toString());
                queuedOK = true;
            }
        }
        return queuedOK;
    }

    private boolean isLocationEnabled() {
        final LocationManager manager =
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Flags are reset first, so a missing LocationManager or a provider query that throws
        // counts as disabled.
        gpsEnabled = false;
        networkEnabled = false;
        if (manager != null) {
            try {
                gpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
                // stays false
            }
        }
        if (manager != null) {
            try {
                networkEnabled = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
                // stays false
            }
        }
        return gpsEnabled || networkEnabled;
    }

    /** Starts location tracking using the app's allowed provider; false if location is off/not allowed. */
    public boolean startLocationTracking() {
        boolean ok;
        // The network provider is preferred over GPS, and tracking starts in single-shot mode, so
        // it stops after the first fix.
        if (!isLocationEnabled() || !isLocationAllowed()) {
            ok = false;
        } else {
            LocationTracker.Provider provider;
            if (networkEnabled) {
                provider = LocationTracker.Provider.NETWORK;
            } else if (gpsEnabled) {
                provider = LocationTracker.Provider.GPS;
            } else {
                ok = false;
                return ok;
            }
            ok = startTrackingWith(true, provider, true);
        }
        return ok;
    }


    /** Tears down the current {@link LocationTracker} and optionally starts a fresh one. */
    public boolean startTrackingWith(boolean start, LocationTracker.Provider provider, boolean single) {
        return startTracking(start, provider, single);
    }

    /**
     * With a Geocoder present, this synchronous call returns the first of at most one address, or
     * null on error or no match, and it blocks the calling thread. Without one, a web request is
     * sent and null is returned; its reply comes back later as 617.
     */
    private Address reverseGeocode(Location location) {
        Address address = null;
        if (location == null) {

        } else if (!Geocoder.isPresent()) {

            reverseGeocodeRemote(location);

        } else {

            final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
            List<Address> fromLocation = null;
            try {
                fromLocation = geocoder.getFromLocation(location.getLatitude(),
                        location.getLongitude(), 1);

            } catch (IllegalArgumentException ex) {
                // return null
            } catch (IOException ex) {
                // return null
            }
            if (fromLocation != null) {

                if (fromLocation.size() != 0) {

                    address = fromLocation.get(0);

                }
            }
        }
        return address;
    }

    /**
     * Queries the public geocoding web service with "latitude,longitude" and the settings API key.
     * No retry policy is set, so Volley's default applies, and the reply goes through the shared
     * 617 listener.
     */
    private boolean reverseGeocodeRemote(Location location) {
        boolean remote;
        if (location == null) {
            remote = false;
        } else {
            StringBuilder toStore = new StringBuilder("https://maps.googleapis.com/maps/api/geocode/json?latlng=");
            toStore.append(location.getLatitude());
            toStore.append(",");
            toStore.append(location.getLongitude());
            toStore.append("&key=");
            toStore.append(settings.getApiKey());
            StringRequest request = new StringRequest(
                    Request.Method.GET, toStore.toString(), getStringListener(), getErrorListener());
            // add the request object to the queue to be executed
            requestQueue.add(request);
            remote = true;
        }
        return remote;
    }

    /**
     * The address is given to the first stored fix lying within 0.02 degrees on both axes, tried
     * in the order fused, network, GPS, then IP. For example, a fused fix at 10.000, 20.000 and an
     * address at 10.015, 20.010 differ by 0.015 and 0.010, so fusedAddress takes it. The scan
     * store receives the address whether or not any fix matched.
     */
    private void updateAddress(Address address) {
        if (address != null) {

            // Attach the address to the location it lies within 0.02 degrees of.
            boolean handled = false;
            if (fusedLocation != null) {
                if (Math.abs(fusedLocation.getLongitude() - address.getLongitude()) < 0.02
                        && Math.abs(fusedLocation.getLatitude() - address.getLatitude()) < 0.02) {
                    fusedAddress = address;
                    handled = true;
                }
            }
            if (!handled) {
                if (networkLocation != null) {
                    if (Math.abs(networkLocation.getLongitude() - address.getLongitude()) < 0.02
                            && Math.abs(networkLocation.getLatitude() - address.getLatitude()) < 0.02) {
                        networkAddress = address;
                        handled = true;
                    }
                }
            }
            if (!handled) {
                if (gpsLocation != null) {
                    if (Math.abs(gpsLocation.getLongitude() - address.getLongitude()) < 0.02
                            && Math.abs(gpsLocation.getLatitude() - address.getLatitude()) < 0.02) {
                        gpsAddress = address;
                        handled = true;
                    }
                }
            }
            if (!handled) {
                if (ipLocation != null) {
                    if (Math.abs(ipLocation.getLongitude() - address.getLongitude()) < 0.02
                            && Math.abs(ipLocation.getLatitude() - address.getLatitude()) < 0.02) {
                        ipAddress = address;
                        handled = true;
                    }
                }
            }

            scanStore.assignAddress(
                    address.getLatitude(),
                    address.getLongitude(),
                    address.getFeatureName(),
                    address.getCountryCode());

        }

    }

    /**
     * Queues a lookup with "&" + id column + "=" + code on the product path; a duplicate entry
     * returns false, and the caller then posts its result at once.
     */
    public boolean queueProductId(int productCode) {
        boolean ok;
        String url = endpointFor(1013);
        boolean queued = queueUrl(url, "&" +
                ProductCatalog.getProductIdColumn() + "=" + productCode);
        if (queued) {
            queueActive = true;
            drainUrlQueue();
            ok = true;
        } else {
            ok = false;
        }
        return ok;
    }

    /**
     * Ignores null; called with true after a code 15 reply for the saved bundle.
     */
    private void reportBundle(Bundle b, boolean sent) {
        if (b == null) return;
        scanStore.markReported(b, sent);

    }

    public void sendSavedReport(Bundle b) {
        // A null argument reuses the bundle saved by an earlier call, and with neither present
        // nothing happens. Because getString falls back to "", 710 is posted only when a key is
        // present but mapped to null.
        if (b != null || savedBundle != null) {
            if (b != null) savedBundle = b;
            String time = savedBundle.getString("time", "");
            String date = savedBundle.getString("date", "");
            String business = savedBundle.getString("bussiness", "");
            String address = savedBundle.getString("address", "");
            boolean hasAllExtras =
                    time != null &&
                            date != null &&
                            business != null &&
                            address != null;
            if (hasAllExtras) {
                sendReport(time,
                        date,
                        business,
                        address
                );
            } else {
                postEmpty(710);
            }
        }
    }

    /**
     * With no valid token nothing is sent here, but getAccessToken has queued a token request, and
     * handleToken calls sendSavedReport(null) to retry with the saved bundle.
     */
    private void sendReport(final String time, final String date, final String business,
                            final String address) {
        // The report endpoint requires a valid access token.
        boolean hasToken;
        AccessToken token = getAccessToken();
        if (token != null && !token.isExpired()) {
            hasToken = true;
        } else {
            hasToken = false;
        }
        if (!hasToken) {

        } else {

            // The token is appended straight after the report path, and the four report fields go
            // in the form body.
            final StringBuilder url = new StringBuilder(settings.getBasePath());
            url.append(settings.getReportPath());
            url.append(token.getAccessToken());
            StringRequest request = new StringRequest(
                    Request.Method.POST, url.toString(), getStringListener(), getErrorListener()
            ) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("business_name", business);
                    params.put("business_adress", address);
                    params.put("report_date", date);
                    params.put("report_time", time);
                    return params;
                }
            };
            requestQueue.add(request);
        }
    }

    /**
     * Dispatches on the reply code. Codes that finish here notify the listener with a message code
     * at the end, while codes needing follow-up requests or handler posts return early. Any other
     * code reports 706.
     */
    public void handleResponse(String raw) {
        ScanResult scanResult = new ScanResult(raw);
        int message;
        // Code 5 compares the server change time with the stored modification date: 605 when
        // newer, 606 otherwise. An exception falls through to report 703.
        if (scanResult.getCode() == 5) {
            message = 703;
            try {
                boolean hasUpdates = modificationDates.isNewerThan(scanResult.getChangeTime());
                if (hasUpdates) {
                    notifyResult(605);
                } else {
                    notifyResult(606);
                }
                return;
            } catch (Exception ex) {
                // reported below
            }
        }
        else if (scanResult.getCode() == 7) {
            // The new modification date is committed to the database only when both the model list
            // and the configuration parse; 606 is reported either way, and an exception reports
            // 705.
            message = 705;
            try {
                boolean logoOk = modelCatalog.parseModels(scanResult.getLogoText());
                boolean buttonOk = deviceConfig.updateFromJson(scanResult.getButtonText());
                if (logoOk && buttonOk && modificationDates.commitPendingDate()) {
                    database.setDate(modificationDates.getLastModifiedText());
                }
                notifyResult(606);
                return;
            } catch (Exception ex) {
                // reported below
            }
        }
        else if (scanResult.getCode() == 17) {
            // Inside a batch, each product reply lowers the count queued by queueSelectedProducts.
            // Only the last one clears the selection, ends the batch and reports 645.
            if (productBatchActive) {
                productCatalog.insertProduct(scanResult.getProperties());
                // wait for the remaining product responses of the batch
                if (--productBatchRemaining != 0) {
                    return;
                }
                productCatalog.clearSelection();
                productBatchActive = false;
                message = 645;
            } else {
                // Outside a batch this answers the lookup queued by a code 12 or 14 reply, so the
                // held-back code and raw text are posted now.
                productCatalog.insertProduct(scanResult.getProperties());
                postString(pendingCode, pendingPayload);
                return;
            }
        }
        else if (scanResult.getCode() == 6) {
            // The upload was accepted, so the sent scan is popped and the next one is posted. When
            // none is left, uploadNextScan reports 608.
            uploadNextScan(true);
            // The pop inside uploadNextScan discards the scan just accepted before the next one is
            // posted.
            return;

        }
        else if (scanResult.getCode() == 15) {
            // The saved report is marked sent and dropped, so a later token refresh will not
            // resend it.
            reportBundle(savedBundle, true);
            savedBundle = null;
            message = 639;
        }
        else if (scanResult.getCode() == 16) {
            message = 640;
        }
        // location
        else if (scanResult.getCode() == 8) {

            // Code 8 carries a position estimated from the network address; it is geocoded and 614
            // is posted without notifying the listener.
            ipLocation = new Location("IP");
            ipLocation.setLatitude(scanResult.getLat());
            ipLocation.setLongitude(scanResult.getLon());
            ipAddress = reverseGeocode(ipLocation);
            postObject(614, Boolean.FALSE);
            return;
        }

        // address
        else if (scanResult.getCode() == 9) {
            // Code 9 is a geocoding reply, whose address is attached through updateAddress.
            updateAddress(scanResult.getAddress());
            message = 629;
        }
        else if (scanResult.getCode() == 13) {
            // A negative lookup marks the oldest queued barcode "false" without touching its
            // product id. During a stored-scan walk it moves on to the next scan; otherwise it
            // posts 631 with the raw reply.
            scanMode = 4;
            barcodeDetected = false;
            resultFlag = false;

            markBarcodeResult("false");
            if (awaitingResult) {
                attempts++;
                processNextScan();
                return;
            }
            postString(631, scanResult.getRaw());
            return;
        }
        else if (scanResult.getCode() == 12) {
            // The oldest queued barcode is marked "true" with its product id, and the dates are
            // written under the returned key, which is -1 when nothing matched. During a walk the
            // product id is only selected, for a later batch from queueSelectedProducts; otherwise
            // a product lookup is queued, and 630 is posted right away only if it cannot be
            // queued.
            scanMode = 4;
            barcodeDetected = false;
            resultFlag = true;

            lastRecordId = assignRecordId("true", scanResult.getProductId());
            scanStore.updateField((long) lastRecordId, ScanRecord.manufacturingDate, scanResult.getManufactureDate());
            scanStore.updateField((long) lastRecordId, ScanRecord.expirationDate, scanResult.getExpiryDate());

            if (awaitingResult) {
                attempts++;
                pendingCode = 630;
                pendingPayload = scanResult.getRaw();
                productCatalog.addSelectedId(scanResult.getProductId());
                processNextScan();
                return;
            }
            if (!queueProductId(scanResult.getProductId())) {
                postString(630, scanResult.getRaw());
                return;
            }
            // posted once the product response arrives
            pendingCode = 630;
            pendingPayload = scanResult.getRaw();
            return;
        }
        else if (scanResult.getCode() == 14) {
            // Mirrors code 12 with check "false" and message 631; the product lookup is still
            // queued so the result can be posted with product data.
            scanMode = 4;
            barcodeDetected = false;
            resultFlag = false;

            lastRecordId = assignRecordId("false", scanResult.getProductId());
            scanStore.updateField((long) lastRecordId, ScanRecord.manufacturingDate, scanResult.getManufactureDate());
            scanStore.updateField((long) lastRecordId, ScanRecord.expirationDate, scanResult.getExpiryDate());

            if (awaitingResult) {
                attempts++;
                pendingCode = 631;
                pendingPayload = scanResult.getRaw();
                productCatalog.addSelectedId(scanResult.getProductId());
                processNextScan();
                return;
            }
            if (!queueProductId(scanResult.getProductId())) {
                postString(631, scanResult.getRaw());
                return;
            }
            // posted once the product response arrives
            pendingCode = 631;
            pendingPayload = scanResult.getRaw();
            return;
        }
        else {
            // Any code not handled above reports 706.
            message = 706;
        }

        notifyResult(message);
    }

    public void handleToken(String raw) {
        // A null reply reports 708. Otherwise the new token replaces the old, and the three
        // retries run in the order uploads, URL queue, then saved report.
        TokenResponse tr = new TokenResponse(raw);
        if (raw != null) {
            if (accessToken != null) {
                accessToken = null;
            }
            accessToken = new AccessToken(tr);
            uploadScans();
            drainUrlQueue();
            sendSavedReport(null);
        } else {
            notifyResult(708);
        }
    }

    /** Queues the next stored scan unless a request is already in flight. */
    public void processScan() {
        // Busy means a scan upload or queue drain is active, and starting a walk then would mix
        // its lookups with pending ones.
        if (isBusy()) return;
        processNextScan();
    }

    /**
     * True while a network request or queued operation is in flight — callers
     * must not start another scan/upload/download until this clears.
     */
    public boolean isBusy() {
        // queueActive drops once every URL entry is sent, not when the replies arrive, so pending
        // replies can remain while this returns false.
        return scanning || queueActive;
    }

    public void setSurveyAnswers(int[] answers) {
        // The second argument to the settings call is always false here.
        settings.setSurveyAnswers(answers, false);
    }

    public boolean isBarcodeFound() {
        return barcodeDetected;
    }

    /**
     * Returns the number of scans the store deleted and resets the session count in settings.
     */
    public int deleteScans() {
        int count = scanStore.deleteScans();
        settings.resetSessionCount();
        return count;
    }

    public String getLastBarcode() {
        return lastBarcode;
    }

    /** Stops location tracking unless a record is pending or location is not allowed. */
    public void stopTracking() {
        // Tracking keeps running while a record is pending, and also when location is not allowed.
        boolean canStop = (!recordPending) &&
                isLocationAllowed();
        if (canStop) {
            startTrackingWith(false, null, false);
        }
    }

    /** Clears any queued barcodes and wipes the in-progress flags. */
    public void clearPendingBarcodes() {
        // Queued URL entries are left in place, so their replies still arrive; with the barcode
        // queue emptied, assignRecordId and markBarcodeResult then change nothing.
        if (barcodeQueue != null) {
            barcodeQueue.clear();
        }
        awaitingResult = false;
        barcodeDetected = false;
        productBatchActive = false;
        productBatchRemaining = 0;

    }

    public int getScanMode() {
        // Reads the configuration's scan mode, not the scanMode field set by lookup replies.
        return deviceConfig.getScanMode();
    }

    public String getAlias() {
        return deviceConfig.getAlias();
    }

    public int getVersion() {
        return settings.getVersion();
    }

    public String getInfoText() {
        return settings.getInfoText();
    }

    public String getDatabaseDate() {
        return database.getDate();
    }

    public boolean isActive(boolean enable) {
        return deviceConfig.isActive(enable);
    }

    public boolean isConfigLoaded() {
        return deviceConfig.isLoaded();
    }

    public String getDeviceBrand() {
        return Build.BRAND;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    /** Fills in the record's default fields and location, then stores it. */
    public long saveScan(ScanRecord record) {
        // A null record returns -1. Otherwise the record becomes the in-memory current scan,
        // defaults are filled in and a location is attached in the order fused (3), network (2),
        // GPS (1), IP (0). When a fix is attached but the record has no address yet, that fix is
        // geocoded into its address field for later saves. The store's save result is returned.
        recordPending = false;
        if (record == null) return -1;
        scanRecord = record;
        scanRecord.stampNow();
        scanRecord.setValue(ScanRecord.reportSent, "false");
        scanRecord.setValue(ScanRecord.reportBusiness, "");
        scanRecord.setValue(ScanRecord.reportAddress, "");
        scanRecord.setValue(ScanRecord.manufacturingDate, "N/A");
        scanRecord.setValue(ScanRecord.expirationDate, "N/A");
        // alias, app version and backend date
        scanRecord.setValue(ScanRecord.authDecision3, getAlias() + "\napp ver: 2.0.3 Fernway\nbackend date: "
                + database.getDate());
        scanRecord.setValue(ScanRecord.scanSent, "NO");
        scanRecord.setValue(ScanRecord.productId, "5");
        boolean updateOK;
        // Attach the first known location, most precise first, and geocode
        // it when the record has no address yet.
        if (!isLocationAllowed()) {
            // Without location permission in settings, the record gets an empty location with
            // precision 0.
            scanRecord.updateLocation(null, null, 0);
        } else {
            updateOK = scanRecord.updateLocation(fusedLocation, fusedAddress, 3);
            if (!updateOK) {
                updateOK = scanRecord.updateLocation(networkLocation, networkAddress, 2);
                if (!updateOK) {
                    updateOK = scanRecord.updateLocation(gpsLocation, gpsAddress, 1);
                    if (!updateOK) {
                        updateOK = scanRecord.updateLocation(ipLocation, ipAddress, 0);
                        if (updateOK && !scanRecord.isLocated()) {
                            ipAddress = reverseGeocode(ipLocation);
                        }
                    } else if (!scanRecord.isLocated()) {
                        gpsAddress = reverseGeocode(gpsLocation);
                    }
                } else if (!scanRecord.isLocated()) {
                    networkAddress = reverseGeocode(networkLocation);
                }
            } else if (!scanRecord.isLocated()) {
                fusedAddress = reverseGeocode(fusedLocation);
            }
        }
        long result;
        if (recordPending) {
            result = scanStore.saveRecord(scanRecord);
            if (result <= 0) {
                recordPending = false;
                stopTracking();
                return -1;
            }
        } else {
            result = scanStore.saveRecord(scanRecord);
        }
        return result;
    }

    /**
     * Updates the in-memory record too when its id equals the timestamp, so getScanBundle(-1) sees
     * the change; the store result is what gets returned.
     */
    public boolean updateScanField(long timestamp, String column, String value) {
        // -1 resolves to the most recent scan's timestamp.
        if (timestamp == -1) timestamp = barcodeTime;
        if (scanRecord != null && scanRecord.getId() == timestamp) {
            scanRecord.setValue(column, value);
        }
        return scanStore.updateField(timestamp, column, value);
    }

    public String getScanDate(long timestamp) {
        return scanStore.getScanDate(timestamp);
    }

    /**
     * The day is taken in UTC, so at 23:30 in a zone five hours behind UTC this already returns
     * the next calendar day as "yyyy-MM-dd".
     */
    public String getCurrentDate() {
        Date d = new Date();
        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(d);
    }

    public String getScanTime(long timestamp) {
        return scanStore.getScanTime(timestamp);
    }

    /** Reverse-geocodes the last stored scan location when location use is allowed. */
    public void geocodeLastScan() {
        // The returned address is not stored here; only the web-request path, taken when no
        // Geocoder exists, feeds back through a 617 code 9 reply into updateAddress.
        if (isLocationAllowed()) {
            reverseGeocode(scanStore.getLocation());
        }
    }

    /**
     * Timestamp -1 selects the in-memory record, and any other value reads the store; missing
     * values default to product "0", barcode "0" and date "N/A". For a known product, name, URL,
     * logo and numbered lines "0" to "3" are added, plus "4" and "5" only when isUserMatch is
     * false.
     */
    public Bundle getScanBundle(int timestamp) {
        Bundle b;
        if (timestamp == -1) {
            if (scanRecord == null) return null;
            b = scanRecord.toDetailBundle();
        } else {
            b = scanStore.detailBundle(timestamp);
        }
        if (b == null) return null;
        String product = b.getString("product_id", "0");
        String code = b.getString("barcode", "0");
        String date = b.getString("manufacturing_date", "N/A");
        ProductRecord d;
        boolean found = productCatalog.containsProduct(product);
        if (found) {
            d = productCatalog.findProduct( product);
            if (d != null) {
                b.putString(ProductCatalog.getUrlColumn(),
                        d.getValue(ProductCatalog.getUrlColumn()));
                b.putString(ProductCatalog.getLogoColumn(),
                        d.getValue(ProductCatalog.getLogoColumn()));
                b.putString("product_name",
                        d.getValue(ProductCatalog.getNameColumn()));
                b.putString("0", "Product Name:" +
                        d.getValue(ProductCatalog.getNameColumn()));
                b.putString("1", "Manufactured by:" +
                        d.getValue(ProductCatalog.getManufacturerColumn()));
                b.putString("2", "Country of Origin:" +
                        d.getValue(ProductCatalog.getTerritoryColumn()));
                b.putString("3", "Weight/Volume:" +
                        d.getValue(ProductCatalog.getDescriptionColumn()));

                if (!isUserMatch()) {
                    b.putString("4", "Manufacture Date:" + date);
                    b.putString("5", "Hash Code:" + code);
                }
            }
        }
        return b;
    }

    public float getZoom() {
        return deviceConfig.getZoom();
    }

    public float getRatio() {
        return deviceConfig.getRatio();
    }

    public boolean isWide() {
        return deviceConfig.isWide();
    }

    /** Builds the CQR-read JSON auth-response payload for a scanned hash code. */
    public String buildCqrJson(String hash) {
        // Fields are fixed: id 0, validity false and no error or key; only the hash is inserted,
        // so "ab12" gives hash_key "ab12".
        return "{\"type\":\"cqr\",\"validation_id\":0,\"validity\":false,\"hash_key\":\"" + hash +
                "\",\"error\":null,\"accessKey\":null}";
    }

    /**
     * 603 when the account accepts the hash key as its password, 604 otherwise.
     */
    public void handleHash(String raw) {
        HashResult hr = new HashResult(raw);
        boolean verified = userAccount.submitPassword(hr.getHashKey());
        notifyResult(verified ? 603 : 604);
    }

    /**
     * Only result code -1 acts: each stored bundle goes out as 615 until nextBundle returns null,
     * then 616 follows.
     */
    public void sendStoredScans(int resultCode) {

        if (resultCode == -1) {
            boolean allDone = false;
            while (!allDone) {
                Bundle b = scanStore.nextBundle();
                if (b != null) {
                    notifyResultWithBundle(615, b);
                } else {
                    allDone = true;
                }
            }
            notifyResult(616);
        }
    }

    /** Queues a product lookup for every selected product id. */
    public boolean queueSelectedProducts() {
        // Only newly queued lookups raise the pending count, so duplicates already in the URL
        // queue are not counted; the batch starts only if at least one was queued.
        boolean wrote = false;
        for (String productId : productCatalog.getSelectedIds()) {
            String url = endpointFor(1013);
            boolean queued = queueUrl(url, "&" +
                    ProductCatalog.getProductIdColumn() + "=" + productId);
            // count the product responses still to come
            if (queued) {
                productBatchRemaining++;
                wrote = true;
            }
        }
        if (wrote) {
            queueActive = true;
            productBatchActive = true;
            drainUrlQueue();
        }
        return wrote;
    }

    /**
     * Raised per queued product lookup, lowered per code 17 reply inside a batch, and set to zero
     * by clearPendingBarcodes.
     */
    private int productBatchRemaining;

    /**
     * Counts lookup replies handled during stored-scan walks.
     */
    public int getAttempts() {
        return attempts;
    }

    public void resetAttempts() {
        this.attempts = 0;
    }

    /**
     * Only configuration scan mode 1 consults the photo store; every other mode reports true.
     */
    public boolean isTorchReady() {
        boolean supported = true;

        if (getScanMode() == 1) supported = photoStore.isTorchEnabled();
        return supported;
    }

    public DeviceConfiguration getDeviceConfig() {
        return deviceConfig;
    }

    public int getConfigId() {
        return deviceConfig.getConfigId();
    }

    public ModelCatalog getModelCatalog() {
        return modelCatalog;
    }

    public boolean selectConfig(int guid) {
        return deviceConfig.selectConfig(guid);
    }

    public RotationTemplate getRotationTemplate() {
        return rotationTemplate;
    }

    /**
     * Loads the named entry into the shared store and returns that same store.
     */
    public VipPhotoStore loadPhotoStore(String vip) {
        photoStore.loadPhoto(vip);
        return photoStore;
    }

    public String getTitle(int t) {
        return photoStore.getTitle(t);
    }

    public String[] getTitles() {
        return photoStore.getTitles();
    }

    public String getLanguage() {
        return settings.getLanguage();
    }

    public void setLanguageEnabled(boolean isChecked) {
        settings.setLanguage(isChecked);
    }

    public boolean isLanguageEnabled() {
        return settings.isLanguageEnabled();
    }

    public List<List<Integer>> getParsedRows() {
        return deviceConfig.getParsedRows();
    }

    public boolean isRecordPending() {
        return recordPending;
    }

    /**
     * This works only while a record is pending. It clears the pending flag, stops tracking and
     * tries the network fix before the GPS fix.
     */
    public boolean savePendingLocation() {
        // Fused and IP fixes are not tried here. With neither a network nor a GPS fix the method
        // returns false, after tracking has already been stopped and the pending flag cleared.
        if (!recordPending) return false;
        recordPending = false;
        stopTracking();
        // Use the network fix, else the GPS fix.
        if (!scanRecord.updateLocation(networkLocation, networkAddress, 2)
                && !scanRecord.updateLocation(gpsLocation, gpsAddress, 1)) {
            return false;
        }
        return scanRecord.saveLocation(database);
    }

    public boolean isAudioEnabled() {
        return settings.isAudioEnabled();
    }

    public void setAudioEnabled(boolean isChecked) {

        settings.setAudioEnabled(isChecked);
    }

    public boolean isAdsEnabled() {
        return settings.isAdsEnabled();
    }

    public void setAdsEnabled(boolean isChecked) {
        settings.setAdsEnabled(isChecked);
    }

    public boolean isBarcodeEnabled() {
        return settings.isBarcodeEnabled();
    }

    public void setBarcodeEnabled(boolean isChecked) {
        settings.setBarcodeEnabled(isChecked);
    }

    /** Queues a barcode lookup for the scan with the given id. */
    public boolean queueBarcodeNumber(String barcode, long timestamp) {
        // The URL entry is added first and the barcode entry second. If the barcode is refused,
        // the URL entry just appended is removed again so the two queues stay paired. Uri.encode
        // escapes ";" in the barcode, so the query survives drainUrlQueue's split.
        boolean queuedOK;
        String url = endpointFor(1011);
        boolean queued = queueUrl(url, "&barcode_number=" + Uri.encode(barcode));
        if (queued) {
            boolean queued2 = queueBarcode(barcode, timestamp);
            if (queued2) {
                lastBarcode = barcode;
                barcodeTime = timestamp;
                barcodeDetected = true;
                // queueActive is set again, since the drain may have cleared it after an earlier
                // batch.
                queueActive = true; // resume sending
                drainUrlQueue();
                queuedOK = true;
            } else {
                urlQueue.removeElementAt(urlQueue.size() - 1);
                queuedOK = false;
            }
        } else {
            queuedOK = false;
        }
        return queuedOK;
    }

    /**
     * Same test that hasOAuthConfig and isUserMatch apply before using the account.
     */
    public boolean hasPassword() {
        return userAccount.hasPassword();
    }

}
