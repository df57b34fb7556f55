/*
 * Loads one row of the "template" table through BrandmarkDatabase and turns its four rotation
 * strings into byte arrays, with a width and height for each quarter turn. getInstance keeps one
 * shared instance, and load must succeed before getRotation, getWidth and getHeight give anything
 * but null or 0. The rotation arrays are static fields, so every caller sees the same data.
 */
package app.data;

import app.brandmark.BrandmarkDatabase;

import java.util.ArrayList;
import java.util.List;

public class RotationTemplate {
	private final String tag = "brandmark-TEMPLATE";
	private final int columnCount = 6;
	private static byte[] rotation0Data;
	private static byte[] rotation90Data;
	private static byte[] rotation180Data;
	private static byte[] rotation270Data;
	/**
	 * Holds the text of the four rotation columns only while loadTemplate parses it; each entry is
	 * set back to null afterwards.
	 */
	private static String[] rawData = new String[4];
	private int[] heights = new int[4];
	private int[] widths = new int[4];
	private int[] sizes = new int[4];
	private BrandmarkDatabase db;
	private static RotationTemplate instance;

	private RotationTemplate(BrandmarkDatabase database) {
		db = database;
	}

	/**
	 * Accepts only ids above zero and a row with exactly the six columns of templateColumns(),
	 * whose entries 2 to 5 become rotations 0, 90, 180 and 270. It still returns true when a
	 * rotation string fails to parse, and that rotation is then null.
	 */
	private boolean loadTemplate(int rotationTemplateId) {
		if(rotationTemplateId > 0) {
			List<String> columns = templateColumns();
			List<String> templateData = db.getRowValues("template", columns, columns.get(0),
					String.valueOf(rotationTemplateId));
			if(!templateData.isEmpty() && templateData.size() == columnCount) {
				rawData[0] = templateData.get(2);
				rawData[1] = templateData.get(3);
				rawData[2] = templateData.get(4);
				rawData[3] = templateData.get(5);
				rotation0Data = parseRotation(0);
				rotation90Data = parseRotation(1);
				rotation180Data = parseRotation(2);
				rotation270Data = parseRotation(3);
				rawData[0] = null;
				rawData[1] = null;
				rawData[2] = null;
				rawData[3] = null;
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	/**
	 * The database argument is used only on the first call; later calls return the existing
	 * instance whatever they pass.
	 */
	public static RotationTemplate getInstance(BrandmarkDatabase database) {
		if(RotationTemplate.instance == null) {
			RotationTemplate.instance = new RotationTemplate(database);
		}
		
		return RotationTemplate.instance;
	}

	private List<String> templateColumns() {
		List<String> columns = new ArrayList<String>();
		columns.add("_id");
		columns.add("icon");
		columns.add("rotation0");
		columns.add("rotation90");
		columns.add("rotation180");
		columns.add("rotation270");
		return columns;
	}

	/**
	 * Expects "width,height,v1,...,vN" with N equal to width times height: "2,1,10,200" gives
	 * width 2, height 1 and the bytes {10, -56}, since 200 - 256 = -56. A value count other than N
	 * leaves the sizes set but returns null, and a non-numeric field throws NumberFormatException.
	 */
	private byte[] parseRotation(int index) {
		byte[] rotation = null;
		String[] row = rawData[index].split(",");
		// A string without data leaves no size of an earlier template behind.
		widths[index] = heights[index] = sizes[index] = 0;
		if(row.length > 2) {
			widths[index]  = Integer.valueOf(row[0]);
			heights[index] = Integer.valueOf(row[1]);
			sizes[index] = widths[index]*heights[index];
			if(row.length == sizes[index]+2) {
				rotation = new byte[sizes[index]];
				for(int i=0; i<rotation.length; i++) {
					rotation[i] = (byte)(Integer.valueOf(row[i+2]) - 256);
				}
			}
		}
		return rotation;
	}

	public byte[] getRotation(int rotationId) {
		switch (rotationId) {
		case 0:
			return rotation0Data;
		case 1:
			return rotation90Data;
		case 2:
			return rotation180Data;
		case 3:
			return rotation270Data;
		default:
			return null;
		}
	}

	public int getHeight(int rotationId) {
		if(rotationId >= 0 && rotationId < 4) {
			return heights[rotationId];
		} else {
			return 0;
		}
	}

	public int getWidth(int rotationId) {
		if(rotationId >= 0 && rotationId < 4) {
			return widths[rotationId];
		} else {
			return 0;
		}
	}

	public boolean load(int index) {return loadTemplate(index);}

}
