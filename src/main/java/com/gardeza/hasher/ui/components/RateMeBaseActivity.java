/*
 * A base activity that decides, on its first onCreate, whether to ask the user to rate the app. It
 * counts launches and records the first launch time in shared preferences. "Rate" opens Google
 * Play and stops future prompts, "never" stops them, and "later" only logs, so the prompt can
 * return on a later check. Each button, and the dialog being displayed, sends an analytics event.
 */
package com.gardeza.hasher.ui.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.gardeza.hasher.R;
import com.gardeza.hasher.constants.Constants;
import com.gardeza.hasher.ui.BaseActivity;
import com.gardeza.hasher.util.ActivityUtils;
import com.gardeza.hasher.util.IntentCreator;
import com.gardeza.hasher.util.Log;

public class RateMeBaseActivity extends BaseActivity {
	private static final String RATE_ME_NEVER_PREF = "dontshowagain",
			RATE_ME_DATE_PREF = "date_first_launch",
			RATE_ME_COUNT_PREF = "launch_count";
	private static final int LAUNCHES_UNTIL_PROMPT = 7, DAYS_UNTIL_PROMPT = 2;
	/**
	 * firstTime is an instance field, so a recreated activity starts with it true again, which
	 * counts another launch.
	 */
	private boolean firstTime = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (firstTime) {
			Log.d(this, "was first time");
			firstTime = false;
			if (shouldShowRateMe(getApplicationContext()))
				showRateMeDialog();
		}
	}

	private void showRateMeDialog() {
		// event tracker
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("rate_me")
                .setAction("displayed")
                .build());
		
		final MaterialDialog.Builder builder = new MaterialDialog.Builder(this)
		    .title(R.string.notification_rate_me_title)
		    .content(R.string.notification_rate_me)
		    .positiveText(R.string.notification_rate_me_positive)
		    .negativeText(R.string.notification_rate_me_negative)
		    .neutralText(R.string.notification_rate_me_neutral)
		    .callback(new MaterialDialog.ButtonCallback() {
		        @Override
		        public void onPositive(MaterialDialog dialog) {
		        	// event tracker
		            getTracker().send(new HitBuilders.EventBuilder()
		                    .setCategory("rate_me")
		                    .setAction("ok")
		                    .build());
		            
		            ActivityUtils.startActivityOrWarn(RateMeBaseActivity.this, 
		            		IntentCreator.createGooglePlayIntent(RateMeBaseActivity.this.getApplicationContext()), 
		            		R.string.google_play_not_available);
		            neverShowRateMe(getApplicationContext());
		        }
		        @Override
		        public void onNegative(MaterialDialog dialog) {
		        	neverShowRateMe(getApplicationContext());
		            // event tracker
		            getTracker().send(new HitBuilders.EventBuilder()
		                    .setCategory("rate_me")
		                    .setAction("never")
		                    .build());
		        }
		        @Override
		        public void onNeutral(MaterialDialog dialog) {
		        	// event tracker
		            getTracker().send(new HitBuilders.EventBuilder()
		                    .setCategory("rate_me")
		                    .setAction("later")
		                    .build());
		        }
		    })
		    .cancelable(true);
		
		builder.show();
	}
	
	public static boolean shouldShowRateMe(Context context) {
		boolean shouldShowDialog = false;
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);

		// Once the never flag is set, the counter and the first-launch date stop updating.
		if (!prefs.getBoolean(RATE_ME_NEVER_PREF, false)) {
			SharedPreferences.Editor editor = prefs.edit();

			// Each call adds one launch, so the count is really the number of times this method
			// has run.
			long launchCount = prefs.getLong(RATE_ME_COUNT_PREF, 0) + 1;
			editor.putLong(RATE_ME_COUNT_PREF, launchCount);
			Log.d("PreferencesManager", "launchCount=" + launchCount);
			
			long firstLaunchDate = prefs.getLong(RATE_ME_DATE_PREF, 0);
			// Zero means no date is stored yet, so the first call records the current time.
			if (firstLaunchDate == 0) {
				firstLaunchDate = System.currentTimeMillis();
				editor.putLong(RATE_ME_DATE_PREF, firstLaunchDate);
			}
			editor.commit();
			
			if (launchCount >= LAUNCHES_UNTIL_PROMPT) {
				// The delay is 2*24*60*60*1000 = 172,800,000 ms, which fits in an int. For
				// example, a seventh launch three days after the first shows the dialog.
				if (System.currentTimeMillis() >= firstLaunchDate + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000)) {
					shouldShowDialog = true;
				}
			}
		}

		return shouldShowDialog;
	}
	public static void neverShowRateMe(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(RATE_ME_NEVER_PREF, true);
		// commit() writes to storage synchronously before this method returns.
		editor.commit();
	}
}
