/*
 * Shows the feed of the single hashtag passed in the fragment arguments as a staggered grid,
 * loading entries off the UI thread with GetFeedTask and running likes and shares with DoAction.
 * The first load and any retry use REFRESH, which replaces the adapter data. Pulling down loads
 * newer entries and pulling up loads older ones, each bounded by a reference entry per network
 * taken from the adapter. The adapter, the filter and the three views are shared by both tasks and
 * the click callbacks. The empty-text view works as a retry button, or as a link to settings when
 * no network is enabled.
 */
package com.gardeza.hasher.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.etsy.android.grid.StaggeredGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.gardeza.hasher.R;
import com.gardeza.hasher.constants.Constants;
import com.gardeza.hasher.access.DBAccess;
import com.gardeza.hasher.entities.Hashtag;
import com.gardeza.hasher.entities.SocialNetwork;
import com.gardeza.hasher.entities.SocialNetworkEntry;
import com.gardeza.hasher.managers.AccountsManager;
import com.gardeza.hasher.managers.SocialManager;
import com.gardeza.hasher.ui.BaseActivity;
import com.gardeza.hasher.ui.SettingsActivity;
import com.gardeza.hasher.ui.adapters.FeedListAdapter;
import com.gardeza.hasher.ui.components.PullToRefreshStaggeredGridView;
import com.gardeza.hasher.util.ActivityUtils;
import com.gardeza.hasher.util.IntentCreator;
import com.gardeza.hasher.util.Log;
import com.gardeza.hasher.util.NetworkUtils;
import com.gardeza.hasher.util.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@link Fragment} that displays the feed of a hashtag.
 * 
 */
