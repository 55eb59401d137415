/*
 * Feeds a list of notification channels into a list view, one single-line platform row per
 * channel, showing the channel's name or its id when the name is empty.
 */
package com.zenrotro.notificationlistener.ui.images;

import android.app.NotificationChannel;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class ChannelAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private int layoutId;

    private List<NotificationChannel> channels;

    public ChannelAdapter(Context context, List<NotificationChannel> channels) {
        this.inflater = LayoutInflater.from(context);
        this.layoutId = android.R.layout.simple_list_item_1;
        this.channels = channels;
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int pos, View view, ViewGroup parent) {
        ChannelViewHolder holder;

        // A null view means no row can be reused; the holder stored in the tag spares a
        // findViewById on reused rows.
        if (view == null) {
            view = inflater.inflate(layoutId, parent, false);
            holder = new ChannelViewHolder();
            holder.label = view.findViewById(android.R.id.text1);
            view.setTag(holder);
        } else {
            holder = (ChannelViewHolder) view.getTag();
        }

        NotificationChannel channel = (NotificationChannel) getItem(pos);
        if (channel != null) {
            // TextUtils.isEmpty treats a null name and an empty name alike, so either falls back
            // to the id.
            holder.label.setText( !TextUtils.isEmpty(channel.getName()) ? channel.getName() : channel.getId());
        }

        return view;
    }

    private static class ChannelViewHolder {
        TextView label;
    }
}
