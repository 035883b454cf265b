/*
 * Turns each ColorItem into a color_item_row row, reusing a recycled row when the list offers one;
 * the title is read as a string resource id and the swatch takes the item's colour.
 */
package com.selsafen.colorchooser;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bitcompro.app.R;

/** Rows of title and colour swatch; a header row shows its title alone. */
public class ColorItemAdapter extends ArrayAdapter<ColorItem> {

    public ColorItemAdapter(Context context) {
        // Resource id 0 because getView inflates its own layout, so ArrayAdapter's default row
        // building is never used.
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.color_item_row, parent, false);
        }
        ColorItem item = getItem(position);
        ((TextView) convertView.findViewById(R.id.color_title)).setText(item.title);
        View swatch = convertView.findViewById(R.id.color_swatch);
        // Visibility is set both ways on every call because a recycled row may have been a header
        // row before.
        swatch.setVisibility(item.header ? View.GONE : View.VISIBLE);
        swatch.setBackgroundColor(item.color);
        return convertView;
    }
}
