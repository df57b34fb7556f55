/*
 * Keeps one cached copy of a single stored user row, read from the "user" table when the object is
 * built. New credentials are saved in two steps: setPendingCredentials stores the username and
 * client values, then submitPassword writes them together with the given password. Saving deletes
 * the loaded row, inserts a fresh one, then rereads the fields from the table. getInstance builds
 * the object once, and later calls ignore their database argument.
 */
package app.data;

import android.content.ContentValues;

import app.brandmark.BrandmarkDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class UserAccount {
    // User data fields
    private long userId;
    private String username;
    private String password;
    private String clientId;
    private String clientPassword;

    private String pendingUsername;
    private String pendingClientId;
    private String pendingClientPassword;

    private BrandmarkDatabase database;
    /**
     * loadUser accepts a result only when it has exactly this many values, one for each queried
     * column.
     */
    private final int columnCount = 5;
    private boolean hasPassword;
    /**
     * Set by setPendingCredentials and cleared by submitPassword, so a submit without pending
     * credentials does nothing and returns false.
     */
    private boolean pending = false;

    private static UserAccount instance;

    private UserAccount(BrandmarkDatabase database){
        this.database = database;
        loadUser();
    }

    /**
     * A userId of -1 means no row was loaded, so there is nothing to delete and the save may go
     * ahead; otherwise success needs exactly one deleted row.
     */
    private boolean deleteStoredUser() {
        if (userId != -1)
            return database.deleteById("user", userId) == 1;
        return true;
    }

    public static UserAccount getInstance(BrandmarkDatabase database) {
        if (instance == null)
            instance = new UserAccount(database);

        return instance;
    }

    private boolean loadUser() {
        // Initialize columns to query in DB
        List<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("username");
        columns.add("password");
        columns.add("client_id");
        columns.add("client_password");

        // Initialize return value and variable for password
        boolean retval = false;
        String password = "";

        List<String> data = database.getRowsSafe("user", columns);
        for (int i = 0; i < data.size(); i++) {}

        // A list of exactly five values is read as one row in column order; any other size,
        // including empty, resets the fields to an empty user with userId -1.
        if (data.size() == columnCount) {
            // The id is parsed as an int and widened to long; a non-numeric value throws
            // NumberFormatException out of loadUser.
            userId = Integer.parseInt(data.get(0));
            retval = true;

            username = data.get(1);
            password = data.get(2);
            clientId = data.get(3);
            clientPassword = data.get(4);
        }
        else {
            userId = -1;
            username = "";
            clientId = "";
            clientPassword = "";
        }
        // In the else branch password is still "", so setPassword leaves the password field
        // unchanged and hasPassword becomes false; an empty stored password has the same effect.
        hasPassword = setPassword(password);

        return retval;
    }

    /**
     * deleteStoredUser runs first, so the loaded row is deleted before the insert. A failed delete
     * or an insert id of -1 returns false. On success the fields are reread from the table.
     */
    private boolean saveUser(String username, String password, String clientId, String clientPassword) {
        boolean retval = false;

        if (deleteStoredUser()) {
            ContentValues values = new ContentValues();
            values.put("username", username);
            values.put("password", password);
            values.put("client_id", clientId);
            values.put("client_password", clientPassword);

            // The new row id goes into userId before loadUser rereads it; if the insert gives -1,
            // userId stays -1 and the next save skips the delete.
            if ((userId = database.insertRow("user", values)) != -1) {
                retval = loadUser();
            }
        }

        return retval;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientPassword() {
        return clientPassword;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    public boolean hasPassword()  {
        return hasPassword;
    }

    public void setPendingCredentials(String username, String clientId, String clientPassword) {
        pendingUsername = username;
        pendingClientId = clientId;
        pendingClientPassword = clientPassword;
        pending = true;
    }

    public boolean setPassword(String password) {
        // Objects.equals treats null as different from "", so null is accepted and stored; only
        // the exact empty string is rejected.
        boolean retval = !Objects.equals(password, "");
        if (retval)
            this.password = password;
        hasPassword = retval;
        return retval;
    }

    public boolean submitPassword(String password) {
        boolean retval = false;
        if (pending) {
            retval = saveUser(pendingUsername, password, pendingClientId, pendingClientPassword);
            // Cleared whether or not the save succeeded, so after a failed submit
            // setPendingCredentials must be called again.
            pending = false;
        }

        return retval;
    }
}
