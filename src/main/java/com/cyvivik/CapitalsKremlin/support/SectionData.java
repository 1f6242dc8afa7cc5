/*
 * Builds and caches one SectionData per section name, filling thumbnail, URL and description from
 * app resources found by a key derived from the name. A repeated name returns the cached object
 * with only its preview list replaced, so resources are looked up once per name while the process
 * lives.
 */
package com.cyvivik.CapitalsKremlin.support;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.util.HashMap;
import java.util.Vector;

 public class SectionData 
 {
	public String        desc;
    public Bitmap        thumbnail = null;
	public String        section;
	public String        url;
	public Vector<PreviewData> articlePreviews;
	
	private static HashMap<String, SectionData> mList = new HashMap<String, SectionData>();
	
	public static SectionData createSection(String sectionName, Context c, Vector<PreviewData> storyPreviews)
	{
		SectionData sd = mList.get(sectionName);
		if (sd == null) {
			sd = new SectionData(sectionName, c, storyPreviews);
			mList.put(sectionName, sd);
		} else {
			sd.articlePreviews = storyPreviews;
		}
		return sd;
	}
	
	private SectionData(String sectionName, Context c, Vector<PreviewData> storyPreviews)
	{
		this.section = sectionName;
		this.articlePreviews = storyPreviews;
		
		// The key is the name lowercased with spaces as underscores and a few characters swapped
		// for vowels: World News gives world_news, so lookups use cat_thumb_world_news,
		// cat_url_world_news and cat_desc_world_news; a missing resource gives id 0 and leaves
		// that field null.
		String sectionKey = section.replaceAll(" ", "_").toLowerCase()
		   	   					       .replaceAll("Ž", "e")
		   	   					       .replaceAll("’", "i")
		   	   					       .replaceAll("—", "o")
		   	   					       .replaceAll("œ", "u")
		   	   					       .replaceAll("‡", "a");
		
		Resources r = c.getResources();  
		
		int resID = r.getIdentifier("cat_thumb_" + sectionKey, "drawable", "com.cyvivik.CapitalsKremlin");
		if (resID != 0) {
			thumbnail = ((BitmapDrawable)(r.getDrawable(resID))).getBitmap();
		}
		
		resID = r.getIdentifier("cat_url_" + sectionKey, "string", "com.cyvivik.CapitalsKremlin");
		if (resID != 0) {
			this.url = r.getString(resID);
		}
		
		resID = r.getIdentifier("cat_desc_" + sectionKey, "string", "com.cyvivik.CapitalsKremlin");
		if (resID != 0) {
			this.desc = r.getString(resID);
		}
	}
}
