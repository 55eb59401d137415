/*
 * Edits the inline-reply label and choices of a NotificationBundle. The bundle travels in the
 * arguments under "dataBundle" and fills the two text fields only when the fragment is first
 * created. applyTo copies both fields back as plain text. Each field has an image button
 * registered with registerInputField, and clicks on it open showInsertDialog for that button id.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.graphics.Color;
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

public class ReplyEditorFragment extends InsertFragment
        implements View.OnClickListener {

    private EditText labelField;
    private EditText choicesField;

    public static ReplyEditorFragment newInstance(NotificationBundle bundle) {
        ReplyEditorFragment replyEditorFragment = new ReplyEditorFragment();
        Bundle args = new Bundle();
        args.putParcelable("dataBundle", bundle);
        replyEditorFragment.setArguments(args);
        return replyEditorFragment;
    }

    /**
     * Choices are stored as one string, exactly as typed; nothing here splits them into separate
     * entries.
     */
    @Override
    public void applyTo(NotificationBundle bundle) {
        bundle.setReplyLabel(labelField.getText().toString());
        bundle.setReplyChoices(choicesField.getText().toString());
    }

    @Override
    public void onClick(View view) {
        showInsertDialog(view.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reads the bundle put in by newInstance; the view is inflated without attaching, and the
        // caller's container adds it.
        NotificationBundle oldBundle = getArguments().getParcelable("dataBundle");
        View view = inflater.inflate(R.layout.sub_layout_reply, container, false);

        labelField = view.findViewById(R.id.editTextReplyLabel);
        choicesField = view.findViewById(R.id.editTextChoices);

        // Calling setOnClickListener before registerInputField is harmless, because no click can
        // arrive until the view is shown.
        ImageButton labelButton = view.findViewById(R.id.imageButtonReplyVar);
        labelButton.setOnClickListener(this);
        registerInputField(labelButton, labelField);

        ImageButton choicesButton = view.findViewById(R.id.imageButtonChoicesVar);
        choicesButton.setOnClickListener(this);
        registerInputField(choicesButton, choicesField);

        // mark features not supported on current API level
        // Below API 24 these labels turn red to mark the reply fields as unsupported on this
        // device; they stay editable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
            ((TextView) view.findViewById(R.id.textView1)).setTextColor(Color.RED);
            ((TextView) view.findViewById(R.id.textView2)).setTextColor(Color.RED);
        }

        // On recreation (savedInstanceState not null) the EditTexts keep their restored text, so
        // the old bundle is not reapplied over them.
        if ((oldBundle != null) && (savedInstanceState == null)) {
            labelField.setText(oldBundle.getReplyLabel());
            choicesField.setText(oldBundle.getReplyChoices());
        }

        return view;
    }
}
