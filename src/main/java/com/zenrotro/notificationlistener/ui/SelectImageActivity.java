/*
 * Shows a grid of built-in icons from one of two packs and returns the chosen icon's value under
 * "image_result". packIndex selects the pack: 0 is the material pack and 1 the legacy pack. It
 * decides both the name array and the IconAdapter, is saved across recreation and is toggled by
 * the swap menu item. The names are sorted case-insensitively in an AsyncTask. Only after that
 * sort completes are typed queries debounced by 300 ms and turned by filterIcons into prefix-match
 * suggestions, while submitting a query filters the adapter. Choosing a suggestion submits it as a
 * query, and tapping a grid cell finishes at once with the result.
 */
package com.zenrotro.notificationlistener.ui;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.images.IconAdapter;

import java.util.Arrays;

public class SelectImageActivity extends Activity implements AdapterView.OnItemClickListener {
    private IconAdapter iconAdapter;
    private String[] iconNames;
    private SimpleCursorAdapter cursorAdapter;
    private SearchView searchView;
    /**
     * 0 means the material pack and 1 the legacy pack. The same value is passed to IconAdapter and
     * to setIconPack.
     */
    private int packIndex;
    private SearchRunnable searchRunnable;
    /**
     * Null whenever no sort is running. onPostExecute and onCancelled reset it, and onDestroy and
     * switchIconPack check it before cancelling.
     */
    private SortTask sortTask;
    private Handler handler;
    private MenuItem searchItem;
    /**
     * Guards the suggestion lookup, because filterIcons binary-searches iconNames and needs it
     * sorted. SortTask.onPostExecute sets it.
     */
    private boolean namesSorted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_image_activity);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        GridView gridView = findViewById(R.id.gridview);
        gridView.setOnItemClickListener(this);

        // hide wait view
        ProgressBar waitView = findViewById(R.id.waitView);
        // The icons come from resources with no loading step, so the wait view is hidden straight
        // away.
        waitView.setVisibility(View.GONE);

        if(savedInstanceState == null) {
            // On a fresh start the pack depends on the platform level: LOLLIPOP or later gets the
            // material pack (0), older versions get the legacy pack (1).
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                this.packIndex = 0;
                iconNames = getResources().getStringArray(R.array.image_names_material);
                if(actionBar != null) {
                    actionBar.setSubtitle(R.string.material_icon_pack);
                }
            } else {
                this.packIndex = 1;
                iconNames = getResources().getStringArray(R.array.image_names_legacy);
                if(actionBar != null) {
                    actionBar.setSubtitle(R.string.legacy_icon_pack);
                }
            }

            iconAdapter = new IconAdapter(this, packIndex);
            gridView.setAdapter(iconAdapter);
        } else {
            // On restore the pack comes from the saved index rather than the platform level, so a
            // pack the user switched to survives recreation.
            this.packIndex = savedInstanceState.getInt("current");
            iconAdapter = new IconAdapter(this, packIndex);
            gridView.setAdapter(iconAdapter);

            if (this.packIndex == 0) {
                iconNames = getResources().getStringArray(R.array.image_names_material);
                getActionBar().setSubtitle(R.string.material_icon_pack);
            } else {
                iconNames = getResources().getStringArray(R.array.image_names_legacy);
                getActionBar().setSubtitle(R.string.legacy_icon_pack);
            }
        }

        handler = new Handler();
        searchRunnable = new SearchRunnable();

        sortTask = new SortTask();
        // execute wraps iconNames as the single varargs element, so the task sorts this same field
        // array in place on a background thread.
        sortTask.execute(iconNames);

        // initialize cursor adapter for suggestions
        final String[] from = new String[] {"imageName"};
        final int[] to = new int[] {android.R.id.text1};
        cursorAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, from, to,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.search_menu, menu);
        // onOptionsItemSelected collapses it before switching packs.
        searchItem = menu.findItem(R.id.search_menu);
        searchView = (SearchView) searchItem.getActionView();

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search view restores the unfiltered icons if a filter is active.
                if (iconAdapter.isFiltering()) {
                    iconAdapter.restoreItems();
                }
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Filtering on submit does not depend on namesSorted. Only the suggestion lookup
                // waits for the sort.
                iconAdapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Until the sort completes, typing gives no suggestions, because the binary search
                // would run on an unsorted array.
                if(namesSorted) {
                    handler.removeCallbacks(searchRunnable);
                    searchRunnable.setQuery(newText);
                    handler.postDelayed(searchRunnable, 300);
                }

                return true;
            }
        });

        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setSuggestionsAdapter(cursorAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                Cursor cursor = (Cursor) cursorAdapter.getItem(position);
                String txt = cursor.getString(cursor.getColumnIndex("imageName"));
                searchView.setQuery(txt, true);
                searchView.clearFocus();
                return true;
            }
            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = (Cursor) cursorAdapter.getItem(position);
                String txt = cursor.getString(cursor.getColumnIndex("imageName"));
                searchView.setQuery(txt, true);
                searchView.clearFocus();
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // If the activity is destroyed while the sort is still running, the task is cancelled with
        // interruption allowed.
        if(!namesSorted && sortTask != null)
            sortTask.cancel(true);
    }

    @Override
    public void onItemClick(AdapterView<?> gridView, View clickedView, int position, long ID) {
        // The adapter item is an Integer that identifies the icon, and it is returned to the
        // caller unchanged.
        Integer img = iconAdapter.getItem(position);
        getIntent().putExtra("image_result", img);
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
            case R.id.swap_menu:
                if(searchItem != null) {
                    // Collapsing first makes the collapse listener restore any filtered items
                    // before the adapter is cleared for the new pack.
                    searchItem.collapseActionView();
                }

                switchIconPack();

                return true;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("current", packIndex);
    }

    private void switchIconPack() {
        // Cancels the pending suggestion lookup and the running sort first, so neither of them
        // works on the old pack's array after the swap.
        handler.removeCallbacks(searchRunnable);
        if(sortTask != null) {
            sortTask.cancel(true);
        }
        // Empties the suggestion list because its row ids index the previous pack's names.
        cursorAdapter.swapCursor(null);
        ActionBar actionBar = getActionBar();

        Log.d("NotificationListener", "prev is: " + this.packIndex);
        if(this.packIndex == 0) {
            this.packIndex = 1;
            iconNames = getResources().getStringArray(R.array.image_names_legacy);
            if(actionBar != null) {
                actionBar.setSubtitle(R.string.legacy_icon_pack);
            }
        } else {
            this.packIndex = 0;
            iconNames = getResources().getStringArray(R.array.image_names_material);
            if(actionBar != null) {
                actionBar.setSubtitle(R.string.material_icon_pack);
            }
        }

        // Starts a new sort for the newly loaded pack names; no suggestions until it is done.
        namesSorted = false;
        sortTask = new SortTask();
        sortTask.execute(iconNames);

        // With notifications off, clear() does not trigger a redraw by itself.
        // notifyDataSetInvalidated then signals the change once, before setIconPack updates the
        // adapter for the new packIndex.
        iconAdapter.setNotifyOnChange(false);
        iconAdapter.clear();
        iconAdapter.notifyDataSetInvalidated();
        iconAdapter.setIconPack(this.packIndex);
    }

    @SuppressLint("StaticFieldLeak")
    private class SortTask extends AsyncTask<String[], Void, Void> {

        @Override
        protected Void doInBackground(String[]... arrays) {
            // Sorts the caller's array in place, which is the activity's iconNames field, using
            // the same case-insensitive order that filterIcons searches with.
            Arrays.sort(arrays[0], String.CASE_INSENSITIVE_ORDER);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            namesSorted = true;
            // Clearing the reference means that a later onDestroy or switchIconPack does not try
            // to cancel a task that has already finished.
            sortTask = null;
        }

        @Override
        protected void onCancelled(Void aVoid) {
            super.onCancelled(aVoid);
            // A sort cancelled by switchIconPack ends after the next one started; that one stays.
            if (sortTask == this)
                sortTask = null;
        }
    }

    private class SearchRunnable implements Runnable {
        private String query;

        public void setQuery(String q) {
            query = q;
        }

        @Override
        public void run() {
            // Runs on the main thread through handler, with the last query passed to setQuery.
            filterIcons(query);
        }
    }

    private void filterIcons(String query) {
        final MatrixCursor c = new MatrixCursor(new String[] { BaseColumns._ID, "imageName" });

        // For example, with the sorted names [alarm, bell, bolt] and the query "b", binarySearch
        // returns -2, so found becomes 1. The loop then adds bell and bolt.
        int found = Arrays.binarySearch(iconNames, query, String.CASE_INSENSITIVE_ORDER );
        if(found < 0)
            found = -(found + 1);

        for(int i = found; i < iconNames.length; ++i) {
            if(!iconNames[i].toLowerCase().startsWith(query.toLowerCase()))
                break;

            // The row id is the index into iconNames, and the name fills the "imageName" column
            // that the suggestion listener reads back.
            c.addRow(new Object[]{i, iconNames[i]});
        }

        cursorAdapter.changeCursor(c);
    }
}
