/*
 * Shows drawable resource ids in a grid and narrows them with a wildcard name filter. The
 * adapter's item list is what the grid shows, while icons holds the full set for the current pack.
 * The filter reads icons and a parallel name array, and restoreItems copies icons back. The
 * filtering flag turns true once a filter is requested and stays true until restoreItems.
 */
package com.zenrotro.notificationlistener.ui.images;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;

import com.zenrotro.notificationlistener.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Grid of drawable resource ids for the icon pack chosen by its index; filtering matches by
 * name against a string array that must stay in the same order and length as that icon set.
 */
public class IconAdapter extends ArrayAdapter<Integer> {

    private Context context;
    private Integer[] icons;
    private int iconPack;
    private boolean filtering;

    public IconAdapter(Context context, int pack) {
        // The ids are copied into an ArrayList because ArrayAdapter.clear and addAll need a
        // resizable list; the fixed-size list from Arrays.asList would throw.
        super(context, 0, new ArrayList<>(Arrays.asList(IconSets.getIcons(pack))));
        this.icons = IconSets.getIcons(pack);
        this.context = context;
        this.iconPack = pack;
    }

    @Override
    public Filter getFilter() {
        filtering = true;
        return new IconFilter();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView iconView;
        Integer item = getItem(position);

        if (convertView == null) {
            iconView = new ImageView(context);
            // Cell size and padding are fixed pixel values, the same for both packs.
            iconView.setLayoutParams(new AbsListView.LayoutParams(120, 120));
            iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            iconView.setPadding(8, 8, 8, 8);
        } else {
            iconView = (ImageView) convertView;
        }

        // The item is a resource id, so the image is loaded directly from resources.
        iconView.setImageResource(item);

        return iconView;
    }

    public void setIconPack(int pack) {
        iconPack = pack;
        this.icons = IconSets.getIcons(iconPack);
        addAll(new ArrayList<>(Arrays.asList(IconSets.getIcons(iconPack))));
        notifyDataSetChanged();
    }

    public void restoreItems() {
        filtering = false;
        // With automatic notification off, clear and addAll stay silent and the view is told once
        // afterwards.
        setNotifyOnChange(false);
        clear();
        addAll(icons);
        notifyDataSetChanged();
    }

    public boolean isFiltering() {
        return filtering;
    }

    private class IconFilter extends Filter {

        private String[] names;

        public IconFilter() {
            // Pack 0 selects the material name list; any other value the legacy one.
            if (iconPack == 0)
                names = getContext().getResources().getStringArray(R.array.image_names_material);
            else
                names = getContext().getResources().getStringArray(R.array.image_names_legacy);
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            ArrayList<Integer> matches = new ArrayList<>();
            FilterResults results = new FilterResults();

            if (constraint != null && constraint.toString().length() > 0) {
                // Only * is a wildcard, and the pattern must match the whole name: "cam*" matches
                // "camera", while "cam" matches only "cam". Other regex characters in the text
                // pass through as regex syntax.
                Pattern pattern = Pattern.compile(constraint.toString().toLowerCase().replace("*", ".*"), Pattern.CASE_INSENSITIVE);

                int pos = 0;
                for ( String name : names ) {
                    if (pattern.matcher(name).matches()) {
                        // pos walks the names in step with icons, so the name at index i selects
                        // the id at the same index.
                        matches.add( icons[pos] );
                    }
                    pos++;
                }

                results.values = matches;
                results.count = matches.size();
            } else {
                // An empty or null constraint returns a copy of the full set, so publishing it
                // undoes any earlier narrowing.
                results.values = new ArrayList<>(Arrays.asList(icons));
                results.count = icons.length;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The Filter class calls this on the UI thread, so the list can be replaced here.
            if (results != null && results.values != null) {
                ArrayList<Integer> filtered = (ArrayList<Integer>) results.values;
                IconAdapter.this.setNotifyOnChange(false);
                IconAdapter.this.clear();
                IconAdapter.this.addAll(filtered);
                IconAdapter.this.notifyDataSetChanged();
            }
        }
    }
}
