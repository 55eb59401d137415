/*
 * Edits the LED settings of a notification, color, on time and off time, all kept as text. The
 * notification comes from the "dataBundle" argument and fills the three fields in onCreateView on
 * a fresh start, and applyTo copies the fields back unchanged, so it needs onCreateView to have
 * run. The color can be typed, inserted through a variable button, or chosen in a color picker
 * that reports back through onColorSelected.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.notification.bundle.PostNotificationVerifier.NotificationBundle;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.InsertFragment;

public class LedFragment extends InsertFragment implements View.OnClickListener, ColorPickerFragment.ColorListener {
    private EditText ledOnEdit;
    private EditText ledOffEdit;
    private EditText ledColorEdit;

    public LedFragment() {
    }

    public static LedFragment newInstance(final NotificationBundle notification) {
        final LedFragment fragment = new LedFragment();
        final Bundle args = new Bundle();
        args.putParcelable("dataBundle", notification);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void applyTo(NotificationBundle notification) {
        notification.setLedColor(ledColorEdit.getText().toString());
        notification.setLedOn(ledOnEdit.getText().toString());
        notification.setLedOff(ledOffEdit.getText().toString());
    }

    /**
     * The requester is ignored because this fragment opens only one picker (code 0). The color
     * becomes eight lowercase hex digits, alpha first: 0x80FF0000 gives "80ff0000".
     */
    @Override
    public void onColorSelected(int requester, int color) {
        ledColorEdit.setText(String.format("%08x", color));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        default: showInsertDialog(v.getId()); break;
        case R.id.imageButtonLedColor:
            Fragment dialog = new ColorPickerFragment();
            dialog.setTargetFragment(this, 0);
            // Added through getFragmentManager on every API level, unlike the version check in
            // ImagesFragment.
            getFragmentManager().beginTransaction().add(dialog, "colordialog").commit();
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final NotificationBundle notification = getArguments().getParcelable("dataBundle");
        final View view = inflater.inflate(R.layout.sub_layout_led, container, false);

        view.findViewById(R.id.imageButtonLedColor).setOnClickListener(this);

        ledOnEdit = view.findViewById(R.id.editTextLedOn);
        ledOffEdit = view.findViewById(R.id.editTextLedOff);
        ledColorEdit = view.findViewById(R.id.editTextLedColor);

        // Here the check runs the other way: from API level O onward the labels textView14 and
        // textView15 are turned red.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((TextView) view.findViewById(R.id.textView14)).setTextColor(Color.RED);
            ((TextView) view.findViewById(R.id.textView15)).setTextColor(Color.RED);
        }

        // Each variable button is tied to its field, and its clicks fall to showInsertDialog in
        // the default branch of onClick.
        ImageButton btn = view.findViewById(R.id.imageButtonLedColorVar);
        registerInputField(btn, ledColorEdit);
        btn.setOnClickListener(this);
        btn = view.findViewById(R.id.imageButtonLedOnVar);
        registerInputField(btn, ledOnEdit);
        btn.setOnClickListener(this);
        btn = view.findViewById(R.id.imageButtonLedOffVar);
        registerInputField(btn, ledOffEdit);
        btn.setOnClickListener(this);

        // Skipped after recreation so the fields keep the user's edits.
        if (notification != null && savedInstanceState == null) {
            ledColorEdit.setText(notification.getLedColor());
            ledOnEdit.setText(notification.getLedOn());
            ledOffEdit.setText(notification.getLedOff());
        }

        return view;
    }

}
