/*
 * Shows a dialog whose four seek bars hold the color's four bytes and repaints a preview strip on
 * every change. The current color lives in one int field, which is saved in the instance state and
 * read back before the bars are rebuilt. On OK, that int is sent to the listener.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Color dialog built in code: a preview strip and one seek bar per channel (alpha, red, green,
 * blue). OK reports the full ARGB color to the target fragment's ColorListener, or to the
 * activity's when there is no target, together with the target request code.
 */
public class ColorPickerFragment extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    public static final String TAG = ColorPickerFragment.class.getName();

    public interface ColorListener {
        void onColorSelected(int requester, int color);
    }

    private static final String[] CHANNELS = {"A", "R", "G", "B"};

    /**
     * The order here must match CHANNELS and the bit shifts, because onProgressChanged puts the
     * color back together from these bars in array order.
     */
    private final SeekBar[] bars = new SeekBar[4];
    private View preview;
    // Opaque white until the user moves a bar.
    private int color = 0xffffffff;

    public ColorPickerFragment() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The color is restored before the preview and bars are built, so they start from the
        // saved value rather than from white.
        if (savedInstanceState != null)
            color = savedInstanceState.getInt("color", color);

        Context context = getActivity();
        // One padding unit is 16 dp turned into pixels. The preview strip is three units tall.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);

        preview = new View(context);
        preview.setBackgroundColor(color);
        layout.addView(preview, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, pad * 3));

        // Bar i holds the byte at bit 24 - 8 * i: alpha first, blue last.
        for (int i = 0; i < bars.length; i++) {
            TextView label = new TextView(context);
            label.setText(CHANNELS[i]);
            layout.addView(label);
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            // Here the listener is attached only after the start value is set, so setting it does
            // not call onProgressChanged.
            bars[i].setProgress((color >>> (24 - 8 * i)) & 0xff);
            bars[i].setOnSeekBarChangeListener(this);
            layout.addView(bars[i]);
        }

        return new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    ColorListener listener;
                    // The target fragment, or the activity when there is no target, must implement
                    // ColorListener, or the cast fails.
                    if (getTargetFragment() != null)
                        listener = (ColorListener) getTargetFragment();
                    else
                        listener = (ColorListener) getActivity();
                    listener.onColorSelected(getTargetRequestCode(), color);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("color", color);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // The whole color is rebuilt from all four bars rather than from the one that moved. For
        // example, A=255, R=0, G=128, B=0 gives 0xFF008000.
        int argb = 0;
        for (SeekBar bar : bars) {
            argb = (argb << 8) | bar.getProgress();
        }
        color = argb;
        preview.setBackgroundColor(color);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
