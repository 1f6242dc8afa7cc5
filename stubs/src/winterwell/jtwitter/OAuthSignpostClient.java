/*
 * Stand-in for JTwitter's OAuth client (winterwell.jtwitter), a sign-in service that is not served
 * here: it has no access token until setAuthorizationCode gets a code.
 */
package winterwell.jtwitter;

import java.net.URI;
import java.net.URLEncoder;

public class OAuthSignpostClient {
    private final String mConsumerKey;
    private final String mCallbackUrl;
    private String mAccessToken;
    private String mAccessSecret;

    /**
     * The consumer secret is ignored in this stub.
     */
    public OAuthSignpostClient(String consumerKey, String consumerSecret, String callbackUrl) {
        mConsumerKey = consumerKey;
        mCallbackUrl = callbackUrl;
    }

    public OAuthSignpostClient(String consumerKey, String consumerSecret, String accessToken, String accessSecret) {
        this(consumerKey, consumerSecret, "oob");
        mAccessToken = accessToken;
        mAccessSecret = accessSecret;
    }

    public URI authorizeUrl() {
        // Builds the URL locally with no request token, while JTwitter first fetches one from
        // Twitter.
        return URI.create("http://sign-in.example/oauth/authorize?oauth_consumer_key="
                + URLEncoder.encode(mConsumerKey) + "&oauth_callback=" + URLEncoder.encode(mCallbackUrl));
    }

    public void setAuthorizationCode(String code) {
        // A blank code silently leaves no token, and any other code makes one locally instead of
        // being exchanged with Twitter.
        if (code.trim().length() > 0) {
            mAccessToken = mConsumerKey.hashCode() + "-" + code.trim();
            mAccessSecret = Integer.toHexString((mAccessToken + mCallbackUrl).hashCode());
        }
    }

    public String[] getAccessToken() {
        return (mAccessToken == null) ? null : new String[] { mAccessToken, mAccessSecret };
    }
}
