/*
 * Stores product rows in the "products" table keyed by product_id and keeps an in-memory list of
 * selected product ids. insertProduct replaces any row with the same product_id, while findProduct
 * and containsProduct look rows up by product_id. The column list from getColumnNames decides both
 * which fields insertProduct copies and which ones findProduct reads. getInstance returns one
 * shared instance built with the first database it receives.
 */
package app.data;

import android.content.ContentValues;

import app.brandmark.BrandmarkDatabase;

import java.util.ArrayList;
import java.util.List;

public class ProductCatalog {
    private static ProductCatalog instance = null;
    private final String logTag = "brandmark-PRODUCTS";
    /**
     * Equals the number of entries in getColumnNames. A ProductRecord always contains "_id", so it
     * needs 11 other distinct keys to reach this count.
     */
    private final int expectedFieldCount = 12;
    private BrandmarkDatabase database;
    private List<ProductRecord> products;
    private List<Integer> selectedIds;

    private ProductCatalog(BrandmarkDatabase db) {
        this.database = db;
        this.products = new ArrayList<ProductRecord>();
        this.selectedIds = new ArrayList<Integer>();
        init();
    }

    /**
     * Also used by findProduct to choose which columns to read back, so changing it affects both
     * reads and writes.
     */
    public static List<String> getColumnNames() {
        List<String> columns = new ArrayList<String>();
        columns.add("_id");
        columns.add("application_id");
        columns.add("product_id");
        columns.add(getNameColumn());
        columns.add(getTerritoryColumn());
        columns.add(getLogoColumn());
        columns.add("product_barcode");
        columns.add(getDescriptionColumn());
        columns.add(getManufacturerColumn());
        columns.add("company_id");
        columns.add(getUrlColumn());
        columns.add("serial_number");
        return columns;
    }

    private String getIdColumn(){ return "_id";}

    public static ProductCatalog getInstance(BrandmarkDatabase database) {
        if (instance == null) {
            instance = new ProductCatalog(database);
        }
        return instance;
    }

    public static String getDescriptionColumn(){return "product_description"; }
    public static String getProductIdColumn(){return "product_id"; }
    public static String getLogoColumn(){return "product_logo"; }
    public static String getManufacturerColumn(){return "manufacturers_name"; }
    public static String getNameColumn(){return "product_name"; }
    public static String getTerritoryColumn(){return "product_teritory"; }
    public static String getUrlColumn(){return "product_url"; }

    private void init() {
    }

    /**
     * Returns false for negative ids and for duplicates. For example, adding 7 twice makes the
     * second call return false and leaves the list with one 7.
     */
    public boolean addSelectedId(int product_id) {
        if (product_id < 0) return false;
        if (this.selectedIds == null) {
            this.selectedIds = new ArrayList<Integer>();
        } else {
            for (int id : this.selectedIds) {
                if (id == product_id) return false;
            }
        }
        this.selectedIds.add(product_id);
        return true;
    }

    public boolean insertProduct(ProductRecord product) {
        if (product == null) return false;
        // The count includes the seeded "_id" key, so a record with exactly 12 keys passes even if
        // some of them are not product columns.
        if (product.size() != expectedFieldCount) return false;
        if (this.database == null) return false;
        // Deleting any existing row with the same product_id first makes a repeated insert a
        // replacement rather than a duplicate.
        this.database.deleteWhere("products",getProductIdColumn(),product.getValue(getProductIdColumn()));
        ContentValues rowValues = new ContentValues();
        List<String> fields = ProductCatalog.getColumnNames();
        for (String field : fields) {
            // _id is left out so the database assigns it. Columns missing from the record are
            // written as "" because getValue returns "" for absent keys.
            if(!field.equals(getIdColumn()))
                rowValues.put(field, product.getValue(field));
        }
        return this.database.insertRow("products", rowValues) >= 0;
    }

    public void clearSelection() {
        this.selectedIds.clear();
    }

    public List<String> getSelectedIds() {
        List<String> idsString = new ArrayList<String>();
        for (Integer id: this.selectedIds) {
            String value = String.valueOf(id);
            if (id >= 0) {
                idsString.add(value);
            }
        }
        return idsString;
    }

    public ProductRecord findProduct(String productId) {

        return this.database.findRow("products",ProductCatalog.getColumnNames(),getProductIdColumn(),productId);
    }

    public boolean containsProduct(String productId){
        // The product id is quoted with doubled single quotes. The loop then requires an exact
        // string match on each returned value.
        String whereClause = getProductIdColumn()+"='"+String.valueOf(productId).replace("'", "''")+"'";
        List<String>values = database.getColumnValuesWhere("products", getProductIdColumn(), whereClause, 0);
        for (String value: values){
            if(value.equals(productId)) return true;
        }
        return false;
    }
}
