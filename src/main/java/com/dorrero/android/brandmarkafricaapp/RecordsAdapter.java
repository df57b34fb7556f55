/*
 * Shows stored scan records as one text line each, built from the bundle's date, time and a result
 * label chosen by describe.
 */
package com.dorrero.android.brandmarkafricaapp;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Stored scans as rows of date, time and result.
 */
public class RecordsAdapter extends ArrayAdapter<Bundle> {
    public RecordsAdapter(ListActivity activity) {
        super(activity, android.R.layout.simple_list_item_1);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The platform one-line layout is a bare TextView, so the cast holds; super also reuses
        // convertView when one is given.
        TextView row = (TextView) super.getView(position, convertView, parent);
        Bundle record = getItem(position);
        // Missing date or time keys give empty strings, so a record with neither still shows its
        // result label.
        row.setText(record.getString("date", "") + " " + record.getString("time", "") + "  " + describe(record));
        return row;
    }

    /** 316 is genuine, 320 partly verified, 315 not verified; a bad scan tells whether it was reported. */
    static String describe(Bundle record) {
        // A record without a result falls back to -100 and reads as "Unknown".
        switch (record.getInt("result", -100)) {
            case 316:
                return "Genuine";
            case 320:
                return "Partly verified";
            case 315:
                // A record with no report_sent key counts as reported, since the fallback is
                // "true"; any other text, such as "false", parses as false.
                return Boolean.parseBoolean(record.getString("report_sent", "true"))
                        ? "Not verified, reported" : "Not verified";
            default:
                return "Unknown";
        }
    }
}
