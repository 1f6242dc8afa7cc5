/*
 * Wraps one ad record held as a JSON object. getType picks the layout from which keys are present,
 * isValid requires a non-empty url plus the fields that layout needs, and getValue reads each
 * field as a string, giving null when the read fails.
 */
package com.cyvivik.CapitalsKremlin.support;

import android.util.Log;

import org.json.JSONObject;

public class NoticeAd
{
    public static final int TYPE_ERROR = -1;
    public static final int TYPE_IMAGE = 0;
    public static final int TYPE_ICON_TITLE = 1;
    
    public static final String IMAGE = "image";
    public static final String ICON = "icon";
    public static final String TITLE = "title";
    public static final String URL = "url";
    
    private JSONObject mAd = null;
    
    public NoticeAd( String jsonData )
    {
        // Text that does not parse leaves mAd null, which isValid reports as invalid.
        try { mAd = new JSONObject( jsonData ); }
        catch (Exception e) { mAd = null; }
    }
    
    public NoticeAd( JSONObject jsonData )
    {
        mAd = jsonData;
    }
    
    public int getType()
    {  
        // An image key wins even when icon and title are also present; for example, keys image,
        // icon and title give TYPE_IMAGE.
        if (mAd.has( IMAGE ))
            return TYPE_IMAGE;
        else if (mAd.has( ICON ) && mAd.has( TITLE ))
            return TYPE_ICON_TITLE;
        else
            return TYPE_ERROR;
    }
    
    public boolean isValid()
    {
        if (mAd == null) return false;
        
        try
        {
            String url = getValue( URL );
            if (url == null || url.length() == 0)
                return false;
            
            switch (getType())
            {
            case TYPE_IMAGE:
                String img = getValue( IMAGE );
                if (img == null || img.length() == 0)
                    return false;
                
                break;
            case TYPE_ICON_TITLE:
                String icon = getValue( ICON );
                if (icon == null || icon.length() == 0)
                    return false;
                String title = getValue( TITLE );
                if (title == null || title.length() == 0)
                    return false;
                break;
                
                // TYPE_ERROR lands here, so a valid ad needs either an image or both an icon and a
                // title.
                default: return false;
            }
            
            return true;
        }
        catch (Exception e) { }
        return false;
    }
    
    public String getValue( String key )
    {
        String val = null;
        try
        {
            // A missing key makes getString throw. The catch logs it and null is returned, which
            // isValid treats like an empty value.
            val = mAd.getString( key );
        }
        catch (Exception e)
        {
            Log.e( "NoticeAd.getValue()", "NOTICE SOFTWARE - ERROR PARSING AD VALUE" );
        }
        return val;
    }
}
