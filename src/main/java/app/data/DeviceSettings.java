/*
 * Keeps one in-memory copy of the device settings row, loaded from the "device" table when the
 * first getInstance call builds the instance. Getters return the cached fields. The setters for
 * audio, barcode, language, ads and survey answers change the field and then write that column
 * back to the row identified by rowId. If the stored row does not have one value per expected
 * column, defaults are used and rowId becomes -1, and later updates pass that -1 to updateById.
 */
package app.data;

import android.content.ContentValues;

import app.brandmark.BrandmarkDatabase;

import java.util.ArrayList;
import java.util.List;

public class DeviceSettings {
    /**
     * Created lazily and never replaced, so the database passed to any getInstance call after the
     * first is ignored.
     */
    private static DeviceSettings instance = null;

    private BrandmarkDatabase database;
    /**
     * True only when loadSettings found a row with exactly one value per column in getColumnNames.
     */
    private boolean loaded = false;
    private long rowId;


    private boolean audioEnabled = false;
    private boolean adsEnabled = false;
    private boolean barcodeEnabled = false;
    private boolean backend = false;
    private boolean location = false;
    private boolean analytics = false;
    private String language = "en";
    private int sessionCount = 0;
    /**
     * Positions 0 to 2 are written to survey_answer1 to survey_answer3 by setSurveyAnswers, which
     * only accepts arrays of this length.
     */
    private String[] surveyAnswers = new String[3];
    /**
     * Set by a reset and cleared by real answers, so a second reset in a row returns without
     * touching the database.
     */
    private boolean surveyReseted = false;
    private String debugPath = "";

    /**
     * Fixed at 1; nothing in this class assigns it.
     */
    private int version = 1;
    private int runCount = 0;
    private String basePath = "";
    private String createPath = "";
    private String downloadPath = "";
    private String scanPath = "";
    private String timePath = "";
    private String serializationPath = "";
    private String apiKey = "";
    private String apiSecret = "";
    private String surveyAnswer3 = "";
    private String surveyAnswer1 = "";
    private String surveyAnswer2 = "";
    private String username = "";
    private String password = "";
    private String productPath = "";
    private String infoText = "";

    private DeviceSettings(BrandmarkDatabase db) {
        this.database = db;
        loaded = loadSettings();
    }

    /**
     * The order is a contract: loadSettings reads the returned values by position, so adding or
     * moving a column here needs the same change there. The 23 entries are also the row size
     * loadSettings requires.
     */
    private static List<String> getColumnNames() {
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add("run_count");
        columns.add("audio");
        columns.add("barcode");
        columns.add("language");
        columns.add("ads");
        columns.add("survey_answer1");
        columns.add("survey_answer2");
        columns.add("survey_answer3");
        columns.add("debug_path");
        columns.add("base_path");
        columns.add("create_path");
        columns.add("download_path");
        columns.add("scan_path");
        columns.add("time_path");
        columns.add("serialization_path");
        columns.add("api_key");
        columns.add("backend");
        columns.add("location");
        columns.add("username");
        columns.add("password");
        columns.add("product_path");
        columns.add("info_text");
        return columns;
    }

    public static DeviceSettings getInstance(BrandmarkDatabase database) {
        if (instance == null) {
            instance = new DeviceSettings(database);
        }
        return instance;
    }

    /**
     * Returns true and fills the fields only when getRowsSafe yields exactly 23 values.
     * Integer.parseInt throws NumberFormatException if _id or run_count is not numeric.
     * Boolean.parseBoolean gives true only for "true" in any case, so "1" or "yes" reads as false.
     */
    private boolean loadSettings() {
        int columnNumber = 0;
        List<String> columns = DeviceSettings.getColumnNames();
        List<String> values = database.getRowsSafe("device", columns);

        if (values.size() == columns.size()) {
            this.rowId = Integer.parseInt(values.get(columnNumber++));
            this.runCount = Integer.parseInt(values.get(columnNumber++));
            this.audioEnabled = Boolean.parseBoolean(values.get(columnNumber++));
            this.barcodeEnabled = Boolean.parseBoolean(values.get(columnNumber++));
            this.language = values.get(columnNumber++);
            this.adsEnabled = Boolean.parseBoolean(values.get(columnNumber++));
            this.surveyAnswer1 = values.get(columnNumber++);
            this.surveyAnswer2 = values.get(columnNumber++);
            this.surveyAnswer3 = values.get(columnNumber++);
            this.debugPath = values.get(columnNumber++);
            this.basePath = values.get(columnNumber++);
            this.createPath = values.get(columnNumber++);
            this.downloadPath = values.get(columnNumber++);
            this.scanPath = values.get(columnNumber++);
            this.timePath = values.get(columnNumber++);
            this.serializationPath = values.get(columnNumber++);
            this.apiKey = values.get(columnNumber++);
            // Index 17 is the "backend" column, and it fills analytics; the backend field is not
            // assigned here.
            this.analytics = Boolean.parseBoolean(values.get(columnNumber++));
            this.location = Boolean.parseBoolean(values.get(columnNumber++));
            this.username = values.get(columnNumber++);
            this.password = values.get(columnNumber++);
            this.productPath = values.get(columnNumber++);
            this.infoText = values.get(columnNumber++);
            return true;
        } else {
            // With no matching row, language becomes "na" rather than the field default "en", so
            // isLanguageEnabled is false and getLanguage returns "na".
            this.rowId = -1;
            this.audioEnabled = false;
            this.barcodeEnabled = false;
            this.language = "na";
            this.adsEnabled = false;
            this.sessionCount = 0;
            this.surveyAnswers[0] = "0";
            this.surveyAnswers[1] = "0";
            this.surveyAnswers[2] = "0";
            this.analytics = false;
            this.location = false;
            return false;
        }
    }

