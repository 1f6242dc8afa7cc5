/*
 * Stand-in for the Facebook SDK's client (com.facebook.android), a sign-in service that is not
 * rebuilt here: authorize signs in at once, and a stream.publish dialog logs the message it is
 * handed and answers with a new post id.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    private String mAppId;
    private int mPosts = 0;

    public boolean isSessionValid() {
        return mAppId != null;
    }

    public void authorize(Context context, String appId, String[] permissions, DialogListener listener) {
        // Signs in at once with an empty Bundle and no access token, and opens no login dialog,
        // unlike the SDK, which answers later.
        mAppId = appId;
        listener.onComplete(new Bundle());
    }

    public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
        if (!isSessionValid()) {
            listener.onFacebookError(new FacebookError("not signed in"));
            return;
        }
        Log.i("Facebook", action + ": " + parameters.getString("message"));
        Bundle values = new Bundle();
        values.putString("post_id", mAppId + "_" + (++mPosts));
        listener.onComplete(values);
    }
}
