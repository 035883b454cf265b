/*
 * Builds a four-column grid of square swatches from the colours given to newInstance and returns
 * it inside an AlertDialog. The colours and the selected colour travel in the fragment's arguments
 * and are read again in onCreateDialog, while the listener is a plain field set separately after
 * newInstance. A tap reports that swatch's colour to the listener, if one is set, then closes the
 * dialog.
 */
package com.selsafen.colorchooser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.GridLayout;
import android.widget.TextView;

/** Shows the colours as swatches, the selected one marked; a tap picks one and closes. */
public class ColorPickerDialog extends DialogFragment {

    public interface OnColorSelectedListener {
        void onColorSelected(int color);
    }

    private OnColorSelectedListener listener;

    public static ColorPickerDialog newInstance(int[] colors, int selected) {
        ColorPickerDialog dialog = new ColorPickerDialog();
        Bundle args = new Bundle();
        // Kept in the arguments bundle, which the framework restores along with the fragment,
        // rather than in fields.
        args.putIntArray("colors", colors);
        args.putInt("selected", selected);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // 48 dp converted to pixels and truncated to int; at density 2.0 this is 96 px.
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(4);
        for (final int color : getArguments().getIntArray("colors")) {
            TextView swatch = new TextView(getActivity());
            swatch.setBackgroundColor(color);
            swatch.setGravity(Gravity.CENTER);
            swatch.setTextColor(Color.WHITE);
            swatch.setShadowLayer(2, 0, 0, Color.BLACK);
            // Every swatch whose colour equals the selected one gets the mark; if the selected
            // colour is not in the array, none does. ScreensTest finds the marked colour by its
            // non-empty text.
            if (color == getArguments().getInt("selected")) {
                swatch.setText("\u2713");
            }
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With no listener set, a tap only closes the dialog.
                    if (listener != null) {
                        listener.onColorSelected(color);
                    }
                    dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            // The margins are raw pixels, not scaled by density as the size is.
            params.setMargins(8, 8, 8, 8);
            grid.addView(swatch, params);
        }
        return new AlertDialog.Builder(getActivity()).setTitle("Choose a colour").setView(grid).create();
    }
}
