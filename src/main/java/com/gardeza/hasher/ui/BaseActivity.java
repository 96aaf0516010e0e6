package com.gardeza.hasher.ui;

import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.analytics.Tracker;
import com.gardeza.hasher.Application;

/**
 * The activity every screen extends. The fragments call reloadProfile and reloadContent on their
 * activity; screens that show profiles or filters override them.
 */
public class BaseActivity extends AppCompatActivity {

	/** The application's default tracker. */
	public Tracker getTracker() {
		return ((Application) getApplication()).getDefaultTracker();
	}

	/** Called when a social network profile changed. */
	public void reloadProfile() {
	}

	/** Called when the filters changed. */
	public void reloadContent() {
	}
}
