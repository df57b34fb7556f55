/*
 * Manages an SQLite database that ships as an app asset, is copied into the app's database
 * directory, and is then read and written through generic query and update helpers. The
 * constructor compares the version and date kept in the "information" SharedPreferences with the
 * values it was given and with date.txt. On first install it copies a fresh file. When the version
 * differs or the asset date is newer, it first saves the user, device and scans rows into
 * per-table SharedPreferences, then deletes and recopies the file, then reinserts those rows. When
 * the encrypted flag is set, asset bytes for both the file and date.txt go through
 * ByteTransform.decipher. Every public helper opens the database through the helper, runs one
 * statement and closes the database before returning, so no connection is held between calls.
 */
package app.brandmark;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.data.ProductRecord;
import app.data.ScanRecord;

/**
 * onCreate and onUpgrade do nothing, so the schema and contents come only from the copied asset
 * file and from rows restored after a rebuild.
 */
public class BrandmarkDatabase extends SQLiteOpenHelper {

    private final Context context;
    /**
     * Holds the date string last taken from date.txt during initializeVersion, or an empty string
     * after a preference type error.
     */
    private String date;
    /**
     * Field initialisers run before the constructor body, so this is still false while
     * initializeVersion runs. As a result, the first ensureDatabaseCopied call in that run always
     * copies.
     */
    private boolean restored=false;
    /**
     * Chooses whether asset bytes are passed through ByteTransform.decipher before use.
     */
    private boolean encrypted;

    private final String marker="a";

    public BrandmarkDatabase(Context context, boolean decipherIt, int dbVersion) {

        super(context, "brandmarkbackendlib.db", null, dbVersion);
        this.context=context;
        encrypted = decipherIt;
        // This overwrites any true value that copyDatabaseFromAssets set during initializeVersion.
        // It leaves restored true only when the stored version matches dbVersion by the end of
        // that call.
        restored=initializeVersion(dbVersion);

    }
    /**
     * Reads date.txt with a single read into a buffer sized by available(). Any exception is
     * logged and yields "", and a read of zero or fewer bytes also leaves "".
     */
    private String readDateFromAssets()
    {
        String date="";
        try {
            InputStream d = context.getAssets().open("date.txt");
            byte[] ds = new byte[d.available()];
            int l= d.read(ds);
            if (l>0) {
                // Only the l bytes actually read are deciphered, but the String below is built
                // from the whole buffer using the platform default charset.
                if (encrypted) ByteTransform.decipher(ds, l, 5, 10);
                date = new String(ds);
            }
            d.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return date;
    }

    /**
     * Returns true only when the asset date parses and the stored date is either missing,
     * unparseable or strictly earlier. Equal timestamps give false, so the same asset does not
     * trigger a rebuild on every launch.
     */
    private boolean isUpdateNeeded(String possibleDate)
    {
        boolean updateNeeded=false;
        Date possibleDateDate = parseDate(possibleDate);
        // An unparseable or empty asset date, such as the "" from a missing date.txt, never
        // triggers a rebuild.
        if (possibleDateDate==null) return false;
        Date oldDateDate = parseDate(getStoredDate());
        if (oldDateDate==null)
        {
            updateNeeded=true;
        }
        else
        {
            try
            {
                updateNeeded = oldDateDate.before(possibleDateDate);
            }
            catch (NullPointerException e)
            {
                return false;
            }
        }
        return updateNeeded;
    }
    /**
     * Runs only when the database file opens read-only. It restores user, device and scans in that
     * order, and any exception becomes an Error that aborts construction.
     */
    private void restoreBackup()
    {
        if (checkDatabase("brandmarkbackendlib.db", false)) {
            try {
                restoreTable("user");
                restoreTable("device");
                restoreTable("scans");
            } catch (Exception e) {
                throw new Error("Error restoring database");
            }

        }
    }

    /**
     * Backup keys are a column name followed by a row index counted from 0. The loop stops at the
     * first index whose first-column key is absent. Example: with columns [k, v] and keys k0, v0,
     * k1, v1, two rows are inserted, each holding only v, because column 0 serves only as the
     * presence key and is not inserted.
     */
    private void restoreTable(String tableName)
    {
        if (context==null) return;
        if (tableName==null) return;
        SharedPreferences sharedPrefs = context.getSharedPreferences(tableName,Context.MODE_PRIVATE);
        try {
            // Columns come from the freshly copied table. Columns that exist only in the backup
            // are ignored, and new columns receive "" because that is the default passed to
            // getString.
            String[] columns=getColumnNames(tableName);
            if (columns.length>0) {
                ArrayList<String> columnNames = new ArrayList<String>(Arrays.asList(columns));
                int i=0;
                while (sharedPrefs.contains(columnNames.get(0)+i))
                {
                    ContentValues values = new ContentValues();
                    for (int j = 1; j < columnNames.size(); j++) {
                        values.put(columnNames.get(j), sharedPrefs.getString(columnNames.get(j) + i, ""));
                    }
                    // The index advances only when the insert returns a positive row id. A failed
                    // insert stops the loop instead of retrying the same index forever.
                    if (insertRow(tableName, values) > 0) i++;
                    else break;
                }
                // The preferences are cleared even if only some rows were restored, so a backup is
                // used at most once.
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.clear();
                editor.apply();
            }
        }
        catch(ClassCastException e)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.clear();
            editor.apply();
        }
    }
    
