/*
 * Edits the settings bundle that drives a ticker display. The type spinner offers notification or
 * free text, and free text also shows an icon row. setupView fills the fields from an incoming
 * bundle, and getBundle packs them back through ShowTickerVerifier.buildTickerBundle. The large
 * icon button starts a chained permissionFlow: a read-storage permission request, then primary
 * storage and SD card grant requests, then a document picker. Each stage goes on either from its
 * own lambda or, after a system dialog returns, from onRequestPermissionsResult or
 * onActivityResult, which fire the matching event with permissionFlow.a(). A cancelled grant is
 * remembered in the default shared preferences, so later runs skip that prompt.
 */
package com.zenrotro.notificationlistener.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import c.a.a.a.d;
import c.a.a.a.e;
import c.a.a.a.f;
import c.a.a.a.h;
import c.a.a.a.j;
import app.common.storage.StorageRoot;
import app.common.storage.UriHelper;
import app.notification.bundle.ShowTickerVerifier;
import app.permission.ActivityPermissions;
import app.permission.PermissionHost;
import app.permission.PermissionRequester;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.service.NotificationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request codes used here: 1 small icon picker, 2 document picker, 3 permission request, 4 primary
 * storage grant, 5 SD card grant. The two result callbacks dispatch on these codes, so any new
 * request needs its own code.
 */
