/*
 * Lets the user set up a notification condition: which apps to match (a comma-separated field),
 * whether to react to posted, removed or either events, and optional title and text filters, each
 * with a regex switch. setupView binds the views, fills the event spinner and, on first creation,
 * loads a stored bundle into them. getBundle and getBlurb then read the same views back to build
 * the stored settings and their summary. The app field is shared with SelectAppsActivity: onClick
 * sends its current entries there under request code 1, and onActivityResult writes the chosen
 * list back into the field. getAdditionalKeys builds the list of %nl variable entries, which
 * varies with the OS level and the selected event.
 */
package com.zenrotro.notificationlistener.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;

import app.notification.bundle.NotificationInterceptCommand;
import app.notification.NotificationKey;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.service.NotificationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * This is the "Edit" activity for a Locale Plug-in.
 * <p/>
 * If you are looking at this from the perspective of the Locale API, this is
 * the entry point for <i>editing</i> a <i>condition</i>.
 * <strong>This is where you set the user's settings for the condition!</strong>
 */
public final class EditConditionActivity extends AbstractPluginActivity implements View.OnClickListener {
    /**
     * Event choice; setupView fills it with items holding values 0 (posted), 1 (removed) and 2
     * (any).
     */
    private Spinner eventSpinner;
    /**
     * Comma-separated app entries; getBlurb shows entries that start with % exactly as typed and
     * looks up all other entries as package names.
     */
    private EditText appsEditText;
    private EditText titleFilterEditText;
    private EditText textFilterEditText;
    private Switch titleRegexSwitch;
    private Switch textRegexSwitch;

    public EditConditionActivity() {
        super(NotificationInterceptCommand.class);
    }

    @Override
    public boolean isValid() {
        // Every field is optional, so any combination of inputs is accepted; an empty app field
        // simply yields an empty package list in getBundle.
        return true;
    }

    @Override
    protected void setupView(Bundle savedInstanceState, Bundle forwardBundle) {
        setContentView(R.layout.edit_event);
        eventSpinner = findViewById(R.id.spinner_event);
        appsEditText = findViewById(R.id.editTextApps);
        titleFilterEditText = findViewById(R.id.editTextTitleFilter);
        textFilterEditText = findViewById(R.id.editTextTextFilter);
        titleRegexSwitch = findViewById(R.id.switchTextTitleRegex);
        textRegexSwitch = findViewById(R.id.switchTextTextRegex);

        // Each variable button gets this activity as its click listener and is registered against
        // the field it fills, so onClick can pass its id on to showVariablePicker.
        ImageButton button = findViewById(R.id.imageButtonAppVar);
        button.setOnClickListener(this);
        registerVariableButton(button, appsEditText);

        button = findViewById(R.id.imageButtonTitleVar);
        button.setOnClickListener(this);
        registerVariableButton(button, titleFilterEditText);

        button = findViewById(R.id.imageButtonTextVar);
        button.setOnClickListener(this);
        registerVariableButton(button, textFilterEditText);

        // The find-app button is not registered against any field; onClick tells it apart by id
        // and opens the app picker instead.
        findViewById(R.id.imageButtonFindApp).setOnClickListener(this);

        // Item values equal their positions (0, 1, 2), so getBundle can store the selected
        // position while setupView maps a stored value back with findPosition, and the two stay
        // consistent.
        ActionItem[] list = new ActionItem[3];
        list[0] = new ActionItem(getString(R.string.posted), 0);
        list[1] = new ActionItem(getString(R.string.removed), 1);
        list[2] = new ActionItem(getString(R.string.any), 2);
        ArrayAdapter<ActionItem> adapter = new ArrayAdapter<ActionItem>(this,
                android.R.layout.simple_list_item_1, list);
        adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
        eventSpinner.setAdapter(adapter);

        // Runs only on first creation, so a recreated activity keeps the user's unsaved edits
        // instead of reloading the stored values.
        if (savedInstanceState == null) {
            if (validateBundle(forwardBundle)) {
                // The stored package list is shown joined by commas, e.g. [a, b] becomes "a,b",
                // the same format getBundle splits again.
                ArrayList<String> apps = forwardBundle.getStringArrayList("com.zenrotro.notificationlistener.extra.ARRAY_PACKAGES");
                if (apps != null)
                    appsEditText.setText(TextUtils.join(",", apps));
                // A missing EVENT extra reads as 0, so the spinner falls back to the posted item.
                eventSpinner.setSelection(ActionItem.findPosition(adapter, forwardBundle.getInt("com.zenrotro.notificationlistener.extra.EVENT")));
                textFilterEditText.setText(forwardBundle.getString("com.zenrotro.notificationlistener.extra.TEXT_FILTER"));
                titleFilterEditText.setText(forwardBundle.getString("com.zenrotro.notificationlistener.extra.TITLE_FILTER"));
                titleRegexSwitch.setChecked(forwardBundle.getBoolean("com.zenrotro.notificationlistener.extra.TITLE_REGEX"));
                textRegexSwitch.setChecked(forwardBundle.getBoolean("com.zenrotro.notificationlistener.extra.TEXT_REGEX"));
            }
        }
    }

