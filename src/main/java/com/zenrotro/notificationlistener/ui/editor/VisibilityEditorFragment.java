/*
 * Edits the priority and lockscreen visibility of a NotificationBundle as text fields. Each field
 * can be typed, filled by showInsertDialog through its variable button, or picked from a
 * SingleChoiceDialogFragment list. A pick comes back in onChoiceSelected, where the list index is
 * mapped to a number from an integer resource array. applyTo copies both fields into the given
 * bundle as strings.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.app.DialogFragment;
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

public class VisibilityEditorFragment extends InsertFragment
        implements View.OnClickListener, SingleChoiceDialogFragment.ChoiceListener {

    private EditText visibilityField;
    private EditText priorityField;

    public static VisibilityEditorFragment newInstance(NotificationBundle bundle) {
        VisibilityEditorFragment fragment = new VisibilityEditorFragment();
        Bundle args = new Bundle();
        args.putParcelable("dataBundle", bundle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Both values are saved as the text in the fields, whether that is a picked number or inserted
     * text.
     */
    @Override
    public void applyTo(NotificationBundle bundle) {
        bundle.setPriority(priorityField.getText().toString());
        bundle.setVisibility(visibilityField.getText().toString());
    }

    @Override
    public void onClick(View view) {
        // The request codes 1 and 2 given to setTargetFragment are the same values
        // onChoiceSelected switches on to tell the two dialogs apart.
        switch (view.getId()) {
            case R.id.imageButtonPriority:
                DialogFragment priorityChoiceFragment =
                        SingleChoiceDialogFragment.newInstance(R.array.priority, 2, null);
                priorityChoiceFragment.setTargetFragment(this, 1);
                // The dialog is added by a plain transaction under its own tag, and the target
                // link lets it call back into this fragment.
                getFragmentManager().beginTransaction()
                        .add(priorityChoiceFragment, "priorityDialog")
                        .commit();
                break;
            case R.id.imageButtonVisibility:
                DialogFragment visibilityChoiceFragment =
                        SingleChoiceDialogFragment.newInstance(R.array.visibility, 0, null);
                visibilityChoiceFragment.setTargetFragment(this, 2);
                getFragmentManager().beginTransaction()
                        .add(visibilityChoiceFragment, "visibilityDialog")
                        .commit();
                break;
            // Only the two variable buttons reach this branch.
            default:
                showInsertDialog(view.getId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Uses the bundle stored by newInstance.
        NotificationBundle oldBundle = getArguments().getParcelable("dataBundle");
        View view = inflater.inflate(R.layout.sub_layout_visibility, container, false);

        priorityField = view.findViewById(R.id.editTextPriority);
        visibilityField = view.findViewById(R.id.editTextVisibility);

        // Below API 21 the label textView2 is colored red; the field stays editable.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
            TextView v = view.findViewById(R.id.textView2);
            v.setTextColor(Color.RED);
        }

        ImageButton priorityChoiceButton = view.findViewById(R.id.imageButtonPriority);
        priorityChoiceButton.setOnClickListener(this);

        ImageButton visibilityChoiceButton = view.findViewById(R.id.imageButtonVisibility);
        visibilityChoiceButton.setOnClickListener(this);

        ImageButton priorityButton = view.findViewById(R.id.imageButtonPriorityVar);
        registerInputField(priorityButton, priorityField);
        priorityButton.setOnClickListener(this);

        ImageButton visibilityButton = view.findViewById(
                R.id.imageButtonVisibilityVar);
        registerInputField(visibilityButton, visibilityField);
        visibilityButton.setOnClickListener(this);

        // Filled from the old bundle only on first creation, so restored text is not replaced.
        if ((oldBundle != null) && (savedState == null)) {
            visibilityField.setText(oldBundle.getVisibility());
            priorityField.setText(oldBundle.getPriority());
        }
        return view;
    }

    /**
     * which indexes the matching values array. For example, which 2 writes the third entry of
     * R.array.priority_values as decimal text. Each values array must have at least as many
     * entries as its label array.
     */
    @Override
    public void onChoiceSelected(int requesterId, int which) {
        switch (requesterId) {
            case 1:
                String priority = Integer.toString(
                        getResources().getIntArray(R.array.priority_values)[which]);
                priorityField.setText(priority);
                break;
            case 2:
                String visibility = Integer.toString(
                        getResources().getIntArray(R.array.visibility_values)[which]);
                visibilityField.setText(visibility);
                break;
            // Results for any other request code are ignored and leave both fields unchanged.
            default:
                // do nothing
        }
    }
}
