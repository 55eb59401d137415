/*
 * Lists notification channels and passes the id of the tapped one to the hosting activity, which
 * must implement ChannelListener. The channels travel as parcelables in the arguments bundle, so
 * they survive fragment recreation. onCreateDialog reads them back into the field that onClick
 * indexes.
 */
package com.zenrotro.notificationlistener.ui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.NotificationChannel;
import android.content.DialogInterface;
import android.os.Bundle;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.images.ChannelAdapter;

import java.util.ArrayList;
import java.util.List;

public class ChannelPickerDialog extends DialogFragment
        implements DialogInterface.OnClickListener {
    public static final String TAG = ChannelPickerDialog.class.getName();

    private List<NotificationChannel> channels;

    public interface ChannelListener {
        void onChannelSelected(String id);
    }

    public static ChannelPickerDialog newInstance(List<NotificationChannel> channels) {
        ChannelPickerDialog frag = new ChannelPickerDialog();

        Bundle args = new Bundle();
        // Copied into an ArrayList because the Bundle method takes that type.
        args.putParcelableArrayList("channels", new ArrayList<>(channels));
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ChannelListener cl = (ChannelListener) getActivity();
        // which is the adapter position, so it indexes the same list the adapter was built from.
        cl.onChannelSelected(channels.get(which).getId());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.pick_channel_title);
        builder.setNegativeButton(android.R.string.cancel, null);

        // Must run before any click, because onClick reads this field.
        channels = getArguments().getParcelableArrayList("channels");
        builder.setAdapter(new ChannelAdapter(getActivity(), channels), this);

        return builder.create();
    }
}
