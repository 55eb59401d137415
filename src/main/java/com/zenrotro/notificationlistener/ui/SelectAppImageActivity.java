/*
 * Shows installed apps in a grid and returns the icon of the tapped app as a resource URI under
 * the "image_result" extra. AppListLoader supplies the apps through the LoaderManager.
 * onLoadFinished fills the grid adapter and keeps a label-sorted array that the search box uses
 * for suggestions. Typing is debounced through a Handler and a reused SearchTask, and each lookup
 * binary-searches that array for labels starting with the typed text; submitting a query filters
 * the grid instead. The image cache is held by a MarkerCacheFragment and is cleared only when the
 * activity finishes.
 */
package com.zenrotro.notificationlistener.ui;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;

import app.notification.NotificationKey;

import com.zenrotro.notificationlistener.R;
import com.zenrotro.notificationlistener.service.NotificationService;
import com.zenrotro.notificationlistener.ui.apps.AppListLoader;
import com.zenrotro.notificationlistener.ui.images.MarkerAdapter;
import com.zenrotro.notificationlistener.ui.images.MarkerCacheFragment;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SelectAppImageActivity extends Activity
        implements AdapterView.OnItemClickListener,
        LoaderManager.LoaderCallbacks<List<NotificationKey>> {

    private SearchView searchView;

    private Handler handler;

    private SearchTask searchTask;

    /**
     * Filled in onLoadFinished and read only by updateSuggestions, which needs it sorted
     * case-insensitively by label.
     */
    private NotificationKey[] apps;

    private SimpleCursorAdapter suggestionAdapter;

    /**
     * Stays false until the app list has loaded, which keeps updateSuggestions from running while
     * apps is still null.
     */
    private boolean filterOnQuery = false;

    private MarkerAdapter appAdapter;

    private MarkerCacheFragment appsFragment;

    private ProgressBar progressBar;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_image_activity);

        ActionBar actionBar = getActionBar();
        if(actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        GridView gridView = findViewById(R.id.gridview);
        progressBar = findViewById(R.id.waitView);

        FragmentManager fm = getFragmentManager();
        appsFragment = MarkerCacheFragment.obtain(fm);
        // The grid adapter draws its images from the cache held by appsFragment, the same cache
        // that onPause clears when the activity is finishing.
        appAdapter = new MarkerAdapter(this, appsFragment.cache);
        gridView.setAdapter(appAdapter);

        handler = new Handler();
        searchTask = new SearchTask();
        String[] from = {"imageName"};
        int[] to = {android.R.id.text1};

        // Starts with no cursor. updateSuggestions swaps in a MatrixCursor whose imageName column
        // fills text1 of each suggestion row.
        suggestionAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                null, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        gridView.setOnItemClickListener(this);

        LoaderManager manager = getLoaderManager();
        // Loader id 0 is the only loader this activity starts, and its list arrives in
        // onLoadFinished.
        manager.initLoader(0, null, this);
    }

    @Override
    public Loader<List<NotificationKey>> onCreateLoader(int id,
                                                        Bundle args) {
        return new AppListLoader(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.search_menu, menu);

        final MenuItem searchItem = menu.findItem(R.id.search_menu);
        searchView = (SearchView) searchItem.getActionView();

        searchItem.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Closing the search restores the full grid if a submitted query had
                        // filtered it.
                        if (appAdapter.isFiltered()) {
                            appAdapter.refresh();
                        }

                        return true;
                    }
                });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {

                // Each keystroke cancels the pending lookup and reposts it 300 ms later, so only
                // text left unchanged for 300 ms is looked up. Typing c and then a within 300 ms
                // runs a single lookup for "ca".
                if (filterOnQuery) {
                    handler.removeCallbacks(searchTask);
                    searchTask.setQuery(newText);
                    handler.postDelayed(searchTask, 300);
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting filters the grid itself, unlike typing, which only changes the
                // suggestions.
                appAdapter.getFilter().filter(query);
                return true;
            }
        });

        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setSuggestionsAdapter(suggestionAdapter);

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                // Both suggestion callbacks read the label from the chosen cursor row and set it
                // with submit true, which sends it through onQueryTextSubmit and filters the grid
                // to that label.
                Cursor c = (Cursor) suggestionAdapter.getItem(position);
                String name = c.getString(c.getColumnIndex("imageName"));
                searchView.setQuery(name, true);
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                Cursor c = (Cursor) suggestionAdapter.getItem(position);
                String name = c.getString(c.getColumnIndex("imageName"));
                searchView.setQuery(name, true);
                searchView.clearFocus();
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        NotificationKey key = appAdapter.getItem(position);
        Context context;
        try {
            if(key == null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            // A restricted context for the chosen package is used to resolve its icon resource. If
            // the package cannot be opened, for example because it was removed, the result is
            // cancelled.
            context = createPackageContext(key.getKey(), Context.CONTEXT_RESTRICTED);
        } catch (Exception e) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // The URI is put on the intent that launched this activity, and that intent is returned as
        // the result.
        getIntent().putExtra("image_result",
                NotificationService.getResourceUri(context, key.getIconRes()));
        setResult(RESULT_OK, getIntent());
        finish();
    }

    @Override
    public void onLoaderReset(Loader<List<NotificationKey>> loader) {
        appAdapter.clear();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                setResult(RESULT_CANCELED);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The cache and the adapter are torn down only when the activity is finishing; a pause for
        // any other reason keeps them.
        if(isFinishing()) {
            appsFragment.cache.clear();
            appAdapter.shutdown();
        }
    }

    @Override
    public void onLoadFinished(Loader<List<NotificationKey>> loader,
                               final List<NotificationKey> data) {

        progressBar.setVisibility(View.GONE);

        // updateSuggestions binary-searches this array copy of the list.
        apps = data.toArray(new NotificationKey[data.size()]);
        // The loader's list is sorted by label, so typed text may now look up suggestions.
        filterOnQuery = true;
        appAdapter.setItems(data);
        appAdapter.addAll(data);
    }

    private void updateSuggestions(String query){
        /*filter the items that start with <query> and store them
          in a Cursor which allows the adapter to display it.*/
        NotificationKey key = new NotificationKey();
        key.setLabel(query);
        MatrixCursor c = new MatrixCursor(
                new String[] {BaseColumns._ID, "imageName" });

        // The comparator orders labels case-insensitively. On a miss, the search returns
        // -(insertion point) - 1, which the next lines turn back into the insertion point. With
        // labels Calendar, Camera and Chrome and the query cam, no label equals cam, so the search
        // returns -2 and keyIndex becomes 1. The scan then adds Camera and stops at Chrome.
        int keyIndex = Arrays.binarySearch(
                apps,
                key,
                new Comparator<NotificationKey>() {
                    @Override
                    public int compare(NotificationKey o1, NotificationKey o2) {
                        return o1.getLabel().compareToIgnoreCase(o2.getLabel());
                    }
                });
        if(keyIndex < 0)
            keyIndex = -1 * (keyIndex + 1);

        // Because the array is sorted, the matching labels follow the insertion point one after
        // another, so the scan stops at the first label without the prefix or at the array end.
        // Each row's id is the array index.
        while(keyIndex < apps.length &&
                apps[keyIndex].getLabel().toLowerCase().startsWith(query.toLowerCase())) {
            c.addRow(new Object[]{ keyIndex, apps[keyIndex].getLabel() });
            keyIndex++;
        }

        // changeCursor also closes the previous suggestion cursor.
        suggestionAdapter.changeCursor(c);
    }

    /**
     * One instance is reused for every keystroke so that removeCallbacks in onQueryTextChange can
     * cancel it. It runs on the Handler's thread, the thread onCreate ran on.
     */
    private class SearchTask implements Runnable {
        private String query;

        public void setQuery(String q) {
            this.query = q;
        }

        @Override
        public void run() {
            updateSuggestions(query);
        }
    }
}