    /**
     * Writes the same "information"/"date" key that isUpdateNeeded compares against. Storing a
     * later date therefore holds off rebuilds until date.txt carries a newer one.
     */
    private void saveDate(String date)
    {
        if (date==null) return;
        if (date.equals("")) return;
        if (context==null) return;
        SharedPreferences sharedPrefs = context.getSharedPreferences("information",Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("date",date);
        editor.apply();
    }

    /**
     * Mirrors restoreBackup: it does nothing when the file cannot be opened, and any failure
     * becomes an Error.
     */
    private void backupData()
    {
        if (checkDatabase("brandmarkbackendlib.db", false)) {
            try {
                backupTable("user");
                backupTable("device");
                backupTable("scans");
            } catch (Exception e) {
                throw new Error("Error backing up database");
            }

        }
    }

    /**
     * The old backup is cleared with a synchronous commit first, so indices left from an earlier,
     * larger backup cannot be read back by restoreTable. Every column, including the first, is
     * then stored under the column name plus the row index.
     */
    private void backupTable(String tableName)
    {
        if (context==null) return;
        if (tableName==null) return;
        SharedPreferences sharedPrefs = context.getSharedPreferences(tableName,Context.MODE_PRIVATE);
        try {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.clear();
            editor.commit();
            String[] columns=getColumnNames(tableName);
            if (columns.length>0) {
                ArrayList<String> columnNames = new ArrayList<String>(Arrays.asList(columns));
                List<List<String>> allRows = getAllRows(tableName, columnNames);
                for (int i = 0; i < allRows.size(); i++) {
                    List<String> row = allRows.get(i);
                    // getAllRows adds one value per requested field, so with the full column list
                    // every row passes this check.
                    if (row.size() == columnNames.size()) {
                        for (int j = 0; j < row.size(); j++) {
                            String data = row.get(j);
                            editor.putString(columnNames.get(j) + i, data);
                        }
                        // apply is called after each row on the same editor, so later rows build
                        // on the changes already applied.
                        editor.apply();
                    }
                }
            }
        }
        catch(ClassCastException e)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.clear();
            editor.apply();
        }
    }

