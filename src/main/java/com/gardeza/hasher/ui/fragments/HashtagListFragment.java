/*
 * Lists the saved hashtag filters in a grid, loading them from DBAccess in a background task. A
 * tap opens the feed of a filter, and a long press offers open, edit or delete. The empty view
 * opens the filter creation screen. Results from those screens decide, through flags in the
 * returned intent, whether the list is reloaded and whether the host reloads the profile.
 */
package com.gardeza.hasher.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gardeza.hasher.R;
import com.gardeza.hasher.constants.Constants;
import com.gardeza.hasher.access.DBAccess;
import com.gardeza.hasher.entities.Hashtag;
import com.gardeza.hasher.ui.BaseActivity;
import com.gardeza.hasher.ui.CreateFilterActivity;
import com.gardeza.hasher.ui.FeedListActivity;
import com.gardeza.hasher.ui.adapters.HashtagListAdapter;

import java.util.List;

/**
 * The {@link Fragment} that displays the list of hashtags.
 * 
 */
public class HashtagListFragment extends Fragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, View.OnClickListener {

    /**
     * Shared by the grid, the click handlers and each LoadData task that fills it.
     */
    private HashtagListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_hashtag_list, container, false);
        setUIComponents(content);
        return content;
    }

    /**
     * Sets the ui components related to the fragment rows.
     * 
     * @param content The view containing the {@link Fragment}.
     */
    private void setUIComponents(View content) {
        GridView filters = (GridView) content.findViewById(R.id.gv_filters);
        filters.setAdapter(mAdapter = new HashtagListAdapter());
        filters.setOnItemClickListener(this);
        filters.setOnItemLongClickListener(this);
        View emptyView = content.findViewById(R.id.tv_empty_text);
        emptyView.setOnClickListener(this);
        // When the adapter is empty the grid shows this text instead of itself; a tap on it,
        // handled in onClick, creates a new filter.
        filters.setEmptyView(emptyView);

        // The first load starts as soon as the view is built; each reload creates a new LoadData,
        // because an AsyncTask runs only once.
        new LoadData().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {
        Hashtag filter = mAdapter.getItem(position);

        // Started for a result so onActivityResult can read the update flags the feed screen
        // returns.
        startActivityForResult(FeedListActivity.createIntent(filter, getActivity()), Constants.REQUEST_CODE_FEED);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        final Hashtag filter = mAdapter.getItem(position);
        new MaterialDialog.Builder(getActivity())
            .title(filter.getTag())
            .items(R.array.hashtags_long_click_options).itemsCallback(new MaterialDialog.ListCallback() {

                @Override
                public void onSelection(MaterialDialog materialDialog, View view, int i,
                        CharSequence charSequence) {
                    // The indices follow the order of the items in
                    // R.array.hashtags_long_click_options.
                    switch(i) {
                        case 0: /* Open feed */
                            startActivityForResult(FeedListActivity.createIntent(filter, getActivity()), Constants.REQUEST_CODE_FEED);
                            break;

                        case 1: /* Edit filter */
                            startActivityForResult(CreateFilterActivity.createIntent(getActivity(), filter), Constants.REQUEST_CODE_CREATE_FILTER);
                            break;

                        case 2: /* Delete filter */
                            // The row is deleted on the UI thread, then the whole list is loaded
                            // again instead of removing one item from the adapter.
                            DBAccess.getInstance(getContext()).deleteFilter(filter);
                            new LoadData().execute();
                            break;

                        default:
                            break;
                    }
                }
            })
            .show();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @Override
    public void onClick(View v) {
        // A null filter opens the editor for a new filter instead of editing an existing one.
        startActivityForResult(CreateFilterActivity.createIntent(getActivity(), null), Constants.REQUEST_CODE_CREATE_FILTER);
    }

    /**
     * Called to reload the hashtags data.
     */
    public void reloadData() {
        new LoadData().execute();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.REQUEST_CODE_CREATE_FILTER) {
                reloadData();
            } else if (requestCode == Constants.REQUEST_CODE_FEED && data != null) {
                if (data.getBooleanExtra(Constants.EXTRA_UPDATE_PROFILES, false)) {
                    ((BaseActivity) getActivity()).reloadProfile();
                }
                if (data.getBooleanExtra(Constants.EXTRA_UPDATE_CONTENTS, false)) {
                    reloadData();
                }
            }
        }
    }

    /**
     * The {@link AsyncTask} that loads the information for the hashtags.
     */
    private class LoadData extends AsyncTask<Void, Void, List<Hashtag>> {

        @Override
        protected List<Hashtag> doInBackground(Void... params) {
            // Runs off the UI thread and reads every saved filter again.
            return DBAccess.getInstance(getActivity()).getFilters();
        }

        @Override
        protected void onPostExecute(List<Hashtag> result) {
            // Replaces the whole adapter list with the rows just read.
            mAdapter.setMyTags(result);
        }
    }
}
