/*
 * Reads a stored sign-in account from a private SharedPreferences file through a process-wide
 * singleton. getDefaultAccount first reads the default account key, then fetches the JSON stored
 * under "googleSignInAccount:" plus that key and converts it to an account object. A static lock
 * serializes creation of the single instance, and a per-instance lock wraps each preference read.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import org.json.JSONException;

import s0.p_2;

public class SignInStore {
    private static final Lock instanceLock = new ReentrantLock();
    @GuardedBy("sLk")
    private static SignInStore instance;
    private final Lock lock = new ReentrantLock();
    @GuardedBy("mLk")
    private final SharedPreferences prefs;

    SignInStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        prefs = context.getSharedPreferences("com.google.android.gms.signin", 0);
    }

    public static SignInStore getInstance(Context context) {
        p_2.h(context);
        instanceLock.lock();
        try {
            if (instance == null) {
                // Keeps the application context, so the singleton does not hold the caller's
                // context; later calls return the first instance and ignore their argument.
                instance = new SignInStore(context.getApplicationContext());
            }
            SignInStore signInStore = instance;
            return signInStore;
        } finally {
            instanceLock.unlock();
        }
    }

    private static final String makeKey(String prefix, String key) {
        // The capacity is only a size hint; String.valueOf turns a null key into "null", so
        // computing the length cannot throw.
        StringBuilder sb = new StringBuilder(prefix.length() + 1 + String.valueOf(key).length());
        sb.append(prefix);
        sb.append(":");
        sb.append(key);
        return sb.toString();
    }

    public GoogleSignInAccount getDefaultAccount() {
        String encodedAccountKey = getString("defaultGoogleSignInAccount");
        GoogleSignInAccount account = null;
        // An absent or empty default key, missing account JSON, or JSON that fails to parse each
        // yield null.
        if (!TextUtils.isEmpty(encodedAccountKey)) {
            String json = getString(makeKey("googleSignInAccount", encodedAccountKey));
            if (json != null) {
                try {
                    account = GoogleSignInAccount.v(json);
                } catch (JSONException e) {
                }
            }
        }
        return account;
    }

    protected final String getString(String key) {
        this.lock.lock();
        try {
            String value = this.prefs.getString(key, null);
            return value;
        } finally {
            this.lock.unlock();
        }
    }
}
