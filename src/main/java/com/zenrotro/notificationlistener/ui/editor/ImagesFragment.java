/*
 * Edits the image settings of a notification: icon background color, small icon, large icon, big
 * picture and the media style and colorized switches. Fields are filled from the "dataBundle"
 * argument in onCreateView and read back by applyTo. Picking a picture or a large icon file first
 * runs permissionFlow, built in setupPermissions, whose handlers ask for storage permission, then
 * the primary and SD storage grants, and finally open the document picker. A step that starts
 * another screen waits, and onRequestPermissionsResult or onActivityResult pushes the flow on; the
 * request code carried in an ImageRequest decides which field gets the picked URI.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import c.a.a.a.c_2;
import c.a.a.a.d;
import c.a.a.a.e;
import c.a.a.a.f;
import c.a.a.a.h;
import c.a.a.a.j;

import app.notification.bundle.PostNotificationVerifier.NotificationBundle;
import app.permission.FragmentPermissions;
import app.permission.PermissionHost;
import app.permission.PermissionRequester;
import app.common.storage.StorageRoot;
import app.common.storage.UriHelper;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.service.NotificationService;
import com.zenrotro.notificationlistener.ui.InsertFragment;
import com.zenrotro.notificationlistener.ui.SelectAppImageActivity;
import com.zenrotro.notificationlistener.ui.SelectImageActivity;

import java.util.HashMap;
import java.util.Map;

public class ImagesFragment extends InsertFragment implements View.OnClickListener,
        ColorPickerFragment.ColorListener, PermissionHost, CompoundButton.OnCheckedChangeListener {
    private EditText iconBackgroundColorEdit;
    private EditText smallIconEdit;
    private ImageButton pictureButton;
    private EditText largeIconEdit;
    private EditText bigPictureEdit;
    private Switch mediaStyleSwitch;
    private Switch colorizedSwitch;
    /**
     * Actions and events of the permission flow, created in the constructor and linked in
     * setupPermissions; since setupPermissions runs on every onCreateView, permissionFlow is built
     * anew each time the view is.
     */
    private h askPermissionAction;
    private h askPrimaryStorageAction;
    private h askSdStorageAction;
    private h showFilePickAction;
    private h abortAction;
    private c_2 permissionFlow;
    private d sdStorageEvent;
    private d filePickEvent;
    private d primaryStorageEvent;
    private d abortEvent;
    private UriHelper iconHelper;

    /**
     * Flow context carrying the request code of the image being picked.
     */
    private static class ImageRequest extends f {
        /**
         * Request code used for startActivityForResult once the picker opens: 1, 2 or 5 as set in
         * onClick; onActivityResult uses it to choose the field that receives the URI.
         */
        private int sourceType;

        public ImageRequest(int type) {
            super();
            this.sourceType = type;
        }

        public int getSourceType() {
            return sourceType;
        }

        public static ImageRequest cast(f request) {
            return f.a(request, ImageRequest.class);
        }

        @Override
        public int describeContents() {
            return super.describeContents();
        }

        /**
         * The parent's fields are written first and sourceType last; the Parcel constructor must
         * read in the same order or the values shift.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(sourceType);
        }

        protected ImageRequest(Parcel in) {
            super(in);
            sourceType = in.readInt();
        }

        public static final Parcelable.Creator<ImageRequest> CREATOR = new Creator<ImageRequest>() {
            @Override
            public ImageRequest createFromParcel(Parcel source) {
                return new ImageRequest(source);
            }

            @Override
            public ImageRequest[] newArray(int size) {
                return new ImageRequest[size];
            }
        };
    }

    /**
     * The permissionCallbacks field below is initialised before this body runs, since Java runs
     * field initialisers before the constructor body.
     */
    public ImagesFragment() {
        askPermissionAction = e.a("ASK_PERMISSION");
        askPrimaryStorageAction = e.a("ASK_PRIMARY_STORAGE");
        askSdStorageAction = e.a("ASK_SD_STORAGE");
        showFilePickAction = e.a("SHOW_FILE_POCK");

        abortAction = e.a("ABORT");

        primaryStorageEvent = e.b();
        abortEvent = e.b();
        sdStorageEvent = e.b();
        filePickEvent = e.b();
    }

    private FragmentPermissions permissionCallbacks = new FragmentPermissions(this);

    public static ImagesFragment newInstance(final NotificationBundle notification) {
        final ImagesFragment fragment = new ImagesFragment();
        final Bundle args = new Bundle();
        args.putParcelable("dataBundle", notification);
        fragment.setArguments(args);
        return fragment;
    }

    // Flow: storage permission, then primary storage grant, then SD card grant, then the file picker.
    private void setupPermissions() {
        e builder = e.a(askPermissionAction, "main");
        // abortTransition, built on abortEvent, sits beside the primary storage transition at the
        // start; onRequestPermissionsResult fires abortEvent when a permission is refused.
        j abortTransition = abortEvent.a(abortAction);
        j primaryTransition = primaryStorageEvent.b(askPrimaryStorageAction);
        j sdTransition = sdStorageEvent.b(askSdStorageAction);
        sdTransition.a(filePickEvent.a(showFilePickAction));
        primaryTransition.a(new j[]{sdTransition});
        builder.a(new j[]{abortTransition, primaryTransition});
        permissionFlow = builder.a();

        askPermissionAction.a((sender, data) -> {
            // A denial, also one given for good before, arrives in onRequestPermissionsResult and
            // aborts the flow there.
            Map<String, Integer> rational = new HashMap<>();
            rational.put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.reason_read_external_storage);
            if (permissionCallbacks.requestPermissionsIfNeeded(rational, 6))
                primaryStorageEvent.b(permissionFlow.a());
        });

        // Skips the grant screen when the user once cancelled it (primary_no_grant, set in
        // onActivityResult for code 7); otherwise it moves on at once only if
        // requestPrimaryStorageGrant reports that no screen was started, and leaves the next step
        // to onActivityResult.
        askPrimaryStorageAction.a((sender, data) -> {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (pref.getBoolean("primary_no_grant", false))
                sdStorageEvent.b(data);
            else if (requestPrimaryStorageGrant()) {
                sdStorageEvent.b(data);
            }
        });

        // Same pattern for the SD card: the sdcard_no_grant flag skips the step, and a started
        // grant screen hands the next step to onActivityResult with code 8.
        askSdStorageAction.a((sender, data) -> {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            if (pref.getBoolean("sdcard_no_grant", false))
                filePickEvent.b(data);
            else if (requestSdStorageGrant()) {
                filePickEvent.b(data);
            }
        });

        // Opens the system document picker for local images only; the result comes back under the
        // request code carried by the ImageRequest that started the flow.
        showFilePickAction.a((sender, data) -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(intent, ImageRequest.cast(data).getSourceType());
        });
    }

    /**
     * Routes each result by request code: 1 fills the big picture, 2 and 5 put document URIs in
     * the large and small icon fields, 3 turns a resource id into a URI for the small icon, 4
     * takes a URI extra for the large icon; 7 and 8 finish the storage grant steps. For 1 to 5,
     * results other than OK leave the fields unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null)
                bigPictureEdit.setText(uri.toString());
        }
        else if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null)
                smallIconEdit.setText(uri.toString());
        }
        else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            // A missing extra yields 0, and only ids above 0 are turned into a URI.
            int rid = data.getIntExtra("image_result", 0);
            if (rid > 0) {
                Uri uri = NotificationService.getResourceUri(getActivity(), rid);
                if (uri != null)
                    smallIconEdit.setText(uri.toString());
            }
        }
        else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();
            if (uri != null)
                largeIconEdit.setText(uri.toString());
        }
        else if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getParcelableExtra("image_result");
            if (uri != null)
                largeIconEdit.setText(uri.toString());
        }
        else if (requestCode == 7) {
            if (resultCode == Activity.RESULT_OK)
                iconHelper.storeGrant(getActivity(), "defroot", data);
            if (resultCode == Activity.RESULT_CANCELED)
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("primary_no_grant", true).apply();
            sdStorageEvent.b(permissionFlow.a());
        }
        else if (requestCode == 8) {
            if (resultCode == Activity.RESULT_OK)
                iconHelper.storeGrant(getActivity(), "defsdcard", data);
            if (resultCode == Activity.RESULT_CANCELED)
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("sdcard_no_grant", true).apply();
            filePickEvent.b(permissionFlow.a());
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Keeps colorized only together with media style: turning media style off clears colorized,
     * turning colorized on sets media style. The nested setChecked calls fire this listener again,
     * but each lands in the branch that does nothing, so it does not loop.
     */
    @SuppressLint("NewApi")
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.switchMediaStyle) {
            if (!isChecked && colorizedSwitch.isChecked())
                colorizedSwitch.setChecked(false);
        }
        else {
            if (isChecked)
                mediaStyleSwitch.setChecked(true);
        }
    }

    /**
     * Buttons without a case here, such as the variable buttons wired in onCreateView, go to
     * showInsertDialog with their id.
     */
    @SuppressLint("NewApi")
    @Override
    public void onClick(View v) {
        final Fragment dialog;
        switch (v.getId()) {
            default:
                showInsertDialog(v.getId());
                break;
            // Target request code 1 is the one onColorSelected checks. From API level O the dialog
            // is added to the activity's fragment manager, below it to this fragment's child
            // manager.
            case R.id.imageButtonIconBckColor:
                dialog = new ColorPickerFragment();
                dialog.setTargetFragment(this, 1);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    getActivity().getFragmentManager().beginTransaction().add(dialog, "colordialog").commit();
                else
                    getChildFragmentManager().beginTransaction().add(dialog, "colordialog").commit();
                break;
            case R.id.imageButtonSmallIcon:
                startActivityForResult(new Intent(getActivity(), SelectImageActivity.class), 3);
                break;
            // These three go through permissionFlow, carrying the request code the picker result
            // will come back with; the small icon and app icon buttons start their activities
            // directly with codes 3 and 4.
            case R.id.imageButtonLargeIcon:
                permissionFlow.b(new ImageRequest(2));
                break;
            case R.id.imageButtonLargeIconFile:
                permissionFlow.b(new ImageRequest(5));
                break;
            case R.id.imageButtonLargeIconApp:
                startActivityForResult(new Intent(getActivity(), SelectAppImageActivity.class), 4);
                break;
            case R.id.imageButtonPicture:
                permissionFlow.b(new ImageRequest(1));
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        iconHelper = new UriHelper(getActivity().getApplicationContext());
        final NotificationBundle notification = getArguments().getParcelable("dataBundle");
        final View view = inflater.inflate(R.layout.sub_layout_images, container, false);

        view.findViewById(R.id.imageButtonIconBckColor).setOnClickListener(this);
        iconBackgroundColorEdit = view.findViewById(R.id.editTextIconBackgroundColor);

        // Labels and switches turn red when the device is below the API level checked for them: M
        // here, LOLLIPOP for media style, O for colorized; below M the small icon field also gets
        // a URI hint.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ((TextView) view.findViewById(R.id.textView1)).setTextColor(Color.RED);
        }

        view.findViewById(R.id.imageButtonSmallIcon).setOnClickListener(this);
        smallIconEdit = view.findViewById(R.id.editTextSmallIcon);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            smallIconEdit.setHint(R.string.hint_uri);

        view.findViewById(R.id.imageButtonLargeIcon).setOnClickListener(this);
        largeIconEdit = view.findViewById(R.id.editTextLargeIcon);
        pictureButton = view.findViewById(R.id.imageButtonPicture);
        pictureButton.setOnClickListener(this);
        view.findViewById(R.id.imageButtonLargeIconApp).setOnClickListener(this);
        // The layout may not contain this button, so it is only wired when found.
        ImageButton mbtn = view.findViewById(R.id.imageButtonLargeIconFile);
        if (mbtn != null)
            mbtn.setOnClickListener(this);

        bigPictureEdit = view.findViewById(R.id.editTextBigPicture);

        mediaStyleSwitch = view.findViewById(R.id.switchMediaStyle);
        mediaStyleSwitch.setOnCheckedChangeListener(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            mediaStyleSwitch.setTextColor(Color.RED);

        colorizedSwitch = view.findViewById(R.id.switchColorized);
        colorizedSwitch.setOnCheckedChangeListener(this);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            colorizedSwitch.setTextColor(Color.RED);

        ImageButton b1 = view.findViewById(R.id.imageButtonIconBckColorVar);
        registerInputField(b1, iconBackgroundColorEdit);
        b1.setOnClickListener(this);
        b1 = view.findViewById(R.id.imageButtonSmallIconVar);
        registerInputField(b1, smallIconEdit);
        b1.setOnClickListener(this);
        b1 = view.findViewById(R.id.imageButtonLargeIconVar);
        registerInputField(b1, largeIconEdit);
        b1.setOnClickListener(this);
        b1 = view.findViewById(R.id.imageButtonPictureVar);
        registerInputField(b1, bigPictureEdit);
        b1.setOnClickListener(this);

        // Must run before the restore below, which uses permissionFlow.
        setupPermissions();

        // Filled only on a fresh start so the views keep what the user entered after recreation.
        // Media style is set before colorized: done the other way, a false media style would clear
        // a colorized value just set.
        if (notification != null && savedInstanceState == null) {
            mediaStyleSwitch.setChecked(notification.getMediaStyle());
            iconBackgroundColorEdit.setText(notification.getIconBackColor());
            smallIconEdit.setText(notification.getSmallIcon());
            largeIconEdit.setText(notification.getLargeIcon());
            bigPictureEdit.setText(notification.getPicture());
            colorizedSwitch.setChecked(notification.getColorized());
        }
        // Gives the flow back the bundle that onSaveInstanceState wrote it into.
        if (savedInstanceState != null) permissionFlow.a(savedInstanceState);
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // This code must match the request code given to the permission helper (6); only that code
        // advances or aborts the flow here.
        if (requestCode == 6) {
            // Any refused permission disables the picture button, aborts the flow and shows a
            // message, and the return skips the advance below. An empty result array runs no loop
            // and moves on to the primary storage step.
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    pictureButton.setEnabled(false);
                    abortEvent.b(permissionFlow.a());
                    Toast.makeText(getActivity(), R.string.permission_error, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            primaryStorageEvent.b(permissionFlow.a());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        permissionFlow.b(outState);
    }

    /**
     * Returns true when the flow can go on at once: below API level Q, when a stored "defsdcard"
     * grant still holds, when no access intent is available, or when starting it throws. Returns
     * false only after starting the grant screen with code 8, whose result onActivityResult
     * handles.
     */
    private boolean requestSdStorageGrant() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true;
        StorageRoot gr = iconHelper.getGrant("defsdcard");
        if (gr != null && gr.isGranted(getActivity()))
            return true;
        Intent intent = iconHelper.getSdCardAccessIntent(getActivity());
        if (intent != null)
            try {
                startActivityForResult(intent, 8);
                return false;
            } catch (Exception ignored) {
            }
        return true;
    }

    /**
     * Like requestSdStorageGrant but without a version check, using the "defroot" grant and code
     * 7; a failure to build or start the intent is swallowed and lets the flow continue.
     */
    private boolean requestPrimaryStorageGrant() {
        StorageRoot gr = iconHelper.getGrant("defroot");
        if (gr != null && gr.isGranted(getActivity()))
            return true;
        try {
            final Intent intent = iconHelper.createPrimaryGrantIntent(getActivity());
            startActivityForResult(intent, 7);
            return false;
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Needs onCreateView to have run, as the fields are set there; text is copied as typed, so an
     * empty field gives an empty string.
     */
    @Override
    public void applyTo(NotificationBundle notification) {
        notification.setIconBackColor(iconBackgroundColorEdit.getText().toString());
        notification.setSmallIcon(smallIconEdit.getText().toString());
        notification.setLargeIcon(largeIconEdit.getText().toString());
        notification.setPicture(bigPictureEdit.getText().toString());
        notification.setMediaStyle(mediaStyleSwitch.isChecked());
        notification.setColorized(colorizedSwitch.isChecked());
    }

    /**
     * Only requester 1, the code set for the icon color picker, is taken. The color becomes eight
     * lowercase hex digits with alpha first: opaque red 0xFFFF0000 gives "ffff0000", and 0xFF
     * gives "000000ff".
     */
    @Override
    public void onColorSelected(int requester, int color) {
        if (requester == 1)
            iconBackgroundColorEdit.setText(String.format("%08x", color));
    }

    @Override
    public PermissionRequester getRequester() {
        return permissionCallbacks;
    }

}
