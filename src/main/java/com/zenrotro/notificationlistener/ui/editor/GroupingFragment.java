/*
 * Edits the grouping settings of a notification: a group key typed into a text field and a switch
 * for whether the notification is the group summary. The notification comes in through the
 * arguments under "dataBundle", is read into the views in onCreateView, and applyTo writes the
 * view values back, so applyTo needs onCreateView to have run first.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import app.notification.bundle.PostNotificationVerifier.NotificationBundle;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.InsertFragment;

public class GroupingFragment extends InsertFragment implements View.OnClickListener {

    private EditText groupNameEdit;
    private Switch summarySwitch;

    public GroupingFragment() {
    }

    /**
     * Puts the notification in the arguments under the same "dataBundle" key that onCreateView
     * reads, so it survives the fragment being recreated.
     */
    public static GroupingFragment newInstance(final NotificationBundle notification) {
        final GroupingFragment fragment = new GroupingFragment();
        final Bundle args = new Bundle();
        args.putParcelable("dataBundle", notification);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void applyTo(NotificationBundle notification) {
        notification.setGroupSummary(summarySwitch.isChecked());
        notification.setGroupKey(groupNameEdit.getText().toString());
    }

    @Override
    public void onClick(View v) {
        showInsertDialog(v.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final NotificationBundle notification = getArguments().getParcelable("dataBundle");
        final View view = inflater.inflate(R.layout.sub_layout_grouping, container, false);

        groupNameEdit = view.findViewById(R.id.editTextGroupName);
        summarySwitch = view.findViewById(R.id.switchSummary);

        // The variable button is paired with the group name field through registerInputField, and
        // its click passes the button id on to showInsertDialog in onClick.
        ImageButton btn = view.findViewById(R.id.imageButtonVariable);
        registerInputField(btn, groupNameEdit);
        btn.setOnClickListener(this);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            ((TextView) view.findViewById(R.id.textView1)).setTextColor(Color.RED);
            summarySwitch.setTextColor(Color.RED);
        }

        // Fills the views only on a fresh start; after recreation savedInstanceState is non-null
        // and the views keep the values the user had entered instead of the stored ones.
        if (notification != null && savedInstanceState == null) {
            summarySwitch.setChecked(notification.getGroupSummary());
            groupNameEdit.setText(notification.getGroupKey());
        }

        return view;
    }
}
