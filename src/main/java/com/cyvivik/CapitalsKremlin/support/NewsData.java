package com.cyvivik.CapitalsKremlin.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import com.cyvivik.CapitalsKremlin.R;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Container for all of the cached news data.
 * 
 */
public class NewsData implements Serializable
{
    // initialization return codes
    public static final int INIT_SUCCESS = 1;
    public static final int INIT_FAILURE = 0;
    
    // the masked bitmaps
    private HashMap<Long, Bitmap> mPix = new HashMap<Long, Bitmap>();
    
    // image view objects that must be updated when we clear the cache
    private Vector<ImageView> mImageViews = new Vector<ImageView>();
    
    // the current article
    private long mCurrentArticle = -1;
    
    // search text
    private String mSearchString = "";
    private String mPendingSearchString = "";
    private Vector<PreviewData> mSearchResults = new Vector<PreviewData>();
    private Vector<PreviewData> mMoreSearchResults = new Vector<PreviewData>();
    
    // related stories
    private Vector<PreviewData> mRelated = new Vector<PreviewData>();
    
    // tag cloud
    private Vector<String> mTopics = new Vector<String>();
    private TreeSet<TopicData> mTopicSorter;
    
    // the mask
    private Bitmap mMask;
    private NinePatchDrawable mMask9;
    
    // the article preview data, by section
    private HashMap<String,SectionData> mSectionCache;
    
    // the full preview data available (unified by id)
    private HashMap<Long, PreviewData> mPreviewCache = new HashMap<Long, PreviewData>();

    private Date mLastModified = new Date();

    private int mNewsScroll = 0;

    private NoticeServer mServer;
    
    private Context mContext;
    private Settings mSettings;
    private BitmapDrawable mTrans;
    
    
    /**
     * Keeps one shared instance. A later call only swaps in the new context, so the caches built
     * with the earlier context survive.
     */
    public static NewsData create( Context _context )
    {
        Log.i( "***** NewsData.create() *****", "CREATING NEWS DATA" );
        
        if (mInstance == null )
            mInstance = new NewsData( _context );
        else 
            mInstance.mContext = _context;
        
        return mInstance;
    }
    
    public static NewsData instance()
    {
        return mInstance;
    }
    /**
     * Load the data of a story
     */
    
    public void loadStory(long id, final Handler handler){
    	// Created on the calling thread, so that thread needs a Looper. The reply is handled there
    	// too.
    	Handler storyHandler = new Handler()
        {
            public void handleMessage( Message _message )
            {
                super.handleMessage( _message );
                Bundle data = _message.getData();
                // Any code but RESULT_SUCCESS is passed on to the caller unchanged.
                int		rc = data.getInt( NoticeServer.RESULT_CODE_KEY );
                String	json = data.getString( NoticeServer.DATA_KEY );
                if (rc == NoticeServer.RESULT_SUCCESS)
                {	
                	try{
                		JSONObject jData = new JSONObject(json);
                		JSONObject jStory = jData.getJSONObject("story");
                		// Only fills mPreviewCache as a side effect. The caller reads the story
                		// back through getCachedPreview or getURL.
                		unpackPreviewData(jStory);
                	}catch(Exception e){
                		// A parse failure is reported as RESULT_FAILURE_NO_DATA, the same code
                		// loadPreviews uses when no section is enabled.
                		rc = NoticeServer.RESULT_FAILURE_NO_DATA;
                	}
                }
             // tell the client that we finished, even if it is just an error
             handler.sendEmptyMessage( rc );
            }
        };	//storyHandler
        String request = NoticeServer.GET_STORY_REQUEST + id;
        mServer.sendRequestAsync(request, storyHandler);
    }
    
