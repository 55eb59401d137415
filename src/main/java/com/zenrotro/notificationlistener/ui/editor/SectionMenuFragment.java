/*
 * Shows a fixed menu of twelve editor sections, each a LabeledOption that pairs a numeric section
 * value with a label. The list's enabled state comes from the options themselves through the
 * adapter's isEnabled and areAllItemsEnabled overrides. setAllChecked flips those flags, and a
 * click reports the option's value rather than its row position to the activity. The fragment is
 * retained, so the adapter and its flags are built once and survive activity recreation.
 */
package com.zenrotro.notificationlistener.ui.editor;

import android.app.ListFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenrotro.notificationlistener.R;

/**
 * Lists the editor sections and reports the picked section's value to the hosting activity,
 * which must implement SectionListener.
 */
public class SectionMenuFragment extends ListFragment {

    public static final String TAG = SectionMenuFragment.class.getName();

    /**
     * Created once in onActivityCreated; setAllChecked uses it, so it may only be called after
     * that point.
     */
    private ArrayAdapter<LabeledOption> adapter;

    /**
     * A retained instance keeps adapter across configuration changes, which is why
     * onActivityCreated tests it for null.
     */
    public SectionMenuFragment() {
        setRetainInstance(true);
    }

    /**
     * When mode is true, every section except value 1 starts disabled.
     */
    public static SectionMenuFragment newInstance(boolean mode) {
        SectionMenuFragment fragment = new SectionMenuFragment();
        Bundle args = new Bundle();
        args.putBoolean("mode", mode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * True disables every option except value 1; false enables all of them. Null items are
     * skipped.
     */
    public void setAllChecked(boolean checked) {
        // Example: with checked true, the "general" row (value 1) stays enabled and the "text" row
        // (value 2) becomes disabled. With checked false, both are enabled.
        int len = adapter.getCount();
        for (int i = 0; i < len; ++i) {
            LabeledOption opt = adapter.getItem(i);
            if (opt == null) continue;
            if ((opt.getValue() != 1) && (checked)) {
                opt.setEnabled(false);
            } else {
                opt.setEnabled(true);
            }
         }    
        // Tells the ListView to redraw, so it asks isEnabled again and the new enabled state
        // shows.
        adapter.notifyDataSetChanged();
    }
    
    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        // Null only on the first attach of this instance; a retained fragment keeps its old
        // adapter and enabled flags.
        if (adapter == null) {
            // Array order is display order, and the number is the section value reported on click.
            // For example, the fifth row shows images and reports 9. No option has value 6.
            LabeledOption[] options = new LabeledOption[] {
                    new LabeledOption(1,
                            getActivity().getString(R.string.menu_general)),
                    new LabeledOption(2,
                            getActivity().getString(R.string.menu_text)),
                    new LabeledOption(4,
                            getActivity().getString(R.string.menu_time)),
                    new LabeledOption(8,
                            getActivity().getString(R.string.menu_led)),
                    new LabeledOption(9,
                            getActivity().getString(R.string.menu_images)),
                    new LabeledOption(5,
                            getActivity().getString(R.string.menu_sound_vibration)),
                    new LabeledOption(10,
                            getActivity().getString(R.string.menu_progress)),
                    new LabeledOption(11,
                            getActivity().getString(R.string.menu_reply)),
                    new LabeledOption(3,
                            getActivity().getString(R.string.menu_visibility)),
                    new LabeledOption(7,
                            getActivity().getString(R.string.menu_grouping)),
                    new LabeledOption(13,
                            getActivity().getString(R.string.menu_actions)),
                    new LabeledOption(12,
                            getActivity().getString(R.string.menu_buttons)),
            };
            adapter = new ArrayAdapter<LabeledOption>(getActivity(), android.R.layout.simple_list_item_1, options) {

                // Returns false as soon as any non-null option is disabled, so the ListView checks
                // isEnabled row by row.
                @Override
                public boolean areAllItemsEnabled() {
                    int len = getCount();
                    for (int i = 0; i < len; ++i) {
                        LabeledOption opt = getItem(i);
                        if (opt == null) continue;
                        if (!opt.isEnabled()) return false;
                    }
                    return true;
                }

                // A null item counts as enabled; a disabled row gets no click from the ListView.
                @Override
                public boolean isEnabled(int position) {
                    LabeledOption opt = getItem(position);
                    if (opt == null) return true;
                    return opt.isEnabled();
                }
            };
            setListAdapter(adapter);

            // The mode argument is applied only when there is no saved state. After a restore, the
            // options keep the enabled state they were constructed with.
            if (bundle == null)
                setAllChecked(getArguments().getBoolean("mode"));
        }
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        // Null items are ignored, so no section is reported for them.
        LabeledOption opt = adapter.getItem(position);
        if (opt == null) return;

        // The activity must implement SectionListener, or this cast throws ClassCastException.
        SectionListener listener = (SectionListener) getActivity();
        listener.onSectionSelected(opt.getValue());
    }

    /**
     * Receives a LabeledOption value such as 10 for progress, never the list position.
     */
    public interface SectionListener {
        public void onSectionSelected(int section);
    }
}
