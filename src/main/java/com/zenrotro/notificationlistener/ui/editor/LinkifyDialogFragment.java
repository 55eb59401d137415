/*
 * Shows an alert with a title and a message, both string resource ids from the arguments, in which
 * web and email addresses become tappable links.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

public class LinkifyDialogFragment extends DialogFragment {

    /**
     * Stores the two resource ids under "title" and "msg", the keys onCreateDialog reads.
     */
    public static LinkifyDialogFragment newInstance(int title, int message) {
        LinkifyDialogFragment frag = new LinkifyDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("msg", message);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        int title = getArguments().getInt("title");
        int message = getArguments().getInt("msg");

        // The message is resolved to text here because Linkify adds its link spans to a Spannable,
        // which a resource id alone can't carry.
        SpannableString s = new SpannableString(getResources().getString(message));
        Linkify.addLinks(s, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);

        AlertDialog d = new AlertDialog.Builder(getActivity()).
                setTitle(title).setMessage(s).setPositiveButton(android.R.string.ok, null).create();
        // The message view exists once the dialog shows; only a link movement method makes links tappable.
        d.setOnShowListener(di -> ((TextView) d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance()));

        return d;
    }
}