    /**
     * Reloads the previews of all enabled sections into a cache used by the
     * home screen.
     */
    public void loadPreviews( final Handler handler )
    {
        // Frees the bitmap cache once it reaches its threshold, before a new set of previews
        // brings in new images.
        clearBitmaps();
        
        Handler previewHandler = new Handler()
        {
            public void handleMessage( Message _message )
            {
                super.handleMessage( _message );
                Bundle data = _message.getData();
                int		rc = data.getInt( NoticeServer.RESULT_CODE_KEY );
                String	json = data.getString( NoticeServer.DATA_KEY );
                // A reply that does not parse counts as a failed response.
                if (rc == NoticeServer.RESULT_SUCCESS && !setPreviewData( json ))
                    rc = NoticeServer.RESULT_FAILURE_RESPONSE;
                // tell the client that we finished, even if it is just an error
                handler.sendEmptyMessage( rc );
            }
        };

        String request = NoticeServer.INCIDENT_REQUEST;

        String[] cats = mSettings.getEnabledSections();
        // With no enabled sections, no request is sent. The cache is emptied and the handler gets
        // RESULT_FAILURE_NO_DATA at once.
        if (cats.length == 0)
        {
            mSectionCache.clear();
            handler.sendEmptyMessage( NoticeServer.RESULT_FAILURE_NO_DATA );
            return;
        }
        
        for (String sec : cats)
        {
            // skip URL based sections
            if (mSettings.isURLCat( sec ))
                continue;
            
            // Each section name is URL-encoded and followed by a comma. For sections "World" and
            // "Sports" the request becomes "IncidentsForCategory?cat=World,Sports," before the
            // trim below.
            request += URLEncoder.encode( sec ) + ",";
        }
        // Drops the comma after the final appended section; with only URL sections there is none.
        if (request.endsWith( "," ))
            request = request.substring( 0, request.length() - 1 );
        
        // A single section gets a fixed page of 25. Otherwise the server's default count applies.
        if (mSettings.isSingleSection())
            request += "&count=25";
        
        mServer.sendRequestAsync( request, previewHandler );
    }
    
    /**
     * Load the given number of previews for a section.
     * @param section 
     * @param count
     * @param handler
     */
    public void loadMorePreviews( final String section, int count, final Handler handler )
    {
        Handler previewHandler = new Handler()
        {
            public void handleMessage( Message _message )
            {
                super.handleMessage( _message );
                Bundle data = _message.getData();
                int		rc = data.getInt( NoticeServer.RESULT_CODE_KEY );
                String	json = data.getString( NoticeServer.DATA_KEY );
                if (rc == NoticeServer.RESULT_SUCCESS && !setMorePreviewData( section, json ))
                    rc = NoticeServer.RESULT_FAILURE_RESPONSE;
                // tell the client that we finished, even if it is just an error
                handler.sendEmptyMessage( rc );
            }
        };

        // Asks for count items from the start of the section. setMorePreviewData then replaces the
        // section's list rather than appending to it.
        String request = NoticeServer.INCIDENT_REQUEST + URLEncoder.encode( section ) + "&count=" + count;
        mServer.sendRequestAsync( request, previewHandler );
    }
    
    public SectionData getSectionPreviews( String section )
    {
        // A miss creates and caches an empty section, so this never returns null. It also makes
        // getSectionPreviewsCached report true from then on.
        SectionData sec = mSectionCache.get( section );
        if (sec == null)
        {
            sec = SectionData.createSection( section, mContext, new Vector<PreviewData>() );
            mSectionCache.put( section, sec );
        }
        return sec; 
    }
    
    public boolean getSectionPreviewsLoaded()
    {
        // Date.equals compares millisecond values. Any change in the settings' last-modified time
        // drops every cached section and reports them as not loaded.
        if (!mLastModified.equals( mSettings.getLastModified() ))
        {
            mLastModified = mSettings.getLastModified();
            clearSectionCache();
            return false;
        }
        
        return getSectionPreviewsCached();
    }
    
    public boolean getSectionPreviewsCached()
    {
        if (mSectionCache != null && mSectionCache.size() > 0)
            return true;
        return false;
    }
    
    public synchronized void clearSectionCache()
    {
        if (mSectionCache == null)
            mSectionCache = new HashMap<String, SectionData>();
        else
            mSectionCache.clear();
    }
    
