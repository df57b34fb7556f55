/*
 * Reads photo records from the "viphoto" table. The titles are loaded once when the singleton is
 * built, and loadPhoto fetches one row by title into static and instance fields. The row's
 * "corrections" text is parsed into a static list of PhotoFeatures, and the load counts as valid
 * only if every entry parses. Titles, keypoints, descriptors, face and the feature list are
 * static, so every instance shares them and each load replaces them.
 */
package app.data;

import app.brandmark.BrandmarkDatabase;

import java.util.ArrayList;
import java.util.List;

public class VipPhotoStore {
    /**
     * One parsed entry: six integer header values followed by descriptorCount * descriptorSize
     * descriptor bytes.
     */
    private class PhotoFeatures {
        byte[] descriptorData;
        int descriptorCount;
        int descriptorSize;
        int positionX;
        int scaleX;
        int positionY;
        int scaleY;
    }

    private static String keypoints;
    private static String descriptors;

    private static String face;

    private static List<String> titles;

    private static ArrayList<PhotoFeatures> features;

    private static VipPhotoStore instance;

    private final String brand = "brandmark-VIPHOTO";

    private BrandmarkDatabase database;
    private boolean hasTitles = false;

    private VipPhotoStore(BrandmarkDatabase database) {
        this.database = database;
        hasTitles = loadTitles();
    }

    /**
     * queryPhoto accepts only rows that return exactly this many values, matching the fourteen
     * names from getColumnNames.
     */
    private final int columnCount = 14;

    private float period;
    private float width;
    private float height;
    private String name;
    private float focus;
    /**
     * Stays true until a loaded row sets it.
     */
    private boolean torch = true;
    private float angle;
    private boolean filtered;

    private boolean parseFeatures(String data) {
        // Entries are ';'-separated; each has six header values followed by count * size descriptor values
        String[] features = data.split(";");

        // String.split drops trailing empty strings, so text made only of ';' gives length 0 and
        // returns false before the list is touched; an empty string gives one empty entry, which
        // fails below.
        if (features.length <= 0)
            return false;
        else {
            // The existing list is cleared in place, so earlier features are gone even if this
            // parse then fails.
            if (VipPhotoStore.features != null)
                VipPhotoStore.features.clear();

            else
                VipPhotoStore.features = new ArrayList<>();
        }

        int success = 0;
        for (String feature : features) {
            String[] values = feature.split(",");
            // More than six values are needed, so an entry with a header and no descriptor values
            // stops the loop.
            if (values.length > 6) {

                PhotoFeatures photoFeatures = new PhotoFeatures();
                photoFeatures.positionX = Integer.valueOf(values[0]);
                photoFeatures.positionY = Integer.valueOf(values[1]);
                photoFeatures.scaleX = Integer.valueOf(values[2]);
                photoFeatures.scaleY = Integer.valueOf(values[3]);
                photoFeatures.descriptorCount = Integer.valueOf(values[4]);
                photoFeatures.descriptorSize = Integer.valueOf(values[5]);

                int size = photoFeatures.descriptorCount * photoFeatures.descriptorSize;
                // Example: count 2 and size 3 need exactly 12 values; any other length stops
                // parsing and keeps the entries added so far.
                if (values.length != size + 6) {
                    break;
                }
                photoFeatures.descriptorData = new byte[size];

                for (int i = 0; i < size; i++)
                    photoFeatures.descriptorData[i] = (byte)(Integer.valueOf(values[i + 6])-256);

                VipPhotoStore.features.add(photoFeatures);
                success++;
            }
            else
                break;
        }
        // True only when every entry parsed; any break leaves success below the entry count.
        if (success == features.length) {

            return true;
        }
        else
            return false;
    }

    private boolean queryPhoto(String title) {
        boolean valid = false;

        // If database is empty, do nothing
        if (!hasTitles)
            return valid;

        // A null title selects the first stored title.
        if (title == null)
            title = titles.get(0);

        List<String> columns = getColumnNames();


        // columns.get(1) is "title"; the value is wrapped in quotes with single quotes doubled, so
        // it's becomes 'it''s'.
        List<String> data = database.getRowValues("viphoto", columns, columns.get(1), "'" + String.valueOf(title).replace("'", "''") + "'");

        // Fields are assigned one at a time, so an exception partway through leaves the earlier
        // fields updated and returns false.
        if (!data.isEmpty() && data.size() == columnCount) {
            try {
                keypoints = data.get(2);
                descriptors = data.get(3);
                face = data.get(10);

                period = Float.valueOf(data.get(5));
                width = Float.valueOf(data.get(6));
                height = Float.valueOf(data.get(7));
                name = data.get(8);
                focus = Float.valueOf(data.get(9));
                // Boolean.valueOf gives true only for "true" in any letter case; every other value
                // gives false.
                torch = Boolean.valueOf(data.get(11));
                angle = Float.valueOf(data.get(12));
                filtered = Boolean.valueOf(data.get(13));

                valid = parseFeatures(data.get(4));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return valid;
    }

    public static VipPhotoStore getInstance(BrandmarkDatabase database) {
        if (instance == null)
            instance = new VipPhotoStore(database);

        return instance;
    }

    private List<String> getColumnNames() {
        List<String> columns = new ArrayList<>();
        columns.add("_id");
        columns.add("title");
        columns.add("keypoints");
        columns.add("descriptors");
        columns.add("corrections");
        columns.add("period");
        columns.add("width");
        columns.add("height");
        columns.add("name");
        columns.add("focus");
        columns.add("face");
        columns.add("torch");
        columns.add("angle");
        columns.add("filter");

        return columns;
    }

    private boolean loadTitles() {
        // A missing table gives an empty list, so hasTitles becomes false and every later load
        // returns false.
        titles = database.tableExists("viphoto") ? database.getColumnValues("viphoto", "title") : new ArrayList<>();

        return !titles.isEmpty();
    }

    public String getTitle(int index) {
        // An index out of range returns null instead of throwing.
        return index >= 0 && index < titles.size() ? titles.get(index) : null;
    }

    public String[] getTitles() {
        // Returns null, not an empty array, when there are no titles.
        String[] values = null;

        if (hasTitles) {
            values = new String[titles.size()];
            for (int i = 0; i < titles.size(); i++)
                values[i] = titles.get(i);
        }
        return values;
    }

    public boolean isTorchEnabled() {
        return torch;
    }

    public boolean loadPhoto(String title) {
        return queryPhoto(title);
    }
}