    @Override
    protected String getBlurb() {
        String title;
        int maxBlurbLength = getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);

        // When the field is empty, the summary uses the generic any label instead of app names.
        if (!appsEditText.getText().toString().isEmpty()) {
            StringBuilder labels = new StringBuilder();

            List<String> labs = new ArrayList<String>(Arrays.asList(appsEditText.getText().toString().split(",")));
            Iterator<String> iterator = labs.iterator();
            // Counts the extra entries after the first; the loop stops at ten, so with 15 entries
            // only 11 names reach the summary and the rest are dropped.
            int i = 0;
            if (iterator.hasNext()) {
                String s = iterator.next();
                // Entries starting with % are variables and are shown as typed; anything else is
                // passed to NotificationService.getAppLabel as a package name.
                if (s.startsWith("%"))
                    labels.append(s);
                else
                    labels.append(NotificationService.getAppLabel(this, s));
                while (iterator.hasNext() && (i < 10)) {
                    i++;
                    labels.append(",");
                    s = iterator.next();
                    if (s.startsWith("%"))
                        labels.append(s);
                    else
                        labels.append(NotificationService.getAppLabel(this, s));
                }
            }
            title = labels.toString();
        } else {
            title = getString(R.string.any);
        }
        title = getString(R.string.blurb_intercept, ((ActionItem) eventSpinner.getSelectedItem()).getLabel(),
                title);
        // If the full summary exceeds the maximum blurb length, the app names are replaced by a
        // count, e.g. "a,b,c" gives 3.
        if (title.length() > maxBlurbLength) {
            title = getString(R.string.blurb_intercept, ((ActionItem) eventSpinner.getSelectedItem()).getLabel(),
                    getString(R.string.blurb_selected_app, TextUtils.split(appsEditText.getText().toString(), ",").length));
        }
        return title;
    }

    @Override
    protected Bundle getBundle() {
        // An empty app field splits to an empty array, so the stored list is empty rather than
        // holding one empty string. The event is stored as the selected position, which here
        // equals the item's value.
        return NotificationInterceptCommand.buildIntercept(
                new ArrayList<String>(Arrays.asList(TextUtils.split(appsEditText.getText().toString(), ","))),
                eventSpinner.getSelectedItemPosition(),
                titleFilterEditText.getText().toString(),
                textFilterEditText.getText().toString(),
                titleRegexSwitch.isChecked(),
                textRegexSwitch.isChecked());
    }

    @Override
    protected List<String> getAdditionalKeys() {
        // Value of the selected event, 1 for removed and 2 for any; it decides below whether the
        // deletion reason variable is offered.
        int atn = ((ActionItem) eventSpinner.getSelectedItem()).getValue();
        ArrayList<String> keys = new ArrayList<String>();
        // Each entry is a variable name, a title and a description separated by newlines; entries
        // without a description end with an empty last part. The list for older OS levels leaves
        // out big text, deletion reason, substitute name and channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            keys.add("%nlapp\n" + getString(R.string.nlapp_title) + "\n" + getString(R.string.nlapp_descr));
            keys.add("%nlkey\n" + getString(R.string.nlkey_title) + "\n" + getString(R.string.nlkey_descr));
            keys.add("%nlpersistent\n" + getString(R.string.nlpersistent_title) + "\n" + getString(R.string.nlpersistent_descr));
            keys.add("%nlsmallicon\n" + getString(R.string.nlsmallicon_title) + "\n");
            keys.add("%nlicon\n" + getString(R.string.nlicon_title) + "\n" + getString(R.string.nlicon_descr));
            keys.add("%nlcount\n" + getString(R.string.nlcounter_title) + "\n" + getString(R.string.nlcounter_descr));
            keys.add("%nlevent\n" + getString(R.string.nlevent_title) + "\n" + getString(R.string.nlevent_descr));
            keys.add("%nltitle\n" + getString(R.string.nltitle_title) + "\n" + getString(R.string.nltitle_descr));
            keys.add("%nltext\n" + getString(R.string.nltext_title) + "\n" + getString(R.string.nltext_descr));
            keys.add("%nlbigtext\n" + getString(R.string.nlbigtext_title) + "\n" + getString(R.string.nlbigtext_descr));
            keys.add("%nlinfotext\n" + getString(R.string.nlinfotext_title) + "\n" + getString(R.string.nlinfotext_descr));
            keys.add("%nlsubtext\n" + getString(R.string.nlsubtext_title) + "\n" + getString(R.string.nlsubtext_descr));
            keys.add("%nlticker\n" + getString(R.string.nlticker_title) + "\n");
            keys.add("%nlsummary\n" + getString(R.string.nlsummary_title) + "\n" + getString(R.string.nlsummary_descr));
            keys.add("%nllines()\n" + getString(R.string.nllines_title) + "\n" + getString(R.string.nllines_descr));
            keys.add("%nlbuttons()\n" + getString(R.string.nlbuttons_title) + "\n" + getString(R.string.nlbuttons_descr));
            // The deletion reason only exists for removal events
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && (atn == 2 || atn == 1))
                keys.add("%nlreason\n" + getString(R.string.deletion_reason) + "\n");
            keys.add("%nlpeople()\n" + getString(R.string.nlpeople_title) + "\n");
            keys.add("%nlsubstname\n" + getString(R.string.nlsubstname_title) + "\n");
            // The channel id variable depends only on the OS level, not on the selected event.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                keys.add("%nlchannelid\n" + getString(R.string.nlchannelid_title) + "\n");
            keys.add("%nlpackage\n" + getString(R.string.nlpackage_title) + "\n");
        } else {
            keys.add("%nlapp\n" + getString(R.string.nlapp_title) + "\n" + getString(R.string.nlapp_descr));
            keys.add("%nlkey\n" + getString(R.string.nlkey_title) + "\n" + getString(R.string.nlkey_descr));
            keys.add("%nlpersistent\n" + getString(R.string.nlpersistent_title) + "\n" + getString(R.string.nlpersistent_descr));
            keys.add("%nlsmallicon\n" + getString(R.string.nlsmallicon_title) + "\n");
            keys.add("%nlicon\n" + getString(R.string.nlicon_title) + "\n" + getString(R.string.nlicon_descr));
            keys.add("%nlcount\n" + getString(R.string.nlcounter_title) + "\n" + getString(R.string.nlcounter_descr));
            keys.add("%nlevent\n" + getString(R.string.nlevent_title) + "\n" + getString(R.string.nlevent_descr));
            keys.add("%nltitle\n" + getString(R.string.nltitle_title) + "\n" + getString(R.string.nltitle_descr));
            keys.add("%nltext\n" + getString(R.string.nltext_title) + "\n" + getString(R.string.nltext_descr));
            keys.add("%nlinfotext\n" + getString(R.string.nltext_title) + "\n" + getString(R.string.nltext_descr));
            keys.add("%nlsubtext\n" + getString(R.string.nlsubtext_title) + "\n" + getString(R.string.nlsubtext_descr));
            keys.add("%nlticker\n" + getString(R.string.nlticker_title) + "\n");
            keys.add("%nlsummary\n" + getString(R.string.nlsummary_title) + "\n" + getString(R.string.nlsummary_descr));
            keys.add("%nllines()\n" + getString(R.string.nllines_title) + "\n" + getString(R.string.nllines_descr));
            keys.add("%nlbuttons()\n" + getString(R.string.nlbuttons_title) + "\n" + getString(R.string.nlbuttons_descr));
            keys.add("%nlpeople()\n" + getString(R.string.nlpeople_title) + "\n");
            keys.add("%nlpackage\n" + getString(R.string.nlpackage_title) + "\n");
        }
        return keys;
    }

    @Override
    protected List<String> getBundleKeys() {
        ArrayList<String> keys = new ArrayList<String>();
        // Only filled-in fields contribute their extra key, so an empty filter adds no key.
        if (!appsEditText.getText().toString().isEmpty())
            keys.add("com.zenrotro.notificationlistener.extra.ARRAY_PACKAGES");
        if (!titleFilterEditText.getText().toString().isEmpty())
            keys.add("com.zenrotro.notificationlistener.extra.TITLE_FILTER");
        if (!textFilterEditText.getText().toString().isEmpty())
            keys.add("com.zenrotro.notificationlistener.extra.TEXT_FILTER");
        return keys;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is the one onClick uses for SelectAppsActivity; other requests and
        // cancelled results go to the base class.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> appList = data.getStringArrayListExtra("result");
            // If the result list is missing, the field is left unchanged; otherwise the selection
            // replaces the field's contents.
            if (appList != null)
                appsEditText.setText(TextUtils.join(",", appList));
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imageButtonFindApp) {
            ArrayList<NotificationKey> appList = new ArrayList<NotificationKey>();
            // The current entries are wrapped as NotificationKey objects and passed as the
            // picker's starting selection, so the picker opens with them.
            for (String packageName : TextUtils.split(appsEditText.getText().toString(), ",")) {
                NotificationKey key = new NotificationKey();
                key.setKey(packageName);
                appList.add(key);
            }
            Intent intent = new Intent(this, SelectAppsActivity.class);
            intent.putExtra("start", appList);
            // If the picker cannot be started, the exception is ignored and the field stays as it
            // is.
            try {
                startActivityForResult(intent, 1);
            } catch (Exception ignored) {
            }
        } else {
            // Any other click comes from a registered variable button, and its id tells
            // showVariablePicker which field to fill.
            showVariablePicker(v.getId());
        }
    }
}
