/* Stand-in for JTwitter's errors (winterwell.jtwitter), a sign-in service that is not served here. */
package winterwell.jtwitter;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }

    public static class E401 extends TwitterException {
        public E401(String message) {
            super(message);
        }
    }

    public static class UpdateToOAuth extends TwitterException {
        public UpdateToOAuth(String message) {
            super(message);
        }
    }
}
