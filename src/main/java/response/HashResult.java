/*
 * Pulls a single string field out of a JSON reply body and keeps it for getHashKey; the
 * constructor never throws, whatever text it is given.
 */
package response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses the login (create) response; the hash key stays null when the response is null, is not
 * JSON, or lacks hash_key.
 */
public class HashResult {
    private String hashKey;

    public HashResult(String response) {
        if (response != null) {
            try {
                JSONObject data = new JSONObject(response);
                if (data.has("hash_key")) {
                    // getString turns a non-string value into text, so a numeric hash_key such as
                    // 42 is stored as "42".
                    hashKey = data.getString("hash_key");
                }
            } catch (JSONException ignored) {
            }
        }
    }

    public String getHashKey() {
        return hashKey;
    }
}
