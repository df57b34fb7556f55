/*
 * Holds one scan as a table of column name to string value and moves it between the "scans" table,
 * display bundles and an upload map. A record is filled through setValue, stampNow and
 * updateLocation, then written with save, which stores the new row id back under "_id". toBundle
 * and toDetailBundle need that id, and markSent and saveLocation use it to update the same row.
 * The static column lists decide which columns each query in ScanStore reads.
 */
package app.data;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;

import app.brandmark.BrandmarkDatabase;
import brandmark.BitmapCodec;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

public class ScanRecord {
	private final String tag = "brandmark-ScanInfo";
	public static String productId = "product_id";
	public static String marketId = "market_id";
	/**
	 * Equals the number of names in allColumns(); save writes a record only when its map holds
	 * exactly this many entries.
	 */
	private final int columnCount = 24;
	public static String scanResult = "scan_result";
	public static String scanDate = "scan_date";
	public static String scanTime = "scan_time";
	public static String scanSent = "scan_sent";
	public static String authDecision1 = "auth_decision1";
	public static String authDecision2 = "auth_decision2";
	public static String authDecision3 = "auth_decision3";
	public static String longitude = "longitude";
	public static String latitude = "latitude";
	public static String address = "address";
	public static String barcodeNumber = "barcode_number";
	public static String barcodeResult = "barcode_result";
	public static String acquiredImage = "acquired_image";
	public static String decodedImage = "decoded_image";
	public static String doculokImage = "doculok_image";
	public static String blendedImage = "blended_image";
	public static String reportSent = "report_sent";
	public static String manufacturingDate = "manufacturing_date";
	public static String expirationDate = "expiration_date";
	public static String reportBusiness = "report_business";
	public static String reportAddress = "report_address";
	/**
	 * Returned by save when nothing was inserted; it is also the insert result that save treats as
	 * failure.
	 */
	private int defaultId = -1;
	private long id;
	/**
	 * Set from applyAddress, so it becomes true only after a location with a non-null Address was
	 * accepted.
	 */
	private boolean located = false;
	/**
	 * Best accuracy accepted so far; updateLocation refuses lower values, so a larger number
	 * counts as better.
	 */
	private int minPrecision = 0;
	private Hashtable<String, String> values;
	private static String quotedNo = "NO";

	/**
	 * The scan_sent value of unsent scans; ScanStore binds it as the match value.
	 */
	public static String noValue () {
		return quotedNo;
	}

	/**
	 * Seeding "_id" with an empty string counts toward columnCount and lets toBundle detect an
	 * unsaved record without a null check.
	 */
	public ScanRecord() {
		values = new Hashtable<String, String>();
		values.put("_id", "");
	}

	static String idColumn() {
		return "_id";
	}

	static String scanSentColumn() {
		return scanSent;
	}

	static List<String> locationColumns() {
		List<String> columns = new ArrayList<String>();
		columns.add(idColumn());
		columns.add(latitude);
		columns.add(longitude);
		return columns;
	}

	static List<String> summaryColumns() {
		List<String> columns = new ArrayList<String>();
		columns.add(idColumn());
		columns.add(scanResult);
		columns.add(scanDate);
		columns.add(scanTime);
		columns.add(longitude);
		columns.add(latitude);
		columns.add(address);
		columns.add(scanSent);
		columns.add(barcodeResult);
		columns.add(manufacturingDate);
		columns.add(expirationDate);
		columns.add(reportSent);
		return columns;
	}

	static List<String> imageColumns() {
		List<String> columns = new ArrayList<String>();
		columns.add(idColumn());
		columns.add(scanResult);
		columns.add(scanDate);
		columns.add(scanTime);
		columns.add(longitude);
		columns.add(latitude);
		columns.add(address);
		columns.add(acquiredImage);
		return columns;
	}

	static List<String> barcodeColumns() {
		List<String> columns = new ArrayList<String>();
		columns.add(idColumn());
		columns.add(barcodeNumber);
		return columns;
	}

