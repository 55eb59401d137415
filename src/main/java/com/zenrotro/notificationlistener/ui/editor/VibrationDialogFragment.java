/*
 * Builds a vibration pattern in a dialog from a repeat count picker and two seek bars, one for the
 * on duration and one for the off duration. The labels next to the bars follow the bars' values
 * through onProgressChanged. Pressing OK produces a comma-separated list of alternating on and off
 * values. The list goes to the target fragment if one was set, and otherwise to the activity, both
 * of which must implement VibrationPatternListener.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenrotro.notificationlistener.R;

import java.util.Locale;

public class VibrationDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final String TAG = VibrationDialogFragment.class.getName();

    /**
     * Assigned in onCreateDialog; onClick and onProgressChanged read them afterwards.
     */
    private NumberPicker countPicker;
    private SeekBar onSeekBar;
    private SeekBar offSeekBar;
    private TextView onValueText;
    private TextView offValueText;

    /**
     * Adds 1 so the smallest value is 1, never 0; for example, progress 0 gives 1 and progress 4
     * gives 5.
     */
    private int getBarValue(SeekBar seekBar) {
        return seekBar.getProgress() + 1;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // The target fragment comes first. Without one, the activity is used, and either must
        // implement VibrationPatternListener or the cast fails.
        VibrationPatternListener listener = (VibrationPatternListener) getTargetFragment();
        if (listener == null) {
            listener = (VibrationPatternListener) getActivity();
        }

        StringBuilder pattern = new StringBuilder();
        // A picker value n gives (n+1)*2 entries, from 2 up to 12. For example, n 1 with on
        // progress 2 and off progress 0 gives 4 entries, "3,1,3,1".
        int vibrateLen = (countPicker.getValue() + 1) * 2;
        for (int j = 0; j < vibrateLen; ++j) {
            if (j % 2 == 0) {
                // even -> on
                pattern.append(getBarValue(onSeekBar));
                // A comma follows every entry except the last, so the pattern has no trailing
                // comma.
                if (j < vibrateLen - 1) {
                    pattern.append(",");
                }
            } else {
                // uneven -> off
                pattern.append(getBarValue(offSeekBar));
                if (j < vibrateLen - 1) {
                    pattern.append(",");
                }
            }
        }
        listener.onVibrationPatternSelected(pattern.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(android.R.string.ok, null);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogContent = inflater.inflate(R.layout.vibrate_input_layout, null, false);

        countPicker = dialogContent.findViewById(R.id.numberPicker);
        // Limits the count to 0..5, which keeps the pattern between 2 and 12 values.
        countPicker.setMinValue(0);
        countPicker.setMaxValue(5);

        onSeekBar = dialogContent.findViewById(R.id.seekBarOn);
        offSeekBar = dialogContent.findViewById(R.id.seekBarOff);

        onValueText = dialogContent.findViewById(R.id.textViewOn);
        offValueText = dialogContent.findViewById(R.id.textViewOff);

        // The labels are set here because the change listener is not called for the bars' starting
        // progress.
        onValueText.setText(
                String.format(Locale.getDefault(), "%d", getBarValue(onSeekBar))
        );
        offValueText.setText(
                String.format(Locale.getDefault(), "%d", getBarValue(offSeekBar))
        );

        onSeekBar.setOnSeekBarChangeListener(this);
        offSeekBar.setOnSeekBarChangeListener(this);

        builder.setTitle(R.string.vibration);
        builder.setView(dialogContent);

        // The dialog cannot be dismissed by back or by touching outside, so only OK or Cancel
        // closes it. Cancel sends no pattern.
        setCancelable(false);
        // This listener is what makes OK call onClick and deliver the pattern.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setNegativeButton(android.R.string.cancel, null);

        return builder.create();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Any bar whose id differs from the on bar updates the off label.
        if (seekBar.getId() == onSeekBar.getId()) {
            onValueText.setText(
                    String.format(Locale.getDefault(), "%d", getBarValue(onSeekBar))
            );
        } else {
            offValueText.setText(
                    String.format(Locale.getDefault(), "%d", getBarValue(offSeekBar))
            );
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public interface VibrationPatternListener {
        void onVibrationPatternSelected(String pattern);
    }
}
