/*
 * Edits one action button of a notification bundle, namely its icon, text and data, chosen by the
 * button id given to newInstance. The fields are filled from the bundle only on first creation, so
 * that edits restored after recreation are kept. applyTo writes the three current texts back under
 * the same id. The icon can be typed, picked through SelectImageActivity (whose result is turned
 * into a resource URI), or built with the inherited insert dialog that registerInputField wires to
 * each variable button.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.service.NotificationService;
import com.zenrotro.notificationlistener.ui.InsertFragment;
import com.zenrotro.notificationlistener.ui.SelectImageActivity;

import app.notification.bundle.PostNotificationVerifier.NotificationBundle;

public class ButtonFragment extends InsertFragment
        implements View.OnClickListener {

    private EditText iconInput;
    private EditText textInput;
    private EditText dataInput;

    /**
     * The button slot being edited; MenuFragment passes the list position plus one, so 1 to 5.
     */
    private int buttonId;

    public static ButtonFragment newInstance(NotificationBundle data, int id) {
        ButtonFragment f = new ButtonFragment();
        Bundle args = new Bundle();
        args.putParcelable("dataBundle", data);
        args.putInt("id", id);
        f.setArguments(args);
        return f;
    }

    /**
     * Request code 1 is the image picker started in onClick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // select image finished
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            int res = data.getIntExtra("image_result", 0);
            // A result of 0 or a missing extra means no image, so the field is left as it was.
            if (res > 0) {
                // get content uri and show it in text field
                Uri uri = NotificationService.getResourceUri(getActivity(), res);
                // If no URI can be built, the field keeps its previous text.
                if (uri != null)
                    iconInput.setText(uri.toString());
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // The picker button opens the image chooser; every other button that registers this
        // listener is a variable button and opens the insert dialog for its paired field.
        if (v.getId() == R.id.imageButtonIcon) {
            Intent intent = new Intent(getActivity(), SelectImageActivity.class);
            startActivityForResult(intent, 1);
        }
        else
            showInsertDialog(v.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle args = getArguments();
        NotificationBundle data = args.getParcelable("dataBundle");
        buttonId = args.getInt("id");

        View rootView = inflater.inflate(R.layout.sub_layout_button,
                container, false);

        iconInput = rootView.findViewById(R.id.editTextButtonIcon);
        textInput = rootView.findViewById(R.id.editTextButtonText);
        dataInput = rootView.findViewById(R.id.editTextButtonData);

        ImageButton iconPickerButton = rootView.findViewById(R.id.imageButtonIcon);
        iconPickerButton.setOnClickListener(this);

        ImageButton iconVariableButton = rootView.findViewById(R.id.imageButtonVariable);
        registerInputField(iconVariableButton, iconInput);
        iconVariableButton.setOnClickListener(this);

        ImageButton textVariableButton = rootView.findViewById(R.id.imageButtonText);
        registerInputField(textVariableButton, textInput);
        textVariableButton.setOnClickListener(this);

        ImageButton dataVariableButton = rootView.findViewById(R.id.imageButtonData);
        registerInputField(dataVariableButton, dataInput);
        dataVariableButton.setOnClickListener(this);

        // Skipped on recreation, so the bundle's original values do not overwrite text the views
        // restored.
        if (data != null && savedInstanceState == null) {
            iconInput.setText(data.getButtonIcon(buttonId));
            textInput.setText(data.getButtonText(buttonId));
            dataInput.setText(data.getButtonData(buttonId));
        }

        return rootView;
    }

    @Override
    public void applyTo(NotificationBundle data) {
        // Empty fields are passed on as empty strings, not null.
        data.setButton(buttonId, iconInput.getText().toString(),
                textInput.getText().toString(), dataInput.getText().toString());
    }
}