	/**
	 * The order matters: save skips the first entry, "_id", and copies the other 23 in this order.
	 */
	static List<String> allColumns() {
		List<String> columns = new ArrayList<String>();
		columns.add(idColumn());
		columns.add(productId);
		columns.add(marketId);
		columns.add(scanResult);
		columns.add(scanDate);
		columns.add(scanTime);
		columns.add(scanSent);
		columns.add(authDecision1);
		columns.add(authDecision2);
		columns.add(authDecision3);
		columns.add(longitude);
		columns.add(latitude);
		columns.add(address);
		columns.add(acquiredImage);
		columns.add(decodedImage);
		columns.add(doculokImage);
		columns.add(barcodeNumber);
		columns.add(barcodeResult);
		columns.add(blendedImage);
		columns.add(reportSent);
		columns.add(reportBusiness);
		columns.add(reportAddress);
		columns.add(manufacturingDate);
		columns.add(expirationDate);
		return columns;
	}

	private boolean applyAddress(Address loc) {
		String countryCode = "US";
		if(loc == null) {
			values.put(address, "");
			values.put(marketId, countryCode);
			return false;
		}
		countryCode = loc.getCountryCode();
		if ((countryCode != null) && (countryCode.length() >= 2)) {
			values.put(marketId, countryCode);
		} else {
			values.put(marketId, "US");
		}
		String addr = loc.getFeatureName();
		if (addr == null || addr.length() <= 5) {
			StringBuilder addressText = new StringBuilder();
			int addressLines = loc.getMaxAddressLineIndex();
			for (int i = 0; i <= addressLines; i++) {
				addressText.append(loc.getAddressLine(i));
				addressText.append(" ");
			}
			addr = addressText.toString();
		}
		values.put(address, addr);
		return true;
	}

	public void setValue(String key, String value) {
		values.put(key, value);
	}

	public long getId() {
		return id;
	}
	
	/**
	 * A missing key reads as an empty string, never null.
	 */
	public String getValue(String key) {
		String s = values.get(key);
		if(s == null) {
			return "";
		}
		return s;
	}
	
	/**
	 * Returns null for a record without an id or a scan result. The result passed on is 315 unless
	 * the stored result differs from 315. In that case a barcode result of "unknown" (which is
	 * also used when none is stored) gives 320, "true" gives 316, and any other value keeps 315.
	 * For example, scan_result "316" with barcode_result "false" gives 315.
	 */
	public Bundle toBundle() {
		Bundle summary = new Bundle();
		// A record that was never saved has no row id yet.
		if(id == -1 || values.get(idColumn()).isEmpty()) {
			return null;
		}
		String result = values.get(scanResult);
		if(result == null) {
			return null;
		}

		String time = values.get(scanTime);
		String date = values.get(scanDate);
		String barcodeResultValue = values.get(barcodeResult);
		String barcodeString = values.get(barcodeNumber);
		String locationName = values.get(address);
		String manufacturing = values.get(manufacturingDate);
		String expiration = values.get(expirationDate);
		String report = values.get(reportSent);

		// Sets the id field from the "_id" value; a non-numeric value throws
		// NumberFormatException.
		id = Long.parseLong(Objects.requireNonNull(values.get(idColumn())));
		summary.putLong("id", id);

		if (barcodeResultValue == null) {
			barcodeResultValue = "unknown";
		}
		int resultValue = 315;
		if (Integer.parseInt(result) != 315) {
			if (barcodeResultValue.equals("unknown")) {
				resultValue = 320;
			} else if (barcodeResultValue.equals("true")) {
				resultValue = 316;
			}
		}

		summary.putInt("result", resultValue);
		summary.putString("time", time);
		summary.putString("date", date);
		summary.putString("address", locationName);
		summary.putString("barcode", barcodeString);
		summary.putString("barcode_result", barcodeResultValue);
		summary.putString("report_sent", report);
		summary.putString("manufacturing_date", manufacturing);
		summary.putString("expiration_date", expiration);
		return summary;
	}

