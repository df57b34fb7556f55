/*
 * Keeps one last-modified timestamp in a single-row modification_date table and compares incoming
 * timestamps against it. Text in the "yyyy-MM-dd HH:mm:ss" form is parsed only when comparing.
 * isNewerThan remembers the challenger as a pending date, and commitPendingDate later makes it the
 * stored value, replacing the table's row.
 */
package app.data;

import android.content.ContentValues;

import app.brandmark.BrandmarkDatabase;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ModificationDateStore {

	private String pendingDate;
	public final String createTableSql;
	private String lastModified;
	private BrandmarkDatabase database;
	private ArrayList<ModelRecord> records;

	/**
	 * An instance without a database loads nothing, and every save returns false.
	 */
	public ModificationDateStore() {
		createTableSql = "CREATE TABLE IF NOT EXISTS modification_date(_id INTEGER PRIMARY KEY,date TEXT)";
		lastModified = null;
		database = null;
		records = new ArrayList();
	}

	public ModificationDateStore(BrandmarkDatabase database) {
		this.createTableSql = "CREATE TABLE IF NOT EXISTS modification_date(_id INTEGER PRIMARY KEY,date TEXT)";
		if(database != null) {
			this.database = database;
			this.loadLastModified(database);
		} else {
			this.lastModified = null;
			this.database = null;
		}

		this.records = new ArrayList();
	}

	/**
	 * Parses with Locale.US and returns null for null text or text the pattern rejects.
	 */
	private Date parseDate(String text) {
		if(text != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

			try {
				return sdf.parse(text);
			} catch (ParseException ignored) {
			}
		}

		return null;
	}

	/**
	 * Creates the table if needed and reads it; the date is taken only when exactly two strings,
	 * _id and date, come back.
	 */
	private void loadLastModified(BrandmarkDatabase db) {
		if(db != null) {
			db.execute(this.createTableSql);
			List<String> param = new ArrayList();
			param.add("_id");
			param.add("date");
			List<String> values = db.getRowsSafe("modification_date", param);
			if(values.size() == 2) {
				this.lastModified = values.get(1);
			}
		}
	}

	public Date getLastModified() {
		return this.lastModified != null?this.parseDate(this.lastModified):null;
	}

	public String getLastModifiedText() {
		return this.lastModified;
	}

	/**
	 * True when date parses and is later than the stored date, or when no usable date is stored.
	 * An unparsable date gives false and leaves the pending date alone, while a parsable one
	 * becomes pending whatever the result.
	 */
	public boolean isNewerThan(String date) {
		Date dateChallenge = this.parseDate(date);
		if(dateChallenge == null) {
			return false;
		} else {
			this.setPendingDate(date);
			Date modified = this.getLastModified();
			return modified != null?(modified.before(dateChallenge)):true;
		}
	}

	public boolean setLastModified(String date) {
		if(date != null) {
			this.lastModified = date;

			return this.saveToDatabase();
		} else {
			return false;
		}
	}

	public boolean setPendingDate(String date) {
		if(date != null) {
			this.pendingDate = date;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears the table before inserting so this write leaves a single row; false comes back only
	 * when no database is set.
	 */
	public boolean saveToDatabase() {
		if(this.database != null) {
			this.database.execute(this.createTableSql);
			this.database.clearTable("modification_date");
			ContentValues vals = new ContentValues();
			vals.put("date", this.lastModified);
			this.database.insertRow("modification_date", vals);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Makes the date recorded by isNewerThan or setPendingDate the stored one; gives false when
	 * none was recorded or no database is set, and the pending date is kept afterwards.
	 */
	public boolean commitPendingDate() {
		if(this.pendingDate == null) {
			return false;
		} else {
			this.lastModified = this.pendingDate;
			return this.saveToDatabase();
		}
	}
}