    public synchronized void clearBitmaps()
    {
        // if it is under our threshold then skip this
        if (mPix.values().size() < 50)
            return;
      
        Log.i( "clearBitmaps", "*** CLEARING " + mPix.size() + " BITMAPS ***" );
        
        // first free all of the image views from our cache
        for (ImageView v : mImageViews)
            v.setImageBitmap( mTrans.getBitmap() );
        mImageViews.clear();
        
        Collection<Bitmap> bmList = mPix.values();
        for (Bitmap bitmap : bmList)
            bitmap.recycle();
        mPix.clear();
    }
    
    public void search( String q, final Handler handler )
    {
        mSearchString = q;
        search( true, handler );
    }

    /**
     * Loads additional data from the previous search.
     * 
     * @param handler to call when results loaded.
     */
    public void searchMore( final Handler handler )
    {
        search( false, handler );
    }
    
    public Vector<PreviewData> getSearchResults()
    {
        return mSearchResults;
    }
    
    public Vector<PreviewData> getMoreSearchResults()
    {
        return mMoreSearchResults;
    }
    
    public String getSearchText()
    {
        return mSearchString;
    }
    
    public void setPendingSearchText( String q )
    {
        mPendingSearchString = q;
    }
    
    public String getPendingSearchText()
    {
        return mPendingSearchString;
    }
    
    /**
     * Loads the topic tag cloud from the server on a background thread.
     */
    public void loadTopics( final Handler eHandler, final int topicCount )
    {
        // Clears the related-story list as well as loading topics.
        mRelated.clear();
        
        // fetch the tag cloud on a background thread
        Runnable loader = new Runnable()
        {
            public void run()
            {
                String request = NoticeServer.TOPICS_REQUEST + topicCount;
                
                NoticeServer.ServerResults results =
                    NoticeServer.instance( mContext ).sendRequest( request );
                
                // Connection and response failures are passed on without parsing. Any other code,
                // including RESULT_SUCCESS, goes through setTopicsData.
                if (results.resultCode == NoticeServer.RESULT_FAILURE_CONNECTION ||
                    results.resultCode == NoticeServer.RESULT_FAILURE_RESPONSE)
                {
                    eHandler.sendEmptyMessage( results.resultCode );
                    return;
                }
                
                if (!setTopicsData( results.jsonData ))
                    results.resultCode = NoticeServer.RESULT_FAILURE_RESPONSE;
                eHandler.sendEmptyMessage( results.resultCode );
            }
        };
        
        try { new Thread( loader ).start(); }
        catch (Exception x)
        {
            Log.e( "NewsData.topicsData", x.toString() );
        }
    }

    /**
     * Returns the most recent list of topics loaded from the server.
     * 
     * @return
     */
    public Vector<String> getTopics()
    {
    	return mTopics;
    }
    
    /**
     * Loads all of the related stories for the given story id from the server.
     * 
     * @param id
     */
    public void loadRelated( final long id, final Handler eHandler )
    {
        mRelated.clear();
        
        // fetch the related stories on a background thread
        Runnable loader = new Runnable()
        {
            public void run()
            {
                String request = NoticeServer.INCIDENTS_BY_ID + id;
                
                NoticeServer.ServerResults results =
                    NoticeServer.instance( mContext ).sendRequest( request );
                
                // Only a successful result is parsed, but the handler is told the code in every
                // case.
                if (results.resultCode == NoticeServer.RESULT_SUCCESS)
                {
                    // setRelatedData appends, so this relies on the clear above to avoid mixing
                    // stories from two ids.
                    if (!setRelatedData( results.jsonData ))
                        results.resultCode = NoticeServer.RESULT_FAILURE_RESPONSE;
                }
                
                eHandler.sendEmptyMessage( results.resultCode );
            }
        };
        try { new Thread( loader ).start(); }
        catch (Exception x)
        {
            Log.e( "NewsData.loadRelated", x.toString() );
        }
    }
    

