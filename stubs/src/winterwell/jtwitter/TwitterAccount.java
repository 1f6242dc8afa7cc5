/*
 * Stand-in for JTwitter's account calls (winterwell.jtwitter), a sign-in service that is not
 * served here: a client without an access token is refused.
 */
package winterwell.jtwitter;

public class TwitterAccount {
    private final Twitter mTwitter;

    public TwitterAccount(Twitter twitter) {
        mTwitter = twitter;
    }

    public void verifyCredentials() {
        // Only checks for a local token and returns nothing, where JTwitter asks the server and
        // returns the user.
        if (mTwitter.mClient.getAccessToken() == null)
            throw new TwitterException.E401("no access token");
    }
}