public class EditShowTicker extends AbstractPluginActivity implements
        AdapterView.OnItemSelectedListener, PermissionHost, View.OnClickListener {
    private EditText keyEditText;
    private EditText maxLenEditText;
    private Spinner typeSpinner;
    private EditText imageEditText;
    private LinearLayout iconLayout;
    private ImageButton largeIconButton;
    
    /**
     * Created in setupView right after buildPermissionFlow. The step lambdas read it only when
     * they run, so the flow must not be started before setupView has finished.
     */
    private UriHelper pluginStorage;

    private h askPermissionStep = e.a("ASK_PERMISSION");
    private h askPrimaryStorageStep = e.a("ASK_PRIMARY_STORAGE");
    private h askSdStorageStep = e.a("ASK_SD_STORAGE");
    private h showFilePickStep = e.a("SHOW_FILE_POCK");
    private h abortStep = e.a("ABORT");

    private d grantedEvent = e.b();
    private d deniedEvent = e.b();
    private d primaryFallbackEvent = e.b();
    private d sdFallbackEvent = e.b();
    
    /**
     * The same instance is returned by getRequester and is used with request code 3 in the
     * askPermissionStep lambda.
     */
    private ActivityPermissions permissionHelper = new ActivityPermissions(this);
    
    public EditShowTicker() {
        super(ShowTickerVerifier.class);
    }
    
    /**
     * Returns true when the flow can go on at once: a "defroot" grant exists and is still granted,
     * or the grant intent can't be built or started. Returns false after launching the grant
     * activity with code 4, and onActivityResult then continues. For example, with no stored grant
     * and a working intent it returns false and askPrimaryStorageStep waits.
     */
    private boolean requestPrimaryStorageGrant() {
        StorageRoot newRoot = pluginStorage.getGrant("defroot");
        if (newRoot == null || !newRoot.isGranted(this)) {
            try {
                Intent i = pluginStorage.createPrimaryGrantIntent(this);
                startActivityForResult(i, 4);
                return false;
            } catch (Exception e) {
                // no way to ask for access: continue without it
            }
        }
        return true;
    }
    
    /**
     * Same contract as requestPrimaryStorageGrant, but for the SD card root and request code 5. Below API 29
     * this never asks, and a null access intent also means there is nothing to ask.
     */
    private boolean requestSdStorageGrant() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            return true;
        StorageRoot newSd = pluginStorage.getGrant("defsdcard");
        if (newSd == null || !newSd.isGranted(this)) {
            Intent i = pluginStorage.getSdCardAccessIntent(this);
            if (i == null) {
                return true;
            }
            try {
                startActivityForResult(i, 5);
                return false;
            } catch (Exception e) {
                // no way to ask for access: continue without it
            }
        }
        return true;
    }
    
    /**
     * Must run before permissionFlow is used. setupView calls it before the restore branch and
     * before any click can reach onClick.
     */
    private void buildPermissionFlow() {
        // permission -> primary storage -> sd card -> file picker, abort when permission is denied
        e builder = e.a(askPermissionStep, "main");
        j deniedTransition = deniedEvent.a(abortStep);
        j grantedTransition = grantedEvent.b(askPrimaryStorageStep);
        j primaryFallbackTransition = primaryFallbackEvent.b(askSdStorageStep);
        primaryFallbackTransition.a(sdFallbackEvent.a(showFilePickStep));
        grantedTransition.a(new j[] { primaryFallbackTransition });
        builder.a(new j[] { deniedTransition, grantedTransition });
        permissionFlow = builder.a();
            
        askPermissionStep.a((h step, f ctx) -> {
            // A denial, also one given for good before, arrives in onRequestPermissionsResult and
            // takes the denied path there.
            Map<String, Integer> requests = new HashMap<>();
            requests.put(Manifest.permission.READ_EXTERNAL_STORAGE, R.string.reason_read_external_storage);

            // A true result makes this lambda fire grantedEvent itself. Otherwise the answer comes
            // back through onRequestPermissionsResult with request code 3.
            if (permissionHelper.requestPermissionsIfNeeded(requests, 3)) {
                grantedEvent.b(permissionFlow.a());
            }
        });
        askPrimaryStorageStep.a((h step, f ctx) -> {
            // onActivityResult sets this flag when the code-4 grant screen is cancelled. From then
            // on the step goes straight to primaryFallbackEvent, and nothing in this class clears
            // the flag.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("primary_no_grant", false)) {
                primaryFallbackEvent.b(ctx);
                return;
            }
            // False means the grant activity was launched, and the code-4 branch of
            // onActivityResult fires primaryFallbackEvent later.
            if (requestPrimaryStorageGrant()) {
                primaryFallbackEvent.b(ctx);
            }
        });
        askSdStorageStep.a((h step, f ctx) -> {
            // Mirrors the primary step, using the "sdcard_no_grant" flag and request code 5.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("sdcard_no_grant", false)) {
                sdFallbackEvent.b(ctx);
                return;
            }
            if (requestSdStorageGrant()) {
                sdFallbackEvent.b(ctx);
            }
        });
        showFilePickStep.a((h step, f ctx) -> {
            // Offers only openable, local images. The chosen URI returns with code 2 and its
            // string goes into imageEditText.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            i.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
            startActivityForResult(i, 2);
        });
    }

    /**
     * Assigned in buildPermissionFlow and null until that runs.
     */
    private c.a.a.a.c_2 permissionFlow;

    @Override
    protected void setupView(Bundle savedInstanceState, Bundle bundle) {
        setContentView(R.layout.edit_show_ticker);

        keyEditText = findViewById(R.id.editTextNotificationKey);
        maxLenEditText = findViewById(R.id.editTextMaxLen);
        typeSpinner = findViewById(R.id.spinnerType);
        iconLayout = findViewById(R.id.linearLayoutIcon);
        imageEditText = findViewById(R.id.editTextImage);

        final ImageButton smallIconButton = findViewById(R.id.imageButtonSmallIcon);
        smallIconButton.setOnClickListener(this);
        largeIconButton = findViewById(R.id.imageButtonLargeIconFile);
        largeIconButton.setOnClickListener(this);

        final ImageButton iconVariableButton = findViewById(R.id.imageButtonVariableIcon);
        iconVariableButton.setOnClickListener(this);
        // Each variable button is paired with its text field. Its click falls to the default
        // branch of onClick and calls showVariablePicker.
        registerVariableButton(iconVariableButton, imageEditText);
        final ImageButton keyVariableButton = findViewById(R.id.buttonVariableTicker);
        keyVariableButton.setOnClickListener(this);
        registerVariableButton(keyVariableButton, keyEditText);
        final ImageButton maxLenVariableButton = findViewById(R.id.buttonVariableMaxTicker);
        maxLenVariableButton.setOnClickListener(this);
        registerVariableButton(maxLenVariableButton, maxLenEditText);

        // The values 0 and 1 are the type stored in the bundle. onItemSelected treats 0 as
        // notification mode and hides the icon row.
        ActionItem[] items = {
                new ActionItem(getString(R.string.notification), 0),
                new ActionItem(getString(R.string.free_text), 1)
        };
        ArrayAdapter<ActionItem> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);
        typeSpinner.setOnItemSelectedListener(this);
        
        buildPermissionFlow();
        pluginStorage = new UriHelper(this);

        // Only a fresh start refills the fields from the bundle. On recreation, only the flow is
        // restored here.
        if (savedInstanceState == null) {

            if (validateBundle(bundle)) {
                // A missing TYPE reads as 0, so ActionItem.findPosition selects the notification
                // item.
                typeSpinner.setSelection(
                        ActionItem.findPosition(adapter, bundle.getInt("com.zenrotro.notificationlistener.extra.TYPE", 0)));
                keyEditText.setText(bundle.getString("com.zenrotro.notificationlistener.extra.KEY"));
                // MAX_LEN and ICON default to "" when absent. KEY has no default, so a missing key
                // passes null to setText.
                maxLenEditText.setText(bundle.getString("com.zenrotro.notificationlistener.extra.MAX_LEN", ""));
                imageEditText.setText(bundle.getString("com.zenrotro.notificationlistener.extra.ICON", ""));
            }
        } else {
            // Restore
            permissionFlow.a(savedInstanceState);
        }
    }

    @Override
    protected Bundle getBundle() {
        String key=keyEditText.getText().toString();
        // The type comes from the selected ActionItem's value, not its position. Max length and
        // icon are passed as raw strings, empty when blank.
        int type=((ActionItem) typeSpinner.getSelectedItem()).getValue();

        return ShowTickerVerifier.buildTickerBundle(getApplicationContext(), type, key,
                    maxLenEditText.getText().toString(),
                    imageEditText.getText().toString());
    }

    @Override
    protected List<String> getBundleKeys() {
        // KEY is always listed, while MAX_LEN and ICON are listed only when their fields are
        // non-empty. For example, key "abc", blank max length and an icon URI give [KEY, ICON].
        final ArrayList<String> keys = new ArrayList<>();

        keys.add("com.zenrotro.notificationlistener.extra.KEY");

        if (!maxLenEditText.getText().toString().isEmpty()) {
            keys.add("com.zenrotro.notificationlistener.extra.MAX_LEN");
        }

        if (!imageEditText.getText().toString().isEmpty()) {
            keys.add("com.zenrotro.notificationlistener.extra.ICON");
        }

        return keys;
    }

    @Override
    public boolean isValid() {
        // Only the key is checked, so a blank max length or icon still passes.
        String key = keyEditText.getText().toString();

        if (key.isEmpty()) {
            Toast.makeText(EditShowTicker.this, R.string.invalid_input, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Uri uri = data.getData();

            if (uri != null) {
                imageEditText.setText(uri.toString());
            }
        } else if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // SelectImageActivity returns a resource id under "image_result". A missing extra
            // reads as 0, which the resId>0 check treats as no choice.
            int resId = data.getIntExtra("image_result", 0);

            if (resId>0) {
                Uri uri = NotificationService.getResourceUri(this, resId);

                if (uri != null) {
                    imageEditText.setText(uri.toString());
                }
            }
        } else if (requestCode == 4) {
            // On OK the grant is stored under "defroot". On cancel the flag stops future prompts.
            // Any other result only moves the flow on, and every case continues to the SD step
            // below.
            if (resultCode == Activity.RESULT_OK) {
                pluginStorage.storeGrant(this, "defroot", data);
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("primary_no_grant", true).apply();
            }
            primaryFallbackEvent.b(permissionFlow.a());
        } else if (requestCode == 5) {
            // Same handling as code 4, storing "defsdcard" and setting "sdcard_no_grant", then
            // moving on to the file picker step.
            if (resultCode == Activity.RESULT_OK) {
                pluginStorage.storeGrant(this, "defsdcard", data);
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .putBoolean("sdcard_no_grant", true).apply();
            }
            sdFallbackEvent.b(permissionFlow.a());
        }

        // The base class also sees every result, including ones this method already handled.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageButtonSmallIcon:
                Intent intent = new Intent(EditShowTicker.this, SelectImageActivity.class);
                startActivityForResult(intent, 1);
                break;
            case R.id.imageButtonLargeIconFile:
                // The large icon button is the only caller of permissionFlow.b(). The picker opens
                // only after the earlier steps have been passed or skipped.
                permissionFlow.b();
                break;
            default:
                // Any other clicked view, here the three variable buttons, passes its id to
                // showVariablePicker.
                showVariablePicker(v.getId());
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Reads the selected item rather than position. Value 0 switches the hint to the key hint
        // and hides the icon row, and any other value shows it.
        if (((ActionItem) typeSpinner.getSelectedItem()).getValue()==0) {
            keyEditText.setHint(R.string.hint_key);

            iconLayout.setVisibility(View.GONE);
        } else {
            keyEditText.setHint(R.string.hint_ticker_free_text);

            iconLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 3) {
            // One non-granted entry is enough to count as denial. It disables the large icon
            // button for the life of this activity, fires deniedEvent and shows a toast.
            // grantedEvent fires only when no entry is denied.
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    largeIconButton.setEnabled(false);
                    deniedEvent.b(permissionFlow.a());
                    Toast.makeText(this, R.string.permission_error, Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            grantedEvent.b(permissionFlow.a());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The outgoing state bundle goes to the flow here. setupView passes the same bundle to
        // permissionFlow.a when the activity is recreated.
        permissionFlow.b(outState);
    }
    
    @Override
    protected String getBlurb() {
        String key = keyEditText.getText().toString();

        Resources res = getResources();

        // The blurb embeds only the key text, not the type, max length or icon.
        return res.getString(R.string.blurb_show_ticker, key);
    }

    @Override
    public PermissionRequester getRequester() {
        // Returns the same helper the permission step uses, so results for request code 3 reach
        // this activity's onRequestPermissionsResult.
        return permissionHelper;
    }
}
