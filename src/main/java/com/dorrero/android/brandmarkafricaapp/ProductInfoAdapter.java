/*
 * Lists plain strings, each drawn by the platform's one-line row layout, which shows the item's
 * toString in its single text view.
 */
package com.dorrero.android.brandmarkafricaapp;

import android.app.Activity;
import android.widget.ArrayAdapter;

/**
 * The "Name: value" lines of a product, one row each.
 */
public class ProductInfoAdapter extends ArrayAdapter<String> {
    public ProductInfoAdapter(Activity activity) {
        super(activity, android.R.layout.simple_list_item_1);
    }
}
