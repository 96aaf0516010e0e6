/*
 * Settings screen with one checkbox each for Twitter and Instagram, which turn those networks on
 * or off. Each toggle writes its value to PreferencesManager straight away and sets mChanged. The
 * finish override reports RESULT_OK to the caller when any box was toggled and RESULT_CANCELED
 * otherwise, so the caller can tell whether to reload.
 */
package com.gardeza.hasher.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.gardeza.hasher.R;
import com.gardeza.hasher.entities.SocialNetwork;
import com.gardeza.hasher.managers.PreferencesManager;

public class SettingsActivity extends BaseActivity {

    /**
     * Set by either checkbox listener and read only in finish; toggling a box back to its first
     * state still counts as a change.
     */
    private boolean mChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        setUIComponents();
        setActionBar();
    }

    private void setUIComponents () {
        CheckBox cbTwitter = (CheckBox) findViewById(R.id.cb_twitter);
        CheckBox cbInstagram = (CheckBox) findViewById(R.id.cb_instagram);

        // The boxes are checked before the listeners are attached, so loading the stored values
        // does not fire them or set mChanged.
        cbTwitter.setChecked(PreferencesManager.isSocialNetworkEnabled(SocialNetwork.TWITTER, getApplicationContext()));
        cbInstagram.setChecked(PreferencesManager.isSocialNetworkEnabled(SocialNetwork.INSTAGRAM, getApplicationContext()));

        cbTwitter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mChanged = true;
                // Saved at once, so leaving the screen by any path keeps the new value.
                PreferencesManager.setSocialNetworkEnabled(SocialNetwork.TWITTER, isChecked, getApplicationContext());
            }
        });

        cbInstagram.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mChanged = true;
                PreferencesManager.setSocialNetworkEnabled(SocialNetwork.INSTAGRAM, isChecked, getApplicationContext());
            }
        });
    }

    private void setActionBar() {
        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.settings_activity_title);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the Up arrow, goes through the finish override below.
        finish();
        return true;
    }

    @Override
    public void finish() {
        // Sets the result just before closing, so every path that calls finish() reports whether a
        // setting changed.
        setResult(mChanged ? RESULT_OK : RESULT_CANCELED);
        super.finish();
    }

    /**
     * The screen takes no extras; the caller only needs the result code.
     */
    public static Intent newInstance (Context context) {
        return new Intent(context, SettingsActivity.class);
    }
}
