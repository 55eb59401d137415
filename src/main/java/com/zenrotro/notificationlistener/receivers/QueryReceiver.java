/*
 * Answers the host's condition queries for this plug-in, reporting 16 when the condition holds and
 * 17 when it does not. onReceive validates the intent and its bundle, then reads the pass-through
 * data of the event that triggered the query. That data is either an action with its key, button,
 * reply and data, or, when no source is given, the fields of a posted or removed notification.
 * After the bundle passes verification, RECEIVE_ACTION is decided by handleReceivedAction. Every
 * other operation checks the originating package, the posted or removed event type and the title
 * and text filters. On a match, the event's fields are returned as % variables in the result
 * extras when the host supports them.
 */
package com.zenrotro.notificationlistener.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.notification.bundle.LocaleIntentValidator;
import app.notification.bundle.Operation;
import app.notification.QueryFilter;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.misc.PluginHelper;
import com.zenrotro.notificationlistener.service.NotificationService;

import java.util.ArrayList;
import java.util.Locale;

public final class QueryReceiver extends TaskerReceiver {

    public QueryReceiver() {
        super(false);
    }

    /**
     * Decides a RECEIVE_ACTION condition from the configured bundle and the reported action. A
     * non-empty configured key must match the reported key first. After that, source must be
     * non-negative and equal the configured ACTION_ID unless that id is 0, which accepts any
     * source. Example: configured id 3 with source 3 gives 16, and with source 1 gives 17.
     */
    private void handleReceivedAction(final Context context,
                                      final Bundle bundle, final Intent conditionIntent, final String key, final int source, final int buttonId, final String reply, final String actionData) {
        final int condActionId = bundle.getInt("com.zenrotro.notificationlistener.extra.ACTION_ID", 0);
        final String condNotKey = bundle.getString("com.zenrotro.notificationlistener.extra.ID", "");
        final boolean regex = bundle.getBoolean("com.zenrotro.notificationlistener.extra.REG_EXPR");

        // check if a notification key condition is present and if it matches the received
        if (!condNotKey.isEmpty()
                && ((regex && !key.matches(condNotKey)) || (!regex && !condNotKey.equals(key)))) {
            this.setResultCode(17);
        }
        // then check that an action happened and has the same id
        else if (source < 0 || !(condActionId == 0 || condActionId == source))
            this.setResultCode(17);
        // if satisfied then add the action variables when the extras allow it
        else
        {
            // Variables are added only when the host's extras show it accepts them; the result
            // code is 16 either way.
            if (PluginHelper.Condition.hostSupportsVariableReturn(conditionIntent.getExtras()))
            {
                final Bundle vars = new Bundle();
                if (!TextUtils.isEmpty(actionData))
                    vars.putString("%nldata", actionData);
                vars.putString("%nlid", key);
                // source picks the %nlsource label: 1 uses notification_click, 2
                // notification_dismiss, 3 button_menu with buttonId formatted in, and 4 reply,
                // which also adds a non-empty reply as %nlreply; other values add no label.
                switch (source)
                {
                    case 1:
                        vars.putString("%nlsource", context.getString(R.string.notification_click));
                        break;
                    case 2:
                        vars.putString("%nlsource", context.getString(R.string.notification_dismiss));
                        break;
                    case 3:
                        vars.putString("%nlsource", context.getString(R.string.button_menu, buttonId));
                        break;
                    case 4:
                        vars.putString("%nlsource", context.getString(R.string.reply));
                        if (!TextUtils.isEmpty(reply))
                            vars.putString("%nlreply", reply);
                        break;
                    default:
                        break;
                }
                // merge the substitution variables in
                PluginHelper.addVariableBundle(getResultExtras(true), vars);
            }
            this.setResultCode(16);
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // make sure we've been queried
        final String action = intent.getAction();
        // Any other action is logged and ignored, with no result code set.
        if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(action)) {
            Log.e("NotificationListener", String.format(Locale.US,
                    "Received unexpected Intent action %s", intent.getAction()));
            return;
        }

        // Validate the Intent and unwrap the Bundle
        LocaleIntentValidator.validateIntent(intent);
        final Bundle b = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        LocaleIntentValidator.validateBundle(b);

        // make sure the condition data is present
        if (!PluginHelper.Event.hasPassThroughData(intent
                .getExtras())) {
            this.setResultCode(17);
            return;
        }
        final Bundle condExtra = PluginHelper.Event.retrievePassThroughData(intent);
        if (condExtra == null) {
            this.setResultCode(17);
            return;
        }

        // The pass-through bundle is validated like the plug-in bundle before any of its fields
        // are read.
        LocaleIntentValidator.validateBundle(condExtra);

        // Check notification action condition
        String condNotKey = null;
        // Only one of the two branches below fills these, so the other group keeps its unset
        // values of null, -1, 0 or false.
        int condActionButId = -1;
        String condActionReply = null;
        String condActionData = null;
        String condNotExtraKey = null;
        String condNotExtraTitle = null;
        String condNotExtraTicker = null;
        String condNotExtraText = null;
        String condNotExtraSubText = null;
        String condNotExtraSummary = null;
        String condNotExtraBigText = null;
        String condNotExtraInfoText = null;
        String condNotExtraOriginator = null;
        CharSequence[] condNotExtraTextLines = null;
        String condNotExtraPersistent = null;
        Uri condNotExtraSmallIcon = null;
        Uri condNotExtraAppIcon = null;
        String condNotExtraChannelId = null;
        String condNotExtraSubstName = null;
        String condNotExtraRemoveReason = null;
        String condNotExtraPackage = null;
        boolean condNotExtraPosted = false;
        int condNotExtraCount = 0;
        ArrayList<String> condNotExtraButtons = null;
        String[] condNotExtraPeople = null;

        // A missing source reads as -1 and selects the notification branch; a non-negative source
        // marks an action event.
        final int source = condExtra.getInt("com.zenrotro.notificationlistener.extra.NOT_ACTION_SOURCE", -1);
        if (source >= 0) {
            condNotKey = condExtra.getString("com.zenrotro.notificationlistener.extra.NOT_ID", null);
            condActionButId = condExtra.getInt("com.zenrotro.notificationlistener.extra.NOT_ACTION_BUT_ID", -1);
            condActionReply = condExtra.getString("com.zenrotro.notificationlistener.extra.NOT_ACTION_REPLY", null);
            condActionData = condExtra.getString("com.zenrotro.notificationlistener.extra.NOT_ACTION_DATA", null);
        } else {
            condNotExtraKey = condExtra.getString("notification_key", null);
            condNotExtraBigText = condExtra.getString("notification_big_text", null);
            condNotExtraInfoText = condExtra.getString("notification_info_text", null);
            condNotExtraButtons = condExtra.getStringArrayList("notification_buttons");
            condNotExtraOriginator = condExtra.getString("notification_originator", null);
            condNotExtraSummary = condExtra.getString("notification_summary", null);
            condNotExtraTextLines = condExtra.getCharSequenceArray("notification_lines");
            condNotExtraTitle = condExtra.getString("notification_title", null);
            condNotExtraText = condExtra.getString("notification_text", null);
            condNotExtraSubText = condExtra.getString("notification_sub_text", null);
            condNotExtraTicker = condExtra.getString("notification_ticker", null);
            // A missing counter reads as 0 and a missing posted flag as false, which counts as a
            // removal.
            condNotExtraCount = condExtra.getInt("notification_counter");
            condNotExtraPosted = condExtra.getBoolean("notification_posted");
            condNotExtraSmallIcon = condExtra.getParcelable("notification_small_icon");
            condNotExtraPersistent = condExtra.getString("notification_persistent");
            condNotExtraAppIcon = condExtra.getParcelable("notification_app_icon");
            condNotExtraRemoveReason = condExtra.getString("notification_rem_reason");
            condNotExtraPeople = condExtra.getStringArray("notification_people");
            condNotExtraSubstName = condExtra.getString("notification_subst_name");
            condNotExtraChannelId = condExtra.getString("notification_channel_id");
            condNotExtraPackage = condExtra.getString("notification_package");
        }

        if (bundleVerifier.verify(b, context)) {
            // A bundle without OPERATION is treated as NOTIFICATION_INTERCEPT; a stored ordinal
            // outside the enum's range throws here.
            final int op = b.getInt("com.zenrotro.notificationlistener.extra.OPERATION", Operation.NOTIFICATION_INTERCEPT.ordinal());
            final Operation operation = Operation.values()[op];

            int eventType;
            switch (operation) {
                case RECEIVE_ACTION:
                    // Any exception while matching the action, such as an invalid pattern or a
                    // null key with REG_EXPR set, reports 17.
                    try {
                        this.handleReceivedAction(context, b, intent, condNotKey, source, condActionButId, condActionReply, condActionData);
                    } catch (final Exception e) {
                        this.setResultCode(17);
                    }
                    return;

                case NOTIFICATION_INTERCEPT:
                    // EVENT 0 accepts only posted notifications, 1 only removed ones, and 2
                    // either; a missing EVENT reads as 0.
                    eventType = b.getInt("com.zenrotro.notificationlistener.extra.EVENT");
                    break;
                default:
                    // Any other operation accepts both posted and removed notifications.
                    eventType = 2;
                    break;
            }
            // A null list allows every package, while a non-null list, even an empty one, allows
            // only its entries. The condition fails when the originator is null, as it is for
            // action events, when it is not allowed, or when the posted flag disagrees with
            // eventType. Example: eventType 1 with a posted notification gives 17.
            final ArrayList<String> allowedApps = b.getStringArrayList("com.zenrotro.notificationlistener.extra.ARRAY_PACKAGES");

            // first case, pkg name is available and should be allowed and continue only if satisfy the following event types
            if (!(condNotExtraOriginator == null
                    || (allowedApps != null && !allowedApps.contains(condNotExtraOriginator))
                    || !(eventType == 2
                    || (eventType == 0 && condNotExtraPosted)
                    || (eventType == 1 && !condNotExtraPosted)))) {
                // package and event match, now check the title and text filters
                final QueryFilter filter = QueryFilter.fromBundle(b);
                // check the notification title
                if (!filter.matchesTitle(condNotExtraTitle)
                        // check the notification texts
                        || !filter.matchesText(condNotExtraTextLines, new CharSequence[] {condNotExtraText,
                        condNotExtraSubText, condNotExtraTicker, condNotExtraBigText,
                        condNotExtraSummary, condNotExtraInfoText})) {
                    // if here, last condition is not satisfied
                    this.setResultCode(17);
                } else {
                    // Reached only when the title filter matches and the text filter matches the
                    // lines together with the text, sub text, ticker, big text, summary and info
                    // text.
                    this.setResultCode(16);
                    if (PluginHelper.Condition.hostSupportsVariableReturn(intent.getExtras()))
                    {
                        // The app label is looked up for the originating package and added as
                        // %nlapp only when it is non-null.
                        final String appName = NotificationService.getAppLabel(context, condNotExtraOriginator);
                        // include the parameters as substitution strings
                        final Bundle vars = new Bundle();
                        // Text fields become variables only when they are non-null and non-empty;
                        // the remove reason, substitute name, channel id and package further down
                        // only need to be non-null.
                        if (condNotExtraKey != null && !condNotExtraKey.equals(""))
                            vars.putString("%nlkey", condNotExtraKey);
                        if (condNotExtraTitle != null && !condNotExtraTitle.equals(""))
                            vars.putString("%nltitle", condNotExtraTitle);
                        if (condNotExtraTicker != null && !condNotExtraTicker.equals(""))
                            vars.putString("%nlticker", condNotExtraTicker);
                        if (appName != null)
                            vars.putString("%nlapp", appName);
                        if (condNotExtraText != null && !condNotExtraText.equals(""))
                            vars.putString("%nltext", condNotExtraText);
                        if (condNotExtraSubText != null && !condNotExtraSubText.equals(""))
                            vars.putString("%nlsubtext", condNotExtraSubText);
                        if (condNotExtraSummary != null && !condNotExtraSummary.equals(""))
                            vars.putString("%nlsummary", condNotExtraSummary);
                        if (condNotExtraBigText != null && !condNotExtraBigText.equals(""))
                            vars.putString("%nlbigtext", condNotExtraBigText);
                        if (condNotExtraInfoText != null && !condNotExtraInfoText.equals(""))
                            vars.putString("%nlinfotext", condNotExtraInfoText);
                        if (condNotExtraPersistent != null && !condNotExtraPersistent.equals(""))
                            vars.putString("%nlpersistent", condNotExtraPersistent);
                        // %nlevent is always set, either to posted or to removed.
                        if (condNotExtraPosted)
                            vars.putString("%nlevent", "posted");
                        else
                            vars.putString("%nlevent", "removed");
                        if (condNotExtraButtons != null)
                            vars.putStringArrayList("%nlbuttons", condNotExtraButtons);
                        // People are added only when the array has at least one entry, while
                        // buttons are added even when the list is empty.
                        if (condNotExtraPeople != null && condNotExtraPeople.length > 0)
                            vars.putStringArray("%nlpeople", condNotExtraPeople);
                        // Icon Uris are returned in their string form.
                        if (condNotExtraSmallIcon != null)
                            vars.putString("%nlsmallicon", condNotExtraSmallIcon.toString());
                        if (condNotExtraAppIcon != null)
                            vars.putString("%nlicon", condNotExtraAppIcon.toString());
                        if (condNotExtraRemoveReason != null)
                            vars.putString("%nlreason", condNotExtraRemoveReason);
                        if (condNotExtraSubstName != null)
                            vars.putString("%nlsubstname", condNotExtraSubstName);
                        if (condNotExtraChannelId != null)
                            vars.putString("%nlchannelid", condNotExtraChannelId);
                        if (condNotExtraPackage != null)
                            vars.putString("%nlpackage", condNotExtraPackage);
                        // %nlcount is always set, and a missing counter gives 0.
                        vars.putString("%nlcount", Integer.valueOf(condNotExtraCount).toString());
                        // Null entries are dropped, and %nllines is left out when none remain; for
                        // example, lines {a, null, b} give [a, b].
                        if (condNotExtraTextLines != null) {
                            final ArrayList<String> lines = new ArrayList<>();
                            for (final CharSequence line : condNotExtraTextLines)
                                if (line != null)
                                    lines.add(line.toString());
                            if (lines.size() > 0)
                                vars.putStringArrayList("%nllines", lines);
                        }

                        // merge the substitution variables in
                        PluginHelper.addVariableBundle(getResultExtras(true), vars);
                    }
                }
            } else
                this.setResultCode(17);
        } else
            setResultCode(17);
    }
}
