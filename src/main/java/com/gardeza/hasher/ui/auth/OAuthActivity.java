/*
 * Runs an in-app OAuth login for Instagram or Twitter, picked by an enum ordinal passed in the
 * intent, and shows a spinning image until each page finishes loading. LoadUrl fetches the
 * authorization URL off the main thread, and for Twitter it also stores the request token that
 * LoadTwitterToken needs later. The WebView then loads that URL. The WebViewClient passes each
 * navigation, and each failed load, to handleAuthRedirect, which spots the configured redirect
 * URLs. An Instagram token is cut from the URL fragment, while a Twitter verifier is exchanged for
 * an access token. On success the result intent carries the network ordinal and token with
 * RESULT_OK, and the activity finishes.
 */
package com.gardeza.hasher.ui.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.gardeza.hasher.R;
import com.gardeza.hasher.constants.Constants;
import com.gardeza.hasher.entities.SocialNetwork;
import com.gardeza.hasher.network.InstagramConnector;
import com.gardeza.hasher.network.TwitterConnector;
import com.gardeza.hasher.ui.BaseActivity;
import com.gardeza.hasher.util.IntentCreator;
import com.gardeza.hasher.util.Log;
import com.gardeza.hasher.util.NetworkUtils;
import com.gardeza.hasher.util.Utils;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class OAuthActivity extends BaseActivity {
	private WebView mWebView;
	private View mLoading;
	private Animation mLoadingAnimation;
	
	private SocialNetwork mSocialNetwork;
	private RequestToken mTwitterRequestToken;
	
	private Dialog mDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oauth);
		
		// The extra holds a SocialNetwork ordinal, so a value n selects values()[n]; INVALID_ID
		// means the extra was absent.
		int socialNetworkOrdinal = getIntent().getIntExtra(Constants.EXTRA_SOCIAL_NETWORK, Constants.INVALID_ID);
		if (socialNetworkOrdinal != Constants.INVALID_ID) {
			mSocialNetwork = SocialNetwork.values()[socialNetworkOrdinal];
			// This must run before the animation starts and before LoadUrl completes, because it
			// assigns mLoading and mWebView, which both of those use.
			setUIComponents();
			setActionBar();
			
			// The dialog is kept in mDialog so onPause and onResume can hide and reshow it, and it
			// reappears after returning from Wi-Fi settings while still offline.
			if (NetworkUtils.isNetworkValid(getApplicationContext()))
				new LoadUrl().execute(); 
			else
				mDialog = Utils.createNetworkDisabledDialog(new MaterialDialog.ButtonCallback() {
					// Opening Wi-Fi settings pauses this activity, and onResume then checks the
					// network again.
					@Override
					public void onPositive(MaterialDialog dialog) {
						startActivity(IntentCreator.createWifiIntent(getApplicationContext()));
					}
					@Override
					public void onNegative(MaterialDialog dialog) {
						mDialog.dismiss();
						mDialog = null;
						finish();
					}
				}, this);
			
		}
		else {
			Log.w(this, "Selected social network not found " + socialNetworkOrdinal);
			finish();
			// The early return skips the animation setup below, which would otherwise touch
			// mLoading before it was ever assigned.
			return;
		}
		
		// The same Animation object is reused by onPageStarted, which restarts it whenever the
		// spinner has no animation attached.
		mLoadingAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_first_loading);

		mLoading.startAnimation(mLoadingAnimation);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home)
			finish();
		return super.onOptionsItemSelected(item);
	}
	
    @Override
    protected void onPause() {
        super.onPause();

        // The reference is kept after dismissing, so onResume can tell that the dialog was pending
        // and show it again.
        if (mDialog != null)
            mDialog.dismiss();
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // Back from the settings with a network: the login page loads in place of the dialog.
        if (mDialog != null && NetworkUtils.isNetworkValid(getApplicationContext())) {
            // Clearing mDialog first makes the check below skip reshowing the dialog once loading
            // has begun.
            mDialog = null;
            new LoadUrl().execute();
        }
        if (mDialog != null)
            mDialog.show();
    }
	
	private void setUIComponents() {
		// Clearing all cookies means no session from an earlier login carries over into the
		// provider's login page.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
		
		mLoading = findViewById(R.id.iv_loading);
		
	    mWebView = (WebView) findViewById(R.id.wv_auth);
	    mWebView.setWebViewClient(new WebViewClient() {
	    		// This is set once a redirect has been handled from a load error. After that,
	    		// onPageFinished no longer reveals the WebView, and shouldOverrideUrlLoading loads
	    		// URLs without checking them again.
	    		private boolean finishing;
	        @Override
	        public void onPageFinished(WebView view, String url) {
			        Log.d(this, "onPageFinished failed=" + url);
			        if (!finishing) {
			        		mLoading.setVisibility(View.GONE);
			        		mLoading.clearAnimation();
			            mWebView.setVisibility(View.VISIBLE);
			        }
	        }
	        @Override
	        public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        		Log.d(this, "onPageStarted url=" + url);
	            mLoading.setVisibility(View.VISIBLE);
	            if (mLoading.getAnimation() == null)
	            		mLoading.startAnimation(mLoadingAnimation);
	            mWebView.setVisibility(View.GONE);
	        }
	        @Override
	        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        		// A redirect to the callback URL can fail to load, but the failing URL still
	        		// carries the token or verifier, so it is handled here too.
	        		if (handleAuthRedirect(failingUrl)) {
	        			mWebView.setVisibility(View.GONE);
	        			finishing = true;
	        		}
	        }
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        		Log.d(this, "override loading " + url);
	        		// Auth redirects go to handleAuthRedirect instead of loading; every other URL
	        		// is loaded explicitly, so the WebView itself loads none.
	        		if (finishing || !handleAuthRedirect(url))
	        			view.loadUrl(url);
	            // Returning true tells the WebView that this code has dealt with the navigation.
	            return true;
	        }
	    });
	}
	/**
	 * Returns true when the URL contains either configured redirect. For Instagram this holds even
	 * when no token is found, in which case no result is set and nothing finishes. For Twitter it
	 * returns right after starting the asynchronous exchange.
	 */
	private boolean handleAuthRedirect(String url) {
	    	final boolean handled;
	    	Log.d(this, "checkAuthRedirect " + url);

	    	Intent data = new Intent();
	    	data.putExtra(Constants.EXTRA_SOCIAL_NETWORK, mSocialNetwork.ordinal());

	    	if (url.contains(getString(R.string.conf_instagram_redirect))) {
	    		handled = true;
	    		// For example, "...#access_token=abc" splits into two parts and the second, "abc",
	    		// becomes the token. Any other part count leaves the activity open.
	    		String[] tokens = url.split("#access_token=");
	    		if (tokens.length == 2) {
	    			Log.d(this, "token received");

	    			data.putExtra(Constants.EXTRA_TOKEN, tokens[1]);
	    			setResult(Activity.RESULT_OK, data);
	    			finish();
	    		}
	    	}
	    	else if (url.contains(getString(R.string.conf_twitter_callback))) {
	    		handled = true;
	    		
	    		Uri uri = Uri.parse(url);
	    		
	    		// Only the verifier is used in the exchange (params[1]); the request token comes
	    		// from mTwitterRequestToken.
	    		String token = uri.getQueryParameter("oauth_token");
	    		String verifier = uri.getQueryParameter("oauth_verifier");
	    		
	    		new LoadTwitterToken().execute(token, verifier);
	    	}
	    	else
	    		handled = false;
	    	return handled;
	}

	private void setActionBar() {
		ActionBar ab = getSupportActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		// Networks other than these two keep the default title.
		switch (mSocialNetwork) {
			case INSTAGRAM:
				ab.setTitle(R.string.login_instagram);
				break;
			case TWITTER:
				ab.setTitle(R.string.login_twitter);
				break;
		}
	}
    /**
     * Exchanges the request token and verifier for an access token off the main thread. A
     * TwitterException yields null, and then no result is set: an error toast shows and the page
     * closes.
     */
    private class LoadTwitterToken extends AsyncTask<String, Void, AccessToken> {
            @Override
            protected AccessToken doInBackground(String... params) {
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(getString(R.string.conf_twitter_key));
                builder.setOAuthConsumerSecret(getString(R.string.conf_twitter_secret));

                builder.setDebugEnabled(true);

                Configuration configuration = builder.build();

                TwitterFactory factory = new TwitterFactory(configuration);
                Twitter twitter = factory.getInstance();

                AccessToken oAuthAccessToken = null;
				try {
					// This relies on LoadUrl having stored mTwitterRequestToken for this same
					// activity instance.
					oAuthAccessToken = twitter.getOAuthAccessToken(mTwitterRequestToken,
							params[1]);
				} catch (TwitterException e) {
					e.printStackTrace();
				}

                return oAuthAccessToken;
            }

            @Override
            protected void onPostExecute(AccessToken result) {
                if (result != null) {
                    Intent data = new Intent();
                    data.putExtra(Constants.EXTRA_SOCIAL_NETWORK, mSocialNetwork.ordinal());

                    // The token, secret and user id are joined by TOKEN_SEPARATOR, for example "t"
                    // + sep + "s" + sep + "42".
                    data.putExtra(Constants.EXTRA_TOKEN, result.getToken() + Constants.TOKEN_SEPARATOR + 
                    		result.getTokenSecret() + Constants.TOKEN_SEPARATOR + result.getUserId());

                    setResult(Activity.RESULT_OK, data);
                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.error_doing_generic, Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
    }
	private class LoadUrl extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... params) {
			// The URL stays null for an unmatched network or a failed request token. onPostExecute
			// then loads nothing, and the WebView stays hidden behind the spinner.
			String urlStr = null;
			switch (mSocialNetwork) {
				case INSTAGRAM:
					urlStr = InstagramConnector.getAuthUrl(getApplicationContext());
					break;
				case TWITTER:
					// The request token is written here on the background thread and read later by
					// LoadTwitterToken.
					mTwitterRequestToken = TwitterConnector.getAuthUrl(getApplicationContext());
					
					 if (mTwitterRequestToken != null)
						 urlStr = mTwitterRequestToken.getAuthorizationURL();
					 
					 break;
			}
			return urlStr;
		}
		@Override
	    protected void onPostExecute(String result) {
			if (result != null)
				mWebView.loadUrl(result);
			
	    }
	}
}
