/*
 * Stand-in for the AdWhirl ad-rotation view (com.adwhirl), an ad service that is not rebuilt
 * here: an empty view that shows no third-party ad and keeps the key and the interface it is
 * handed.
 */
package com.adwhirl;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdWhirlLayout extends RelativeLayout {

    /** The app's callbacks; AdWhirl calls them, and its custom events by name, to pick an ad. */
    public interface AdWhirlInterface {
        void adWhirlGeneric();
    }

    public final String keyAdWhirl;
    public AdWhirlInterface adWhirlInterface;

    public AdWhirlLayout(Activity context, String keyAdWhirl) {
        super(context);
        this.keyAdWhirl = keyAdWhirl;
    }

    public void setAdWhirlInterface(AdWhirlInterface i) {
        adWhirlInterface = i;
    }
}
