/*
 * Checks how the device configuration picks one row of the configuration table for the current
 * phone model. Each test empties the table, fills it through row(), sets the model with
 * Robolectric's build shadow and then reads the table through DeviceConfiguration.getInstance. The
 * cases cover the first allowed row that names the model, the fallback to a row keyed by SDK
 * level, refusal when only disallowed rows match, an exact row beating an earlier default row, and
 * a JSON update stored as a new row.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.brandmark.BrandmarkDatabase;
import testsupport.Core;

@RunWith(RobolectricTestRunner.class)
public class DeviceConfigurationTest {
    /**
     * Rebuilt in setUp for every test; row() writes into it and getInstance reads from it.
     */
    private BrandmarkDatabase database;

    @Before
    public void setUp() throws Exception {
        Core.reset();
        // Core.reset runs first so the database is opened on a fresh core, and clearing the table
        // leaves the rows each test inserts as the only candidates.
        database = new BrandmarkDatabase(RuntimeEnvironment.getApplication(), true, 57);
        database.clearTable("configuration");
    }

    /**
     * Writes a full row: only the id, device, alias and allowed columns vary, and every later
     * column holds the same fixed values. The allowed flag is stored as the text 'true' or
     * 'false'. Values are joined into the SQL without escaping, so a device or alias holding a
     * single quote would break the statement.
     */
    private void row(int id, String device, String alias, boolean allowed) {
        database.execute("INSERT INTO configuration VALUES (" + id + ", '" + device + "', '" + alias + "', '"
                + allowed + "', '0.5', '0.3', '1.0', '1.0', '0.8', '1600x1200', '0.3', '0.5', '5', '1', '20',"
                + " '0.6', '0.4', '0.7', '1920', '1080', '2', '1', '0', 'preview', 'brandmark', '0')");
    }

    @Test
    public void takesTheFirstAllowedRowNamingTheModel() {
        // The model is SM-G991B. Rows 2, 3 and 4 each name a piece that begins that model, but row
        // 2 is disallowed and row 4 comes after row 3. So row 3 with alias galaxy is chosen, and
        // it is the only parsed row.
        ShadowBuild.setModel("SM-G991B");
        row(1, "Pixel", "pixel", true);
        row(2, "SM-G99", "refused", false);
        row(3, "SM-G991;SM-G996", "galaxy", true);
        row(4, "SM-G9", "later", true);
        DeviceConfiguration config = DeviceConfiguration.getInstance(database);
        assertTrue(config.isLoaded());
        assertEquals(3, config.getConfigId());
        assertEquals("galaxy", config.getAlias());
        assertEquals(1, config.getParsedRows().size());
    }

    @Test
    public void fallsBackToAnAllowedDefaultRowForItsSdkLevel() {
        ShadowBuild.setModel("Unlisted 1");
        row(1, "Pixel", "pixel", true);
        row(2, "30;31", "zzdefault-old", true);
        // Row 2 lists levels 30 and 31, and row 3 holds the running SDK level. Element 5 of the
        // first parsed row is expected to be 3, which means the row for the current level leads
        // the list.
        row(3, String.valueOf(Build.VERSION.SDK_INT), "zzdefault-now", true);
        DeviceConfiguration config = DeviceConfiguration.getInstance(database);
        assertTrue(config.isLoaded());
        assertEquals("the row for this SDK level is tried first", 3, (int) config.getParsedRows().get(0).get(5));
    }

    @Test
    public void refusesADeviceThatOnlyForbiddenRowsName() {
        ShadowBuild.setModel("Pixel 9");
        row(1, "Pixel", "pixel", false);
        row(2, "zz", "zzdefault", false);
        // Both the row naming Pixel and the zz row are disallowed, so nothing loads.
        assertFalse(DeviceConfiguration.getInstance(database).isLoaded());
    }

    @Test
    public void anExactMatchWinsOverTheDefaultRowBeforeIt() {
        ShadowBuild.setModel("SM-G991B");
        // The default row sits first in the table, yet the exact row 2 is both the chosen id and
        // the first parsed row.
        row(1, String.valueOf(Build.VERSION.SDK_INT), "zzdefault-now", true);
        row(2, "SM-G991", "galaxy", true);
        DeviceConfiguration config = DeviceConfiguration.getInstance(database);
        assertEquals(2, config.getConfigId());
        assertEquals("the camera tries the exact row first", 2, (int) config.getParsedRows().get(0).get(5));
    }

    @Test
    public void anUpdateForADeviceThatADefaultRowServedIsStoredAsItsOwnRow() throws Exception {
        ShadowBuild.setModel("Unlisted 1");
        row(1, String.valueOf(Build.VERSION.SDK_INT), "zzdefault-now", true);
        DeviceConfiguration config = DeviceConfiguration.getInstance(database);
        // The names and values arrays line up index by index, giving 25 fields, one for each
        // column except the id.
        String[] names = {"device", "alias", "allowed", "focus", "edge", "gamma", "contrast", "glare", "zoom", "far",
                "close", "blur_cycle", "blur_step", "blur_limit", "original", "copy", "steady", "width", "height",
                "multiplier", "fullscreen", "adjustment", "camera_mode", "run_mode", "crosshair_mode"};
        String[] values = {"Unlisted 1", "unlisted", "true", "0.5", "0.3", "1.0", "1.0", "0.8", "1600x1200", "0.3",
                "0.5", "5", "1", "20", "0.6", "0.4", "0.7", "1920", "1080", "2", "1", "0", "preview", "brandmark", "0"};
        JSONObject entry = new JSONObject();
        for (int i = 0; i < names.length; i++) entry.put(names[i], values[i]);
        String update = new JSONObject().put("configurations", new JSONArray().put(entry)).toString();

        // The update returns true and the configuration moves to a new id 2 with the alias
        // unlisted. Row 1 keeps its alias, so the update was inserted as a new row rather than
        // written over the default row that served this model.
        assertTrue(config.updateFromJson(update));
        assertEquals(2, config.getConfigId());
        assertEquals("unlisted", config.getAlias());
        assertEquals("zzdefault-now", database.getValue("configuration", "alias", "_id=1", 0));
    }
}