    /**
     * Returns true only when the file opens read-only, and closes it at once. With force set, an
     * unopenable file is replaced by an empty database, but the method still returns false, so
     * callers treat the file as absent.
     */
    private boolean checkDatabase( String checkDBName, boolean force) {
        SQLiteDatabase checkDB;
        try {
            checkDB = SQLiteDatabase.openDatabase(context.getDatabasePath(checkDBName).getPath(), null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
            //database can't be opened; optionally create an empty one
            if (force) {
                String dbPath = context.getDatabasePath(checkDBName).getPath();
                try {
                    SQLiteDatabase.openOrCreateDatabase(dbPath, null).close();
                } catch (SQLiteException e2) {
                    // This fallback creates the file through the helper. Because onCreate is
                    // empty, the result is an empty database.
                    this.getReadableDatabase();
                }
            }
            return false;
        }
        if (checkDB != null) {
            checkDB.close();
            return true;
        }
        return false;
    }

    /**
     * Picks one of three paths: first install, version change or same version with a possibly
     * newer asset date. It returns whether the version read back equals currentVersion. Example:
     * stored 3 and current 4 runs the rebuild and stores 4, but returns false because
     * installedVersion still holds 3.
     */
    private boolean initializeVersion(int currentVersion)
    {
        int installedVersion = -1;
        if (context==null) return false;
        SharedPreferences sharedPrefs = context.getSharedPreferences("information",Context.MODE_PRIVATE);
        if (!sharedPrefs.contains("installed"))
        {
            //no version is installed
            this.deleteDatabaseFile("brandmarkbackendlib.db");
            ensureDatabaseCopied("brandmarkbackendlib.db");
            date=readDateFromAssets();
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt("installed",currentVersion);
            editor.putString("date",date);
            editor.apply();
            // apply updates the in-memory preferences immediately, so this reads back
            // currentVersion and the first-install path returns true.
            installedVersion=sharedPrefs.getInt("installed",-1);
        }
        else
        {
            try
            {
                installedVersion=sharedPrefs.getInt("installed",-1);
                if (installedVersion != currentVersion)
                {
                    //old or new version is installed
                    backupData();
                    this.deleteDatabaseFile("brandmarkbackendlib.db");
                    ensureDatabaseCopied("brandmarkbackendlib.db");
                    restoreBackup();
                    date=readDateFromAssets();
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putInt("installed",currentVersion);
                    editor.putString("date",date);
                    editor.apply();
                }
                else
                {
                    String possibleDate = readDateFromAssets();
                    if (isUpdateNeeded(possibleDate)) {
                        backupData();
                        this.deleteDatabaseFile("brandmarkbackendlib.db");
                        ensureDatabaseCopied("brandmarkbackendlib.db");
                        restoreBackup();
                        date = possibleDate;
                        SharedPreferences.Editor editor = sharedPrefs.edit();
                        editor.putString("date", date);
                        editor.apply();
                    }
                }
            }
            catch (ClassCastException e)
            {
                // A stored value of the wrong type makes the method drop both keys, so the next
                // construction takes the first-install path.
                installedVersion=-1;
                date="";
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.remove("installed");
                editor.remove("date");
                editor.apply();
            }
        }
        return installedVersion == currentVersion;
    }

    /**
     * Streams the asset in 1024-byte chunks and deciphers each chunk's l bytes before writing. An
     * existing file at the path is overwritten. On success it sets restored.
     */
    private void copyDatabaseFromAssets() throws IOException {
        InputStream databaseInput = context.getAssets().open("brandmarkbackendlib.db");
        String dbPath = context.getDatabasePath("brandmarkbackendlib.db").getPath();
        OutputStream databaseOutput = new FileOutputStream(dbPath);
        byte[] buffer = new byte[1024];
        int l;
        while ((l = databaseInput.read(buffer)) > 0) {
            if (encrypted) ByteTransform.decipher(buffer,l,5,10);
            databaseOutput.write(buffer, 0, l);
        }
        databaseOutput.flush();
        databaseOutput.close();
        databaseInput.close();
        restored=true;
    }

    /**
     * Copies when the file cannot be opened or restored is still false. An IOException becomes an
     * Error.
     */
    private void ensureDatabaseCopied( String dbName) {
        if (!checkDatabase(dbName, true) || !restored) {
            try {
                copyDatabaseFromAssets();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Locale.US keeps parsing of the fixed pattern independent of the device locale. It returns
     * null for null input or a ParseException, and DateFormat.parse does not require the whole
     * text to be consumed.
     */
    private Date parseDate(String date) {
        if (date==null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US);
        Date d = null;
        try {
            d = sdf.parse(date);
        } catch (ParseException e) {
            return null;
        }
        return d;
    }

    /**
     * Deletes only a file that opens read-only. SQLiteDatabase.deleteDatabase also removes the
     * journal and WAL companion files.
     */
    private void deleteDatabaseFile(String dbName)
    {
        if (checkDatabase(dbName, false)) {
            try {
                SQLiteDatabase.deleteDatabase(context.getDatabasePath(dbName).getAbsoluteFile());
            } catch (Exception e) {
                throw new Error("Error deleting database");
            }

        }
    }

    /**
     * Returns null when there is no context, when the key is missing or when the key holds a
     * non-string value. Callers such as isUpdateNeeded treat null as having no stored date.
     */
    private String getStoredDate()
    {
        String date=null;
        if (context==null) return null;
        SharedPreferences sharedPrefs = context.getSharedPreferences("information",Context.MODE_PRIVATE);
        if (sharedPrefs.contains("date"))
        {
            try
            {
                date=sharedPrefs.getString("date","");
            }
            catch (ClassCastException e)
            {
                e.printStackTrace();
                date=null;
            }
        }
        return date;
    }

    /**
     * tableName, field and where are inserted into the SQL text verbatim, so where must be a
     * complete condition with its own quoting. field must be a plain column name so getColumnIndex
     * can find it. It returns that column from the first matching row, or null when nothing
     * matches.
     */
    public synchronized String getValue(String tableName, String field, String where, int recNumber)
    {
        String selectQuery = "SELECT  "+ field +" FROM " + tableName +" WHERE " + where;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        String data=null;
        if (cursor.moveToNext())
        {
            data=cursor.getString(cursor.getColumnIndex(field));
        }
        if (db.isOpen()) db.close();
        cursor.close();
        return data;
    }

    /**
     * Only the first match is read. The value is bound as a parameter, and the result follows the
     * order of fields. It returns an empty list when nothing matches.
     */
    public synchronized List<String> getRowValues(String tableName, List<String>fields, String field, String value)
    {
        List<String> data=new ArrayList<>();
        String selectQuery = "SELECT  * FROM "+ tableName +" WHERE " + field +" = ?";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{value});
        if (cursor.moveToFirst())
        {
            for (int i=0;i<fields.size();i++)
            {
                data.add(cursor.getString(cursor.getColumnIndex(fields.get(i))));
            }
        }
        if (db.isOpen()) db.close();
        cursor.close();
        return data;
    }

    /**
     * Collects the named column from every row in cursor order.
     */
    public synchronized List<String> getColumnValues(String tableName, String column)
    {
        List<String> data=new ArrayList<>();
        String selectQuery = "SELECT  " + column + " FROM "+ tableName;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext())
        {
            data.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        if (db.isOpen()) db.close();
        cursor.close();
        return data;
    }

    /**
     * Returns one inner list per row, in the order of fields. backupTable passes every column
     * name, so each inner list lines up with getColumnNames.
     */
    public synchronized List<List<String>> getAllRows(String tableName, List<String> fields)
    {
        List<List<String>>data=new ArrayList<>();
        String selectQuery = "SELECT  * FROM "+ tableName;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst())
        {
            do {
                List<String> row=new ArrayList<>();
                for (int i=0;i<fields.size();i++)
                {
                    row.add(cursor.getString(cursor.getColumnIndex(fields.get(i))));
                }
                data.add(row);
            }while(cursor.moveToNext());
        }
        if (db.isOpen()) db.close();
        cursor.close();
        return data;
    }

    /**
     * Works like getColumnValues, but adds the caller's raw WHERE condition to the query.
     */
    public synchronized List<String> getColumnValuesWhere(String tableName, String column, String where, int options)
    {
        List<String> data=new ArrayList<>();
        String selectQuery = "SELECT  " + column + " FROM "+ tableName + " WHERE " + where;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext())
        {
            data.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        if (db.isOpen()) db.close();
        cursor.close();
        return data;
    }

    public void setDate(String date)
    {
        saveDate(date);
    }

    /**
     * Matches on the _id column with the id bound as text. It returns the number of rows changed.
     */
    public synchronized int updateById(String tableName, long id, ContentValues values)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        int result=db.update(tableName, values, "_id = ?", new String[]{String.valueOf(id)});
        if (db.isOpen()) db.close();
        return result;
    }

    public synchronized int updateByStringId(String tableName, String id, ContentValues values)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        int result=db.update(tableName, values, "_id = ?", new String[]{id});
        if (db.isOpen()) db.close();
        return result;
    }

