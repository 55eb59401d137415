/*
 * Edits the timing settings of a NotificationBundle: the when time, timeout, chronometer flag and
 * count-down flag. The bundle arrives under "dataBundle" and fills the widgets only on a fresh
 * creation. The two text fields have insert buttons wired through registerInputField and onClick.
 * applyTo writes the text fields as strings and the switches as booleans.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

import app.notification.bundle.PostNotificationVerifier.NotificationBundle;
import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.InsertFragment;

public class TimeEditorFragment extends InsertFragment implements View.OnClickListener {

    private EditText whenField;
    private EditText timeoutField;
    private Switch chronometerSwitch;
    private Switch countDownSwitch;

    public static TimeEditorFragment newInstance(NotificationBundle bundle) {
        TimeEditorFragment fragment = new TimeEditorFragment();
        Bundle args = new Bundle();
        args.putParcelable("dataBundle", bundle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Time and timeout are saved as the raw text of their fields, with no parsing here.
     */
    @Override
    public void applyTo(NotificationBundle bundle) {
        bundle.setTime(whenField.getText().toString());
        bundle.setChronometer(chronometerSwitch.isChecked());
        bundle.setCountDown(countDownSwitch.isChecked());
        bundle.setTimeout(timeoutField.getText().toString());
    }

    @Override
    public void onClick(View view) {
        // Only the two variable buttons use this listener, so every click opens the insert dialog.
        showInsertDialog(view.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Depends on the "dataBundle" argument set by newInstance.
        NotificationBundle oldBundle = getArguments().getParcelable("dataBundle");
        View view = inflater.inflate(R.layout.sub_layout_time, container, false);

        whenField = view.findViewById(R.id.editTextWhen);
        chronometerSwitch = view.findViewById(R.id.switchUsesChronometer);
        countDownSwitch = view.findViewById(R.id.switchCountDown);
        timeoutField = view.findViewById(R.id.editTextTimeout);

        // mark feature as not supported on current API level
        // Below API 24 the count down switch turns red to mark it unsupported; it still works and
        // is still saved.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            countDownSwitch.setTextColor(Color.RED);
        }

        ImageButton timeButton = view.findViewById(R.id.imageButtonTimeVar);
        registerInputField(timeButton, whenField);
        timeButton.setOnClickListener(this);

        ImageButton timeoutButton = view.findViewById(R.id.imageButtonTimeoutVar);
        registerInputField(timeoutButton, timeoutField);
        timeoutButton.setOnClickListener(this);

        // Skipped after recreation, so the restored widget state is kept over the bundle's values.
        if ((oldBundle != null) && (savedState == null)) {
            whenField.setText(oldBundle.getTime());
            chronometerSwitch.setChecked(oldBundle.getChronometer());
            countDownSwitch.setChecked(oldBundle.getCountDown());
            timeoutField.setText(oldBundle.getTimeout());
        }

        return view;
    }
}
