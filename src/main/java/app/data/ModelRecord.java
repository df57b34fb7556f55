/*
 * Plain holder for one parsed model entry, with every value kept as the string taken from the
 * JSON.
 */
package app.data;

public class ModelRecord {
    public String type;
    public String mode;
    public String row;
    public String block;
    public String model;
}