	/**
	 * Unlike toBundle, this returns null when no barcode result is stored. Only a stored result of
	 * exactly 316 can become 320 or 316; any other stored value, 317 included, gives 315.
	 */
	public Bundle toDetailBundle() {
		Bundle detail = new Bundle();
		if(id == -1 || values.get(idColumn()).isEmpty()) {
			return null;
		}
		String result = values.get(scanResult);
		if(result == null) {
			return null;
		}
		String time = values.get(scanTime);
		String date = values.get(scanDate);
		String barcodeResultValue = null;

		String longitudeText = values.get(longitude);
		String latitudeText = values.get(latitude);
		String addressText = values.get(address);
		String barcodeString = values.get(barcodeNumber);

		barcodeResultValue = values.get(barcodeResult);
		if (barcodeResultValue == null) {
			return null;
		}

		String manufacturingDateText = values.get(manufacturingDate);
		String expirationDateText = values.get(expirationDate);
		String report = values.get(reportSent);
		String report_business = values.get(reportBusiness);
		String report_address = values.get(reportAddress);
		String productId_text = values.get(productId);

		id = Long.parseLong(Objects.requireNonNull(values.get(idColumn())));
		detail.putLong("id", id);

		int resultValue = 315;
		if(Integer.parseInt(result) == 316) {
			if (barcodeResultValue.equals("unknown")) {
				resultValue = 320;
			} else if (barcodeResultValue.equals("true")) {
				resultValue = 316;
			}
		}
		detail.putInt("result", resultValue);

		detail.putString("time", time);
		detail.putString("date", date);
		// Coordinates are added as doubles only when they are stored; a non-numeric string throws
		// NumberFormatException.
		if (longitudeText != null) detail.putDouble("longitude", Double.parseDouble(longitudeText));
		if (latitudeText != null) detail.putDouble("latitude", Double.parseDouble(latitudeText));
		detail.putString("address", addressText);
		detail.putString("barcode", barcodeString);
		detail.putString("barcode_result", barcodeResultValue);
		detail.putString("report_sent", report);
		detail.putString("report_business", report_business);
		detail.putString("report_address", report_address);
		detail.putString("product_id", productId_text);
		detail.putString("manufacturing_date", manufacturingDateText);
		detail.putString("expiration_date", expirationDateText);
		return detail;
	}

	/**
	 * Uses the column names as keys but does not always put that column's value under them.
	 * auth_decision1 carries decisions 1 and 2 joined by a newline, auth_decision2 carries
	 * decision 3, and auth_decision3 carries the blended image. Any exception outside the inner
	 * handlers returns the map built so far.
	 */
	public Map<String, String> toUploadMap() {
		Map<String, String> uploads = new HashMap<String, String>();

		String barcodeResultValue = "";
		String resultValue = "";
		try {
			barcodeResultValue = values.get(barcodeResult);
			// "1" is the default upload result, and "0" needs a stored result other than 315
			// together with a barcode result of "true". A non-numeric or missing scan_result, or a
			// missing barcode result, throws inside the inner try and gives "2".
			resultValue = "1";
			try {
				int result = Integer.parseInt(values.get(scanResult));
				if (result != 315 && !barcodeResultValue.equals("unknown") && barcodeResultValue.equals("true")) {
					resultValue = "0";
				}
			} catch (Exception e) {
				// unparsable result or missing barcode result
				resultValue = "2";
			}

			uploads.put(scanResult, resultValue);
			uploads.put(authDecision1, values.get(authDecision1) + "\n" + values.get(authDecision2));
			uploads.put(authDecision2, values.get(authDecision3));
			uploads.put(marketId, values.get(marketId));
			uploads.put(productId, values.get(productId));
			uploads.put(longitude, values.get(longitude));
			uploads.put(latitude, values.get(latitude));
			uploads.put(scanDate, values.get(scanDate));
			uploads.put(scanTime, values.get(scanTime));
			uploads.put(doculokImage, values.get(doculokImage));
			uploads.put(barcodeNumber, values.get(barcodeNumber));

			// Bitmap images
			Bitmap bitmap;
			// Each image is decoded and re-encoded as a full-quality PNG; when that throws, the
			// stored string is sent as it is. The acquired and decoded images get a PNG data URI
			// prefix, but the blended image does not.
			try {
				bitmap = BitmapCodec.decodePixelImage(values.get(blendedImage));
				uploads.put(authDecision3, BitmapCodec.encodeImage(bitmap, Bitmap.CompressFormat.PNG, 100));
			} catch (Exception e) {
				uploads.put(authDecision3, values.get(blendedImage));
			}

			try {
				bitmap = BitmapCodec.decodePixelImage(values.get(acquiredImage));
				uploads.put(acquiredImage, "data:image/png;base64,"
						+ BitmapCodec.encodeImage(bitmap, Bitmap.CompressFormat.PNG, 100));
			} catch (Exception e2) {
				uploads.put(acquiredImage, values.get(acquiredImage));
			}

			try {
				bitmap = BitmapCodec.decodePixelImage(values.get(decodedImage));
				uploads.put(decodedImage, "data:image/png;base64,"
						+ BitmapCodec.encodeImage(bitmap, Bitmap.CompressFormat.PNG, 100));
			} catch (Exception e2) {
				uploads.put(decodedImage, values.get(decodedImage));
			}

			return uploads;

		} catch (Exception e) {
			return uploads;
		}
	}