public class FeedListFragment extends Fragment
        implements PullToRefreshBase.OnRefreshListener2<StaggeredGridView>, FeedListAdapter.OnFeedItemClickListener,
        View.OnClickListener {

    private StaggeredGridView mFeedList;
    private TextView mEmptyView;
    private View mLoading;

    private FeedListAdapter mAdapter;
    /**
     * Read from the arguments in setUIComponents; every GetFeedTask reads its tag, so it must be
     * set before any load starts.
     */
    private Hashtag mFilter;

    /**
     * Selects which SocialManager call DoAction makes, which adapter toggle follows a success and
     * which message follows a failure.
     */
    public enum ActionType {LIKE, SHARE};

    /**
     * The filter travels as a Serializable argument, not a field, so setUIComponents can read it
     * back whenever the view is created.
     */
    public static Fragment newInstance(Hashtag filter) {
        Fragment result = new FeedListFragment();
        Bundle args = new Bundle();
        args.putSerializable(Constants.EXTRA_FILTER, filter);
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View content = inflater.inflate(R.layout.fragment_feed_list, container, false);
        setUIComponents(content);

        // Runs after setUIComponents so the adapter, views and filter exist; REFRESH sends no
        // reference entries, so the result replaces the grid content.
        new GetFeedTask(SocialManager.LoadMoreType.REFRESH).execute();
        Log.d(this, "onCreate filter=" + mFilter);
        return content;
    }

    /**
     * Sets the ui components related to the fragment rows.
     * 
     * @param content The view containing the {@link Fragment}.
     */
    private void setUIComponents(View content) {
        mFilter = (Hashtag) getArguments().getSerializable(Constants.EXTRA_FILTER);
        mEmptyView = (TextView) content.findViewById(R.id.tv_empty_text);
        mLoading = content.findViewById(R.id.iv_loading);

        // Clicks here go to onClick, which either retries the load or opens settings.
        mEmptyView.setOnClickListener(this);

        PullToRefreshStaggeredGridView feedListWrapper = (PullToRefreshStaggeredGridView) content
                .findViewById(R.id.sg_view);
        // The wrapper handles the pull gestures while the inner grid holds the adapter, so each is
        // set up separately.
        mFeedList = feedListWrapper.getRefreshableView();

        mFeedList.setAdapter(mAdapter = new FeedListAdapter(getActivity()));
        feedListWrapper.setOnRefreshListener(this);
        mAdapter.setOnFeedItemClickedListener(this);
    }

    /**
     * TWITTER gets its own prompt and every other network falls to the default prompt. Confirming
     * starts the OAuth screen for a result, which onActivityResult turns into a stored account.
     */
    private void showAccountError(final SocialNetwork socialNetwork) {
        String message = null;
        switch(socialNetwork) {
            case TWITTER:
                message = getString(R.string.login_warn_twitter);
                break;

            default:
                message = getString(R.string.login_warn_instagram);
                break;
        }
        /* Ask the user if he wants to login */
        new MaterialDialog.Builder(getActivity())
        .content(message)
        .positiveText(R.string.login)
        .negativeText(R.string.cancel)
        .cancelable(true)
        .callback(new MaterialDialog.ButtonCallback() {

            @Override
            public void onPositive(MaterialDialog dialog) {
                startActivityForResult(IntentCreator.createOAuthIntent(getActivity(), socialNetwork), Constants.START_FOR_OAUTH);
            }
        })
        .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == Constants.START_FOR_OAUTH) {
                // The network comes back as an int index into SocialNetwork.values(), so the enum
                // order must match the value the OAuth screen puts in the extra.
                SocialNetwork network = SocialNetwork.values()[data.getIntExtra(Constants.EXTRA_SOCIAL_NETWORK, Constants.INVALID_ID)];
                // The token is stored before the host is told to reload the profile, so the reload
                // sees the new account.
                AccountsManager.getInstance(getActivity()).addAccount(data.getStringExtra(Constants.EXTRA_TOKEN), network);
                Log.d(this, "token found; network=" + network);
                ((BaseActivity) getActivity()).reloadProfile();
            } else if (requestCode == Constants.REQUEST_CODE_SETTINGS) {
                // Returning from settings with OK forces a full reload, since the set of enabled
                // networks may have changed.
                new GetFeedTask(SocialManager.LoadMoreType.REFRESH).execute();
            }
        }

        // The superclass is called for every result, including those handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Clearing and re-setting the same adapter makes the grid lay out its items again for the
        // new configuration while keeping the loaded entries.
        mFeedList.invalidateViews();
        mFeedList.setAdapter(null);
        mFeedList.setAdapter(mAdapter);
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
        // Pull-down asks for entries newer than the first entry the adapter holds for each
        // network.
        new GetFeedTask(SocialManager.LoadMoreType.LOAD_RECENT).execute();
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<StaggeredGridView> refreshView) {
        // Pull-up asks for entries older than the last entry the adapter holds for each network.
        new GetFeedTask(SocialManager.LoadMoreType.LOAD_OLDER).execute();
    }

    /**
     * Sends one like or share for one entry. Cancelling in onPreExecute keeps doInBackground and
     * onPostExecute from running, so an action without an account or a network only shows a
     * dialog.
     */
    protected class DoAction extends AsyncTask<Void, Void, Boolean> {

        private ActionType mAction;
        private SocialNetworkEntry mEntry;

        public DoAction(ActionType action, SocialNetworkEntry entry) {
            this.mAction = action;
            this.mEntry = entry;
        }

        @Override
        protected void onPreExecute() {
            // The account is checked before the network, so a logged-out user sees the login
            // prompt even while offline.
            boolean hasAccount = AccountsManager.getInstance(
                    getActivity().getApplicationContext()).hasAccount(mEntry.getSocialNetwork());

            if (!hasAccount) {
                showAccountError(mEntry.getSocialNetwork());
                cancel(true);
            } else if (!NetworkUtils.isNetworkValid(getActivity().getApplicationContext())) {
                /* Ask the user if he wants to go to network settings */
                Utils.createNetworkDisabledDialog(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        startActivity(IntentCreator.createWifiIntent(getActivity().getApplicationContext()));
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }, getActivity()).show();
                cancel(true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Starts false so an action with no matching case is reported as a failure.
            Boolean success = false;
            switch (mAction) {
            case LIKE:
                success = SocialManager.getInstance()
                    .doLike(mEntry, getActivity().getApplicationContext());
                break;
            case SHARE:
                success = SocialManager.getInstance().doShare(mEntry, getActivity().getApplicationContext());
                break;
            default:
                break;
            }
            return success;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                switch (mAction) {
                case LIKE:
                    // The adapter changes only after the remote call succeeds; a failed call
                    // leaves the entry's state as it was.
                    mAdapter.toggleEntryLiked(mEntry);
                    break;
                case SHARE:
                    mAdapter.toggleEntryShared(mEntry);
                    break;
                default:
                    break;
                }
            } else {
                // Each action has its own error text; the default case covers any other value of
                // mAction.
                int errorMessage = 0;
                switch (mAction) {
                case LIKE:
                    errorMessage = R.string.error_doing_like;
                    break;
                case SHARE:
                    errorMessage = R.string.error_doing_share;
                    break;
                default:
                    errorMessage = R.string.error_doing_generic;
                    break;
                }
                Toast.makeText(getActivity(), getString(errorMessage), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Task executed when we need to load the feed information.
     */
    public class GetFeedTask extends AsyncTask<Void, Void, List<SocialNetworkEntry>> {

        /**
         * Decides which reference entries are sent and how the result is merged into the adapter.
         */
        private SocialManager.LoadMoreType mLoadType;
        /**
         * Captured once in onPreExecute so onPostExecute undoes exactly the view changes made
         * here, even if the adapter gained entries meanwhile.
         */
        private boolean showLoading;

        public GetFeedTask(SocialManager.LoadMoreType loadType) {
            this.mLoadType = loadType;
        }

        @Override
        protected void onPreExecute() {
            // The full-screen spinner appears only when the grid has nothing to show; otherwise
            // the pull-to-refresh indicator shows progress.
            showLoading = mAdapter.isEmpty();

            if (showLoading) {
                mFeedList.setVisibility(View.GONE);
                mLoading.setVisibility(View.VISIBLE);
                mLoading.startAnimation(AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.rotate_first_loading));
                mEmptyView.setVisibility(View.GONE);
            }

            Log.d(this, "onPreExecute showLoading=" + showLoading + " hasNetwork?" +
                    NetworkUtils.isNetworkValid(getActivity().getApplicationContext()));

            /* If network is invalid, then show an error to user */
            if (!NetworkUtils.isNetworkValid(getActivity().getApplicationContext())) {
                // With no network and an empty grid, the error text replaces the spinner; tapping
                // it later retries through onClick.
                if (showLoading) {
                    mEmptyView.setVisibility(View.VISIBLE);
                    mLoading.setVisibility(View.GONE);
                    mEmptyView.setText(R.string.error_network_unavailable);
                }

                /* Ask the user if he wants to go to network settings */
                Utils.createNetworkDisabledDialog(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        startActivity(IntentCreator.createWifiIntent(getActivity().getApplicationContext()));
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                }, getActivity()).show();
                // Cancelling skips the fetch; onCancelled then ends any pull that started this
                // task.
                cancel(true);
            }
        }

        @Override
        protected List<SocialNetworkEntry> doInBackground(Void... params) {
            List<SocialNetworkEntry> feed = null;
            // The activity may be gone if the fragment was detached during the load; the task then
            // returns null and the adapter is left unchanged.
            Activity activity = getActivity();
            if (activity != null) {
                /* Create the map with the reference entry of each network in the adapter */
                Map<SocialNetwork, SocialNetworkEntry> references = new HashMap<SocialNetwork, SocialNetworkEntry>();
                List<SocialNetwork> networks = SocialManager.getInstance()
                        .getEnabledSocialNetworks(activity);

                // LOAD_OLDER sends the last entry per network and LOAD_RECENT the first; REFRESH
                // sends an empty map. Networks with no entry in the adapter are left out, so with
                // two Twitter entries and none from Instagram, only the Twitter one is sent.
                if (mLoadType == SocialManager.LoadMoreType.LOAD_OLDER) {
                    for (SocialNetwork network: networks) {
                        SocialNetworkEntry entry = mAdapter.getLast(network);
                        if (entry != null) {
                            references.put(network, entry);
                        }
                    }
                } else if (mLoadType == SocialManager.LoadMoreType.LOAD_RECENT) {
                    for (SocialNetwork network: networks) {
                        SocialNetworkEntry entry = mAdapter.getFirst(network);
                        if (entry != null) {
                            references.put(network, entry);
                        }
                    }
                }

                // The hashtag text, the reference map and the load type together decide which
                // entries SocialManager returns.
                feed = SocialManager.getInstance().getFeed(mFilter.getTag(), activity.getApplicationContext(),
                        references, mLoadType);
            }
            return feed;
        }

        @Override
        protected void onPostExecute(List<SocialNetworkEntry> result) {
            Log.d(this, "onPostExecute");

            Activity activity = getActivity();
            if (activity != null) {
                if (showLoading) {
                    mFeedList.setVisibility(View.VISIBLE);
                    mLoading.setVisibility(View.GONE);
                    mLoading.clearAnimation();
                    // The empty view shows only for an empty result; its text points to the
                    // profile setup when no network is enabled, and otherwise names the hashtag
                    // that had no entries.
                    mEmptyView.setVisibility(Utils.isEmpty(result) ? View.VISIBLE : View.GONE);
                    mEmptyView.setText(Utils.isEmpty(
                        SocialManager.getInstance().getEnabledSocialNetworks(getContext())) ?
                        getString(R.string.no_profile_empty_text) :
                        getString(R.string.error_empty_feed, mFilter.getTag()));
                }

                // A null or empty result leaves the adapter untouched, so a failed pull keeps the
                // entries already shown. Newer entries are added with true, older ones with false,
                // and REFRESH replaces everything.
                if (!Utils.isEmpty(result)) {
                    if (mLoadType == SocialManager.LoadMoreType.LOAD_OLDER) {
                        mAdapter.addData(result, false);
                    } else if (mLoadType == SocialManager.LoadMoreType.LOAD_RECENT) {
                        mAdapter.addData(result, true);
                    } else {
                        mAdapter.setData(result);
                    }
                }

                /* Mark the pull to refresh view as no longer refreshing */
                PullToRefreshStaggeredGridView frame = (PullToRefreshStaggeredGridView) 
                    getView().findViewById(R.id.sg_view);
                // Ends the pull animation that started this load; it runs for every load type,
                // including the first REFRESH.
                frame.onRefreshComplete();
            }
        }

        @Override
        protected void onCancelled() {
            // A task cancelled for a missing network still ends the pull that started it.
            if (getActivity() != null) {
                ((PullToRefreshStaggeredGridView) getView().findViewById(R.id.sg_view)).onRefreshComplete();
            }
        }
    }

    @Override
    public void likeClicked(SocialNetworkEntry entry) {
        // A new task per click, since an AsyncTask can be executed only once.
        new DoAction(ActionType.LIKE, entry).execute();
    }

    @Override
    public void shareClicked(SocialNetworkEntry entry) {
        new DoAction(ActionType.SHARE, entry).execute();
    }

    @Override
    public boolean longClicked(final SocialNetworkEntry entry) {
        // Only entries with an image offer the dialog; the long press is consumed either way.
        if (!TextUtils.isEmpty(entry.getImageUrl())) {
            // Option 0 makes this entry's image the picture of the current filter.
            new MaterialDialog.Builder(getActivity())
                .items(R.array.feed_long_click_options).itemsCallback(new MaterialDialog.ListCallback() {

                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i,
                            CharSequence charSequence) {
                        switch(i) {
                            case 0: /* Update image */
                                // The image is written to the database first, then the filter is
                                // read back so mFilter matches the stored row before the host
                                // reloads its content.
                                DBAccess.getInstance(getContext())
                                    .updateFilterImage(mFilter.getId(), entry.getImageUrl());

                                mFilter = DBAccess.getInstance(getContext())
                                        .getFilter(mFilter.getId());

                                ((BaseActivity) getActivity()).reloadContent();
                                break;

                            default:
                                break;
                        }
                    }
                })
                .show();
        }

        return true;
    }

    @Override
    public void clicked(SocialNetworkEntry entry) {
        // Entries without a link ignore the tap; otherwise the link opens in a browser, with
        // R.string.error_launch_details handed along for a failed launch.
        if (!TextUtils.isEmpty(entry.getLink())) {
            ActivityUtils.startActivityOrWarn(getActivity(),
                    IntentCreator.createBrowserIntent(entry.getLink()),
                    R.string.error_launch_details);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_empty_text) {
            // With no enabled network a retry cannot help, so settings open for a result; an OK
            // return triggers the refresh in onActivityResult.
            if (Utils.isEmpty(SocialManager.getInstance().getEnabledSocialNetworks(getContext()))) {
                startActivityForResult(SettingsActivity.newInstance(getContext()), Constants.REQUEST_CODE_SETTINGS);
            } else {
                new GetFeedTask(SocialManager.LoadMoreType.REFRESH).execute();
            }
        }
    }
}
