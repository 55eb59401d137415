/*
 * Base screen for Locale-style plugin editors. On creation it validates the host intent and its
 * bundle, collects variable names offered by the host plus global ones, and passes the incoming
 * bundle to the subclass's setupView. Unless cancelled, finish builds the result intent from the
 * subclass's getBlurb and getBundle, plus optional replace keys, relevant variables and a timeout.
 * Picker buttons are registered with their text fields, and a chosen variable is inserted at the
 * cursor. The RequestVerifier is built by reflection in the constructor and used by
 * validateBundle.
 */
package com.zenrotro.notificationlistener.ui;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageButton;

import app.host.title.TitleBuilder;
import app.notification.bundle.LocaleIntentValidator;
import app.notification.bundle.RequestVerifier;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.misc.PluginHelper;
import com.zenrotro.notificationlistener.misc.PluginHelper.Setting;
import com.zenrotro.notificationlistener.ui.variables.Variable;
import com.zenrotro.notificationlistener.ui.variables.VariableDialogFragment;
import com.zenrotro.notificationlistener.ui.variables.VariableDialogFragment.VariableSelectedListener;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPluginActivity
        extends Activity implements VariableSelectedListener {

    /**
     * Set only by cancel(); finish reads it to skip building a result.
     */
    private boolean cancelled = false;
    private ArrayList<Variable> pluginVariables = new ArrayList<>();
    /**
     * Maps an image button id to its EditText id. A missing key reads as 0, meaning the button is
     * unregistered.
     */
    private SparseIntArray buttonToTextIds = new SparseIntArray();
    /**
     * Keyed by EditText id so onVariableSelected can find the field to edit.
     */
    private SparseArray<EditText> textViewsById = new SparseArray<>();
    private RequestVerifier verifier;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateSubtitle() {
        ActionBar actionBar = getActionBar();
        if (null != actionBar) {
            actionBar.setSubtitle(TitleBuilder.build(getApplicationContext(), getIntent(), getString(R.string.app_name)));
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupActionBar() {
        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        try {
            // Shows the calling host's application icon. A package that is not found only logs a
            // warning.
            getActionBar().setIcon(getPackageManager().getApplicationIcon(getCallingPackage()));
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("NotificationListener", "An error occurred loading the host's icon", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateTitle() {
        CharSequence callingApplicationLabel = null;
        try {
            // The title becomes the host app's label. If the lookup fails, the title is left
            // unchanged.
            callingApplicationLabel = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getCallingPackage(), 0));
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("NotificationListener", "Calling package couldn't be found", e);
        }
        if (null != callingApplicationLabel) {
            setTitle(callingApplicationLabel);
        }
    }

    protected void inflateMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twofortyfouram_locale_help_save_dontsave, menu);
    }

    protected void showVariablePicker(int buttonId) {
        // An unregistered button gives 0, so no dialog is shown.
        int textViewResource = buttonToTextIds.get(buttonId);
        if (textViewResource != 0) {
            VariableDialogFragment.newInstance(textViewResource, pluginVariables)
                    .show(getFragmentManager(), VariableDialogFragment.TAG);
        }
    }

    protected void cancel() {
        // The flag must be set before finish so that no result is set. The activity then ends with
        // whatever result it already had, which is RESULT_CANCELED by default.
        cancelled = true;
        finish();
    }

    @Override
    public void finish() {
        if (!isCancelled()) {
            final String blurb = getBlurb();
            Intent incomingIntent;
            final Intent result = new Intent();
            final Bundle resultBundle = getBundle();
            // A null bundle ends the screen without setting a result, the same as a cancel.
            if (resultBundle == null) {
                super.finish();
                return;
            }
            result.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
            incomingIntent = getIntent();
            final String truncatedBlurb = truncateBlurb(this, blurb);
            // Bundle keys are written only when the host replaces variables on fire and the
            // subclass supplies at least one key.
            if (Setting.hostSupportsOnFireVariableReplacement(this)) {
                List<String> bundleKeys = getBundleKeys();
                if (bundleKeys != null && bundleKeys.size() > 0) {
                    Setting.setVariableReplaceKeys(resultBundle, bundleKeys.toArray(new String[bundleKeys.size()]));
                }
            }
            // Relevant-variable names go on the result intent, not in the bundle, and only when
            // the host's extras report support for them.
            if (PluginHelper.hostSupportsRelevantVariables(incomingIntent.getExtras())) {
                List<String> additionalKeys = getAdditionalKeys();
                if (additionalKeys != null && additionalKeys.size() > 0) {
                    PluginHelper.addRelevantVariableList(result, additionalKeys.toArray(new String[additionalKeys.size()]));
                }
            }
            if (Setting.hostSupportsSynchronousExecution(incomingIntent.getExtras())) {
                int timeoutMs = getTimeoutMs();
                // The default of 0 requests no timeout; only a positive value is sent.
                if (timeoutMs > 0) {
                    Setting.requestTimeoutMS(result, timeoutMs);
                }
            }
            result.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", truncatedBlurb);
            // RESULT_OK is set only on this path, after every optional extra has been added.
            setResult(RESULT_OK, result);
        }
        super.finish();
    }

    /**
     * The same list that onCreate fills, handed to the variable dialog.
     */
    ArrayList<Variable> getVariables() {
        return pluginVariables;
    }

    protected abstract String getBlurb();

    protected abstract Bundle getBundle();

    protected List<String> getAdditionalKeys() {
        return null;
    }

    protected List<String> getBundleKeys() {
        return null;
    }

    protected int getTimeoutMs() {
        return 0;
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    public abstract boolean isValid();

    /**
     * On invalid input the screen stays open. Subclasses such as AutoReplyActivity show their own
     * message inside isValid.
     */
    protected void trySave() {
        if (!isValid()) {
            return;
        }
        finish();
    }

    protected abstract void setupView(Bundle savedInstanceState, Bundle initState);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Bundle passedBundle;
        super.onCreate(savedInstanceState);
        // The title is set first, then the intent and bundle are validated, variables are
        // collected, and setupView runs last so subclasses see a filled variable list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            updateTitle();
        } else {
            setTitle(TitleBuilder.build(getApplicationContext(), getIntent(), getString(R.string.app_name)));
        }
        Intent hostIntent = getIntent();
        LocaleIntentValidator.validate(hostIntent);
        passedBundle = hostIntent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        LocaleIntentValidator.validate(passedBundle);
        // Global variables are added only when the host supports relevant variables, after the
        // host's own names. Each Variable uses the same string for both arguments.
        if (PluginHelper.hostSupportsRelevantVariables(getIntent().getExtras())) {
            String[] values = PluginHelper.getRelevantVariableList(getIntent().getExtras());
            if (values != null) {
                for (String k : values) {
                    pluginVariables.add(new Variable(k, k));
                }
            }
            // Add globals too
            values = getResources().getStringArray(R.array.global_variables);
            for (String k : values) {
                pluginVariables.add(new Variable(k, k));
            }
        }
        setupView(savedInstanceState, passedBundle);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        inflateMenu(menu);
        // The action bar steps run only on platform versions that have the matching APIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            updateSubtitle();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            setupActionBar();
        }
        return true;
    }

    @Override
    public boolean onMenuItemSelected(final int featureId, final MenuItem item) {
        final int itemId = item.getItemId();
        // Home/up saves rather than cancels, the same as the Save item.
        if ((android.R.id.home == itemId)) {
            trySave();
            return true;
        } else if (R.id.twofortyfouram_locale_menu_dontsave == itemId) {
            cancel();
            return true;
        } else if (R.id.twofortyfouram_locale_menu_save == itemId) {
            trySave();
            return true;
        }
        // Ids not handled here go to handleOtherMenuItem, which subclasses may override.
        return handleOtherMenuItem(item);
    }


    /**
     * verifier is null if the verifier class could not be instantiated, and this call then throws.
     */
    protected boolean validateBundle(Bundle bundle) {
        return verifier.verify(bundle);
    }

    protected boolean handleOtherMenuItem(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * The verifier needs a public no-argument constructor. Any reflection failure leaves verifier
     * null.
     */
    public <T extends RequestVerifier> AbstractPluginActivity(Class<T> verifierType) {
        // Subclasses pass their verifier class; AutoReplyActivity, for example, passes
        // AutoReplyVerifier.class.
        super();

        try {
            verifier = verifierType.newInstance();
        } catch (Exception ignored) {
            verifier = null;
        }
    }

    /**
     * Back is ignored, so the screen is left only through the Save, Don't save or home items,
     * which decide whether a result is set.
     */
    @Override
    public void onBackPressed() {
        // Do nothing
    }

    /**
     * Cuts the blurb to the length resource. For example, a maximum of 60 and a 75-character blurb
     * leave its first 60 characters.
     */
    static String truncateBlurb(Context context, String blurb) {
        int maxLength = context.getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);
        if (blurb.length() > maxLength) {
            return blurb.substring(0, maxLength);
        }
        return blurb;
    }

    /**
     * Both views need ids. Registering the same button id again replaces its earlier text field.
     */
    protected void registerVariableButton(ImageButton button, EditText text) {
        buttonToTextIds.put(button.getId(), text.getId());
        textViewsById.put(text.getId(), text);
    }

    @Override
    public void onVariableSelected(int textId, String variableName) {
        EditText editText = textViewsById.get(textId);
        if (editText != null) {
            Editable editable = editText.getText();
            // When the field has no cursor the selection start is -1, which is clamped to 0 so the
            // name goes at the start. The text is inserted, and no selection is replaced.
            int selectionStart = editText.getSelectionStart();
            editable.insert(Math.max(selectionStart, 0), variableName);
        }
    }
}
