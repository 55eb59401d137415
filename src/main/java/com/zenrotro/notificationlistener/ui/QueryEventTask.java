/*
 * Edits the settings of a notification query action: which apps (a comma-separated list of package
 * names or %variables), title and text filters with regex switches, and a snoozed switch.
 * setupView fills the widgets from a saved bundle. getBundle turns the widgets back into a bundle
 * through PerformQueryVerifier, and getBlurb builds the short summary of the setting. The
 * app-picker button starts SelectAppsActivity with request code 1, and the packages chosen there
 * come back through onActivityResult into the same comma-separated field. getAdditionalKeys lists
 * the output variables offered on the running platform version, and getBundleKeys names the text
 * extras that are currently filled in.
 */
package com.zenrotro.notificationlistener.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Switch;

import app.notification.bundle.PerformQueryVerifier;
import app.notification.NotificationKey;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.service.NotificationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class QueryEventTask extends AbstractPluginActivity
        implements View.OnClickListener {

    /**
     * The six widgets are bound once in setupView and read by getBlurb, getBundle and
     * getBundleKeys, so those methods rely on setupView having run first.
     */
    private EditText appsEdit;

    private EditText titleFilterEdit;

    private EditText textFilterEdit;

    private Switch titleRegexSwitch;

    private Switch textRegexSwitch;

    private Switch snoozedSwitch;

    public QueryEventTask() {
        // Passes PerformQueryVerifier to the superclass; getBundle builds its bundle with the same
        // class's buildPerformQueryBundle.
        super(PerformQueryVerifier.class);
    }

    @Override
    public boolean isValid() {
        // Every combination of field values is reported valid, including an entirely empty form.
        return true;
    }

    @Override
    protected int getTimeoutMs() {
        // 30000 ms, that is 30 seconds.
        return 30000;
    }

    @Override
    protected void setupView(final Bundle savedInstanceState, final Bundle paramsBundle) {
        setContentView(R.layout.edit_query_conf);

        appsEdit = findViewById(R.id.editTextApps);
        titleFilterEdit = findViewById(R.id.editTextTitleFilter);
        textFilterEdit = findViewById(R.id.editTextTextFilter);
        titleRegexSwitch = findViewById(R.id.switchTextTitleRegex);
        textRegexSwitch = findViewById(R.id.switchTextTextRegex);
        snoozedSwitch = findViewById(R.id.switchSnoozed);

        // Each variable button is a click target routed to showVariablePicker in onClick, and it
        // is also registered with the edit field it belongs to.
        ImageButton varButton = findViewById(R.id.imageButtonAppVar);
        varButton.setOnClickListener(this);
        registerVariableButton(varButton, appsEdit);
        ImageButton imgButton = findViewById(R.id.imageButtonFindApp);
        imgButton.setOnClickListener(this);

        varButton = findViewById(R.id.imageButtonTitleVar);
        varButton.setOnClickListener(this);
        registerVariableButton(varButton, titleFilterEdit);

        varButton = findViewById(R.id.imageButtonTextVar);
        varButton.setOnClickListener(this);
        registerVariableButton(varButton, textFilterEdit);

        imgButton = findViewById(R.id.imageButtonFindApp);
        imgButton.setOnClickListener(this);

        // Widgets are filled from the stored bundle only on first creation. When the activity is
        // recreated, savedInstanceState is non-null, so the stored values do not overwrite what
        // the user had edited.
        if (null == savedInstanceState) {
            if (validateBundle(paramsBundle)) {
                // The package list is stored as a string list and shown joined by commas, so
                // ["a.b", "c.d"] becomes "a.b,c.d". A missing list leaves the field empty.
                ArrayList<String> array = paramsBundle.getStringArrayList("com.zenrotro.notificationlistener.extra.ARRAY_PACKAGES");
                if (array != null) {
                    appsEdit.setText(TextUtils.join(",", array));
                }

                textFilterEdit.setText(paramsBundle.getString("com.zenrotro.notificationlistener.extra.TEXT_FILTER"));
                titleFilterEdit.setText(paramsBundle.getString("com.zenrotro.notificationlistener.extra.TITLE_FILTER"));
                titleRegexSwitch.setChecked(paramsBundle.getBoolean("com.zenrotro.notificationlistener.extra.TITLE_REGEX"));
                textRegexSwitch.setChecked(paramsBundle.getBoolean("com.zenrotro.notificationlistener.extra.TEXT_REGEX"));

                // The snoozed switch is null-checked here and in getBundle, so a layout without it
                // still works; getBundle then writes the flag as false.
                if(null != snoozedSwitch)
                    snoozedSwitch.setChecked(paramsBundle.getBoolean("com.zenrotro.notificationlistener.extra.SNOOZED"));
            }
        }
    }

    @Override
    protected String getBlurb() {
        // If the formatted summary is longer than this resource limit, a count-only summary is
        // returned instead.
        final int maxBlurbLength = getResources().getInteger(R.integer.twofortyfouram_locale_maximum_blurb_length);

        String apps;

        // An empty field means no app restriction and is summarised with the "any" string.
        if(!appsEdit.getText().toString().isEmpty()) {
            StringBuilder sb = new StringBuilder();
            ArrayList<String> list = new ArrayList<>
                    (Arrays.asList(appsEdit.getText().toString().split(",")));

            Iterator<String> it = list.iterator();
            if(it.hasNext()) {
                String key = it.next();
                // Entries beginning with % are variables and are shown as typed. Any other entry
                // is taken as a package name and shown by its app label.
                if(key.startsWith("%"))
                    sb.append(key);
                else
                    sb.append(NotificationService.getAppLabel(this, key));

                // count stops after ten more entries, so at most eleven appear. With fifteen
                // packages, the first eleven labels are listed and the rest are dropped without
                // any marker.
                int count = 0;

                while(it.hasNext() && count < 10) {
                    count++;
                    sb.append(",");

                    key = it.next();
                    if(key.startsWith("%")) {
                        sb.append(key);
                    }
                    else {
                        sb.append(NotificationService.getAppLabel(this, key));
                    }
                }
            }

            apps = sb.toString();

        } else {
            apps = getString(R.string.any);
        }

        final String blurb = getString(
                R.string.blurb_query, apps);

        // The fallback counts every entry in the raw field, not just the eleven shown, so fifteen
        // packages give a count-only summary with 15.
        if (blurb.length() > maxBlurbLength) {
            return getString(R.string.blurb_selected_app,
                    TextUtils.split(appsEdit.getText().toString(), ",").length);
        }

        return blurb;
    }


    @Override
    protected Bundle getBundle() {
        // Without a snoozed switch in the layout, the flag defaults to false.
        boolean snoozed = false;
        if(snoozedSwitch != null)
            snoozed = snoozedSwitch.isChecked();

        // TextUtils.split returns an empty array for empty text, so an empty apps field gives an
        // empty package list. Entries are passed untrimmed, so a space after a comma stays part of
        // the next name.
        return PerformQueryVerifier.buildPerformQueryBundle(
                new ArrayList<>(Arrays.asList(TextUtils.split(appsEdit.getText().toString(), ","))),
                titleFilterEdit.getText().toString(),
                textFilterEdit.getText().toString(),
                titleRegexSwitch.isChecked(),
                textRegexSwitch.isChecked(),
                snoozed);
    }

    @Override
    protected List<String> getAdditionalKeys() {
        // Each entry is one string of three newline-separated parts: the variable name, its title
        // and its description. Entries without a description end with a bare newline.
        ArrayList<String> list = new ArrayList<>();
        // From Lollipop on, the list adds the big text, info text, line, reply and
        // substituted-name variables, plus the channel id from Oreo. Older versions get a shorter
        // list that puts the key entry ahead of the app entry.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            list.add("%errmsg\n" + getString(R.string.errmsg_title) +
                    '\n' + getString(R.string.errmsg_descr));
            list.add("%nlqapp()\n" + getString(R.string.nlqapp_title) +
                    '\n' + getString(R.string.nlqapp_descr));
            list.add("%nlqpersistent()\n" + getString(R.string.nlqpersistent_title) +
                    '\n' + getString(R.string.nlqpersistent_descr));
            list.add("%nlqkey()\n" + getString(R.string.nlqkey_title) +
                    '\n' + getString(R.string.nlqkey_descr));
            list.add("%nlqsmallicon()\n" + getString(R.string.nlqsmallicon_title) +
                    '\n' + getString( R.string.nlqsmallicon_desc));
            list.add("%nlqicon()\n" + getString(R.string.nlqicon_title) +
                    '\n' + getString( R.string.nlqicon_descr));
            list.add("%nlqcount()\n" + getString(R.string.nlqcount_title) +
                    '\n' + getString(R.string.nlqcount_descr));
            list.add("%nlqtitle()\n" + getString(R.string.nlqtitle_title) +
                    '\n' + getString( R.string.nlqtitle_descr));
            list.add("%nlqtext()\n" + getString(R.string.nlqtext_title) +
                    '\n' + getString( R.string.nlqtext_descr));
            list.add("%nlqbigtext()\n" + getString(R.string.nlqbigtext_title) +
                    '\n' + getString( R.string.nlqbigtext_descr));
            list.add("%nlqinfotext()\n" + getString(R.string.nlqinfotext_title) +
                    '\n' + getString( R.string.nlqinfotext_descr));
            list.add("%nlqsubtext()\n" + getString(R.string.nlqsubtext_title) +
                    '\n' + getString( R.string.nlqsubtext_descr));
            list.add("%nlqticker()\n" + getString(R.string.nlqticker_title) +
                    '\n' + getString( R.string.nlqticker_descr));
            list.add("%nlqsummary()\n" + getString(R.string.nlqsummary_title) +
                    '\n' + getString( R.string.nlqsummary_descr));
            // The five button entries share one title resource and one description resource, each
            // formatted with the button number 1 to 5.
            list.add("%nlqbutton1()\n" + getString(R.string.nlqbutton_title, 1) +
                    '\n' + getString( R.string.nlqbutton_descr, 1));
            list.add("%nlqbutton2()\n" + getString(R.string.nlqbutton_title, 2) +
                    '\n' + getString( R.string.nlqbutton_descr, 2));
            list.add("%nlqbutton3()\n" + getString(R.string.nlqbutton_title, 3) +
                    '\n' + getString( R.string.nlqbutton_descr, 3));
            list.add("%nlqbutton4()\n" + getString(R.string.nlqbutton_title, 4) +
                    '\n' + getString( R.string.nlqbutton_descr, 4));
            list.add("%nlqbutton5()\n" + getString(R.string.nlqbutton_title, 5) +
                    '\n' + getString( R.string.nlqbutton_descr, 5));
            list.add("%nlqline()\n" + getString(R.string.nlqline_title) +
                    '\n' + getString( R.string.nlqline_descr));
            list.add("%nlqreply()\n" + getString(R.string.nlqreply_title) +
                    '\n');
            list.add("%nlqpeople()\n" + getString(R.string.nlpeople_title) +
                    '\n');
            list.add("%nlqsubstname()\n" + getString(R.string.nlqsubstnames_title) +
                    '\n');
            // Notification channels exist only from Oreo on, so the channel-id variable is offered
            // only there.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                list.add("%nlqchannelid()\n" + getString(R.string.nlqchannelid_title) +
                        '\n');
            }
            list.add("%nlqpackage()\n" + getString(R.string.nlpackage_title) +
                    '\n');

        } else {
            list.add("%errmsg\n" + getString(R.string.errmsg_title) +
                    '\n' + getString(R.string.errmsg_descr));
            list.add("%nlqkey()\n" + getString(R.string.nlqkey_title) +
                    '\n' + getString( R.string.nlqkey_descr));
            list.add("%nlqapp()\n" + getString(R.string.nlqapp_title) +
                    '\n' + getString( R.string.nlqapp_descr));
            list.add("%nlqpersistent()\n" + getString(R.string.nlqpersistent_title) +
                    '\n' + getString( R.string.nlqpersistent_descr));
            list.add("%nlqsmallicon()\n" + getString(R.string.nlqsmallicon_title) +
                    '\n' + getString( R.string.nlqsmallicon_desc));
            list.add("%nlqicon()\n" + getString(R.string.nlqicon_title) +
                    '\n' + getString( R.string.nlqicon_descr));
            list.add("%nlqcount()\n" + getString(R.string.nlqcount_title) +
                    '\n' + getString( R.string.nlqcount_descr));
            list.add("%nlqtitle()\n" + getString(R.string.nlqtitle_title) +
                    '\n' + getString( R.string.nlqtitle_descr));
            list.add("%nlqtext()\n" + getString(R.string.nlqtext_title) +
                    '\n' + getString( R.string.nlqtext_descr));
            list.add("%nlqsubtext()\n" + getString(R.string.nlqsubtext_title) +
                    '\n' + getString( R.string.nlqsubtext_descr));
            list.add("%nlqticker()\n" + getString(R.string.nlqticker_title) +
                    '\n' + getString( R.string.nlqticker_descr));
            list.add("%nlqsummary()\n" + getString(R.string.nlqsummary_title) +
                    '\n' + getString( R.string.nlqsummary_descr));
            list.add("%nlqbutton1()\n" + getString(R.string.nlqbutton_title, 1) +
                    '\n' + getString( R.string.nlqbutton_descr, 1));
            list.add("%nlqbutton2()\n" + getString(R.string.nlqbutton_title, 2) +
                    '\n' + getString( R.string.nlqbutton_descr, 2));
            list.add("%nlqbutton3()\n" + getString(R.string.nlqbutton_title, 3) +
                    '\n' + getString( R.string.nlqbutton_descr, 3));
            list.add("%nlqbutton4()\n" + getString(R.string.nlqbutton_title, 4) +
                    '\n' + getString( R.string.nlqbutton_descr, 4));
            list.add("%nlqbutton5()\n" + getString(R.string.nlqbutton_title, 5) +
                    '\n' + getString( R.string.nlqbutton_descr, 5));
            list.add("%nlqpeople()\n" + getString(R.string.nlpeople_title) +
                    '\n');
            list.add("%nlqpackage()\n" + getString(R.string.nlpackage_title) +
                    '\n');
        }
        return list;
    }

    @Override
    protected List<String> getBundleKeys() {
        // Only the three text fields can be listed, each only when non-empty; the switches are
        // never included.
        final ArrayList<String> list = new ArrayList<>();
        if(!appsEdit.getText().toString().isEmpty())
            list.add("com.zenrotro.notificationlistener.extra.ARRAY_PACKAGES");
        if(!titleFilterEdit.getText().toString().isEmpty())
            list.add("com.zenrotro.notificationlistener.extra.TITLE_FILTER");
        if(!textFilterEdit.getText().toString().isEmpty())
            list.add("com.zenrotro.notificationlistener.extra.TEXT_FILTER");
        return list;
    }


    @Override
    protected void onActivityResult(final int requestCode,
                                    final int resultCode, final Intent data) {

        // Request code 1 is the one onClick uses for the app selector. A cancelled selection or
        // any other request goes to the superclass.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            // The selector's "result" list replaces the whole field, joined with commas. A missing
            // list leaves the field unchanged.
            ArrayList<String> array = data.getStringArrayListExtra("result");
            if(array != null)
                appsEdit.setText(TextUtils.join(",", array));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.imageButtonFindApp) {
            // The current entries, variables included, are wrapped as NotificationKeys and sent to
            // the selector as the "start" extra.
            ArrayList<NotificationKey> list = new ArrayList<>();
            for (String s : TextUtils.split(appsEdit.getText().toString(), ",")) {
                NotificationKey key = new NotificationKey();
                key.setKey(s);
                list.add(key);
            }

            Intent intent = new Intent(this, SelectAppsActivity.class);
            intent.putExtra("start", list);
            try {
                startActivityForResult(intent, 1);
            } catch (Exception e) {
                // the app selector could not be started; nothing to do
            }

        } else {
            // Any other click comes from one of the three variable buttons wired in setupView and
            // is passed on by its view id.
            showVariablePicker(v.getId());
        }
    }
}