    public synchronized Vector<PreviewData> getRelated()
    {
        return mRelated;
    }
    
    
    /**
     * Loads the cached bitmap for the given id into the given ImageView - if
     * the bitmap is not cached then a blank image is used.
     * 
     * @param id the id of the image
     * @param imgView   the ImageView to apply the bitmap to
     */
    public synchronized void loadImage( final long id, final ImageView imgView )
    {
        Bitmap b = getBitmap( id );
        loadImage( b, imgView );
    }
    
    
    /**
     * Loads a bitmap into the given ImageView - if the bitmap is null then the
     * a blank image is used.
     * 
     * @param b bitmap to apply
     * @param imgView  ImageView to apply the bitmap to
     */
    public synchronized void loadImage( final Bitmap b, final ImageView imgView )
    {
        // Views given the transparent bitmap are not tracked. Only views showing a cached bitmap
        // are registered, so clearBitmaps can detach them.
        if (b == null || b.isRecycled())
            imgView.setImageBitmap( mTrans.getBitmap() );
        else
        {
            if (!mImageViews.contains( imgView ))
                mImageViews.add( imgView );
            
            imgView.setImageBitmap( b );
        }
    }

    
    /**
     * Asynchronously loads the image identified by the given id, masks it and
     * applies the overlays.
     *  
     * @param imgID
     * @param thumbnail
     * @param imgView
     * @param isMovie
     */
    public synchronized void loadImage( final long imgID, final boolean thumbnail,
                                        final ImageView imgView, final boolean isMovie )
    {
        Bitmap bm = getBitmap( imgID );
        // A cache hit is applied at once on the calling thread, and no thread is started.
        if (bm != null)
        {
            loadImage( bm, imgView );
            return;
        }

        // handler to notify ui
        final Handler loadHandler = new Handler()
        {
            @Override
            public void handleMessage( Message msg )
            {
                super.handleMessage( msg );
                synchronized( NewsData.this )
                {
                    loadImage( imgID, imgView );
                }
            }
        };

        // create a thread to build the bitmap 
        Runnable loader = new Runnable()
        {
            public void run()
            {
                try {
                    Bitmap rawBm = NoticeServer.instance( mContext ).loadImage( imgID, thumbnail );

                    // The mask is fetched lazily the first time any image is built.
                    if (mMask9 == null)
                    {
                        mMask9 = (NinePatchDrawable) mContext.getResources().getDrawable( R.drawable.thumbnail_mask );
                    }
                    
                    Bitmap bm = Bitmap.createBitmap( rawBm.getWidth(), rawBm.getHeight(), Bitmap.Config.ARGB_8888 );                    
                    Canvas canvas = new Canvas( bm );
                    canvas.drawColor( Color.TRANSPARENT );
                    // The nine-patch mask is stretched to the full image size, so its shape fits
                    // any thumbnail dimensions. Loader threads share it, so each sizes and draws
                    // it in turn.
                    synchronized( mMask9 )
                    {
                        mMask9.setBounds( 0, 0, bm.getWidth(), bm.getHeight() );
                        mMask9.draw( canvas );
                    }
                    Paint p = new Paint();
                    p.setColor( mContext.getResources().getColor( R.color.article_bkg ) );
                    p.setStyle( Paint.Style.FILL );
                    // SRC_IN keeps the raw image only where the mask was drawn, which clips the
                    // picture to the mask's shape.
                    p.setXfermode( new PorterDuffXfermode( PorterDuff.Mode.SRC_IN ) );
                    canvas.drawBitmap( rawBm, 0, 0, p );
                    // The raw bitmap is no longer needed once it has been composited into bm.
                    rawBm.recycle();
                    
                    BitmapDrawable overlay = (BitmapDrawable) mContext.getResources().getDrawable( R.drawable.thumbnail_overlay );
                    // The overlays are drawn after masking so they are not clipped by the mask.
                    canvas.drawBitmap( overlay.getBitmap(), 0, 0, null );
                    
                    if (isMovie)
                    {
                        BitmapDrawable videoOverlay = (BitmapDrawable) mContext.getResources().getDrawable( R.drawable.video_overlay );
                        canvas.drawBitmap( videoOverlay.getBitmap(), 0, 0, null );
                    }
                    
                    // Stored before the message is sent, so the handler's cache lookup finds the
                    // new bitmap.
                    putBitmap( imgID, bm );
                    loadHandler.sendEmptyMessage( 0 );
                    
                    
                }
                catch (Exception x)
                {
                    Log.e( "loadImage.loader.run", "failed to load image" );
                }
            }
        };
        
        try { new Thread( loader ).start(); }
        catch (Exception x)
        {
            Log.e( "NewsData.loadImage", x.toString() );
        }
    }
    
    
    /**
     * Retrieve the given bitmap from the bitmap cache.
     * 
     * @param id of bitmap
     */
    public synchronized Bitmap getBitmap( long id )
    {
        Bitmap b = mPix.get( id );
        if (b == null || b.isRecycled())
            return null;
        else
            return b;
    }
    
    
    /**
     * Returns the URL for the given story.  This will either be the url returned
     * from the server or the original URL if the original URL setting is
     * turned on.
     */
    public String getURL( long storyID )
    {
        // Records the current article even when the id is not in the cache and null is returned.
        mCurrentArticle = storyID;
        PreviewData d = mPreviewCache.get( storyID );
        if (d == null) return null;
        
        // Chooses the URL by a string resource whose text must be exactly "true". origUrl is only
        // set when the JSON had "original_url".
        if (mContext.getResources().getString( R.string.original_url ).equals( "true" ))
            return d.origUrl;
        return d.url;
    }
    
