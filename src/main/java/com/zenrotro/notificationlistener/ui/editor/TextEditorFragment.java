/*
 * Edits the text content of a NotificationBundle: title, text, subtext, ticker, summary, lines,
 * number, and an HTML flag. onCreateView inflates the layout, looks up the widgets, and pairs each
 * of the seven text fields with an image button through registerInputField. The fields are filled
 * from the "dataBundle" argument only on a fresh creation. applyTo copies every widget back into
 * the bundle it is given. Every click listener here is one of those insert buttons, so onClick
 * always calls showInsertDialog.
 */
package com.zenrotro.notificationlistener.ui.editor;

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

public class TextEditorFragment extends InsertFragment
        implements View.OnClickListener {

    /**
     * All eight widgets are set in onCreateView, so applyTo depends on the view having been
     * created.
     */
    private EditText titleField;
    private EditText textField;
    private EditText subtextField;
    private EditText summaryField;
    private EditText tickerField;
    private EditText linesField;
    private EditText numberField;
    private Switch useHtmlSwitch;

    public static TextEditorFragment newInstance(NotificationBundle bundle) {
        TextEditorFragment textEditorFragment = new TextEditorFragment();
        Bundle args = new Bundle();
        args.putParcelable("dataBundle", bundle);
        textEditorFragment.setArguments(args);
        return textEditorFragment;
    }

    /**
     * Lines and number are stored as strings even when they hold digits, and an empty field
     * becomes an empty string.
     */
    @Override
    public void applyTo(NotificationBundle bundle) {
        bundle.setText(textField.getText().toString());
        bundle.setTitle(titleField.getText().toString());
        bundle.setSubtext(subtextField.getText().toString());
        bundle.setTicker(tickerField.getText().toString());
        bundle.setSummaryText(summaryField.getText().toString());
        bundle.setLines(linesField.getText().toString());
        bundle.setHtml(useHtmlSwitch.isChecked());
        bundle.setNumber(numberField.getText().toString());
    }

    @Override
    public void onClick(View view) {
        // Passes the button id, which registerInputField linked to its text field.
        showInsertDialog(view.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reads the bundle stored by newInstance; the view is not attached here.
        NotificationBundle oldBundle = getArguments().getParcelable("dataBundle");
        View view = inflater.inflate(R.layout.sub_layout_text, container, false);

        // instantiate text fields
        textField = view.findViewById(R.id.editTextText);
        titleField = view.findViewById(R.id.editTextTitle);
        subtextField = view.findViewById(R.id.editTextSubText);
        tickerField = view.findViewById(R.id.editTextTicker);
        summaryField = view.findViewById(R.id.editTextSummaryText);
        linesField = view.findViewById(R.id.editTextLines);
        useHtmlSwitch = view.findViewById(R.id.switchUseHtml);
        numberField = view.findViewById(R.id.editTextNumber);

        // connecting insert dialog buttons
        ImageButton titleButton = view.findViewById(R.id.imageButtonTitleVar);
        // Each insert button is registered with its field before getting the shared listener; the
        // HTML switch has no button.
        registerInputField(titleButton, titleField);
        titleButton.setOnClickListener(this);

        ImageButton textButton = view.findViewById(R.id.imageButtonTextVar);
        registerInputField(textButton, textField);
        textButton.setOnClickListener(this);

        ImageButton subtextButton = view.findViewById(R.id.imageButtonSubtextVar);
        registerInputField(subtextButton, subtextField);
        subtextButton.setOnClickListener(this);

        ImageButton tickerButton = view.findViewById(R.id.imageButtonTickerVar);
        registerInputField(tickerButton, tickerField);
        tickerButton.setOnClickListener(this);

        ImageButton summaryButton = view.findViewById(R.id.imageButtonSummaryVar);
        registerInputField(summaryButton, summaryField);
        summaryButton.setOnClickListener(this);

        ImageButton linesButton = view.findViewById(R.id.imageButtonLinesVar);
        registerInputField(linesButton, linesField);
        linesButton.setOnClickListener(this);

        ImageButton numberButton = view.findViewById(R.id.imageButtonNumberVar);
        registerInputField(numberButton, numberField);
        numberButton.setOnClickListener(this);

        // When savedInstanceState is not null the widgets already hold restored values, so they
        // are not overwritten from the old bundle.
        if ((oldBundle != null) && (savedInstanceState == null)) {
            textField.setText(oldBundle.getText());
            titleField.setText(oldBundle.getTitle());
            subtextField.setText(oldBundle.getSubtext());
            tickerField.setText(oldBundle.getTicker());
            summaryField.setText(oldBundle.getSummaryText());
            linesField.setText(oldBundle.getLines());
            useHtmlSwitch.setChecked(oldBundle.getHtml());
            numberField.setText(oldBundle.getNumber());
        }

        return view;
    }
}
