/*
 * Keeps the catalog of solver models. parseModels reads a JSON object holding a "models" array and
 * keeps the entries that pass isValidRecord. When at least one entry passes, it wipes the "models"
 * table, inserts them and refreshes the cached id list. selectModel turns a position in that list
 * into a row id, and loadModel reads that row into currentModel and the type, mode, row and block
 * fields. Segmented rows are rebuilt from model_segments. currentModel is static and shared by
 * every caller.
 */
package app.data;

import android.content.ContentValues;
import android.util.Log;

import app.brandmark.BrandmarkDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModelCatalog {
    private final String TAG = "brandmark-MODELS2";
    /**
     * Matches the seven columns from getModelColumns; loadModel rejects a row with any other
     * count.
     */
    private final int numberDataFields = 7;


    private static ModelCatalog instance = null;
    private BrandmarkDatabase database;
    /**
     * reset sets this to null, so getCurrentModel can return null after a reset until a model
     * loads again.
     */
    private static String currentModel;
    private List<Integer> modelIds;
    private int modelId;
    private String modelType;
    private String modelMode;
    private int row;
    private int block;
    private boolean segmented;
    /**
     * Compared with the row id returned by insertRow to detect a failed insert.
     */
    private int invalidRowId = -1;

    private ModelCatalog(BrandmarkDatabase db) {
        this.database = db;
        ModelCatalog.currentModel = "";
        this.modelIds = db.getIds("models", "");
    }

    /**
     * Returns null for entries that fail validation; parseModels drops those nulls.
     */
    private ModelRecord createRecord(String type, String mode, String row, String block, String model) {
        if (isValidRecord(type, mode, row, block, model)) {
            ModelRecord record = new ModelRecord();
            record.type = type;
            record.mode = mode;
            record.row = row;
            record.block = block;
            record.model = model;
            return record;
        }
        return null;
    }

    /**
     * An entry passes only if its type contains "accuracy", "quality" or "blanks", its mode is
     * "lbp" or "dct" in any case, row and block parse to positive integers, and the model text
     * starts with "solver_type". For example, type "blanks_v2", mode "DCT", row "8", block "16"
     * passes, but the same entry with row "0" fails. A non-numeric row throws
     * NumberFormatException, which parseModels catches and turns into false.
     */
    private boolean isValidRecord(String type, String mode, String row, String block, String model) {
        if ((type.contains("accuracy") || type.contains("quality") || type.contains("blanks"))
                && (mode.equalsIgnoreCase("lbp") || mode.equalsIgnoreCase("dct"))) {
            if (Integer.parseInt(row)<=0 || Integer.parseInt(block)<=0) return false;
            if (!model.startsWith("solver_type")) return false;
            return true;
        } else
            return false;
    }

    private boolean deleteAllModels() {
        this.database.clearTable("models");
        return true;
    }

    /**
     * Ids of 0 or below are rejected before any query runs.
     */
    private boolean loadModel(int model_id) {
        if (model_id <= 0) return false;
        List<String> columnNames = getModelColumns();
        List<String> values = this.database.getRowValues("models", columnNames, columnNames.get(0), String.valueOf(model_id));
        if (values.isEmpty() || values.size() != numberDataFields)
            return false;
        else {
            // A segmented value of "false" means the full text sits in the model column; any other
            // value means it is rebuilt from segments.
            if(values.get(6).equals("false"))
                currentModel = values.get(5);
            else {
                // Segmented models are stored piecewise in model_segments
                currentModel = "";
                StringBuilder builder = new StringBuilder();
                // Segments are keyed by type plus "_" plus the row id, so type "quality" with id 4
                // gives "quality_4". Single quotes are doubled to keep the SQL literal intact.
                String model = values.get(1) + "_" + values.get(0);
                String whereClause = "model='" + model.replace("'", "''") + "'";
                List<String> sids = this.database.getColumnValuesWhere("model_segments", getIdColumn(), whereClause, 0);
                // Segments are joined in the order getColumnValuesWhere returns their ids, and
                // null segments are skipped.
                for (String sid: sids){
                    String segment = loadSegment(sid,model);
                    if(segment != null) builder.append(segment);
                }
                currentModel = builder.toString();
            }
            // With empty text the method returns false, but currentModel has already been replaced
            // while modelId, type, mode, row and block keep the previous model's values.
            if (!currentModel.isEmpty()) {
                this.modelId = Integer.valueOf(values.get(0));
                this.modelType = values.get(1);
                this.modelMode = values.get(2);
                this.row = Integer.valueOf(values.get(3));
                this.block = Integer.valueOf(values.get(4));
                this.segmented = Boolean.valueOf(values.get(6));
                return true;
            } else
                return false;
        }
    }

    private String getIdColumn(){ return "_id";}

    public static ModelCatalog getInstance(BrandmarkDatabase database) {
        if (instance == null) {
            instance = new ModelCatalog(database);
        }
        return instance;
    }

    private List<String> getModelColumns() {
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add("type");
        columns.add("mode");
        columns.add("row");
        columns.add("block");
        columns.add("model");
        columns.add("segmented");
        return columns;
    }

    private String loadSegment(String sid, String model){
        String whereClause = getIdColumn()+ "='" + String.valueOf(sid).replace("'", "''") + "'"+" AND model='" + model.replace("'", "''")+"'";
        return database.getValue("model_segments", "segment", whereClause, 0);
    }

    /**
     * Every inserted row is marked segmented "false", so loadModel reads it back from the model
     * column. Row and block are stored as the original strings.
     */
    private boolean insertRecord(ModelRecord model) {
        ContentValues values = new ContentValues();
        List<String> columnNames = getModelColumns();
        values.put(columnNames.get(1), model.type);
        values.put(columnNames.get(2), model.mode);
        values.put(columnNames.get(3), model.row);
        values.put(columnNames.get(4), model.block);
        values.put(columnNames.get(5), model.model);
        values.put(columnNames.get(6), "false");
        return database.insertRow("models", values) != invalidRowId;
    }

    /**
     * modelIds stays empty until saveModels reloads it, so selectModel returns false in between.
     */
    public boolean reset() {
        this.currentModel = null;
        this.modelIds.clear();
        this.deleteAllModels();
        return true;
    }

    public String getCurrentModel() {
        return currentModel;
    }

    public int getBlock() {
        return block;
    }

    public String getModelMode() {
        return modelMode;
    }

    public int getRow() {
        return row;
    }

    public String getModelType() {
        return modelType;
    }

    /**
     * The argument is a position in modelIds, not a database id.
     */
    public boolean selectModel(int model_index) {
        if (model_index >= this.modelIds.size() || model_index < 0)
            return false;
        int model_id = this.modelIds.get(model_index);
        return loadModel(model_id);
    }

    /**
     * Windows line endings in the model text become "\n", and empty JSON objects are skipped. If
     * no entry is valid, the method returns true and leaves the stored models untouched. Malformed
     * JSON or a missing key returns false.
     */
    public boolean parseModels(String jsonModels) {
        try {
            Log.d(TAG, "parseModels: "+jsonModels);
            JSONArray models = (new JSONObject(jsonModels)).getJSONArray("models");
            ArrayList<ModelRecord> modelsList = new ArrayList<ModelRecord>();

            for (int f = 0; f < models.length(); f++) {
                JSONObject jObject = models.getJSONObject(f);
                if (jObject.length() > 0) {
                    ModelRecord modelRecord = createRecord(jObject.getString("type"),
                            jObject.getString("mode"), jObject.getString("row"),
                            jObject.getString("block"), jObject.getString("model").replaceAll("\r\n", "\n"));
                    if (modelRecord != null) modelsList.add(modelRecord);
                }
            }

            if (!modelsList.isEmpty()) {
                // Existing models are deleted before inserting. If an insert fails partway,
                // saveModels returns false, the table holds only the rows inserted so far, and
                // modelIds stays empty.
                this.reset();
                return saveModels(modelsList);
            } else return true;
        }catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean saveModels(ArrayList<ModelRecord> models) {
        for (ModelRecord record : models) {
            if (!insertRecord(record))
                return false;
        }
        // Ids are re-read only after every insert succeeds, which makes the new rows reachable
        // through selectModel.
        this.modelIds = this.database.getIds("models", "");
        return true;
    }
}
