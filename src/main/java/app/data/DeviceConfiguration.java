/*
 * Chooses camera and scanner settings for the running device from a "configuration" table and
 * exposes them as a float array and typed getters. The single shared instance loads when it is
 * constructed. loadBestMatch reads rows by consecutive _id, collecting zzdefault fallback rows and
 * stopping at the first allowed row whose device list matches Build.MODEL. buildParsedRows then
 * summarizes the collected rows, and applyRow copies the chosen one into settings, ratio, zoom and
 * the mode fields. updateFromJson writes a matching JSON entry into the table and reloads, while
 * selectConfig switches to another collected row by its _id.
 */
package app.data;

import android.content.ContentValues;
import android.os.Build;

import app.brandmark.BrandmarkDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceConfiguration {

	/**
	 * Rows collected by loadBestMatch, each 26 strings in defaultColumnNames order; fallback rows
	 * come in _id order and an exact device match, if any, is appended last.
	 */
	List<List<String>> configurations;
	private boolean exactMatch;
	private boolean fallbackMatch;
	private final String configTag = "scanner-CONFIGURATION";
	private final int columnCount = 26;
	/**
	 * Values of the applied row, indexed by column position (9 zoom, 18 width, 19 height and so
	 * on); indexes 1 to 3 are never written and stay 0.
	 */
	private float[] settings;
	/**
	 * Keeps 3.0 until a row whose column 9 holds a single number is applied; a WxH value leaves it
	 * unchanged.
	 */
	private float zoom = 3.0F;
	private int width = 0;
	private int height = 0;
	private BrandmarkDatabase database;
	private boolean ready;
	private final String unset = "";
	private int configId = -1;
	private int previewMode;
	private int scanMode;
	private boolean loaded;
	/**
	 * One six-number summary per usable collected row, built by buildParsedRows.
	 */
	List<List<Integer>> parsedRows;
	private boolean hasCorrection;
	private boolean wide;
	/**
	 * _id of the applied row, or of the row inserted by updateFromJson; used as the key when an
	 * exact match is overwritten.
	 */
	private long rowId;
	private int screenWidth;
	private int screenHeight;
	private float ratio;
	String deviceModel;
	String alias;
	private static DeviceConfiguration instance = null;

	private DeviceConfiguration(BrandmarkDatabase db) {
		this.ready = false;
		this.hasCorrection = false;
		this.previewMode = 3;
		this.scanMode = 0;
		this.screenWidth = 1920;
		this.screenHeight = 1080;
		this.ratio = 0.1879F;
		this.wide = false;
		this.settings = new float[columnCount];
		this.fallbackMatch = false;
		this.database = db;
		this.loaded = this.loadBestMatch();
	}

	private static List<String> defaultColumnNames() {
		List<String> names = new ArrayList<>();
		names.add("_id"); // primary key
		names.add("device");
		names.add("alias");
		names.add("allowed");
		names.add("focus");
		names.add("edge");
		names.add("gamma");
		names.add("contrast");
		names.add("glare");
		names.add("zoom");
		names.add("far");
		names.add("close");
		names.add("blur_cycle");
		names.add("blur_step");
		names.add("blur_limit");
		names.add("original");
		names.add("copy");
		names.add("steady");
		names.add("width");
		names.add("height");
		names.add("multiplier");
		names.add("fullscreen");
		names.add("adjustment");
		names.add("camera_mode");
		names.add("run_mode");
		names.add("crosshair_mode");
		return names;
	}

	/**
	 * Searches only the collected rows, not the whole table, for one whose _id column equals
	 * designatedRow; rows with an unparsable _id are skipped, and null comes back for a negative
	 * id, an empty list or no match.
	 */
	private List<String> findRow(int designatedRow) {
		if(!(this.configurations == null || this.configurations.isEmpty() || designatedRow < 0)) {
			for(int i = 0; i < this.configurations.size(); ++i) {
				List<String> item = this.configurations.get(i);

				try {
					int firstColumn = Integer.parseInt(item.get(0));
					if(firstColumn == designatedRow) {
						return this.configurations.get(i);
					}
				} catch (Exception ignored) {
				}
			}
		}

		return null;
	}

	/**
	 * Builds the instance on the first call only; later calls ignore db, so the first caller's
	 * database serves all loading and updates.
	 */
	public static DeviceConfiguration getInstance(BrandmarkDatabase db) {
		if(instance == null) {
			instance = new DeviceConfiguration(db);
		}

		return instance;
	}

	/**
	 * Rebuilds configurations from the table and returns applyRow's result, or false when no row
	 * qualified; reading starts at _id 1 and ends once getRowValues gives an empty list or an
	 * exact match is found, so rows after an id that yields nothing are never read.
	 */
	private boolean loadBestMatch() {
		List<String> resultColumns = defaultColumnNames();

		List<String> fieldsValues = null;
		int rowCount = 0;
		// alias starts as the model name and takes the alias column of any row whose device list
		// matches, even a row that is not allowed.
		this.alias = deviceModel = Build.MODEL;
		this.exactMatch = false;
		fieldsValues = new ArrayList();
		this.configurations = new ArrayList();

		do {
			++rowCount;
			fieldsValues.clear();
			int rowIndex = 0;

			// Reads the table one row at a time by _id until an exact device match is found or no row comes back
			fieldsValues = this.database.getRowValues("configuration", resultColumns, resultColumns.get(0), String.valueOf(rowCount));
			if(fieldsValues.size() == resultColumns.size()) {
				// Column 1 holds a semicolon-separated device list, column 2 the alias and column
				// 3 the allowed flag.
				List<String> modelValues = Arrays.asList(fieldsValues.get(rowIndex + 1).split(";"));
				// Rows tagged zzdefault count as fallbacks only above API 25 (N_MR1); on older
				// versions they go through the device match below like any other row.
				if(fieldsValues.get(rowIndex + 2).contains("zzdefault") && Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
					if(Boolean.parseBoolean(fieldsValues.get(rowIndex + 3))) {
						// Stored as a copy because the next pass calls clear() on this same list
						// before fetching again.
						List<String> foundRow = new ArrayList(fieldsValues);
						this.configurations.add(foundRow);
					}
				} else {
					String dvc = null;
					Iterator model = modelValues.iterator();

					while(model.hasNext()) {
						dvc = (String)model.next();
						// Substring test: model "SM-G950F" matches list entry "SM-G950".
						if(this.deviceModel.contains(dvc)) {
							this.alias = fieldsValues.get(rowIndex + 2);
							if(Boolean.parseBoolean(fieldsValues.get(rowIndex + 3))) {
								this.exactMatch = true;
								// Stored without a copy because the loop ends right after this
								// row.
								this.configurations.add(fieldsValues);
								break;
							}
						}
					}
				}
			}
		} while(!this.exactMatch && !fieldsValues.isEmpty());

		// Applies the exact match, which is collected last, or else the first fallback row.
		if(this.configurations != null && !this.configurations.isEmpty()) {
			this.buildParsedRows();
			this.fallbackMatch = !this.exactMatch;
      return this.applyRow(this.configurations.get(this.exactMatch ? this.configurations.size() - 1 : 0));
		} else {
			return false;
		}
	}

	/**
	 * Tells whether any ';'-separated entry of dvcSrc names this device: models containing "SM-"
	 * use a substring test, others a case-insensitive whole-name comparison, so "pixel 3" matches
	 * "Pixel 3" but "Pixel" does not.
	 */
	private boolean matchesDevice(String dvcSrc) {
		String dvcThis = Build.MODEL;
		String[] dvcArray = dvcSrc.split(";");
		boolean isEither = false;
		int i = 0;

		while(i < dvcArray.length) {
			String dvc = dvcArray[i];
			if(dvcThis.contains("SM-")) {
					if(dvcThis.contains(dvc)) {
						isEither = true;
						break;
					}

				++i;
			} else {
				if(dvcThis.equalsIgnoreCase(dvc)) {
					isEither = true;
					break;
				}

				++i;
			}
		}

    return isEither;
    }

  /**
   * Copies one 26-column row into settings and the typed fields, returning false for a null or
   * wrong-sized row. A non-numeric value throws NumberFormatException out of here, with ready and
   * the fields set before it already changed.
   */
  private boolean applyRow(List<String> rowForApply) {
    if (rowForApply == null || rowForApply.size() != defaultColumnNames().size()) {
      return false;
    }

    this.configId = Integer.parseInt(rowForApply.get(0));
    this.rowId = this.configId;
    this.settings[0] = this.configId;
    this.ready = true;
    // Index 21 is fixed at 1 whatever the fullscreen column holds.
    this.settings[21] = 1.0F;
    this.screenWidth = Integer.parseInt(rowForApply.get(18).trim());
    this.screenHeight = Integer.parseInt(rowForApply.get(19).trim());
    this.settings[18] = this.screenWidth;
    this.settings[19] = this.screenHeight;
    this.settings[4] = Float.parseFloat(rowForApply.get(4));
    this.settings[5] = Float.parseFloat(rowForApply.get(5));
    this.settings[6] = Float.parseFloat(rowForApply.get(6));
    this.settings[7] = Float.parseFloat(rowForApply.get(7));
    this.settings[8] = Float.parseFloat(rowForApply.get(8));
    this.settings[10] = Float.parseFloat(rowForApply.get(10));
    this.settings[11] = Float.parseFloat(rowForApply.get(11));
    this.settings[20] = Float.parseFloat(rowForApply.get(20));
    // ratio is a quarter of far plus close, scaled down when multiplier*360 is below the smaller
    // screen side: far 0.4, close 0.4 and multiplier 1.5 on 1920x1080 give 0.2 * 540/1080 = 0.1.
    float smallerDimension = Math.min(this.screenWidth, this.screenHeight);
    float degrees = this.settings[20] * 360.0F;
    this.ratio = (this.settings[10] + this.settings[11]) / 4.0F;
    if (degrees < smallerDimension) {
      float visibleRatio = degrees / smallerDimension;
      this.ratio *= visibleRatio;
    }

    this.settings[12] = Float.parseFloat(rowForApply.get(12));
    this.settings[13] = Float.parseFloat(rowForApply.get(13));
    this.settings[14] = Float.parseFloat(rowForApply.get(14));
    this.settings[15] = Float.parseFloat(rowForApply.get(15));
    this.settings[16] = Float.parseFloat(rowForApply.get(16));
    this.settings[17] = Float.parseFloat(rowForApply.get(17));
    this.settings[22] = Float.parseFloat(rowForApply.get(22));
    // A positive adjustment turns correction on; a magnitude above 1 of either sign marks the row
    // wide.
    this.hasCorrection = this.settings[22] > 0.0F;
    this.wide = Math.abs(this.settings[22]) > 1.0F;
    // camera_mode containing "preview" gives 1, anything else gives 3.
    this.previewMode = rowForApply.get(23).contains("preview") ? 1 : 3;
    this.settings[23] = this.previewMode;
    // viphoto is tested first, so a value containing both words gives 1.
    this.scanMode = rowForApply.get(24).contains("viphoto") ? 1 : (rowForApply.get(24).contains("brandmarkbarcode") ? 3 : 0);
    this.settings[24] = this.scanMode;
    this.settings[25] = Integer.parseInt(rowForApply.get(25));

    //Split set for width and height
    String[] dimensions = rowForApply.get(9).split("x");
    //If device dimensions are available
    if (dimensions.length == 2) {
      this.width = Integer.parseInt(dimensions[0]);
      this.height = Integer.parseInt(dimensions[1]);
    }
    else if (dimensions.length == 1) {
      // Only this branch updates zoom and settings[9]; a WxH pair leaves both at their earlier
      // values.
      this.zoom = Float.parseFloat(rowForApply.get(9));
      this.settings[9] = this.zoom;
    }
    else {
      // Reached for zero or more than two parts, after every other field has already been applied.
      return false;
    }

    return true;
  }

	/**
	 * Turns each collected row into [width, height, aspect width, aspect height, preview mode,
	 * _id]. Rows whose column 9 is not a WxH pair, or that fail to parse, give fewer than six
	 * numbers and are left out. The return value tells whether any row survived, and loadBestMatch
	 * ignores it.
	 */
	private boolean buildParsedRows() {
		if(this.configurations != null && !this.configurations.isEmpty()) {
			this.parsedRows = new ArrayList();
			int androidVer = Build.VERSION.SDK_INT;
			Iterator row = this.configurations.iterator();

			while(row.hasNext()) {
				List<String> vals = (List)row.next();
				List<Integer> entry = new ArrayList();
				boolean isTuple = false;

				try {
					entry.add(Integer.parseInt(vals.get(18)));
					entry.add(Integer.parseInt(vals.get(19)));
					String[] aspectSplit = vals.get(9).split("x");
					// zzdefault rows whose device list includes the running SDK level move to the
					// front, and the exact match, collected last, before them; a non-numeric level
					// drops the row.
					if(vals.get(2).contains("zzdefault")) {
						String[] versionSplit = vals.get(1).split(";");

						for(String versionString : versionSplit) {
							if(androidVer == Integer.parseInt(versionString)) {
								isTuple = true;
								break;
							}
						}
					}

					if(aspectSplit.length == 2) {
						entry.add(Integer.parseInt(aspectSplit[0]));
						entry.add(Integer.parseInt(aspectSplit[1]));
					}

					entry.add(vals.get(23).contains("preview")?1:3);
					entry.add(Integer.parseInt(vals.get(0)));
				} catch (Exception ignored) {
				}

				if(entry.size() == 6) {
					try {
						if(isTuple || (this.exactMatch && !row.hasNext())) {
							this.parsedRows.add(0, entry);
						} else {
							this.parsedRows.add(entry);
						}
					} catch (Exception ignored) {
					}
				}
			}

			return !this.parsedRows.isEmpty();
		} else {
			return false;
		}
	}

	/**
	 * True only when a row has been applied and the caller passes true.
	 */
	public boolean isActive(boolean toActivate) {
		return this.ready && toActivate;
	}

	/**
	 * Returns the live array, so writes by a caller change this object's settings.
	 */
	public float[] getSettings() {
		return this.settings;
	}

	public List<List<Integer>> getParsedRows() {
		return this.parsedRows;
	}

	public int getConfigId() {
		return this.configId;
	}

	public String getAlias() {
		return this.alias;
	}

	public float getRatio() {
		return this.ratio;
	}

	public int getScanMode() {
		return this.scanMode;
	}

	public float getZoom() {
		return this.zoom;
	}

	public boolean isLoaded() {
		return this.loaded;
	}

	/**
	 * Stores the first non-empty entry of "configurations" whose device list matches this device,
	 * then reloads, returning true unless the database call gave -1. Each column other than _id
	 * must be a key of the entry, or getString throws and false comes back with nothing written;
	 * no matching entry also gives false.
	 */
	public boolean updateFromJson(String jsonSource) {
		try {
			JSONObject root = new JSONObject(jsonSource);
			JSONArray configuration = root.getJSONArray("configurations");

			for(int i = 0; i < configuration.length(); ++i) {
				JSONObject joi = configuration.getJSONObject(i);
				if(joi.length() > 0 && this.matchesDevice(joi.getString("device"))) {
					List<String> resultColumns = defaultColumnNames();
					ContentValues values = new ContentValues();
					values.put(resultColumns.get(0), Long.valueOf(this.rowId));

					for(int column = 1; column < columnCount; ++column) {
						String key = resultColumns.get(column);
						values.put(key, joi.getString(key));
					}

					int result;
					// With an exact match the applied row is overwritten in place; otherwise the
					// entry becomes a new row.
					if(this.exactMatch) {
						result = this.database.updateById("configuration", this.rowId, values);
					} else {
						// A new row takes the next free _id, which loading reaches.
						values.remove(resultColumns.get(0));
						result = (int)this.database.insertRow("configuration", values);
						this.rowId = result;
					}

					// Reloading rebuilds configurations and reapplies the best row, so the written
					// values take effect here.
					this.loaded = this.loadBestMatch();
					return result != -1;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Applies another collected row by its _id; the ids of table rows that loadBestMatch did not
	 * collect, such as rows for other devices, give false.
	 */
	public boolean selectConfig(int designatedRow) {
    List<String> fieldSet = this.findRow(designatedRow);
    return this.applyRow(fieldSet);
	}

	public boolean isWide()
	{
    return this.wide;
	}
}
