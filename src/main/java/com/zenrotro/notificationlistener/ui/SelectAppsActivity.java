/*
 * Lets the user pick one or more apps from a grid and returns their keys to the caller. Loader 0
 * builds the app list through AppListLoader. onLoadFinished fills the MarkerAdapter, keeps an
 * array copy in allApps for suggestion lookups, and checks the apps passed in the "start" extra.
 * Clicks toggle membership in selectedApps, which survives recreation through the saved state and
 * is re-applied to the grid's checked state whenever filtering changes item positions. Typing is
 * debounced by 300 ms before updateSuggestions builds a prefix-match cursor, submitting a query
 * filters the grid itself, and returnResult sends the selected keys back as strings under
 * "result".
 */
package com.zenrotro.notificationlistener.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.LoaderManager;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import app.notification.NotificationKey;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.ui.apps.AppListLoader;
import com.zenrotro.notificationlistener.ui.images.MarkerAdapter;
import com.zenrotro.notificationlistener.ui.images.MarkerCacheFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SelectAppsActivity extends Activity implements LoaderManager.LoaderCallbacks<List<NotificationKey>>, AdapterView.OnItemClickListener{
    private MarkerCacheFragment appsHolder;
    /**
     * Only filled on a fresh start. After recreation it stays null, so onLoadFinished does not add
     * the initial apps again on top of the restored selection.
     */
    private ArrayList<NotificationKey> startApps;
    /**
     * The selection of record, kept in click order. returnResult sends this list, not the grid's
     * checked state. It is also used to re-check items after a filter moves their positions.
     */
    private ArrayList<NotificationKey> selectedApps = new ArrayList<>();
    private SearchView searchView;
    private SimpleCursorAdapter suggestionAdapter;
    /**
     * Stays null until the first load finishes, and the search listeners return false while it is
     * null. updateSuggestions binary-searches it by label ignoring case, so it finds all prefix
     * matches only if the loaded list is ordered the same way.
     */
    private NotificationKey[] allApps;
    /**
     * When true, the first click on any item ends the activity with the current selection.
     */
    private boolean singleSelection;

    private GridView gridView;
    private MarkerAdapter appAdapter;
    private ProgressBar progressBar;
    private Handler handler;
    /**
     * A single reused instance, so handler.removeCallbacks can cancel a pending search before the
     * next one is posted.
     */
    private SearchRunnable searchRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_image_activity);

        // Set as the default so that any finish other than through returnResult, such as back or
        // home, reports a cancel.
        setResult(Activity.RESULT_CANCELED);

        ActionBar ab = getActionBar();
        if(ab != null)
            ab.setDisplayHomeAsUpEnabled(true);

        gridView = findViewById(R.id.gridview);
        progressBar = findViewById(R.id.waitView);
        // Multiple-choice mode is used even when singleSelection is set, because the grid only
        // shows the checks and selectedApps holds the real state.
        gridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE);

        // The cache lives in a fragment obtained from the fragment manager and is shared with the
        // adapter, so it can be reused across recreation. onPause clears it only when the activity
        // is finishing.
        appsHolder = MarkerCacheFragment.obtain(getFragmentManager());
        appAdapter = new MarkerAdapter(this, appsHolder.cache);
        gridView.setAdapter(appAdapter);
        gridView.setOnItemClickListener(this);

        if(savedInstanceState != null)
            selectedApps = savedInstanceState.getParcelableArrayList("selected");
        else
            startApps = getIntent().getParcelableArrayListExtra("start");

        singleSelection = getIntent().getBooleanExtra("single_selection", false);
        handler = new Handler();
        searchRunnable = new SearchRunnable();

        // initialize cursor adapter for suggestions
        final String[] from = new String[] {"imageName"};
        final int[] to = new int[] {android.R.id.text1};
        suggestionAdapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, null, from, to,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        // On recreation this reconnects to the existing loader, and its result is delivered again
        // through onLoadFinished.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<List<NotificationKey>> onCreateLoader(int id, Bundle args) {
        return new AppListLoader(this, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.select_multiple_apps, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.search_menu);
        searchView = (SearchView) searchMenuItem.getActionView();

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the filter restores the full list and shifts positions, so the checks
                // are rebuilt from selectedApps instead of being kept by position.
                if (appAdapter.isFiltered()) {
                    appAdapter.refresh();

                    gridView.clearChoices();
                    for(NotificationKey app : selectedApps) {
                        gridView.setItemChecked(appAdapter.getPosition(app), true);
                    }

                }
                return true;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                if (allApps == null)
                    return false;

                appAdapter.getFilter().filter(query, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        // Filtered positions differ from the unfiltered ones, so once the filter
                        // has published, every check is recomputed through getPosition on the
                        // adapter's current contents.
                        gridView.clearChoices();
                        for(NotificationKey app : selectedApps) {
                            gridView.setItemChecked(appAdapter.getPosition(app), true);
                        }
                    }
                });
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                if (allApps == null)
                    return false;

                // Each keystroke cancels the pending lookup and re-posts it 300 ms later. For
                // example, typing "m" then "a" within 300 ms leads to a single lookup for "ma".
                handler.removeCallbacks(searchRunnable);
                searchRunnable.setQuery(newText);
                handler.postDelayed(searchRunnable, 300);

                return true;
            }
        });
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setSuggestionsAdapter(suggestionAdapter);
        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Reads the label from the "imageName" column that updateSuggestions fills.
                // setQuery with submit set to true then runs onQueryTextSubmit, which filters the
                // grid to that label.
                Cursor cursor = (Cursor) suggestionAdapter.getItem(position);
                String txt = cursor.getString(cursor.getColumnIndex("imageName"));
                searchView.setQuery(txt, true);
                searchView.clearFocus();
                return true;
            }
            @Override
            public boolean onSuggestionClick(int position) {
                Cursor cursor = (Cursor) suggestionAdapter.getItem(position);
                String txt = cursor.getString(cursor.getColumnIndex("imageName"));
                searchView.setQuery(txt, true);
                searchView.clearFocus();
                return true;
            }
        });

        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> gridView, View clickedView, int position, long id) {
        // The position refers to the adapter's current, possibly filtered, contents. contains and
        // remove depend on how NotificationKey defines equals.
        NotificationKey app = appAdapter.getItem(position);

        if(selectedApps.contains(app))
            selectedApps.remove(app);
        else
            selectedApps.add(app);

        // In single-selection mode the activity returns as soon as an item is clicked, even if
        // that click removed the item from the selection.
        if(singleSelection) {
            returnResult();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<NotificationKey>> loader) {
        appAdapter.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishes with the RESULT_CANCELED set in onCreate.
                finish();
                break;

            case R.id.accept:
                returnResult();
                return true;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // On a configuration change the cache is kept for the recreated activity. It is cleared
        // and the adapter shut down only when the activity is really going away.
        if(isFinishing()) {
            appsHolder.cache.clear();
            appAdapter.shutdown();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Only the selection is saved. startApps is deliberately left null on restore, as onCreate
        // shows.
        savedInstanceState.putParcelableArrayList("selected", selectedApps);
    }

    public void returnResult() {
        ArrayList<String> packages = new ArrayList<>();
        for(NotificationKey app : selectedApps)
            packages.add(app.getKey());

        // Reuses the launching intent as result data, so the caller also gets back the extras it
        // passed in, plus "result".
        getIntent().putExtra("result", packages);

        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onLoadFinished(Loader<List<NotificationKey>> loader, List<NotificationKey> ks) {
        progressBar.setVisibility(View.GONE);

        // The array snapshot that updateSuggestions searches. Its positions are the row ids of the
        // suggestion cursor.
        allApps = ks.toArray(new NotificationKey[ks.size()]);

        appAdapter.setItems(ks);
        appAdapter.addAll(ks);

        if(startApps != null) {
            for (NotificationKey app : startApps) {
                // Start apps that are missing from the loaded list, where getPosition is negative,
                // are neither checked nor added to the selection.
                if (appAdapter.getPosition(app) >= 0) {
                    gridView.setItemChecked(appAdapter.getPosition(app), true);
                    selectedApps.add(app);
                }
            }
        }
    }

    private void updateSuggestions(String query) {
        if (allApps == null)
            return;

        // A probe key with only its label set, because the comparator below compares labels alone.
        NotificationKey probe = new NotificationKey();
        probe.setLabel(query);

        final MatrixCursor c = new MatrixCursor(new String[] { BaseColumns._ID, "imageName" });

        int found = Arrays.binarySearch(allApps, probe, new Comparator<NotificationKey>() {

            @Override
            public int compare(NotificationKey lhs, NotificationKey rhs) {
                return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
            }
        });

        // binarySearch returns -(insertion point) - 1 on a miss, and this turns it back into the
        // first index that sorts at or after the query. For example, with labels [Camera, Maps,
        // Music] and the query "m", it returns -2, so found is 1.
        if(found < 0)
            found = -(found + 1);

        // Continues the example: Maps and Music start with "m" and are added. The loop stops at
        // the first label that does not start with the query, or at the end of the array.
        for(int i = found; i < allApps.length; ++i) {
            if(!allApps[i].getLabel().toLowerCase().startsWith(query.toLowerCase()))
                break;

            // The row id is the index into allApps, and the label fills the "imageName" column
            // shown in the suggestion list.
            c.addRow(new Object[] {i, allApps[i].getLabel()});
        }

        // changeCursor closes the previous suggestion cursor before the new one is shown.
        suggestionAdapter.changeCursor(c);
     }

    private class SearchRunnable implements Runnable {
        private String query;

        public void setQuery(String q) {
            query = q;
        }
        @Override
        public void run() {
            updateSuggestions(query);
        }
    }
}
