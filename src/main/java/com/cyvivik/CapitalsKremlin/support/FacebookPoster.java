/*
 * Posts a text to Facebook through the SDK's stream.publish dialog, logging the user in first when
 * no valid session exists. loginAndUpdateFacebook stores the text in a field, so the login
 * listener can post it once authorization completes. When the post returns an ID, that post is
 * then requested asynchronously. Login, network and SDK failures show alert dialogs built on the
 * last selected activity.
 */
package com.cyvivik.CapitalsKremlin.support;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.cyvivik.CapitalsKremlin.NNActivity;
import com.cyvivik.CapitalsKremlin.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class FacebookPoster {

	private Context mContext;

	private Facebook mFacebook;
	private String mAppID;
	private AsyncFacebookRunner mAsyncRunner;
	/**
	 * Holds the text to post between the login request and its callback; each new call replaces
	 * it.
	 */
	private String mText="";

	private static final String[] PERMISSIONS = new String[] {"publish_stream", "read_stream", "offline_access"};

	public FacebookPoster(Context context) {
		mContext = context;

		mFacebook = new Facebook();
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);
		
		// The application ID is read once from resources and passed to every login attempt.
		mAppID = mContext.getResources().getString( R.string.facebook_app_id );
	}
	
	public void loginAndUpdateFacebook(String text){
		mText=text;
		
		// An invalid session goes through login, whose completion callback runs the same update.
		if(!mFacebook.isSessionValid()) {
			loginToFacebook();
		} else {
			updateFacebook();
		}
	}
	
	private void loginToFacebook() {
		mFacebook.authorize(mContext, mAppID, PERMISSIONS, new LoginDialogListener());
	}
	
	private void updateFacebook() {
		Bundle params = new Bundle();
		params.putString("message", mText);
		// The dialog shows the stored text as the message and reports its outcome to
		// PostIDDialogListener.
		mFacebook.dialog(mContext, "stream.publish",params,new PostIDDialogListener());
    }
	
	 
    /**
     * The two error dialogs differ only in their message: this one is for network and SDK errors,
     * the next for authorization failures. Each has a single OK button that just closes it.
     */
    private void showGeneralError() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(NNActivity.getLastSelected())
			.setTitle(mContext.getResources().getString(R.string.error_facebook))
			.setMessage(mContext.getResources().getString(R.string.error_facebook_network))
			.setNegativeButton(mContext.getResources().getString(R.string.button_ok), null);
		dlg.show();
    }
    
    private void showLoginError() {
		AlertDialog.Builder dlg = new AlertDialog.Builder(NNActivity.getLastSelected())
				.setTitle(mContext.getResources().getString(R.string.error_facebook))
				.setMessage(mContext.getResources().getString(R.string.error_facebook_auth_failure))
				.setNegativeButton(mContext.getResources().getString(R.string.button_ok), null);
		dlg.show();
    }
	/**
	 * Only a completed login moves on to posting; a cancelled login ends without any message.
	 */
	private final class LoginDialogListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) { 
			updateFacebook();
		}

		public void onFacebookError(FacebookError error) {  
			showLoginError();
		}

		public void onError(DialogError error) {  
			showGeneralError();
		}

		public void onCancel() {}

	}
	
	private class LogoutRequestListener implements AsyncFacebookRunner.RequestListener {
		public void onComplete(String response) {
		}

		public void onIOException(IOException e) {
		}

		public void onFileNotFoundException(FileNotFoundException e) {
		}

		public void onMalformedURLException(MalformedURLException e) {
		}

		public void onFacebookError(FacebookError e) {
		}
	}
	
	

	public class PostIDDialogListener implements Facebook.DialogListener {
	       public void onComplete(Bundle values) {
	           // When the story is posted, log the success and the post Id,
	           // then request the post.
	           String postId = values.getString("post_id");
	           // A missing post ID ends the flow with only a log line.
	           if (postId != null) {
	               Log.i("Facebook-Example","Dialog Success! post_id=" + postId);
	               // The response for the fetched post is ignored; only failures of this request
	               // show a dialog.
	               mAsyncRunner.request(postId, new PostListener());
	            } else {
	               Log.i("Facebook-Example","No wall post made");
	            }
	        }

	       public void onFacebookError(FacebookError e) {
	    	   showGeneralError();
	    	}

	       public void onError(DialogError e) {
	    	   showGeneralError();
	    	}

	       public void onCancel() {}
	   }

	   public class PostListener implements AsyncFacebookRunner.RequestListener {
	       public void onComplete(String response) {}

	       public void onIOException(IOException e) {
	    	   showGeneralError();
	       }

	       public void onFileNotFoundException(FileNotFoundException e) {
	    	   showGeneralError();
	    	}

	       public void onMalformedURLException(MalformedURLException e) {
	    	   showGeneralError();
	       }

	       public void onFacebookError(FacebookError e) {
	    	   showGeneralError();
	    	}
	   }
}
