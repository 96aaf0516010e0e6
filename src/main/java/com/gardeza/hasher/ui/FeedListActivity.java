/*
 * Shows the feed of one hashtag filter inside a FeedListFragment and lets the user edit that
 * filter through CreateFilterActivity. After a successful edit the filter is read again from
 * DBAccess by id, and the title and fragment are rebuilt from it. reloadContent and reloadProfile
 * only raise flags; finish turns them into result extras so the calling screen knows what to
 * refresh.
 */
package com.gardeza.hasher.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import com.gardeza.hasher.R;
import com.gardeza.hasher.constants.Constants;
import com.gardeza.hasher.access.DBAccess;
import com.gardeza.hasher.entities.Hashtag;
import com.gardeza.hasher.ui.fragments.FeedListFragment;
import com.gardeza.hasher.util.Log;

public class FeedListActivity extends BaseActivity {

	private Hashtag mFilter;
	/**
	 * Both flags are read only in finish; once raised they stay true for the life of the activity.
	 */
	private boolean mReloadContent;
	private boolean mReloadProfile;

	public static Intent createIntent(Hashtag filter, Context context) {
		Intent result = new Intent(context, FeedListActivity.class);
		result.putExtra(Constants.EXTRA_FILTER, filter);
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feed);

		mFilter = (Hashtag) getIntent().getSerializableExtra(Constants.EXTRA_FILTER);
		switchMainFragment(FeedListFragment.newInstance(mFilter), false);
		setActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.feed_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_edit) {
			startActivityForResult(CreateFilterActivity.createIntent(this, mFilter), Constants.REQUEST_CODE_CREATE_FILTER);
		} else {
			finish();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// request code 2: filter edited
		if (requestCode == Constants.REQUEST_CODE_CREATE_FILTER && resultCode == RESULT_OK) {
			// The edit happened in another activity, so the stored filter is fetched again by id
			// to get the new tag and image.
			mFilter = DBAccess.getInstance(this).getFilter(mFilter.getId());
			setActionBar();
			switchMainFragment(FeedListFragment.newInstance(mFilter), false);
			// update filters
			mReloadContent = true;
		}
	}

	@Override
	public void finish() {
		Log.d(this, "finish, reloadContent?" + mReloadContent + ", reloadProfile?" + mReloadProfile);
		// A result is set only when something changed; otherwise the caller gets the default
		// canceled result. It must be set before super.finish to reach the caller.
		if (mReloadContent || mReloadProfile) {
			Intent resultData = new Intent();
			resultData.putExtra(Constants.EXTRA_UPDATE_CONTENTS, mReloadContent);
			resultData.putExtra(Constants.EXTRA_UPDATE_PROFILES, mReloadProfile);
			setResult(RESULT_OK, resultData);
		}
		super.finish();
	}

	@Override
	public void reloadProfile() {
		mReloadProfile = true;
	}

	@Override
	public void reloadContent() {
		mReloadContent = true;
	}

	/*
	 * PRIVATE METHODS
	 */

	private void setActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(mFilter.getTag());
	}

	/**
	 * Puts newFragment in the container, adding it when the container is empty and replacing the
	 * current one otherwise. With addToBackStack false the whole back stack is popped first, so
	 * the new fragment becomes the root.
	 */
	private void switchMainFragment(Fragment newFragment, boolean addToBackStack) {
		FragmentManager fragmentManager = getSupportFragmentManager();
		Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_container);
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (currentFragment == null) {
			Log.d(this, "Added fragment");
			fragmentTransaction.add(R.id.fragment_container, newFragment);
		} else {
			Log.d(this, "Replaced fragment");
			fragmentTransaction.replace(R.id.fragment_container, newFragment);
			// Hiding the keyboard needs a window token, which exists only while the old fragment
			// has a view.
			if (currentFragment.getView() != null) {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(currentFragment.getView().getWindowToken(), 0);
			} else {
				Log.d(this, "application was dead in background");
			}
		}
		if (addToBackStack) {
			fragmentTransaction.addToBackStack(null);
		} else {
			fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		// commit schedules the transaction; it runs later on the main thread, not immediately.
		fragmentTransaction.commit();
	}
}
