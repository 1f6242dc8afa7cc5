/*
 * Hosts several ad slots and switches which one is visible: a default publisher banner, an AdWhirl
 * layout, an AdMarvel view, and "notice" ads from NoticeServer in two forms, an image or an icon
 * with a title. initAd must run once the children are inflated, because it looks them up, builds
 * the AdWhirl layout and leaves it showing. AdWhirlDelegate is the AdWhirl callback object that
 * switches slots. Its showNotice path sends an async request whose handler parses the reply into
 * the shared mNoticeAd and renders it. showDefaultAd, showAdWhirlAd and showAdMarvelAd each set
 * all five slots so that exactly one shows. The notice paths leave the default banner visible.
 */
package com.cyvivik.CapitalsKremlin.support;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.adwhirl.AdWhirlLayout;
import com.adwhirl.adapters.AdWhirlAdapter;
import com.cyvivik.CapitalsKremlin.NNActivity;
import com.cyvivik.CapitalsKremlin.R;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdView extends RelativeLayout {
    private Settings mSettings = null;
    private Context mContext;
    private NNActivity mActivity;
    private AdMarvelView mAdMarvelAd;
    private AdWhirlLayout mAdWhirlLayout;
    private LinearLayout mDefaultAd;
    private NoticeAd mNoticeAd = null;
    private ImageView mNoticeImageAd;
    private LinearLayout mNoticeIconAd;
    private AdWhirlDelegate mAdWhirlDelegate = new AdWhirlDelegate();

    public AdView(Context context) {
        super(context);
        mContext = context;
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
    }

    /**
     * The order matters. showDefaultAd and showAdWhirlAd both call setVisibility on
     * mAdWhirlLayout, so initAdWhirl must create it first. The AdSense names are set before the
     * AdWhirl layout exists. showDefaultAd is followed at once by showAdWhirlAd, so AdWhirl ends
     * up visible.
     */
    public void initAd(NNActivity activity) {
        mActivity = activity;
        mNoticeImageAd = (ImageView) findViewById(R.id.notice_image_ad);
        mNoticeIconAd = (LinearLayout) findViewById(R.id.notice_icon_title_ad);
        mAdMarvelAd = (AdMarvelView) findViewById(R.id.ad);
        mDefaultAd = (LinearLayout) findViewById(R.id.default_ad);
        mSettings = Settings.instance();

        initDefaultAd();
        initAdSense();
        initAdWhirl();
        showDefaultAd();
        showAdWhirlAd();
    }

    /**
     * The slot spans the full screen width and is 52 dp tall, converted to pixels. For example, at
     * density 1.5 the height is (int)(52 * 1.5) = 78 px. It is added as an extra child of this
     * layout, after the inflated children.
     */
    protected void initAdWhirl() {
        final DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mAdWhirlLayout = new AdWhirlLayout(mActivity, mActivity.getResources().getString(R.string.adwhirl_id));
        mAdWhirlLayout.setAdWhirlInterface(mAdWhirlDelegate);
        final LinearLayout.LayoutParams adWhirlLayoutParams =
            new LinearLayout.LayoutParams(metrics.widthPixels, (int)(52.0f*metrics.density));
        addView(mAdWhirlLayout, adWhirlLayoutParams);
    }

    /**
     * Clicking the default banner opens the publisher's web page through an ACTION_VIEW intent,
     * started from the host activity.
     */
    protected void initDefaultAd() {
        mDefaultAd.setVisibility(View.VISIBLE);
        mDefaultAd.setFocusable(true);
        mDefaultAd.setClickable(true);
        mDefaultAd.setOnClickListener(
            new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    Intent rfIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://www.publisher.example"));
                    mActivity.startActivity(rfIntent);
                }
            });
    }

    /**
     * These are static setters on AdWhirlAdapter, so they apply to AdWhirl's AdSense adapter as a
     * whole, not just to this view.
     */
    protected void initAdSense() {
        AdWhirlAdapter.setGoogleAdSenseCompanyName(mContext.getResources().getString(R.string.adsense_company_name));
        AdWhirlAdapter.setGoogleAdSenseAppName(mContext.getResources().getString(R.string.adsense_app_name));
        AdWhirlAdapter.setGoogleAdSenseExpandDirection("BOTTOM");
    }

    protected void showDefaultAd() {
        mDefaultAd.setVisibility(View.VISIBLE);
        mAdMarvelAd.setVisibility(View.GONE);
        mAdWhirlLayout.setVisibility(View.GONE);
        mNoticeImageAd.setVisibility(View.GONE);
        mNoticeIconAd.setVisibility(View.GONE);
    }

    protected void showAdWhirlAd() {
        mDefaultAd.setVisibility(View.GONE);
        mAdMarvelAd.setVisibility(View.GONE);
        mAdWhirlLayout.setVisibility(View.VISIBLE);
        mNoticeImageAd.setVisibility(View.GONE);
        mNoticeIconAd.setVisibility(View.GONE);
    }

    protected void showAdMarvelAd() {
        mDefaultAd.setVisibility(View.GONE);
        mAdMarvelAd.setVisibility(View.VISIBLE);
        mAdWhirlLayout.setVisibility(View.GONE);
        mNoticeImageAd.setVisibility(View.GONE);
        mNoticeIconAd.setVisibility(View.GONE);
        // The location is sent as "lat,long", so latitude 10.5 and longitude -3.25 give
        // "10.5,-3.25". An unknown location sends no GEOLOCATION.
        final Map<String, String> targetParams = new HashMap<String, String>();
        // An unknown location sends no GEOLOCATION.
        final Location l = mSettings.getLocation();
        if (l != null)
            targetParams.put("GEOLOCATION", "" + l.getLatitude() + "," + l.getLongitude());
        mAdMarvelAd.requestNewAd(targetParams);
    }

    /**
     * Renders whatever mNoticeAd holds now. Before the first reply it is null, so only the default
     * ad shows. The SiteAd response handler calls this method once an ad has parsed.
     */
    protected synchronized void showNoticeAd() {
        mDefaultAd.setVisibility(View.VISIBLE);
        // If there is no ad yet or the ad is invalid, the other slots keep whatever visibility
        // they had, and only the default banner is forced on.
        if (mNoticeAd != null && mNoticeAd.isValid()) {
            final int t = mNoticeAd.getType();
            if (t == NoticeAd.TYPE_IMAGE) {
                showNoticeImageAd();
            } else if (t == NoticeAd.TYPE_ICON_TITLE) {
                showNoticeIconTitleAd();
            } else {
                // An ad of an unknown type hides every slot except the default banner.
                mDefaultAd.setVisibility(View.VISIBLE);
                mAdMarvelAd.setVisibility(View.GONE);
                mAdWhirlLayout.setVisibility(View.GONE);
                mNoticeImageAd.setVisibility(View.GONE);
                mNoticeIconAd.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Only called from showNoticeAd, after a null check, so mNoticeAd is non-null here. isValid is
     * checked again because the method is callable on its own.
     */
    protected synchronized void showNoticeImageAd() {
        if (mNoticeAd.isValid()) {
            mAdMarvelAd.setVisibility(View.GONE);
            mAdWhirlLayout.setVisibility(View.GONE);
            mNoticeImageAd.setVisibility(View.VISIBLE);
            mNoticeIconAd.setVisibility(View.GONE);
            loadAdImage(mNoticeAd.getValue(NoticeAd.IMAGE), mNoticeImageAd, "NNActivity.showNoticeImageAd");
            // The image becomes clickable only when the ad carries a non-empty URL. An empty URL
            // gets no click listener set here.
            if (mNoticeAd.getValue(NoticeAd.URL).length() > 0) {
                mNoticeImageAd.setFocusable(true);
                mNoticeImageAd.setClickable(true);
                final Uri url = Uri.parse(mNoticeAd.getValue(NoticeAd.URL));
                mNoticeImageAd.setOnClickListener(
                    new View.OnClickListener(){
                        @Override
                        public void onClick(View v){
                            final Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            mActivity.startActivity(intent);
                        }
                    });
            }
        } else {
            Log.e("NNActivity.showNoticeImageAd", "Failure to show ad");
        }
    }


    /**
     * Unlike the image ad, this one sets up its click handler whatever the URL holds. It loads the
     * icon in the background and sets the title text at once.
     */
    protected synchronized void showNoticeIconTitleAd() {
        if (mNoticeAd.isValid()) {
            mAdMarvelAd.setVisibility(View.GONE);
            mAdWhirlLayout.setVisibility(View.GONE);
            mNoticeImageAd.setVisibility(View.GONE);
            mNoticeIconAd.setVisibility(View.VISIBLE);
            mNoticeIconAd.setFocusable(true);
            mNoticeIconAd.setClickable(true);

            final Uri url = Uri.parse(mNoticeAd.getValue(NoticeAd.URL));
            mNoticeIconAd.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v){
                        final Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        mActivity.startActivity(intent);
                    }
                });
            final ImageView icon = (ImageView)mNoticeIconAd.findViewById(R.id.notice_icon_title_ad_icon);
            loadAdImage(mNoticeAd.getValue(NoticeAd.ICON), icon, "NNActivity.showNoticeIconTitleAd");
            final String titleStr = mNoticeAd.getValue(NoticeAd.TITLE);
            final TextView titleView = (TextView)mNoticeIconAd.findViewById(R.id.notice_icon_title_ad_title);
            titleView.setText(titleStr);
        }
    }

    /**
     * Reads the image on a thread of its own, since the main thread may not use the network, and
     * shows it on the main thread. Any failure only logs and leaves the view's current drawable.
     */
    private void loadAdImage(final String url, final ImageView view, final String tag) {
        new Thread() {
            public void run() {
                try {
                    final InputStream is = new URL(url).openStream();
                    final Drawable drawable = Drawable.createFromStream(is, "none");
                    is.close();
                    // Views may only be touched on the main thread, so the decoded drawable is
                    // posted back to it.
                    mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            view.setImageDrawable(drawable);
                        }
                    });
                } catch (Exception e) {
                    Log.e(tag, "Failed to load ad image");
                }
            }
        }.start();
    }

    /**
     * Asks NoticeServer for a notice ad. The reply arrives on the anonymous Handler, which is
     * bound to the thread that calls this method. The reply is dropped once the host activity is
     * dead. Otherwise a successful reply replaces mNoticeAd and renders it at once.
     */
    protected void loadNoticeAd() {
        NoticeServer.instance(mActivity.getApplicationContext()).sendRequestAsync(NoticeServer.REQUEST_NOTICE_AD,
            new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    synchronized(this) {
                        if (!mActivity.isDead()) {
                            super.handleMessage(msg);
                            final Bundle bundle = msg.getData();
                            // Only RESULT_SUCCESS is parsed; any other code leaves mNoticeAd as it
                            // was. JSON or NoticeAd errors clear it.
                            final int resultCode = bundle.getInt(NoticeServer.RESULT_CODE_KEY);
                            final String results = bundle.getString(NoticeServer.DATA_KEY);
                            if (resultCode == NoticeServer.RESULT_SUCCESS) {
                                try {
                                    // A parse failure in either JSONObject or NoticeAd lands in
                                    // the catch and clears the ad, so later showNoticeAd calls
                                    // fall back to the default banner.
                                    final JSONObject json = new JSONObject(results);
                                    mNoticeAd = new NoticeAd(json);
                                    showNoticeAd();
                                } catch (Exception e) {
                                    mNoticeAd = null;
                                }
                            }
                        }
                    }
                }
            });
    }

    /**
     * AdWhirl callbacks that switch which slot is visible. adWhirlGeneric brings back the AdWhirl
     * rotation itself.
     */
    class AdWhirlDelegate implements AdWhirlLayout.AdWhirlInterface {
        @Override
        public void adWhirlGeneric() {
            showAdWhirlAd();
        }

        public void showAdMarvel() {
            showAdMarvelAd();
        }

        public void showNotice() {
            // The request is async, so the showNoticeAd call right after it draws the previous
            // mNoticeAd, or only the default banner on the first call. The reply handler then
            // calls showNoticeAd again with the new ad.
            loadNoticeAd();
            showNoticeAd();
        }
    }
}
