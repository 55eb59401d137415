/*
 * Lists five button slots. Tapping one replaces the main_menu container with a ButtonFragment for
 * that slot, built from the bundle supplied by the hosting activity, which must implement
 * DataProvider. The transaction goes on the back stack, so Back returns to this list. applyTo is
 * empty because this list edits nothing itself.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.app.FragmentTransaction;
import android.app.ListFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrotro.notificationlistener.R;

import app.notification.bundle.PostNotificationVerifier.NotificationBundle;

public class MenuFragment extends ListFragment
        implements ConfigApplier {

    public interface DataProvider {
        NotificationBundle getData();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Slots 1 to 5 sit at positions 0 to 4; onListItemClick adds one to the position to get
        // the button id.
        LabeledOption[] items = new LabeledOption[5];
        Context context = getActivity();
        items[0] = new LabeledOption(1, context.getString(R.string.button_menu, 1));
        items[1] = new LabeledOption(2, context.getString(R.string.button_menu, 2));
        items[2] = new LabeledOption(3, context.getString(R.string.button_menu, 3));
        items[3] = new LabeledOption(4, context.getString(R.string.button_menu, 4));
        items[4] = new LabeledOption(5, context.getString(R.string.button_menu, 5));

        ListAdapter adapter = new ArrayAdapter<LabeledOption>(context,
                android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                View view = super.getView(position, convertView, parent);
                // items from the fourth on are shown in red before API 21
                if (position >= 3) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        TextView tv = view.findViewById(android.R.id.text1);
                        tv.setTextColor(Color.RED);
                    }
                }

                return view;
            }
        };

        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // on click, start button fragment
        String tag = Button.class.getName();

        FragmentTransaction fragmentTransaction =
                getFragmentManager().beginTransaction();
        DataProvider dp = (DataProvider) getActivity();
        // Position plus one is the button id, so the third row (position 2) edits button 3.
        fragmentTransaction.replace(R.id.main_menu, ButtonFragment.newInstance(
                dp.getData(), position + 1), tag);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        fragmentTransaction.addToBackStack(tag);
        fragmentTransaction.commit();
    }

    @Override
    public void applyTo(NotificationBundle data) {
        // nothing to do
    }
}