	/**
	 * Sets scan_sent to "YES" and blanks the three stored images in the row matching this record's
	 * "_id", then vacuums the database whether or not the update matched. Returns true only when
	 * exactly one row changed; a null database gives false.
	 */
	public boolean markSent(BrandmarkDatabase database) {
		if(database != null ) {
			ContentValues values = new ContentValues();
			values.put(scanSent, "YES");
			values.put(blendedImage, "");
			values.put(acquiredImage, "");
			values.put(decodedImage, "");
			// The local ContentValues hides the field of the same name, so the record's own map is
			// reached through ScanRecord.this.
			int updates = database.updateByStringId("scans", ScanRecord.this.values.get("_id"), values);
			database.vacuum();
			if(updates == 1) {
				return true;
			}
		}
		return false;
	}

	public boolean isLocated() {
		return located;
	}

	/**
	 * Both strings are formatted in UTC from the same Date, so the date and time describe one
	 * moment. If formatting throws, both are set to empty strings.
	 */
	public void stampNow() {
		try{
			Date now = new Date();
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			String date = formatter.format(now);
			formatter = new SimpleDateFormat("HH:mm:ss", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
			String time = formatter.format(now);
			values.put(scanDate, date);
			values.put(scanTime, time);
		} catch (Exception e) {
			values.put(scanDate, "");
			values.put(scanTime, "");
		}
	}

	/**
	 * Accepts a fix only when accuracy is at least minPrecision; after one at 2, a call with 1
	 * returns false and changes nothing. A null location returns false, and with accuracy 0 it
	 * also stores coordinates "0", an empty address and market "US". An accepted fix stores
	 * latitude and longitude as strings, sets address and market through applyAddress, and raises
	 * minPrecision to this accuracy.
	 */
	public boolean updateLocation(Location location, Address addr, int accuracy) {
		if(accuracy < minPrecision) {
			return false;
		}
		if(location == null) {
			if(accuracy == 0) {
				values.put(latitude, "0");
				values.put(longitude, "0");
				values.put(address, "");
				values.put(marketId, "US");
			}
			return false;
		} else {
			String lat = String.valueOf(location.getLatitude());
			String lon = String.valueOf(location.getLongitude());
			if(lat.length() != 0 && lon.length() != 0){
				if(!lat.contains("null") && !lon.contains("null")){
					values.put(latitude, lat);
					values.put(longitude, lon);
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
		located = applyAddress(addr);
		minPrecision = accuracy;
		return true;
	}

	/**
	 * Inserts every column except "_id" so that the database assigns the id, which is then kept
	 * both in id and as the "_id" value. Returns -1 when the map does not hold 24 entries or when
	 * the insert reports -1.
	 */
	public long save(BrandmarkDatabase database) {
		if(values.size() == columnCount) {
			ContentValues scan = new ContentValues();
			List<String> columns = allColumns();
			int i = 1;
			try {
				for (; i < values.size(); i++) {
					scan.put(columns.get(i), values.get(columns.get(i)));
				}
			} catch (NullPointerException e) {
				e.printStackTrace();
				return defaultId;
			}
			id = database.insertRow("scans", scan);
			if(id == defaultId) {
				return defaultId;
			}
			values.put(idColumn(), String.valueOf(id));
			return id;
		}
		return defaultId;
	}

	/**
	 * Rewrites only the longitude, latitude and address of the row matching this record's "_id";
	 * returns true when exactly one row changed.
	 */
	public boolean saveLocation(BrandmarkDatabase database) {
		if(database != null) {
			ContentValues values = new ContentValues();
			try {
				values.put(longitude, this.values.get(longitude));
				values.put(latitude, this.values.get(latitude));
				values.put(address, this.values.get(address));
			} catch (NullPointerException e) {
				return false;
			}
			int numAffected = database.updateByStringId("scans", this.values.get(idColumn()), values);
			if(numAffected == 1) return true;
		}
		return false;
	}

}
