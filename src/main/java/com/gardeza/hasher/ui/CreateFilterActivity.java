/*
 * Screen that creates a new hashtag filter or edits the one passed in the intent, where a null
 * extra means create mode. The chosen image lives in mPickedImage, which is filled from the image
 * picker result, from a background lookup by hashtag through PhotosManager, or from the edited
 * filter, and is cleared by the remove button. updateImageUi renders that value with Picasso and
 * stops the loading spinner that startLoading shows. save validates and normalizes the tag,
 * rejects duplicates through DBAccess, then adds or updates the filter and finishes with
 * RESULT_OK.
 */
package com.gardeza.hasher.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gardeza.hasher.R;
import com.gardeza.hasher.constants.Constants;
import com.gardeza.hasher.access.DBAccess;
import com.gardeza.hasher.entities.Hashtag;
import com.gardeza.hasher.managers.PhotosManager;
import com.gardeza.hasher.util.IntentCreator;
import com.gardeza.hasher.util.Log;
import com.gardeza.hasher.util.NetworkUtils;
import com.gardeza.hasher.util.Utils;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class CreateFilterActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Null in create mode; this decides the action bar title and whether save adds or updates.
	 */
	private Hashtag mFilter;
	private EditText mEtHashtag;
	private ImageView mIvImage;
	/**
	 * Image URI or URL string handed straight to Picasso; null or empty means no image.
	 */
	private String mPickedImage;
	private View mImageFrame;
	private View mLoading;
	private View mLoadingFrame;

	/**
	 * Passing null for pickedFilter opens the screen in create mode.
	 */
	public static Intent createIntent(Context context, Hashtag pickedFilter) {
		Intent result = new Intent(context, CreateFilterActivity.class);
		result.putExtra(Constants.EXTRA_FILTER, pickedFilter);
		return result;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_hashtag);

		mFilter = (Hashtag) getIntent().getSerializableExtra(Constants.EXTRA_FILTER);

		setupUiComponents();

		setupActionBar();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.create_filter, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any other item, including the up arrow, leaves without saving and returns
		// RESULT_CANCELED.
		if (item.getItemId() == R.id.action_confirm) {
			save();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// request code 4: image picked from a file
		if (resultCode == RESULT_OK && requestCode == Constants.REQUEST_CODE_PHOTO) {
			Log.d("dev", "uri=" + data.getData() + "," + data.getDataString());
			// The picker's data string is stored as is, so a content URI is later loaded by
			// Picasso.
			mPickedImage = data.getDataString();
			updateImageUi();
		}
	}

	/*
	 * PRIVATE METHODS
	 */

	private void setupActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setTitle(mFilter == null ? R.string.create_activity_title : R.string.edit_activity_title);
	}

	private void setupUiComponents() {
		mEtHashtag = (EditText) findViewById(R.id.et_hashtag);
		mIvImage = (ImageView) findViewById(R.id.iv_image);
		mImageFrame = findViewById(R.id.fl_image_frame);
		mLoading = findViewById(R.id.iv_loading);
		mLoadingFrame = findViewById(R.id.fl_loading_frame);
		findViewById(R.id.bt_file).setOnClickListener(this);
		findViewById(R.id.bt_flickr).setOnClickListener(this);
		findViewById(R.id.bt_remove).setOnClickListener(this);
		// In edit mode the fields are filled from the filter before the first image render.
		if (mFilter != null) {
			mPickedImage = mFilter.getImage();
			mEtHashtag.setText(mFilter.getTag());
		}
		updateImageUi();
	}

	private void updateImageUi() {
		Log.d(this, "load image" + mPickedImage);
		// TextUtils.isEmpty treats null and "" alike, so a removed image hides the frame.
		boolean hasImage = !TextUtils.isEmpty(mPickedImage);
		if (hasImage) {
			// The frame becomes visible only once Picasso reports success. The spinner stops
			// either way.
			Picasso.with(getApplicationContext()).load(mPickedImage).into(mIvImage, new Callback() {

				@Override
				public void onSuccess() {
					mImageFrame.setVisibility(View.VISIBLE);
					stopLoading();
				}

				@Override
				public void onError() {
					stopLoading();
				}
			});
		} else {
			mImageFrame.setVisibility(View.GONE);
			stopLoading();
		}
	}

	private void save() {
		String hashtag = mEtHashtag.getText().toString();
		if (TextUtils.isEmpty(hashtag)) {
			Toast.makeText(getApplicationContext(), R.string.filter_save_problem_empty, Toast.LENGTH_SHORT).show();
		} else if (!Utils.isHashtagValid(hashtag)) {
			Toast.makeText(getApplicationContext(), R.string.filter_save_problem_chars, Toast.LENGTH_SHORT).show();
		} else {
			hashtag = Utils.normalizeHashtag(hashtag);
			// The duplicate check is skipped only when editing and the normalized text equals the
			// filter's stored tag, so keeping a filter's own tag is accepted, while renaming it to
			// a tag another filter already has is refused.
			if ((mFilter != null && TextUtils.equals(hashtag, mFilter.getTag()))
					|| !DBAccess.getInstance(getApplicationContext()).hasFilter(hashtag)) {
				if (mFilter == null) {
					Hashtag filter = new Hashtag(Constants.INVALID_ID, null, hashtag, mPickedImage, System.currentTimeMillis(),
							1, Constants.INVALID_ID, false);
					boolean success = DBAccess.getInstance(getApplicationContext()).addFilter(filter);
					Log.d(this, "filter creation success=" + success);
					// On a failed insert the screen stays open with an error toast, leaving the
					// input in place for another try.
					if (!success) {
						Toast.makeText(getApplicationContext(), R.string.error_doing_generic, Toast.LENGTH_SHORT).show();
						return;
					}
					Toast.makeText(getApplicationContext(), R.string.filter_save_success, Toast.LENGTH_SHORT).show();
				} else {
					// hashtag or image also change...
					mFilter.setTag(hashtag);
					mFilter.setImage(mPickedImage);
					DBAccess.getInstance(getApplicationContext()).updateFilter(mFilter);
					Toast.makeText(getApplicationContext(), R.string.filter_update_success, Toast.LENGTH_SHORT).show();
				}
				// RESULT_OK is what the calling list screens check before reloading their content.
				setResult(RESULT_OK);
				finish();
			} else {
				Toast.makeText(getApplicationContext(), R.string.filter_save_problem_duplicated, Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The keyboard is hidden before any button's action runs.
		Utils.hideKeyboard(getCurrentFocus(), this);
		if (v.getId() == R.id.bt_file) {
			startActivityForResult(IntentCreator.createPickImage(), Constants.REQUEST_CODE_PHOTO);
		} else if (v.getId() == R.id.bt_flickr) {
			// The lookup repeats save's checks, but the raw, not normalized, text is sent to it.
			String hashtag = mEtHashtag.getText().toString();
			if (TextUtils.isEmpty(hashtag)) {
				Toast.makeText(getApplicationContext(), R.string.filter_save_problem_empty, Toast.LENGTH_SHORT).show();
			} else if (!Utils.isHashtagValid(hashtag)) {
				Toast.makeText(getApplicationContext(), R.string.filter_save_problem_chars, Toast.LENGTH_SHORT).show();
			} else {
				new GetImage().execute(hashtag);
			}
		} else if (v.getId() == R.id.bt_remove) {
			mPickedImage = null;
			updateImageUi();
		}
	}

	/**
	 * The image frame stays hidden while the spinner runs; it comes back only through a successful
	 * Picasso load in updateImageUi.
	 */
	private void startLoading() {
		mImageFrame.setVisibility(View.GONE);
		mLoadingFrame.setVisibility(View.VISIBLE);
		mLoading.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_first_loading));
	}

	private void stopLoading() {
		mLoadingFrame.setVisibility(View.GONE);
		mLoading.clearAnimation();
	}

	/**
	 * Fetches a picture URL for a hashtag off the main thread; onPreExecute and onPostExecute run
	 * on the UI thread and use the activity's views.
	 */
	protected class GetImage extends AsyncTask<String, Void, String> {

		/**
		 * Written on the background thread and read in onPostExecute to name the hashtag in the
		 * failure toast.
		 */
		private String mHashtag;

		@Override
		protected void onPreExecute() {
			if (!NetworkUtils.isNetworkValid(getApplicationContext())) {
				Utils.createNetworkDisabledDialog(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						startActivity(IntentCreator.createWifiIntent(CreateFilterActivity.this));
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						dialog.dismiss();
					}
				}, CreateFilterActivity.this).show();
				// Cancelling here means onPostExecute is not called, which fits because the
				// spinner was never started.
				cancel(true);
			} else {
				startLoading();
			}
		}

		@Override
		protected String doInBackground(String... params) {
			mHashtag = params[0];
			// A null return stands for "no picture found" and is handled in onPostExecute.
			return PhotosManager.getPictureForHashtag(mHashtag);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result != null) {
				mPickedImage = result;
				// On success the spinner is stopped later by the Picasso callback, not here.
				updateImageUi();
			} else {
				stopLoading();
				Toast.makeText(CreateFilterActivity.this,
						getString(R.string.filter_problem_fetching_image, mHashtag), Toast.LENGTH_SHORT).show();
			}
		}

	}
}
