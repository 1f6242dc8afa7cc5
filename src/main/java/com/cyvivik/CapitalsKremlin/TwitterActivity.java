/*
 * Screen for writing and posting a tweet. init restores the saved draft and puts an OAuth client
 * into mSettings, built from the saved token when there is one. The update button posts only when
 * that client has an access token; otherwise it sends the user to TwitterLoginActivity. Posting
 * runs on a background thread that reports a status code through mHandler to handleResponse, which
 * runs on the main thread. onPause saves the draft, and the single menu item drops the token and
 * reopens login.
 */
package com.cyvivik.CapitalsKremlin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import winterwell.jtwitter.OAuthSignpostClient;
import winterwell.jtwitter.Twitter;
import winterwell.jtwitter.TwitterAccount;
import winterwell.jtwitter.TwitterException;

public class TwitterActivity extends NNActivity
{
	public final static String TWITTER_AUTHORIZED_EXTRA = "login_extra";
	public final static int TWITTER_NOT_AUTHORIZED = 0;
	public final static int TWITTER_AUTHORIZED = 1;
	
	/**
	 * These status codes travel as Message.what from mTweet to handleResponse; SUCCESS is handled
	 * by the default branch.
	 */
	private final static int SUCCESS = 0;
	private final static int FAIL_CREDENTIALS = 1;
	private final static int FAIL_SERVER = 2;
	private final static int FAIL_CONNECTION = 3;
	private final static int FAIL_GENERAL = 4;
	
	private String mPwd = "";
	/**
	 * The tweet text is copied here on the UI thread before the worker starts, so the worker never
	 * reads views.
	 */
	private String mText = "";
	private boolean mLoading = false; 
	
	private String AUTH_CLIENT_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private String AUTH_SECRET_KEY = "YOUR_TWITTER_CONSUMER_SECRET";
	
	// Handler
	private Handler mHandler;