    /**
     * Booleans are stored as "true" or "false" strings so that parseBoolean in loadSettings reads
     * them back unchanged.
     */
    public void setAudioEnabled(boolean audio_enabled) {
        this.audioEnabled = audio_enabled;
        ContentValues values = new ContentValues();
        values.put("audio", String.valueOf(this.audioEnabled));
        database.updateById("device", this.rowId, values);
    }

    public void setBarcodeEnabled(boolean barcode_enabled) {
        this.barcodeEnabled = barcode_enabled;
        ContentValues values = new ContentValues();
        values.put("barcode", String.valueOf(this.barcodeEnabled));
        database.updateById("device", this.rowId, values);
    }

    public boolean isAudioEnabled() {
        return this.audioEnabled;
    }

    public String getApiKey() {
        return this.apiKey;
    }

    public int getRunCount() {
        return this.runCount;
    }

    public String getBasePath() {
        return this.basePath;
    }

    public String getCreatePath() {
        return this.createPath;
    }

    public String getSurveyAnswer2() {
        // Re-reads the column from the row with _id '1' whenever the cached value is null, empty
        // or shorter than 3 characters. For example, "0" triggers a database read on every call,
        // while "abc" is returned from the cache.
        if (surveyAnswer2 == null || surveyAnswer2.equals("") || surveyAnswer2.length() < 3)
            surveyAnswer2 = database.getValue("device", "survey_answer2", "_id='1'", 0);
        return surveyAnswer2;
    }

    public String getSurveyAnswer1() {
        if (surveyAnswer1 == null || surveyAnswer1.equals("") || surveyAnswer1.length() < 3)
            surveyAnswer1 = database.getValue("device", "survey_answer1", "_id='1'", 0);
        return surveyAnswer1;
    }

    public String getUsername() {
        return this.username;
    }

    public String getPassword() {
        return this.password;
    }

    public String getProductPath() {
        return this.productPath;
    }

    public String getInfoText() {
        return this.infoText;
    }

    /**
     * True only for exactly "zh", which setLanguage(true) stores; "en", "na" or any other value
     * gives false.
     */
    public boolean isLanguageEnabled() {
        return "zh".equals(this.language);
    }

    public String getDownloadPath() {
        return this.downloadPath;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getSurveyAnswer3() {
        return this.surveyAnswer3;
    }

    public String getReportPath() {
        // A fixed string rather than a stored column; it ends with an empty access_token
        // parameter.
        return "v1/store/report?access_token=";
    }

    public String getSessionCount() {
        // Within this class sessionCount is only ever set to 0, by the fallback branch and by
        // resetSessionCount.
        return String.valueOf(this.sessionCount);
    }

    public String getScanPath() {
        return this.scanPath;
    }

    public String getSerializationPath() {
        return this.serializationPath;
    }

    public String getTimePath() {
        return this.timePath;
    }

    public int getVersion() {
        return this.version;
    }

    public boolean isAdsEnabled() {
        return adsEnabled;
    }

    public boolean isAnalytics() {
        return this.analytics;
    }

    public boolean isLocation() {
        return location;
    }

    public boolean isBarcodeEnabled() {
        return this.barcodeEnabled;
    }

    public void resetSessionCount() { this.sessionCount = 0;}

    /**
     * The flag maps to "zh" when true and "en" when false; no other language can be set through
     * this method.
     */
    public void setLanguage(boolean chinese) {
        this.language = (chinese ? "zh" : "en");
        ContentValues values = new ContentValues();
        values.put("language", this.language);
        database.updateById("device", this.rowId, values);
    }

    public void setAdsEnabled(boolean ads_enabled) {
        this.adsEnabled = ads_enabled;
        ContentValues values = new ContentValues();
        values.put("ads", String.valueOf(this.adsEnabled));
        database.updateById("device", this.rowId, values);
    }

    /**
     * Resetting sets all three answers to "0". A second reset in a row returns immediately without
     * writing. Answers {2,5,1} become "2","5","1" and clear the reset flag. A null array or one
     * whose length is not 3 returns without writing.
     */
    public void setSurveyAnswers(int[] answers, boolean reset) {
        if (reset && surveyReseted) return;
        if (reset) {
            surveyReseted = true;
            for (int i = 0; i < surveyAnswers.length; i++) {
                surveyAnswers[i] = "0";
            }
        } else {
            if (answers == null) return;
            if (answers.length != surveyAnswers.length) return;
            for (int i = 0; i < surveyAnswers.length; i++) {
                surveyAnswers[i] = String.valueOf(answers[i]);
            }
            surveyReseted = false;
        }

        // All three columns are written together, even when only a reset happened.
        ContentValues values = new ContentValues();
        values.put("survey_answer1", surveyAnswers[0]);
        values.put("survey_answer2", surveyAnswers[1]);
        values.put("survey_answer3", surveyAnswers[2]);
        database.updateById("device", this.rowId, values);
    }
}
