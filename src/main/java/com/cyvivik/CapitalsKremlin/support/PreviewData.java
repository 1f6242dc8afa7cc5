/*
 * Holds one story preview as public fields; storyID and imageID start at -1, URL fields as empty
 * strings.
 */
package com.cyvivik.CapitalsKremlin.support;

import java.util.Date;

public class PreviewData 
{
	public long   storyID   = -1;
	public String headline;
	public String source;
	public Date   time;
	public String url       = "";
	public String origUrl   = "";
	public String teaser;
	public long   imageID   = -1;
	public String movieUrl  = "";
	public int    relatedCount;
}
