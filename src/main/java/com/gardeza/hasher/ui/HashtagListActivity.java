/*
 * Main screen holding a navigation drawer with a SideMenuFragment and a HashtagListFragment in the
 * content container. A banner ad is shown or hidden from the stored premium flag at start. In-app
 * billing is then set up through IabHelper, and once it succeeds and the device is online, the
 * inventory is queried for a "premium" purchase, saved in PreferencesManager, and applied by
 * updateAccordingToPremium to the ad and the side menu. Creating a filter opens
 * CreateFilterActivity, and a RESULT_OK return reloads the list.
 */
package com.gardeza.hasher.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gardeza.hasher.R;
import com.gardeza.hasher.constants.Constants;
import com.gardeza.hasher.iab.IabHelper;
import com.gardeza.hasher.iab.IabResult;
import com.gardeza.hasher.iab.Inventory;
import com.gardeza.hasher.managers.PreferencesManager;
import com.gardeza.hasher.ui.components.RateMeBaseActivity;
import com.gardeza.hasher.ui.fragments.HashtagListFragment;
import com.gardeza.hasher.ui.fragments.SideMenuFragment;
import com.gardeza.hasher.util.Log;
import com.gardeza.hasher.util.NetworkUtils;

public class HashtagListActivity extends RateMeBaseActivity {

	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;
	/**
	 * Stays null if construction throws; checkPremium runs only from its setup callback, so it
	 * never sees null.
	 */
	private IabHelper mHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		setActionBar();

		// The stored flag decides the ad before any billing check; updateAccordingToPremium
		// corrects it later.
		if (PreferencesManager.isPremium(getApplicationContext())) {
			findViewById(R.id.adView).setVisibility(View.GONE);
		} else {
			AdView adView = (AdView) findViewById(R.id.adView);
			// Listed devices are served test ads instead of live ones.
			AdRequest adRequest = new AdRequest.Builder().addTestDevice("3AE5481A51C68CEFED3664A4364165BC")
					.addTestDevice("E4EC10B2BF83999FCD3EFD873956BC70")
					.addTestDevice("37EC43DB6EEE9540ACB1489E8F941A50")
					.addTestDevice("29619AA927D6FB64E4738303E3174DF5")
					.addTestDevice("11C25D201C28E11C96B009AAFD929C30").
							addTestDevice("9386678312DC9EBF1BC96F7C991B7609").
							build();
			adView.loadAd(adRequest);
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		}

		// Any billing setup failure is only logged, leaving the ad state from the stored flag in
		// place.
		try {
			mHelper = new IabHelper(getApplicationContext(), "YOUR_BASE64_ENCODED_PUBLIC_KEY");
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				@Override
				public void onIabSetupFinished(IabResult result) {
					Log.d(this, "onIabSetupFinished result=" + result.isSuccess());
					if (result.isSuccess()) {
						// The inventory can be queried only after setup succeeds, so the premium
						// check is started from here.
						checkPremium();
					}
				}
			});
		} catch (Exception e) {
			Log.d(this, "Problem initializing in-app purchases");
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncing after restore makes the drawer indicator match whether the drawer is open.
		mDrawerToggle.syncState();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.filters_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		// The toggle consumes the home button to open or close the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			handled = true;
		} else {
			if (item.getItemId() == R.id.action_create) {
				startActivityForResult(CreateFilterActivity.createIntent(this, null), Constants.REQUEST_CODE_CREATE_FILTER);
			}
			// The create item still passes to super, and its return value is what is reported.
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/*
	 * REFRESH METHODS
	 */

	@Override
	public void reloadContent() {
		((HashtagListFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container)).reloadData();
		// After a reload an open drawer is closed so the refreshed list is uncovered.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawer(GravityCompat.START);
		}
	}

	@Override
	public void reloadProfile() {
		((SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.f_left_menu)).reloadProfile();
	}

	/*
	 * PRIVATE METHODS
	 */

	private void setActionBar() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// These overrides only log; the toggle's own indicator handling is left to the base class.
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.open_drawer, R.string.close_drawer) {

			@Override
			public void onDrawerClosed(View view) {
				Log.d(this, "onDrawerClosed");
			}

			@Override
			public void onDrawerOpened(View drawerView) {
				Log.d(this, "onDrawerOpened");
			}

		};
		// Registering the toggle as listener lets it follow drawer slides.
		mDrawerLayout.setDrawerListener(mDrawerToggle);

		ActionBar actionbar = getSupportActionBar();
		actionbar.setDisplayHomeAsUpEnabled(true);
		actionbar.setHomeButtonEnabled(true);
		actionbar.setTitle(R.string.app_name);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// request code 2: filter created, 5: premium purchase
			if (requestCode == Constants.REQUEST_CODE_CREATE_FILTER) {
				reloadContent();
			} else if (requestCode == 5) {
				updateAccordingToPremium();
			}
		}
	}

	private void updateAccordingToPremium() {
		Log.d(this, "updatePremium isPremium? " + PreferencesManager.isPremium(getApplicationContext()));
		// The preference is read on each call, so this always reflects the latest saved flag.
		findViewById(R.id.adView).setVisibility(PreferencesManager.isPremium(getApplicationContext()) ? View.GONE : View.VISIBLE);
		((SideMenuFragment) getSupportFragmentManager().findFragmentById(R.id.f_left_menu)).updateAccordingToPremium();
	}

	private void checkPremium() {
		try {
			// Offline the query is skipped and the stored flag is applied as is.
			if (NetworkUtils.isNetworkValid(getApplicationContext())) {
				mHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
					@Override
					public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
						if (result.isSuccess()) {
							// Only a successful query overwrites the stored flag; after a failed
							// one the old value is kept, yet the UI is still refreshed.
							boolean premium = inventory.hasPurchase("premium");
							PreferencesManager.setPremium(premium, getApplicationContext());
						}
						updateAccordingToPremium();
					}
				});
			} else {
				Log.d(this, "Checking premium, not online isPremium?" + PreferencesManager.isPremium(getApplicationContext()));
				updateAccordingToPremium();
			}
		} catch (Exception e) {
			Log.d(this, "Problem checking purchases");
		}
	}

}
