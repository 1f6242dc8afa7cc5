/*
 * Hosts Twitter's OAuth authorization page in a WebView and turns the verification code the user
 * types into a stored access token. onResume loads the authorize URL from the client that
 * TwitterActivity put into mSettings, and goes back to TwitterActivity if there is no client. Done
 * prompts for the code, passes it to the client and saves the resulting token; on success it
 * returns to TwitterActivity, otherwise it shows a failure dialog. Page start, finish and error
 * events show or hide the progress bar and its backdrop.
 */
package com.cyvivik.CapitalsKremlin;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import java.net.URI;

public class TwitterLoginActivity extends NNActivity
{	
	public final static String TWITTER_CREDENTIAL_CHANGE_EXTRA = "credential_change";
	
	private ProgressBar mWebProg;
	private View mProgBkg;
	private WebView mWebView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter_login);
		
		// Cancel button handler
		Button cancelButton = (Button)findViewById(R.id.back_button);
		cancelButton.setOnClickListener(mBackListener);
		
		// Done button handler
		Button doneButton = (Button)findViewById(R.id.done_button);
		doneButton.setOnClickListener(mDoneListener);
		
		// Web progress bar
		mWebProg = (ProgressBar)findViewById(R.id.web_prog);
		mProgBkg = findViewById(R.id.prog_bkg);
		
		// Web view and settings
		mWebView = (WebView)findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.getSettings().setPluginsEnabled(true);
		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setLoadsImagesAutomatically(true);
		mWebView.getSettings().setSupportMultipleWindows(true);
		mWebView.getSettings().setUserAgentString(null);
		mWebView.getSettings().setUseWideViewPort(true);

		// Set the web view client
		WebViewClient webListener = new WebViewClient() {
			// The bar is hidden both on finish and on error so a failed load does not leave it
			// showing.
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				stopWebProgress();
			}
			public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
					stopWebProgress();
					super.onReceivedError(view, errorCode, description, failingUrl);
			}
			public void onPageStarted (WebView view, String url, Bitmap favicon) {
		    	super.onPageStarted(view, url, favicon);
		    	synchronized (this) {
					startWebProgress();
		    	}
			}
		};
		mWebView.setWebViewClient(webListener);
	}
	
	public void onResume()
	{
		super.onResume();
		
		// Load the twitter website if a client is present
		if (mSettings.getTwitterClient() != null) {
			// Clearing the cache and history loads the authorization page fresh and makes it the
			// first entry that the Back handler's history walk can reach.
			mWebView.clearCache(true);
			mWebView.clearHistory();
			URI uri = mSettings.getTwitterClient().authorizeUrl();
			String url = uri.toString();
			mWebView.loadUrl(url);
		} else {
			// Go back to the update activity
			Intent i = new Intent(this, TwitterActivity.class);
			startActivity(i);
			// Finishing keeps this screen off the back stack once there is no client to authorize.
			finish();
		}
	}

	@Override
	protected void init()
	{
		super.init();
	}
	
	private void showAuthFailure()
	{
		// Failed, tell user
		showDialog(
			getResources().getString(R.string.error_twitter_auth_failure),
			getResources().getString(R.string.error_twitter_auth_failure_text),
			null);
	}
	
	// Back button handler
	private View.OnClickListener mBackListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Back first steps through the page history and leaves for TwitterActivity only when
			// none is left.
			if (mWebView.canGoBack())
			{
				mWebView.goBack();
			}
			else
			{
				Intent i = new Intent(TwitterLoginActivity.this, TwitterActivity.class);
				startActivity(i);
				finish();
			}
		}
	};
	
	private synchronized void startWebProgress()
	{
		// Start progress
		mWebProg.setProgress( mWebView.getProgress() );
		mWebProg.setVisibility(View.VISIBLE);
		mProgBkg.setVisibility(View.VISIBLE);
	}
	
	private synchronized void stopWebProgress()
	{
		// Stop progress
		mWebProg.setProgress( 100 );
		mWebProg.setVisibility(View.GONE);
		mProgBkg.setVisibility(View.GONE);		
	}
	
	// Done button handler
	private View.OnClickListener mDoneListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Prompt the user for the verification code
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String code = getTextInput();
					// Nothing happens when getTextInput returns null.
					if (code != null) {
						try {
							// The code is exchanged for an access token; any exception from the
							// exchange or lookup is shown as an authentication failure.
							mSettings.getTwitterClient().setAuthorizationCode(code);
							String[] token = mSettings.getTwitterClient().getAccessToken();
							// The token is stored before the null check, so a failed exchange also
							// clears any previously saved token.
							mSettings.setTwitterToken(token);
							if (token == null) {
								showAuthFailure();
							} else {
								// Succeeded, back to the update activity
								Intent i = new Intent(TwitterLoginActivity.this, TwitterActivity.class);
								startActivity(i);
								finish();
							}
						} catch (Exception e) {
							showAuthFailure();
						}
					}
				}
			};
			showTextInputDlg(
				  getResources().getString(R.string.login_twitter),
				  getResources().getString(R.string.login_twitter_text),
				  listener, null);
		 }
	};
}