    /**
     * Returns a preview if it is available in the cache.  May be stale.
     * 
     * @param storyID primary ID of story
     * 
     * @return cached data or null if none exists
     */
    public PreviewData getCachedPreview( long storyID )
    {
        return mPreviewCache.get( storyID );
    }
    
    
    /**
     * Returns the current article's id.
     * 
     * @return
     */
    public long getCurrentArticle()
    {
        return mCurrentArticle;
    }
    
    /** Clears the preview cache */
    public void clearPreviewCache()
    {
        mPreviewCache.clear();
    }
    
    
    public int getNewsScroll()
    {
        return mNewsScroll;
    }
    
    public void setNewsScroll( int top )
    {
        mNewsScroll = top;
        Log.i( "setNewsScroll", "value = " + top );
    }
    
    
    
    /*-----------------------------------------------------*/
    /*------------ PRIVATE METHODS -----------------------*/
    /*-----------------------------------------------------*/

    private NewsData( Context c )
    {
        mContext = c;
        mSettings = Settings.instance();
        mServer = NoticeServer.instance( c );
        // Views without a cached bitmap get this blank image before any image has been built.
        mTrans = (BitmapDrawable) c.getResources().getDrawable( R.drawable.trans );
        clearSectionCache();
        
        // sorts topics by descending rank, then by descending tag
        Comparator< TopicData > comp = new Comparator< TopicData >()
        {
            public int compare( TopicData t1, TopicData t2 )
            {
                // Sorts by descending rank, then descending tag. Two topics with the same rank and
                // tag compare equal, so the TreeSet keeps only one of them.
                int comp = t2.rank - t1.rank;
                if (comp == 0)
                    comp = t2.tag.compareTo( t1.tag );
                return comp;
            }
        };
        mTopicSorter = new TreeSet< TopicData >( comp );
    }
    
