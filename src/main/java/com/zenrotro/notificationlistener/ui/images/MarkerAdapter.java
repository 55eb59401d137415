/*
 * Grid adapter for notification keys: each cell shows the key's label and an icon that an
 * ImageLoader fetches using the key's package string. setItems stores the full list, which the
 * wildcard label filter and refresh both read. The adapter starts empty and fills only when
 * refresh runs or a filter result is published.
 */
package com.zenrotro.notificationlistener.ui.images;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import app.notification.NotificationKey;

import com.zenrotro.notificationlistener.R;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class MarkerAdapter extends ArrayAdapter<NotificationKey> {

    /**
     * Set by the first published filter result; nothing shown here clears it.
     */
    private boolean filtered = false;

    private LayoutInflater inflater;
    private ImageLoader loader;
    private List<NotificationKey> items;

    public MarkerAdapter(Context context, BitmapCache<String> cache) {
        super(context, 0);
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.loader = new ImageLoader(context, cache);
    }

    public void shutdown() {
        loader.shutdown();
    }

    public void refresh() {
        // Replaces the shown rows with the full list from setItems, undoing any filter narrowing.
        clear();
        addAll(items);
    }

    @Override
    public Filter getFilter() {
        return new MarkerFilter();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        MarkerViewHolder holder;

        NotificationKey item = getItem(position);

        if (view == null) {
            // Inflated with a null parent, so the layout's root layout parameters are not applied,
            // hence the lint suppression.
            view = inflater.inflate(R.layout.grid_item_layout, null);

            holder = new MarkerViewHolder();
            holder.icon = view.findViewById(R.id.grid_item_image);
            holder.label = view.findViewById(R.id.grid_item_label);

            view.setTag(holder);
        } else {
            holder = (MarkerViewHolder) view.getTag();
        }

        if (item != null) {
            // The key string doubles as the package whose icon the loader fetches; the loader's
            // tag check stops a reused cell from showing an earlier key's icon.
            loader.load(item.getKey(), holder.icon);
            holder.label.setText(item.getLabel());
        }

        return view;
    }

    public void setItems(List<NotificationKey> items) {
        this.items = items;
    }

    public boolean isFiltered() {
        return filtered;
    }

    private static class MarkerViewHolder {
        ImageView icon;
        TextView label;
    }

    private class MarkerFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<NotificationKey> matches = new ArrayList<>();
            FilterResults results = new FilterResults();

            if (constraint != null && constraint.toString().length() > 0) {
                // Same wildcard rule as the icon filter: only * expands, and the whole label must
                // match regardless of case.
                Pattern pattern = Pattern.compile(constraint.toString().toLowerCase().replace("*", ".*"), Pattern.CASE_INSENSITIVE);

                for ( NotificationKey key : items ) {
                    if (pattern.matcher(key.getLabel()).matches()) {
                        matches.add( key );
                    }
                }

                results.values = matches;
                results.count = matches.size();
            }

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            if (results != null && results.values != null) {
                filtered = true;
                // This local list shadows the filtered flag set just above.
                ArrayList<NotificationKey> filtered = (ArrayList<NotificationKey>) results.values;
                MarkerAdapter.this.setNotifyOnChange(false);
                MarkerAdapter.this.clear();
                MarkerAdapter.this.addAll(filtered);
                MarkerAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
