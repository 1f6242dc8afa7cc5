/*
 * Stand-in for the Facebook SDK's request runner (com.facebook.android), a sign-in service that is
 * not rebuilt here: a request answers on its own thread with the object it names.
 */
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

    public interface RequestListener {
        void onComplete(String response);

        void onIOException(IOException e);

        void onFileNotFoundException(FileNotFoundException e);

        void onMalformedURLException(MalformedURLException e);

        void onFacebookError(FacebookError e);
    }

    private final Facebook mFacebook;

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    /**
     * Calls onComplete with a made-up JSON body whose id is the graph path, making no network
     * call; the real runner sends the Graph API request and passes the raw response to onComplete.
     */
    public void request(final String graphPath, final RequestListener listener) {
        new Thread(new Runnable() {
            public void run() {
                if (mFacebook.isSessionValid())
                    listener.onComplete("{\"id\":\"" + graphPath + "\"}");
                else
                    listener.onFacebookError(new FacebookError("not signed in"));
            }
        }).start();
    }
}
