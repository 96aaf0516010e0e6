/*
 * Builds the navigation drawer: a list of options from SideMenuListAdapter plus a header with one
 * row per enabled social network, or a single empty row when none is enabled. Option taps are
 * dispatched by the string resource id the adapter returns as the item. Header action buttons
 * either log out or start the OAuth screen, and onActivityResult stores the returned token. Each
 * account's profile is then loaded by LoadProfileTask off the UI thread, from cache or network.
 * The result is written into the row's ViewHolder, looked up in mProfiles by network.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.gardeza.hasher.Application;
import com.gardeza.hasher.R;
import com.gardeza.hasher.constants.Constants;
import com.gardeza.hasher.entities.SocialNetwork;
import com.gardeza.hasher.entities.UserInformation;
import com.gardeza.hasher.managers.AccountsManager;
import com.gardeza.hasher.managers.PreferencesManager;
import com.gardeza.hasher.managers.SocialManager;
import com.gardeza.hasher.ui.BaseActivity;
import com.gardeza.hasher.ui.CreateFilterActivity;
import com.gardeza.hasher.ui.PremiumActivity;
import com.gardeza.hasher.ui.SettingsActivity;
import com.gardeza.hasher.ui.adapters.SideMenuListAdapter;
import com.gardeza.hasher.util.ActivityUtils;
import com.gardeza.hasher.util.IntentCreator;
import com.gardeza.hasher.util.Log;
import com.gardeza.hasher.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SideMenuFragment extends Fragment implements AdapterView.OnItemClickListener, View.OnClickListener {

	/**
	 * Analytics tracker from the Application, set in onCreateView; only the share option sends an
	 * event through it.
	 */
	private Tracker mTracker;
	/**
	 * Header row views per network, filled by updateSideMenu; updateAccountProfile reads it, so a
	 * network must be registered here before its profile is shown.
	 */
	private Map<SocialNetwork, ViewHolder> mProfiles;

	/**
	 * Kept so updateAccordingToPremium can reach the adapter; it is null until onCreateView has
	 * run.
	 */
	private SideMenuListAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mTracker = ((Application) getActivity().getApplication()).getDefaultTracker();
		View content = inflater.inflate(R.layout.fragment_side_menu, container, false);
		ListView options = (ListView) content.findViewById(R.id.lv_options);
		options.setOnItemClickListener(this);
		// The header is added before setAdapter, since ListView before API 19 rejects headers
		// added after an adapter is set.
		setupHeaderContent(options, inflater);
		options.setAdapter(mAdapter = new SideMenuListAdapter(getActivity()));
		return content;
	}

	private void setupHeaderContent(ListView list, LayoutInflater inflater) {
		// Recreated with each new view so holders pointing at views of a destroyed layout are
		// dropped.
		mProfiles = new HashMap<SocialNetwork, ViewHolder>();
		View headerRoot = inflater.inflate(R.layout.header_side_menu_container, list, false);
		LinearLayout headerContainer = (LinearLayout) headerRoot.findViewById(R.id.ll_header_side_menu_container);
		updateSideMenu(headerContainer);
		// Not selectable: the header has no option behind it, only its rows' action buttons.
		list.addHeaderView(headerRoot, null, false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// getItemAtPosition accounts for the header at position 0, and the header is not
		// selectable, so every item reaching here is the Integer string id of an option.
		int textId = (Integer) parent.getItemAtPosition(position);
		switch (textId) {
		case R.string.opt_create_filter:
			// The result comes back to this fragment, where REQUEST_CODE_CREATE_FILTER makes the
			// host activity reload its content.
			startActivityForResult(CreateFilterActivity.createIntent(getContext(), null), Constants.REQUEST_CODE_CREATE_FILTER);
			break;
		case R.string.share_us:
			mTracker.send(new HitBuilders.EventBuilder().setCategory("share").setAction("app").build());
			ActivityUtils.startActivityOrWarn(getActivity(), IntentCreator.createAppShare(getContext()),
					R.string.error_share);
			break;
		case R.string.settings_activity_title:
			startActivityForResult(SettingsActivity.newInstance(getContext()), Constants.REQUEST_CODE_SETTINGS);
			break;
		case R.string.donate:
			// Started from the activity rather than the fragment, so its result goes to the
			// activity and not to this fragment's onActivityResult.
			getActivity().startActivityForResult(PremiumActivity.newInstance(getActivity(), "DONATE"), 5);
			break;
		case R.string.rate_us:
			ActivityUtils.startActivityOrWarn(getActivity(), IntentCreator.createGooglePlayIntent(getActivity()),
					R.string.google_play_not_available);
			break;
		default:
			// Nothing
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled; a cancelled login, filter or settings screen
		// changes nothing here.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == Constants.START_FOR_OAUTH) {
				// The extra holds the enum ordinal, the same encoding createOAuthIntent uses,
				// mapped back through values().
				SocialNetwork network = SocialNetwork.values()[data.getIntExtra(Constants.EXTRA_SOCIAL_NETWORK, Constants.INVALID_ID)];
				AccountsManager.getInstance(getActivity())
						.addAccount(data.getStringExtra(Constants.EXTRA_TOKEN), network);
				// Loading the new account's profile turns its row from the login to the logout
				// state once the task finishes.
				loadProfileIfPossible(network);
				Log.d(this, "token found; network=" + network);
			} else if (requestCode == Constants.REQUEST_CODE_CREATE_FILTER) {
				((BaseActivity) getActivity()).reloadContent();
			} else if (requestCode == Constants.REQUEST_CODE_SETTINGS) {
				// Settings may have changed which networks are enabled, so the header rows are
				// rebuilt from scratch.
				LinearLayout headerContainer = (LinearLayout) getView().findViewById(
						R.id.ll_header_side_menu_container);
				updateSideMenu(headerContainer);
			}
		}
	}

	/**
	 * Pushes the stored premium flag into the adapter; callable only after onCreateView has
	 * created mAdapter.
	 */
	public void updateAccordingToPremium() {
		boolean premium = PreferencesManager.isPremium(getActivity());
		mAdapter.setPremium(premium);
	}

	/**
	 * Refreshes every enabled network's row; networks without an account are skipped by
	 * loadProfileIfPossible.
	 */
	public void reloadProfile() {
		for (SocialNetwork network : SocialManager.getInstance().getEnabledSocialNetworks(getContext())) {
			loadProfileIfPossible(network);
		}
	}

	@Override
	public void onClick(View v) {
		// The empty header row is registered with this listener in updateSideMenu and opens
		// settings; any other view is an action button whose tag holds its network.
		if (v.getId() == R.id.tv_empty) {
			startActivityForResult(SettingsActivity.newInstance(getContext()), Constants.REQUEST_CODE_SETTINGS);
		} else {
			SocialNetwork selectedNetwork = (SocialNetwork) v.getTag();
			// Toggles the account: a logged-in network is removed and its row reset at once,
			// otherwise the OAuth screen is started.
			if (AccountsManager.getInstance(getContext()).hasAccount(selectedNetwork)) {
				AccountsManager.getInstance(getContext()).removeAccount(selectedNetwork);
				updateAccountProfile(selectedNetwork, null);
			} else {
				startActivityForResult(IntentCreator.createOAuthIntent(getActivity(), selectedNetwork), Constants.START_FOR_OAUTH);
			}
		}
	}

	private int getNetworkEmptyProfileText(SocialNetwork network) {
		// Any network other than TWITTER gets the Instagram label.
		return (network == SocialNetwork.TWITTER) ? R.string.twitter : R.string.instagram;
	}

	private void loadProfileIfPossible(SocialNetwork network) {
		if (AccountsManager.getInstance(getContext()).hasAccount(network)) {
			// A new task is created per call because an AsyncTask instance can run only once.
			new LoadProfileTask().execute(network);
		}
	}

	private void updateAccountProfile(SocialNetwork network, UserInformation userInformation) {
		ViewHolder holder = mProfiles.get(network);
		// A null profile means logged out: placeholder image, network name and a login button.
		if (userInformation == null) {
			holder.mImage.setImageResource(R.drawable.image_placeholder);
			holder.mUsername.setText(getNetworkEmptyProfileText(network));
			holder.mAction.setText(R.string.login);
		} else {
			// Picasso loads the picture asynchronously and shows the placeholder until it arrives.
			Picasso.with(getActivity()).load(userInformation.getPicture()).placeholder(R.drawable.image_placeholder)
					.into(holder.mImage);
			holder.mUsername.setText(userInformation.getUsername());
			holder.mAction.setText(R.string.logout);
		}
	}

	private void updateSideMenu(LinearLayout container) {
		// Clears rows from an earlier build; mProfiles entries for the same networks are
		// overwritten below.
		container.removeAllViews();
		List<SocialNetwork> activeNetworks = SocialManager.getInstance().getEnabledSocialNetworks(getContext());
		for (SocialNetwork network : activeNetworks) {
			View entry = LayoutInflater.from(getContext()).inflate(R.layout.item_side_menu_header, container, false);
			ViewHolder holder = new ViewHolder(entry, network, this);
			mProfiles.put(network, holder);
			// Each row starts in the logged-out look and only changes if a profile load succeeds.
			updateAccountProfile(network, null);
			container.addView(entry);
			loadProfileIfPossible(network);
		}
		// Utils.isEmpty also treats a null list as empty, so the empty row appears in that case
		// too.
		if (Utils.isEmpty(activeNetworks)) {
			View entry = LayoutInflater.from(getContext()).inflate(R.layout.item_side_menu_empty_header, container,
					false);
			entry.setOnClickListener(this);
			container.addView(entry);
		}
	}

	/**
	 * Caches one header row's views; the action button is tagged with its network so the shared
	 * onClick can tell rows apart.
	 */
	private static class ViewHolder {
		public ImageView mImage;
		public TextView mUsername;
		public TextView mAction;

		public ViewHolder(View view, SocialNetwork network, View.OnClickListener listener) {
			mImage = (ImageView) view.findViewById(R.id.iv_profile);
			mUsername = (TextView) view.findViewById(R.id.tv_name);
			mAction = (TextView) view.findViewById(R.id.tv_action);
			mAction.setOnClickListener(listener);
			mAction.setTag(network);
		}
	}

	/**
	 * Loads one network's profile in the background and shows it in that network's row on the UI
	 * thread.
	 */
	private class LoadProfileTask extends AsyncTask<SocialNetwork, Void, UserInformation> {

		private SocialNetwork mNetwork;

		@Override
		protected UserInformation doInBackground(SocialNetwork... params) {
			// Only the first argument is used; each task serves a single network, kept for
			// onPostExecute.
			mNetwork = params[0];
			UserInformation userInformation;
			AccountsManager accountsManager = AccountsManager.getInstance(getActivity());
			// The account manager decides between cached data and a network fetch; a fetched
			// result is written back to the cache.
			if (accountsManager.shouldUseCache(mNetwork)) {
				Log.d(this, "loaded info from cache for network " + mNetwork);
				userInformation = accountsManager.getUserInformationCache(mNetwork);
			} else {
				userInformation = SocialManager.getInstance().getUserInformation(mNetwork, getContext());
				accountsManager.updateUserInformationCache(mNetwork, userInformation);
				Log.d(this, "loaded info from network for network " + mNetwork);
			}
			return userInformation;
		}

		@Override
		protected void onPostExecute(UserInformation userAccountInformation) {
			Log.d(this, "loaded userAccountInformation " + userAccountInformation + " network " + mNetwork);
			// getActivity is null if the fragment was detached while the task ran; a null profile
			// leaves the row in its logged-out state.
			if (getActivity() != null && userAccountInformation != null) {
				updateAccountProfile(mNetwork, userAccountInformation);
			}
		}
	}
}
