/*
 * Keeps one shared work list of ScanRecord rows read from the "scans" table and hands them out
 * from the front, along with a list of saved points that still lack an address. load fills the
 * work list in one of four modes; nextBundle, nextMap and nextId reload only when loaded is false.
 * Because loaded is shared by all modes, a list loaded by one mode is served to the others until
 * it runs empty or reset() runs. For uploads, nextMap reads the head without removing it, markSent
 * marks that head as sent, and removeFirst moves on.
 */
package app.data;

import android.content.ContentValues;
import android.location.Location;
import android.os.Bundle;

import app.brandmark.BrandmarkDatabase;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ScanStore {
	private final String tag = "brandmark-SCANS";
	private static ScanStore instance;
	private ArrayList<ScanPoint> points;
	private List<ScanRecord> records;
	private String lastBarcode;
	private boolean loaded = false;
	private boolean uploading = false;
	private BrandmarkDatabase database;
	/**
	 * Modes passed to load; any other value makes load return false.
	 */
	private final int modeAll = 0;
	private final int modeUnsent = 1;
	private final int modeImages = 2;
	private final int modeUnknown = 3;
	private long lastId = -1;

	private class ScanPoint {
		private double latitude;
		private double longitude;
		private long id;

		private ScanPoint(double latitude, double longitude, long id) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.id = id;
		}

		public double getLongitude() {
			return longitude;
		}

		public double getLatitude() {
			return latitude;
		}

		public long getId() {
			return id;
		}
	}

	private ScanStore(BrandmarkDatabase db) {
		database = db;
		records = new ArrayList<ScanRecord>();
		points = new ArrayList<ScanPoint>();
		loaded = false;
		lastId = -1;
	}

	public static ScanStore getInstance(BrandmarkDatabase db) {
		if(ScanStore.instance == null) {
			ScanStore.instance = new ScanStore(db);
		}
		return ScanStore.instance;
	}

	private ScanRecord loadRecord(int id) {
		return database.findRecord("scans", ScanRecord.allColumns(), ScanRecord.idColumn(), String.valueOf(id));
	}

	/**
	 * Clears the list and the loaded flag before querying, so an unknown mode leaves an empty
	 * list. Mode 3 reads only the id and barcode of rows with scan_result '316' and barcode_result
	 * 'unknown'. Mode 1 reads all columns of rows whose scan_sent equals ScanRecord.noValue().
	 * Modes 0 and 2 read every row, using the summary or image columns.
	 */
	private boolean load(int mode) {
		if(records == null) {
			records = new ArrayList<ScanRecord>();
		}
		records.clear();
		loaded = false;
		switch (mode) {
			case modeUnknown:
				String whereClause = ScanRecord.scanResult+"='316' AND "
						+ ScanRecord.barcodeResult+"= 'unknown'";
				records = database.selectRecords("scans", ScanRecord.barcodeColumns(), whereClause);
				break;
			case modeUnsent:
				records = database.queryRecords("scans", ScanRecord.allColumns(), ScanRecord.scanSent, ScanRecord.noValue());
				break;
			case modeAll:
				records = database.getAllRecords("scans", ScanRecord.summaryColumns());
				break;
			case modeImages:
				records = database.getAllRecords("scans", ScanRecord.imageColumns());
				break;
			default:
				return false;
		}
		return true;
	}

	/**
	 * A successful insert empties the list, so the next call reloads and sees the new row. A
	 * record without an accepted address is queued as a point so that assignAddress can fill it in
	 * later.
	 */
	public long saveRecord(ScanRecord record) {
		lastId = record.save(database);
		if(lastId > 0) {
			records.clear();
			loaded = false;
			if(!record.isLocated()) {
				points.add(new ScanPoint(
						Double.parseDouble(record.getValue(ScanRecord.latitude)),
						Double.parseDouble(record.getValue(ScanRecord.longitude)),
						(int) record.getId()));
			}
		}
		return lastId;
	}

	public String getLastBarcode() {
		return lastBarcode;
	}

	public Location getLocation() {
		Location location = null;
		if(!points.isEmpty()) {
			location = new Location("database");
			location.setLatitude(points.get(0).getLatitude());
			location.setLongitude(points.get(0).getLongitude());
		}
		return location;
	}

	/**
	 * An empty list resets loaded, so the next call queries again. When the head cannot form a
	 * bundle, null is returned and the head stays in place, so the next call returns null for it
	 * again.
	 */
	public Bundle nextBundle() {
		if(!loaded) loadAll();
		if(records.isEmpty()) {
			loaded = false;
			return null;
		}
		Bundle summary = records.get(0).toBundle();
		if(summary == null) {
			return null;
		}
		records.remove(0);
		return summary;
	}


	public Map<String, String> nextMap() {
		Map<String, String> upload;
		if(!loaded) loadUnsent();
		if(records.isEmpty()) {
			loaded = false;
			return null;
		}
		upload = records.get(0).toUploadMap();
		if(upload != null) uploading = true;
		return upload;
	}

	public Bundle detailBundle(int id) {
		Bundle detail;
		ScanRecord record;
		record = loadRecord(id);
		if(record != null) {
			detail = record.toDetailBundle();
			return detail;
		}
		return null;
	}

	public String getScanDate(long id) {
		String value;
		value = database.getValue("scans", ScanRecord.scanDate, ScanRecord.idColumn()+"='"+id+"'", 0);
		if(value == null) {
			return "";
		}
		return value;
	}

	public String getScanTime(long id) {
		String value;
		value = database.getValue("scans", ScanRecord.scanTime, ScanRecord.idColumn()+"='"+id+"'", 0);
		if(value == null) {
			return "";
		}
		return value;
	}

	/**
	 * Walks the unknown-barcode list, dropping entries whose id is not an integer or whose barcode
	 * is empty or "n/a". It returns the first usable id after removing that entry and recording
	 * its barcode in lastBarcode. For example, with (id "7", barcode "n/a") ahead of (id "9",
	 * barcode "4006381"), 7 is dropped and 9 is returned.
	 */
	public long nextId() {
		long id = -1;
		if(!loaded) loadUnknown();
		if(records.isEmpty()) {
			loaded = false;
			return -1;
		}
		do {
			if(id < 0) {
				if(records.isEmpty()) {
					return -1;
				}
				ScanRecord r = records.get(0);
				try {
					id = Integer.parseInt(r.getValue(ScanRecord.idColumn()));
					lastBarcode = r.getValue(ScanRecord.barcodeNumber);
					if(lastBarcode.equals("") || lastBarcode.equals("n/a")) {
						records.remove(0);
						id = -1;
					}
				} catch (NumberFormatException e) {
					records.remove(0);
					id = -1;
				}
			}
		} while(id < 0);
		records.remove(0);
		return id;
	}

	public void loadUnknown() {
		loaded = load(modeUnknown);
	}

	public void loadPoints() {
		String selection;
		points.clear();
		// Selects rows with an empty address and coordinates other than '0'. Each joined row is
		// split on ';', and only three-part rows of the form "id;latitude;longitude", such as
		// "12;40.1;-3.5", become points.
		selection = ScanRecord.address+" LIKE '' AND "+ScanRecord.latitude+" NOT LIKE '0' AND "+ScanRecord.longitude+" NOT LIKE '0'";
		List<String> rows = database.getJoinedRows("scans", ScanRecord.locationColumns(), selection);
		if(rows != null && !rows.isEmpty()) {
			for (String row : rows) {
				String[] point = row.split(";");
				if(point.length == 3) {
					try {
						points.add(new ScanPoint(Double.parseDouble(point[1]), Double.parseDouble(point[2]), Integer.parseInt(point[0])));
					} catch (NumberFormatException e) {
						// malformed rows are skipped
					}
				}
			}
		}
	}

	public void loadAll() {
		loaded = load(modeAll);
	}

	public void loadUnsent() {
		loaded = load(modeUnsent);
	}

	public void markSent() {
		if(!records.isEmpty()) {
			records.get(0).markSent(database);
		}
		uploading = false;
	}

	public boolean reset() {
		records.clear();
		points.clear();
		uploading = false;
		loaded = false;
		return true;
	}

	/**
	 * Deletes rows whose scan_sent is "YES" and then those that are "NO"; a row holding any other
	 * value stays. Returns the total deleted and clears both lists.
	 */
	public int deleteScans() {
		int sent = database.deleteWhere("scans", ScanRecord.scanSentColumn(), "YES");
		int unsent = database.deleteWhere("scans", ScanRecord.scanSentColumn(), "NO");
		reset();
		return (sent+unsent);
	}

	public void removeFirst() {
		if(!records.isEmpty()) {
			records.remove(0);
		}
	}

	/**
	 * Each pending point within 0.02 degrees of the given position on both axes gets the address
	 * and market written to its row, and is then dropped from the pending list. For a point at
	 * (40.00, -3.70), a fix at (40.01, -3.69) differs by 0.01 on each axis, so it matches. Returns
	 * true even when nothing matched.
	 */
	public boolean assignAddress(double lat, double lon, String addr, String market) {
		ArrayList<ScanPoint> assigned;
		ContentValues values;
		if(addr == null) return false;
		if(points.isEmpty()) return false;
		assigned = new ArrayList<ScanPoint>();
		for (ScanPoint point : points) {
			if (Math.abs(point.getLongitude() - lon) < 0.02) {
				if (Math.abs(point.getLatitude() - lat) < 0.02) {
					if(database != null) {
						values = new ContentValues();
						values.put(ScanRecord.address, addr);
						values.put(ScanRecord.marketId, market);
						database.updateById("scans", point.getId(), values);
						assigned.add(point);
					}
				}
			}
		}
		points.removeAll(assigned);
		return true;
	}

	public void setBarcodeResult(Long id, String result) {
		ContentValues values = new ContentValues();
		values.put(ScanRecord.barcodeResult, result);
		database.updateById("scans", id, values);
	}

	/**
	 * Writes only names listed in ScanRecord.allColumns(); returns true when at least one row
	 * changed.
	 */
	public boolean updateField(Long id, String field, String value) {
		boolean found = false;
		for(String column: ScanRecord.allColumns()) {
			if(column.equals(field)) {
				found = true;
				break;
			}
		}
		if(found) {
			ContentValues values = new ContentValues();
			values.put(field, value);
			int changed = database.updateById("scans", id, values);
			return (changed > 0);
		}
		return false;
	}

	public void setProductId(Long id, String value) {
		ContentValues values = new ContentValues();
		values.put(ScanRecord.productId, value);
		database.updateById("scans", id, values);
	}

	/**
	 * Needs a positive "id" in the bundle. report_sent becomes "true" or "false", and the business
	 * name is read from the "bussiness" key.
	 */
	public void markReported(Bundle summary, boolean reported) {
		if(summary == null) return;
		long dbId = summary.getLong("id", 0);
		if(dbId <= 0) return;
		if(database != null) {
			ContentValues values = new ContentValues();
			values.put(ScanRecord.reportSent, String.valueOf(reported));
			values.put(ScanRecord.reportBusiness, summary.getString("bussiness", ""));
			values.put(ScanRecord.reportAddress, summary.getString("address", ""));
			database.updateById("scans", dbId, values);
		}
	}

}