    /**
     * The home screen preview data is one big preview JSON object.  We first
     * get records for all of the sections and then go through each section one
     * by one and create a preview for each.
     * 
     * @param results
     */
    private synchronized boolean setPreviewData( String results )
    {
        try
        {
            JSONObject data = new JSONObject( results );
            String sectionList[] = mSettings.getSections();

            // Sections are walked in the settings' order, not the order of the JSON. Sections that
            // are disabled or absent from the reply keep any previous cache entry.
            for (int i = 0; i < sectionList.length; ++i)
            {
                // skip sections that haven't been enabled
                if (!mSettings.getSectionEnabled( sectionList[i] ))
                    continue;
                
                // skip any sections that aren't in the results
                if (!data.has( sectionList[i] ))
                    continue;

                JSONArray jSection = data.getJSONArray( sectionList[i] );
                
                SectionData sectionData =
                    SectionData.createSection( sectionList[i], mContext, new Vector<PreviewData>() );
                // Each section present in the reply replaces its cached entry before it is filled.
                // A parse error part way through leaves that section partly filled and skips the
                // rest.
                mSectionCache.put( sectionList[i], sectionData );
                
                int numPreviews = jSection.length();

                for (int j = 0; j < numPreviews; ++j)
                {
                    JSONObject jPreview = jSection.getJSONObject( j );
                    if (jPreview == null)
                    {
                        Log.e( "NewsData.setPreviewData", "jPreview == null" );
                        continue;
                    }
                    
                    PreviewData preview = unpackPreviewData( jPreview );
                    if (preview != null)
                        sectionData.articlePreviews.add( preview );
                    else
                        Log.e( "NewsData.setPreviewData", "preview == null" );
                }
            }
        }
        catch( Exception x )
        {
            Log.e( "NewsData.setPreviewData", "Error processing preview data" );
            return false;
        }
        return true;
    }
    
    
    private synchronized boolean setMorePreviewData( String section, String results )
    {
        SectionData sectionData = getSectionPreviews( section );
        
        try
        {
            JSONObject data = new JSONObject( results );
            JSONArray jSection = data.getJSONArray( section );
            // Replaces the list only after the JSON parsed and the section array was found. A
            // later error leaves the new list partly filled.
            sectionData.articlePreviews = new Vector<PreviewData>();
            int numPreviews = jSection.length();
            
            for (int j = 0; j < numPreviews; ++j)
            {
                JSONObject jPreview = jSection.getJSONObject( j );
                PreviewData preview = unpackPreviewData( jPreview );
                sectionData.articlePreviews.add( preview );
            }
        }
        catch( Exception x ) { return false; }
        return true;
    }
    
    
    /**
     * Handles the actual unpacking of the preview data for latest, category and
     * search.
     * 
     * @param jPreview
     * @return
     */
    private synchronized PreviewData unpackPreviewData( JSONObject jPreview )
    {
        PreviewData preview = new PreviewData();
        unpackPreviewData( preview, jPreview );
        return preview;
    }
    
    private synchronized void unpackPreviewData( PreviewData preview, JSONObject jPreview )
    {
        try
        {
            // The id comes from the first key present, in this order: "latest_id", then
            // "story_id", then "id".
            if (jPreview.has( "latest_id" ))
                preview.storyID = jPreview.getLong( "latest_id" );
            else if (jPreview.has( "story_id" ))
                preview.storyID = jPreview.getLong( "story_id" ); 
            else
                preview.storyID = jPreview.getLong( "id" );
            
            // Cached before the remaining fields are read. A missing field later still leaves a
            // partly filled preview in mPreviewCache.
            mPreviewCache.put( preview.storyID, preview );
            preview.headline = jPreview.getString( "name" );
            preview.source = jPreview.getString( "source" );
            preview.time = new Date( jPreview.getLong( "timestamp" ) );
    
            // the related count is one less than the server's count
            preview.relatedCount = jPreview.getInt( "count" ) - 1;
            
            preview.teaser = jPreview.getString( "summary" );
            
            preview.url = jPreview.getString( "url" );
            if (jPreview.has( "original_url" ))
            {
                preview.origUrl = jPreview.getString( "original_url" );
            }
            if (jPreview.has( "movie_url" ))
                preview.movieUrl = jPreview.getString( "movie_url" );
            
            // When "image" is false, imageID is left at its default value.
            if (!jPreview.getBoolean( "image" ))
                return;
        }
        catch ( Exception x )
        {
            Log.e( "unpackPreviewData", "Error unpacking preview" );
            return;
        }
        
        // the image id is optional
        try
        {
            // A missing or non-numeric "image_story_id" is ignored, and imageID keeps its default
            // value.
            preview.imageID = jPreview.getLong( "image_story_id" );
        }
        catch (Exception x)
        {
            
        }
        
    }
    
    
    /**
     * Unpack all of the JSON data for the related stories.
     * @param jsonData
     */
    private synchronized boolean setRelatedData( String jsonData )
    {
        try
        {
            JSONObject data = new JSONObject( jsonData );
            JSONArray stories = data.getJSONArray( "stories" );
            
            for (int i = 0; i < stories.length(); ++i)
            {
                JSONObject jPreview = stories.getJSONObject( i );
    
                PreviewData preview = unpackPreviewData( jPreview );
                // Appends to mRelated. Any parse error stops the loop and keeps the stories added
                // so far.
                mRelated.add( preview );
            }
        }
        catch (Exception x) { return false; }
        return true;
    }