    /**
     * Looks the name up in sqlite_master as a bound parameter, and counts only entries of type
     * table.
     */
    public synchronized boolean tableExists(String tableName)
    {
        String selectQuery = "SELECT name FROM sqlite_master WHERE type='table' AND name=?";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{tableName});
        int count=cursor.getCount();
        if (db.isOpen()) db.close();
        cursor.close();
        return count>0;
    }

    public synchronized void vacuum()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("VACUUM");
        if (db.isOpen()) db.close();
    }

    /**
     * A failing statement returns normally, so callers get no sign that it failed.
     */
    public synchronized void execute(String statement)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.execSQL(statement);
        }
        catch(SQLiteException e)
        {
            //do nothing
        }
        if (db.isOpen()) db.close();
    }

    /**
     * SQLiteDatabase.insert returns the new row id, or -1 on failure. restoreTable relies on this
     * to stop.
     */
    public synchronized long insertRow(String tableName, ContentValues values)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        long result = db.insert(tableName, null, values);
        if (db.isOpen()) db.close();
        return result;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {}

    /**
     * Deletes by _id and returns the number of rows removed.
     */
    public synchronized int deleteById(String tableName, long id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        int result = db.delete(tableName, "_id = ?", new String[]{String.valueOf(id)});
        if (db.isOpen()) db.close();
        return result;
    }

    /**
     * Deletes every row, then runs VACUUM so the file shrinks.
     */
    public synchronized void clearTable(String tableName)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from "+ tableName);
        db.execSQL("VACUUM");
        if (db.isOpen()) db.close();
    }

    /**
     * where is a column name compared for equality. Example: deleteWhere(t, "c", v) runs DELETE
     * FROM t WHERE c = ? with v bound. It returns the number of rows removed before running
     * VACUUM.
     */
    public synchronized int deleteWhere(String tableName, String where, String value)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        int result=db.delete(tableName,where+" = ?",new String[]{value});
        db.execSQL("VACUUM");
        if (db.isOpen()) db.close();
        return result;
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    /**
     * Forwarding to the empty onUpgrade stops the framework's default onDowngrade from throwing
     * when dbVersion is lowered.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        onUpgrade(db,oldVersion,newVersion);
    }

    /**
     * SELECT * is used only for its cursor's column names, which are available even when the table
     * has no rows, in table order.
     */
    public synchronized String[] getColumnNames( String tableName) {

        String selectQuery = "SELECT  * FROM " + tableName;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        String[] names=cursor.getColumnNames();
        if (db.isOpen()) db.close();
        cursor.close();
        return names;
    }

    public String getDate()
    {
        return getStoredDate();
    }

    /**
     * Each row becomes its values joined with ";", including a trailing one. Example: fields [a,
     * b] with values x and y give "x;y;", and a NULL value is appended as "null".
     */
    public synchronized List<String> getJoinedRows( String tableName, List<String> fields, String where)
    {
        List<String> data = new ArrayList<>();
        String selectQuery = "SELECT * FROM "+ tableName +" WHERE " + where;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst())
        {
            do {
                StringBuilder datarec=new StringBuilder();
                for (String field:fields)
                {
                    datarec.append(cursor.getString(cursor.getColumnIndex(field)));
                    datarec.append(";");
                }
                data.add(datarec.toString());
            }while (cursor.moveToNext());
        }
        if (db.isOpen()) db.close();
        cursor.close();
        return data;
    }

    /**
     * Fields absent from the result are skipped by the index check. It returns null when no row
     * matches, otherwise a ProductRecord built from the first match.
     */
    public synchronized ProductRecord findRow( String tableName, List<String> fields, String field, String value)
    {
        ProductRecord data = null;
        String selectQuery = "SELECT  * FROM "+ tableName +" WHERE " + field +" = ?";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{value});
        if (cursor.moveToFirst())
        {
            data=new ProductRecord();
            for (String f:fields)
            {
                int index=cursor.getColumnIndex(f);
                if (index>=0) data.putValue(f,cursor.getString(index));
            }
        }
        if (db.isOpen()) db.close();
        cursor.close();
        return data;
    }

    /**
     * whereClause is appended right after the table name with no space. Callers must start it with
     * a space, as in " WHERE x=1", or pass "" to get every id.
     */
    public synchronized List<Integer> getIds(String tableName, String whereClause)
    {
        List<Integer> ids=new ArrayList<>();
        String selectQuery = "SELECT _id FROM "+ tableName + whereClause;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        while (cursor.moveToNext())
        {
            ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
        }
        if (db.isOpen()) db.close();
        cursor.close();
        return ids;
    }
    /**
     * Same lookup as findRow, but fills a ScanRecord from the first matching row and returns null
     * when nothing matches.
     */
    public synchronized ScanRecord findRecord(String tableName, List<String> fields, String field, String value)
    {
        ScanRecord data = null;
        String selectQuery = "SELECT  * FROM "+ tableName +" WHERE " + field +" = ?";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{value});
        if (cursor.moveToFirst())
        {
            data=new ScanRecord();
            for (String f:fields)
            {
                int index=cursor.getColumnIndex(f);
                if (index>=0)data.setValue(f,cursor.getString(index));
            }
        }
        if (db.isOpen()) db.close();
        cursor.close();
        return data;
    }

    /**
     * Unlike findRecord, there is no index check, so every entry in fields must be a column of the
     * table.
     */
    public synchronized List<ScanRecord> getAllRecords(String tableName, List<String> fields)
    {
        List<ScanRecord>data=new ArrayList<>();
        String selectQuery = "SELECT * FROM "+ tableName;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst())
        {
            do {
                ScanRecord record=new ScanRecord();
                for (String field:fields)
                {
                    record.setValue(field,cursor.getString(cursor.getColumnIndex(field)));
                }
                data.add(record);
            }while(cursor.moveToNext());
        }
        if (db.isOpen()) db.close();
        cursor.close();
        return data;
    }

    /**
     * Returns a ScanRecord for every row whose field equals the bound value, or an empty list when
     * none match.
     */
    public synchronized List<ScanRecord>queryRecords( String tableName, List<String> fields, String field, String value)
    {
        List<ScanRecord>data=new ArrayList<>();
        String selectQuery = "SELECT  * FROM "+ tableName +" WHERE " + field +" = ?";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, new String[]{value});
        if (cursor.moveToFirst())
        {
            do {
                ScanRecord record=new ScanRecord();
                for (String f:fields)
                {
                    record.setValue(f,cursor.getString(cursor.getColumnIndex(f)));
                }
                data.add(record);
            }while(cursor.moveToNext());
        }
        if (db.isOpen()) db.close();
        cursor.close();
        return data;
    }

    /**
     * Returns null, not an empty list, when fields is null or empty or when tableName is null.
     * Fields [a, b, c] become the column list "a,b,c", and whereClause follows WHERE, so it must
     * not be empty.
     */
    public synchronized List<ScanRecord>selectRecords(String tableName, List<String> fields, String whereClause)
    {
        if (fields==null || fields.isEmpty() || tableName==null) return null;
        List<ScanRecord>data=new ArrayList<>();
        StringBuilder columnList=new StringBuilder();
        for (int i=0;i<fields.size();i++) columnList.append(fields.get(i)).append(i == fields.size() - 1 ? "" : ",");
        String selectQuery = "SELECT  " + columnList + " FROM "+ tableName + " WHERE " + whereClause;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);
        if (cursor.moveToFirst())
        {
            do {
                ScanRecord record=new ScanRecord();
                for (String f:fields)
                {
                    record.setValue(f,cursor.getString(cursor.getColumnIndex(f)));
                }
                data.add(record);
            }while(cursor.moveToNext());
        }
        if (db.isOpen()) db.close();
        cursor.close();
        return data;
    }

    /**
     * Reads only the first row, in the order of fields. A SQLiteException from the query is
     * caught, so the caller gets an empty or partial list, and the database is closed on both
     * paths.
     */
    public synchronized List<String> getRowsSafe( String tableName, List<String> fields)
    {
        List<String> data=new ArrayList<>();
        String selectQuery = "SELECT  * FROM "+ tableName;
        SQLiteDatabase db = getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor.moveToFirst()) {
                for (int i = 0; i < fields.size(); i++) {
                    data.add(cursor.getString(cursor.getColumnIndex(fields.get(i))));
                }
            }
            if (db.isOpen()) db.close();
            cursor.close();
        }
        catch (SQLiteException e){
            if (db.isOpen()) db.close();
        }
        return data;
    }

}
