/*
 * Edits the notification sound and vibration pattern of a NotificationBundle. The sound can be
 * typed, inserted through showInsertDialog, or chosen with the system ringtone picker, whose
 * result arrives in onActivityResult. The vibration pattern can be typed, inserted, or built in a
 * VibrationDialogFragment, which calls back through onVibrationPatternSelected. onClick routes
 * each button by its view id. applyTo copies both fields back as text.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;

import app.notification.bundle.PostNotificationVerifier.NotificationBundle;
import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.InsertFragment;

public class SoundVibrateEditorFragment extends InsertFragment
        implements View.OnClickListener, VibrationDialogFragment.VibrationPatternListener {

    /**
     * Request code sent with the ringtone picker intent; onActivityResult ignores results carrying
     * any other code.
     */
    private static final int PICK_RINGTONE = 1;

    private EditText soundField;
    private EditText vibrateField;

    public static SoundVibrateEditorFragment newInstance(NotificationBundle bundle) {
        SoundVibrateEditorFragment fragment = new SoundVibrateEditorFragment();
        Bundle args = new Bundle();
        args.putParcelable("dataBundle", bundle);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The sound field may hold a URI string, the localized default-ringtone label, or inserted
     * text, and it is stored unchanged.
     */
    @Override
    public void applyTo(NotificationBundle bundle) {
        bundle.setSound(soundField.getText().toString());
        bundle.setVibrate(vibrateField.getText().toString());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == PICK_RINGTONE && resultCode == Activity.RESULT_OK) {

            // A missing picked-URI extra yields null, and then the field is left unchanged.
            Uri uri = intent.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
                // convert default ringtone into readable name
                if (RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).equals(uri)) {
                    soundField.setText(getString(R.string.default_ringtone));
                } else {
                    soundField.setText(uri.toString());
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Three kinds of button share this listener: the vibrate and sound buttons open their
        // pickers, and the two variable buttons fall through to showInsertDialog.
        if (view.getId() == R.id.imageButtonVibrate) {
            DialogFragment fragment = new VibrationDialogFragment();
            // The target lets the dialog find this fragment as its VibrationPatternListener;
            // without one, the dialog casts the activity instead.
            fragment.setTargetFragment(this, 0);
            // On API 26 and above the dialog is shown through the activity's fragment manager, and
            // below that through this fragment's child manager.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
                fragment.show(getActivity().getFragmentManager(), VibrationDialogFragment.TAG);
            else
                fragment.show(getChildFragmentManager(), VibrationDialogFragment.TAG);
        } else if (view.getId() == R.id.imageButtonSound) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            // The picker offers a default entry that points at the default notification URI, hides
            // the silent entry, and lists only notification sounds.
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.sound));
            // The result comes back to onActivityResult tagged with PICK_RINGTONE.
            startActivityForResult(intent, PICK_RINGTONE);
        } else {
            showInsertDialog(view.getId());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {
        // Expects the "dataBundle" argument set by newInstance.
        NotificationBundle oldBundle = getArguments().getParcelable("dataBundle");
        View view = inflater.inflate(R.layout.sub_layout_sound_vibrate, container, false);

        soundField = view.findViewById(R.id.editTextSound);
        ImageButton soundButton = view.findViewById(R.id.imageButtonSound);
        soundButton.setOnClickListener(this);

        ImageButton vibrateButton = view.findViewById(R.id.imageButtonVibrate);
        vibrateButton.setOnClickListener(this);
        vibrateField = view.findViewById(R.id.editTextVibrate);

        ImageButton soundVarButton = view.findViewById(R.id.imageButtonSoundVar);
        registerInputField(soundVarButton, soundField);
        soundVarButton.setOnClickListener(this);

        ImageButton vibrateVarButton = view.findViewById(R.id.imageButtonVibrateVar);
        registerInputField(vibrateVarButton, vibrateField);
        vibrateVarButton.setOnClickListener(this);

        // The old bundle fills the fields only on first creation, so text restored after
        // recreation is kept.
        if ((oldBundle != null) && (savedState == null)) {
            soundField.setText(oldBundle.getSound());
            vibrateField.setText(oldBundle.getVibrate());
        }

        return view;
    }

    @Override
    public void onVibrationPatternSelected(String pattern) {
        vibrateField.setText(pattern);
    }
}