    /**
     * Loads search results for the current search text.
     * 
     * @param newSearch
     * @param eHandler
     */
    private void search( final boolean newSearch, final Handler eHandler )
    {
        // A new search empties the results first, so its offset below is 0.
        if (newSearch) mSearchResults.clear();
        
        // fetch the search results on a background thread
        Runnable loader = new Runnable()
        {
            public void run()
            {
                // The offset is the number of results already held. After a first page of 10,
                // searchMore asks for offset=10.
                String request = NoticeServer.SEARCH_REQUEST + URLEncoder.encode( mSearchString ) +
                                          "&count=10&offset=" + mSearchResults.size();
                
                NoticeServer.ServerResults results =
                    NoticeServer.instance( mContext ).sendRequest( request );
                
                if (results.resultCode == NoticeServer.RESULT_SUCCESS)
                {
                    if (!setSearchData( results.jsonData, newSearch ))
                        results.resultCode = NoticeServer.RESULT_FAILURE_RESPONSE;
                }
                
                eHandler.sendEmptyMessage( results.resultCode );
            }
        };
        
        try { new Thread( loader ).start(); }
        catch (Exception x)
        {
            Log.e( "NewsData.loadRelated", x.toString() );
        }
    }
    
    /**
     * Unpack all of the JSON data for the search results.
     * @param jsonData
     */
    private synchronized boolean setSearchData( String jsonData, boolean isNew )
    {
        // Cleared again here because results may have been added between the request and the
        // reply.
        if (isNew)
            mSearchResults.clear();
        // mMoreSearchResults holds only the latest page from searchMore, while mSearchResults
        // keeps growing.
        mMoreSearchResults.clear();

        try
        {
            JSONObject data = new JSONObject( jsonData );
            JSONArray stories = data.getJSONArray( "results" );
            
            for (int i = 0; i < stories.length(); ++i)
            {
                JSONObject jPreview = stories.getJSONObject( i );
    
                PreviewData preview = unpackPreviewData( jPreview );
                mSearchResults.add( preview );
                if (!isNew)
                    mMoreSearchResults.add( preview );
            }
        }
        catch (Exception x) { return false; }
        return true;
    }
    
    /**
     * Unpack all of the JSON data for the tag cloud.
     * @param jsonData
     */
    private synchronized boolean setTopicsData( String jsonData )
    {
        mTopics.clear();
        // mTopicSorter is only scratch space for ordering. mTopics holds the tags in sorted order,
        // and the sorter is emptied again after use.
        mTopicSorter.clear();

        try
        {
            JSONObject data = new JSONObject( jsonData );
            JSONArray stories = data.getJSONArray( "tagcloud" );
            
            for (int i = 0; i < stories.length(); ++i)
            {
                JSONObject jTopic = stories.getJSONObject( i );
                TopicData topic = new TopicData();
                topic.tag = jTopic.getString( "tag" );
                topic.rank = jTopic.getInt( "percent" );
                mTopicSorter.add( topic );
            }
            
            for( Iterator<TopicData> it = mTopicSorter.iterator(); it.hasNext(); )
                mTopics.add( it.next().tag );
            
            mTopicSorter.clear();
            
        }
        catch (Exception x) { return false; }
        return true;
    }
    
    /**
     * Thread safe bitmap storage.
     * 
     * @param id
     * @param b
     */
    private synchronized void putBitmap( long id, Bitmap b )
    {
        // Synchronized because loader threads store bitmaps while the UI thread reads and clears
        // the cache.
        mPix.put( id, b );
    }
    
    /*-----------------------------------------------------*/
    /*------------ PRIVATE VARIABLES -----------------------*/
    /*-----------------------------------------------------*/
    private static NewsData mInstance;
}
