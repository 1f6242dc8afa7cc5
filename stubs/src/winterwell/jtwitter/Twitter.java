/*
 * Stand-in for JTwitter's client (winterwell.jtwitter), a sign-in service that is not served here:
 * a status from a signed-in client is logged.
 */
package winterwell.jtwitter;

import android.util.Log;

public class Twitter {
    final OAuthSignpostClient mClient;

    public Twitter(String name, OAuthSignpostClient client) {
        // The name argument is ignored in this stub.
        mClient = client;
    }

    public void updateStatus(String status) {
        if (mClient.getAccessToken() == null)
            throw new TwitterException.E401("no access token");
        Log.i("Twitter", "status: " + status);
    }
}