	// UI
	private Button mUpdateAuthorizeButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.twitter);
		
		// So the soft keyboard comes up
		getWindow().setSoftInputMode(
		WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
		WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );

		// Back button handler
		Button backButton = (Button)findViewById(R.id.back_button);
		backButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View arg0) {
					finish();
				}
			});
		
		// Update/Authorize button handler
		mUpdateAuthorizeButton = (Button)findViewById(R.id.update_authorize_button);
		mUpdateAuthorizeButton.setOnClickListener(
			new View.OnClickListener() {
				public void onClick(View v) {
					// Hide the keyboard if showing
					EditText bodyText = (EditText)findViewById(R.id.twitter_text);
					// The field's window token is used to hide the keyboard before the progress
					// dialog appears.
					IBinder token = bodyText.getWindowToken();
					InputMethodManager mgr =
						(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(token, 0);
					
					// Update
					updateTwitter();
				}
			});
		
		// Handler
		  mHandler = new Handler() {
			  public void handleMessage(Message msg) {
			      // The post can finish after this screen has gone, so replies are dropped once
			      // isDead() is true.
			      if (!isDead())
			    	  handleResponse(msg.what);
		       }
		  };
	}
	
	@Override
	public void onStart() {
	    super.onStart();
	}
	
	public void onPause()
	{
		// Save current state
		TextView textField = (TextView)findViewById(R.id.twitter_text);
		// Saves the draft so init can restore it the next time the screen opens.
		mSettings.setTwitterText( textField.getText().toString() );
		
		super.onPause();
	}
	
	public void onResume()
	{
		super.onResume();		
		mUpdateAuthorizeButton.setText( getResources().getString(R.string.update_button) );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// Item id 0 is the id onOptionsItemSelected matches to clear the credentials.
		menu.add(0, 0, 0, getResources().getString(R.string.twitter_change_credentials));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    switch (item.getItemId())
	    {
	    case 0:
	    	// The token is cleared first so the rebuilt client has no access token and the login
	    	// screen starts a fresh authorization.
	    	clearTwitter();
	        Intent i = new Intent(this, TwitterLoginActivity.class);
	        startActivity(i);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	@Override
	protected void init()
	{
		mLoading = true;
		
		super.init();
		
		// Set the last save state
		String text = mSettings.getTwitterText();
		TextView textField = (TextView)findViewById(R.id.twitter_text);
		textField.setText( text );
		
		// Load the twitter client
		loadTwitter();
		
		// Clear the loading flag
		mLoading = false;
	}
	
	private void loadTwitter() {
		// Load the saved credentials if available
		String[] token = mSettings.getTwitterToken();
		OAuthSignpostClient c;
		// A saved token is used as the access token and secret pair; without one the client uses
		// the out-of-band "oob" flow, where the user types a verification code.
		if (token != null)
			c = new OAuthSignpostClient(
					AUTH_CLIENT_KEY, AUTH_SECRET_KEY, token[0], token[1]);
		else
			c = new OAuthSignpostClient(AUTH_CLIENT_KEY, AUTH_SECRET_KEY, "oob");
		
		// Set the client in settings
		mSettings.setTwitterClient(c);
	}
	
	private void clearTwitter() {
		// Get rid of any saved token
		mSettings.setTwitterToken(null);
		
		// Reload to account for the cleared token
		loadTwitter();		
	}

	private void validateUser()
	{
		// Show a dialog requesting credentials and set a listener for when they press OK
		showDialog(
				getResources().getString(R.string.twitter_auth_req_title),
				getResources().getString(R.string.twitter_auth_req_msg), 
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface arg0, int arg1)
					{
						// Launch the login screen
						Intent i = new Intent(TwitterActivity.this, TwitterLoginActivity.class);
						startActivity(i);
					}
				});
	}
	
	private void updateTwitter()
	{
		// A missing access token means the account is not authorized yet, so the user is asked to
		// log in instead of posting.
		if (mSettings.getTwitterClient().getAccessToken() == null)
			validateUser();
		else
		{
			TextView textField = (TextView)findViewById(R.id.twitter_text);
			mText = textField.getText().toString();
			
			// Show waiting dialog
			startProgress(
				getResources().getString(R.string.app_name) + " Twitter",
				getResources().getString(R.string.twitter_sending));
			
			// Launch as a thread
			try {
				// The network calls block, so they run off the main thread while the progress
				// dialog shows.
				Thread t = new Thread(mTweet);
				t.start();
			} catch (Exception e) {
				Log.e("TwitterActivity","*** Problem in Tweet Thread ***");
			}
		}
	}
	
	// Run on a thread to maintain UI responsiveness
	private Runnable mTweet = new Runnable() {
		public void run() {
			int status = SUCCESS;
			try 
			{
				Twitter t = new Twitter(null, mSettings.getTwitterClient()); 
				TwitterAccount account = new TwitterAccount(t);
				// Verifying first makes bad or outdated credentials surface as E401 or
				// UpdateToOAuth, which map to FAIL_CREDENTIALS and lead to a new login.
				account.verifyCredentials();
				t.updateStatus( mText );
			} catch (TwitterException.UpdateToOAuth e) {
				status = FAIL_CREDENTIALS;
			} catch (TwitterException.E401 e) {
				status = FAIL_CREDENTIALS;
			} catch (Exception e) {
				status = FAIL_GENERAL;				
			}
			// The result goes back through the handler so the dialog and view changes happen on
			// the main thread.
			mHandler.sendEmptyMessage(status);
		}
	};
	
	private void handleResponse(int status) {
		// The progress dialog from updateTwitter is closed whatever the status.
		stopProgress();
		switch (status) {
		case FAIL_CREDENTIALS :
			validateUser();
			break;
			
		case FAIL_SERVER :
		case FAIL_GENERAL :
			// The error dialog is built on NNActivity.getLastSelected() as its context.
			AlertDialog.Builder dlg2 = new AlertDialog.Builder(NNActivity.getLastSelected())
			.setTitle(getResources().getString(R.string.error_twitter))
			.setMessage(getResources().getString(R.string.error_twitter_network))
			.setNegativeButton(getResources().getString(R.string.button_ok), null);
			dlg2.show();
			break;
			
		case FAIL_CONNECTION :
			// On a connection failure the user can retry, which repeats the whole token check and
			// post.
			showConnectionAlert(new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	updateTwitter();
			    }
			});
			break;
			
		// SUCCESS empties the text, so onPause saves no draft of a posted tweet, and closes the
		// screen.
		default :
			((TextView)findViewById(R.id.twitter_text)).setText("");
			finish();
			break;
		}
	}
}
