/* Stand-in for the Facebook SDK's dialog error (com.facebook.android), a sign-in service not rebuilt here. */
package com.facebook.android;

public class DialogError extends Throwable {
    /**
     * Takes only a message, while the SDK's DialogError constructor also takes an error code and
     * the failing URL.
     */
    public DialogError(String message) {
        super(message);
    }
}
