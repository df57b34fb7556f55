/*
 * Holds one product row as string keys and values. The constructor seeds "_id" with "", so size
 * starts at 1. putValue ignores null keys and null values, and getValue returns "" for any missing
 * key.
 */
package app.data;

import java.util.Hashtable;

public class ProductRecord {
    private final int expectedSize = 12;
    private Hashtable<String, String> values;

    public ProductRecord() {
        this.values = new Hashtable<String, String>();
        this.values.put("_id", "");
    }

    public void putValue(String key, String val) {
        if (key != null && val != null)
            this.values.put(key, val);
    }

    public String getValue(String key) {
        String value = this.values.get(key);
        if (value == null) value = "";
        return value;
    }

    public int size() {
        if (this.values == null) return 0;
        return this.values.size();
    }
}
