/*
 * Edits the general part of a notification bundle: the sub-action chosen in a spinner (values 1,
 * 2, 3, 5 and 6), the id or deserialize text, the local-only, persistent, auto-clear and
 * alert-once flags, image serialization and a clone key. Choosing a sub-action shows only the
 * views that action uses, and applyTo reads them back. The image flag and the clone key are
 * written only while their views are visible. Turning on image serialization requests storage
 * write permission through the FragmentPermissions helper, and a denial unchecks and disables that
 * switch.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.permission.FragmentPermissions;
import app.permission.PermissionHost;
import app.permission.PermissionRequester;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.ActionItem;
import com.zenrotro.notificationlistener.ui.InsertFragment;

import app.notification.bundle.PostNotificationVerifier.NotificationBundle;

import java.util.HashMap;
import java.util.Map;

public class GeneralFragment extends InsertFragment
        implements AdapterView.OnItemSelectedListener, View.OnClickListener,
        CompoundButton.OnCheckedChangeListener, PermissionHost {

    private EditText idInput;
    private EditText serialInput;
    private EditText cloneIdInput;
    private Switch serialImagesSwitch;
    private Switch onlyOnceSwitch;
    private Switch autoCancelSwitch;
    private Switch persistentSwitch;
    private Switch localOnlySwitch;
    private Spinner actionSpinner;
    private TextView labelView;
    private ImageButton variableButton;
    private ImageButton deserializeVariableButton;
    private LinearLayout cloneLayout;

    /**
     * The one helper for this fragment's permission requests; onCheckedChanged requests through it
     * and getRequester hands it out.
     */
    private FragmentPermissions permissionHelper = new FragmentPermissions(this);

    public static GeneralFragment newInstance(NotificationBundle data) {
        GeneralFragment f = new GeneralFragment();
        Bundle args = new Bundle();
        args.putParcelable("dataBundle", data);
        f.setArguments(args);
        return f;
    }

    @Override
    public void applyTo(NotificationBundle data) {
        // The switch is visible only for sub-action 5, so for any other action the bundle's
        // existing image flag is left unchanged rather than overwritten.
        if (serialImagesSwitch.getVisibility() == View.VISIBLE)
            data.setSerializeImgs(serialImagesSwitch.isChecked());

        // The id and deserialize text are written even while hidden, so text typed before
        // switching actions stays in the bundle.
        data.setDeserializeText(serialInput.getText().toString());
        data.setId(idInput.getText().toString());
        data.setLocalOnly(localOnlySwitch.isChecked());
        data.setPersistent(persistentSwitch.isChecked());
        data.setAutoClear(autoCancelSwitch.isChecked());
        data.setAlertOnce(onlyOnceSwitch.isChecked());
        // The adapter always holds five items, so the spinner has a selected ActionItem to cast.
        data.setSubAction(((ActionItem)actionSpinner.getSelectedItem()).getValue());

        // Only sub-action 3 shows the clone row, so the clone key is stored only in that case.
        if (cloneLayout.getVisibility() == View.VISIBLE)
            data.setCloneKey(cloneIdInput.getText().toString());
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Unchecking needs no permission. Request code 1 is the one onRequestPermissionsResult
        // checks, and the map pairs the permission with its reason string.
        if (isChecked) {
            // serializing images needs storage write permission

            Map<String, Integer> requests = new HashMap<>();
            requests.put("android.permission.WRITE_EXTERNAL_STORAGE",
                    R.string.reason_write_external_storage);
            permissionHelper.requestPermissionsIfNeeded(requests, 1);
        }
    }

    @Override
    public void onClick(View v) {
        // Help shows a message dialog, using the activity's fragment manager on API 26 and above
        // and the child fragment manager below that; every other registered button opens the
        // insert dialog.
        if (v.getId() == R.id.imageButtonHelp) {
            DialogFragment fragment = MessageDialogFragment.newInstance(R.string.help_custom_not_action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                fragment.show(getActivity().getFragmentManager(), MessageDialogFragment.class.getName());
            else
                fragment.show(getChildFragmentManager(), MessageDialogFragment.class.getName());
        }
        else
            showInsertDialog(v.getId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle args = getArguments();
        NotificationBundle data = args.getParcelable("dataBundle");

        View rootView = inflater.inflate(R.layout.sub_layout_general,
                container, false);

        actionSpinner = rootView.findViewById(R.id.spinnerAction);
        // The values skip 4. onItemSelected and applyTo rely on exactly these codes, and
        // findPosition maps a stored value back to its spinner index.
        ActionItem[] items = new ActionItem[]{
            new ActionItem(getString(R.string.not_sub_create),
                1),
            new ActionItem(getString(R.string.not_sub_update),
                2),
            new ActionItem(getString(R.string.not_sub_clone),
                3),
            new ActionItem(getString(R.string.not_sub_serialize),
                5),
            new ActionItem(getString(R.string.not_sub_deserialize),
                6)};
        ArrayAdapter<ActionItem> aa =
                new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_spinner_item, items);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionSpinner.setAdapter(aa);
        actionSpinner.setOnItemSelectedListener(this);

        cloneLayout = rootView.findViewById(R.id.cloneLayout);
        cloneIdInput = rootView.findViewById(R.id.editTextCloneId);
        ImageButton cloneVariableButton = rootView.findViewById(R.id.imageButtonVariableClone);
        registerInputField(cloneVariableButton, cloneIdInput);
        cloneVariableButton.setOnClickListener(this);

        serialInput = rootView.findViewById(R.id.editTextSerialDeserialize);

        localOnlySwitch = rootView.findViewById(R.id.switchLocalOnly);
        // Before API 21 the local-only switch is shown in red, just as MenuFragment colours the
        // later button slots.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            localOnlySwitch.setTextColor(Color.RED);

        serialImagesSwitch = rootView.findViewById(R.id.switchSerialImages);
        serialImagesSwitch.setOnCheckedChangeListener(this);

        persistentSwitch = rootView.findViewById(R.id.switchPersistent);
        onlyOnceSwitch = rootView.findViewById(R.id.switchOnlyAlertOnce);

        idInput = rootView.findViewById(R.id.editTextId);
        variableButton = rootView.findViewById(R.id.imageButtonVariable);
        registerInputField(variableButton, idInput);
        variableButton.setOnClickListener(this);
        deserializeVariableButton = rootView.findViewById(R.id.imageButtonVariableDeserialize);
        registerInputField(deserializeVariableButton, serialInput);
        deserializeVariableButton.setOnClickListener(this);

        labelView = rootView.findViewById(R.id.textView1);

        autoCancelSwitch = rootView.findViewById(R.id.switchAutoCancel);

        ImageButton helpButton = rootView.findViewById(R.id.imageButtonHelp);
        helpButton.setOnClickListener(this);

        // restore previous session?
        if (data != null && savedInstanceState == null) {
            idInput.setText(data.getId());
            autoCancelSwitch.setChecked(data.getAutoClear());
            serialInput.setText(data.getDeserializeText());
            localOnlySwitch.setChecked(data.getLocalOnly());
            persistentSwitch.setChecked(data.getPersistent());
            onlyOnceSwitch.setChecked(data.getAlertOnce());
            // Setting this to true fires onCheckedChanged, so a bundle that already has image
            // serialization on triggers the permission request as soon as the view is built.
            serialImagesSwitch.setChecked(data.getSerializeImgs());
            // Visibility is not set here; onItemSelected applies it when the spinner reports its
            // selection.
            actionSpinner.setSelection(ActionItem.findPosition(aa, data.getSubAction()));
            cloneIdInput.setText(data.getCloneKey());
        }

        return rootView;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view,
                                    int pos, long id) {

        // Reads the selection from the spinner instead of using pos; both give the same item.
        int selected = ((ActionItem)actionSpinner.getSelectedItem()).getValue();

        // Value 6 shows only the deserialize text and its variable button; the id field, every
        // flag switch and the clone row are hidden, and the label text changes.
        if (selected == 6) {
            labelView.setText(R.string.serialized_text);
            idInput.setVisibility(View.GONE);
            serialInput.setVisibility(View.VISIBLE);
            localOnlySwitch.setVisibility(View.GONE);
            persistentSwitch.setVisibility(View.GONE);
            onlyOnceSwitch.setVisibility(View.GONE);
            autoCancelSwitch.setVisibility(View.GONE);
            serialImagesSwitch.setVisibility(View.GONE);
            variableButton.setVisibility(View.GONE);
            deserializeVariableButton.setVisibility(View.VISIBLE);
            cloneLayout.setVisibility(View.GONE);
        }
        else if (selected == 5) {
            serialInput.setVisibility(View.GONE);
            idInput.setVisibility(View.VISIBLE);
            labelView.setText(R.string.notification_id);
            localOnlySwitch.setVisibility(View.VISIBLE);
            persistentSwitch.setVisibility(View.VISIBLE);
            onlyOnceSwitch.setVisibility(View.VISIBLE);
            autoCancelSwitch.setVisibility(View.VISIBLE);
            serialImagesSwitch.setVisibility(View.VISIBLE);
            variableButton.setVisibility(View.VISIBLE);
            deserializeVariableButton.setVisibility(View.GONE);
            cloneLayout.setVisibility(View.GONE);
        }
        else if (selected == 3) {
            serialInput.setVisibility(View.GONE);
            idInput.setVisibility(View.VISIBLE);
            labelView.setText(R.string.notification_id);
            labelView.setVisibility(View.VISIBLE);
            localOnlySwitch.setVisibility(View.VISIBLE);
            persistentSwitch.setVisibility(View.VISIBLE);
            onlyOnceSwitch.setVisibility(View.VISIBLE);
            autoCancelSwitch.setVisibility(View.VISIBLE);
            serialImagesSwitch.setVisibility(View.GONE);
            variableButton.setVisibility(View.VISIBLE);
            deserializeVariableButton.setVisibility(View.GONE);
            cloneLayout.setVisibility(View.VISIBLE);
        }
        else {
            serialInput.setVisibility(View.GONE);
            idInput.setVisibility(View.VISIBLE);
            labelView.setText(R.string.notification_id);
            labelView.setVisibility(View.VISIBLE);
            localOnlySwitch.setVisibility(View.VISIBLE);
            persistentSwitch.setVisibility(View.VISIBLE);
            onlyOnceSwitch.setVisibility(View.VISIBLE);
            autoCancelSwitch.setVisibility(View.VISIBLE);
            serialImagesSwitch.setVisibility(View.GONE);
            variableButton.setVisibility(View.VISIBLE);
            deserializeVariableButton.setVisibility(View.GONE);
            cloneLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A single denied entry disables and unchecks the switch, so it cannot be turned on again
        // in this view. An empty result array leaves granted true, so the switch is kept.
        if (requestCode == 1) {
            // permission granted?
            boolean granted = true;
            for (int r : grantResults)
                if (r != PackageManager.PERMISSION_GRANTED)
                    granted = false;

            if (!granted) {
                serialImagesSwitch.setEnabled(false);
                serialImagesSwitch.setChecked(false);
            }
        }
    }

    @Override
    public PermissionRequester getRequester() {
        // single permission helper
        return permissionHelper;
    }
}
