/*
 * Sends requests to a news server and returns each response body as text with a result code.
 * Request strings are appended to BASE_URL, which the private constructor rebuilds from a string
 * resource. instance() keeps one shared object whose single HTTP client serves both the blocking
 * calls and the worker threads started by the async methods. Async results reach the caller as a
 * Handler message with DATA_KEY and RESULT_CODE_KEY in its Bundle, except video downloads, which
 * send an empty message whose what field is the result code.
 */
package com.cyvivik.CapitalsKremlin.support;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvivik.CapitalsKremlin.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class NoticeServer 
{
	public static       String BASE_URL      = "news-host.example/";
	
	/**
	 * Path fragments appended to BASE_URL; those ending in = expect the caller to append the
	 * value, e.g. GET_STORY_REQUEST + 7 gives StoryByID?id=7.
	 */
	public static final String INIT_REQUEST       = "ApplicationLoad?version=";
	public static final String APP_LOAD_REQUEST   = INIT_REQUEST;
	public static final String GROUP_CAT_REQUEST  = "CategoryStructure?";
	public static final String INCIDENT_REQUEST   = "IncidentsForCategory?cat=";
	public static final String GET_STORY_REQUEST  = "StoryByID?id=";
	public static final String TOPICS_REQUEST     = "GetTagCloud?count=";
	public static final String IMG_REQUEST        = "ImageForStory?story=";
	public static final String INCIDENTS_BY_ID    = "IncidentByID?id=";
	public static final String SEARCH_REQUEST     = "SearchForIncident?query=";
	public static final String REQUEST_NOTICE_AD  = "SiteAd";
	public static final String REG_ALERT_REQUEST  = "RegisterAlerts";
	public static final String GET_ALERTS_REQUEST = "GetAlerts";
	public static final String FILE_REPORT        = "FileReport?message=";
	
	public static final int    MORE_COUNT    = 25;

	/**
	 * Of these codes, this class itself sets 0, 1, 2 and 5.
	 */
	public static final int RESULT_SUCCESS             = 0;
	public static final int RESULT_FAILURE_RESPONSE    = 1;
	public static final int RESULT_FAILURE_CONNECTION  = 2;
	public static final int RESULT_FAILURE_NO_DATA     = 3;
	public static final int RESULT_FAILURE_THREAD      = 4;
	public static final int RESULT_FILE_TOO_LARGE      = 5;
	
	public static final String DATA_KEY        = "data";
	public static final String RESULT_CODE_KEY = "result_code";
	
	/**
	 * Starts as success with an empty body; the request methods overwrite both fields before
	 * returning it.
	 */
	public class ServerResults
	{
		public int    resultCode;
		public String jsonData;
		
		public ServerResults() {
			resultCode = RESULT_SUCCESS;
			jsonData   = "";
		}
	}
	
	/**
	 * Creates the object on the first call; later calls only replace the stored Context, so tag
	 * lookups use the context passed last, while BASE_URL stays as built from the first one.
	 */
	public static NoticeServer instance(Context c) 
	{
		if (mInstance == null) {
			mInstance = new NoticeServer(c);
		} else {
			mInstance.mContext = c;
		}
		return mInstance;
	}
	
	/**
	 * Returns at once; a new thread per call runs sendRequest and posts the outcome through
	 * returnResults, so a null Handler still sends the request but drops the result.
	 */
	public void sendRequestAsync(String request, Handler h) 
	{
		RequestThread rt = new RequestThread(request, h);
		new Thread(rt).start();		
	}
	
	/**
	 * Blocks until the server answers or the read timeout expires.
	 */
	public ServerResults sendRequest(String request)
	{
		return sendRawRequest(BASE_URL + request);
	}
	
	private class RequestThread implements Runnable
	{
		private String  mRequest;
		private Handler mHandler;
		
		private ServerResults mResults;
		
		public RequestThread(String request, Handler handler) {
			mRequest = request;
			mHandler = handler;
		}

		public void run() {
			mResults = sendRequest(mRequest);
			returnResults(mHandler, mResults);
		}		
	}
	
	/**
	 * Takes a full URL. A non-empty tag resource is added as a query parameter, using & when a
	 * query already exists: with tag x, .../StoryByID?id=7 becomes .../StoryByID?id=7&tag=x and
	 * .../SiteAd becomes .../SiteAd?tag=x.
	 */
	public ServerResults sendRawRequest(String request)
	{
		String tag = mContext.getResources().getString(R.string.tag);
		if (tag.length() > 0) {
			if (request.contains("?")) {
				request += "&tag=" + tag;
			} else {
				request += "?tag=" + tag;
			}
		}
    	ServerResults results = new ServerResults();
		HttpGet get = new HttpGet(request);
		get.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, READ_TIMEOUT);
		HttpResponse response = null;
		try {
			response      = mClient.execute(get);
	    	int    code   = response.getStatusLine().getStatusCode();
	    	// Only status 404 counts as a failed response; any other status returns its body with
	    	// RESULT_SUCCESS.
	    	if (code != 404) {
				results.jsonData   = EntityUtils.toString(response.getEntity());
				results.resultCode = RESULT_SUCCESS;
			} else {
				Log.e("$$$$$$$$$$" + getClass().getName(), "ERROR CODE = " + code + ",\n req = " + request + ",\n response = " + response);
				// Reading the body hands the connection back to the pool, which holds only two.
				EntityUtils.consume(response.getEntity());
				results.jsonData   = "";				
				results.resultCode = RESULT_FAILURE_RESPONSE;
			}
		} catch (Exception x) {
			// Any exception, including one raised while reading the body, yields
			// RESULT_FAILURE_CONNECTION with an empty body, and abort() releases the connection
			// back to the client.
			Log.e("$$$$$$$$$$" + getClass().getName(), "Exception = " + x + ",\n req = " + request + ",\n response = " + response);
			results.jsonData   = "";
			results.resultCode = RESULT_FAILURE_CONNECTION;		
			get.abort();
		}
    	return results;
	}
	
	/**
	 * Uses URLConnection directly, so neither the shared client nor the tag parameter is involved;
	 * id 42 with thumb true requests BASE_URL + ImageForStory?story=42&thumbnail=yes. Returns null
	 * on an IOException or when BitmapFactory cannot decode the stream.
	 */
	public Bitmap loadImage(long id, boolean thumb)
	{
		Bitmap bm = null;
		try {
			URL aURL = new URL(BASE_URL + IMG_REQUEST + id + "&thumbnail=" + (thumb ? "yes" : "no"));
			URLConnection conn = aURL.openConnection();
			conn.connect();
	        InputStream  is     = conn.getInputStream();
	        BufferedInputStream bis = new BufferedInputStream(is);
	        bm = BitmapFactory.decodeStream(bis);
	        bis.close();
	        is.close();
		} catch (IOException e) {
			Log.e("DEBUGTAG", "Remote Image Exception", e);			
		}
		return bm;
	}
	
	/**
	 * Runs sendReport on a new thread and posts its ServerResults to h through returnResults.
	 */
	public void sendReportAsync(final Handler h)
	{
		Runnable r = new Runnable()
		{
			public void run() {
				ServerResults results = sendReport();
				returnResults(h, results);
			}
		};
		new Thread(r).start();
	}
	
	/**
	 * Downloads the URI on a new thread into /sdcard/download under its last path segment. The
	 * kill flag is reset first, so a stop requested before this call does not cancel the new
	 * download.
	 */
	public void downloadVideoAsync(final Uri v, final Handler h) 
	{
		mKillVideoThread = false;
		Runnable r = new Runnable()
		{
			public void run() {
				int resultCode = RESULT_FAILURE_CONNECTION;
				try {
					URL url = new URL(v.toString());
					URLConnection c = url.openConnection();
					c.connect();
					InputStream  is = c.getInputStream();
					File downloadDir = new File("/sdcard/download");
					File target = new File("/sdcard/download/" + v.getLastPathSegment());
					// Canonical paths resolve .. segments, so a last segment of ../x.3gp maps
					// outside the download directory and is rejected before any file is created.
					if (!target.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
						throw new IOException("Invalid file name: " + v);
					}
					mVideoFile = target;
					OutputStream os = new FileOutputStream(mVideoFile);
					byte[] b = new byte[1024];
					// The flag is checked once per 1024-byte chunk, so a stop takes effect after
					// the current read returns; a read of 0 or -1 ends the copy.
					while (!mKillVideoThread) {
						int length = is.read(b);
						if (length > 0) { 
							os.write(b, 0, length); 
						} else {
							break;
						}
					}
					is.close();
					os.close();
					resultCode = RESULT_SUCCESS;
				} catch (Exception x) {
					Log.e("NoticeServer.downloadVideoAsync", "*** Connection Problem: " + v, x);
				}
				// Shares the monitor with the synchronized stopVideoDownload, so a stop either
				// lands before this check, deleting the partial file and sending no message, or
				// after the message has already gone out.
				synchronized(NoticeServer.this) {
					if (mKillVideoThread) {
						if (mVideoFile != null) { 
							mVideoFile.delete();
							mVideoFile = null;
						}
					} else {
						h.sendEmptyMessage(resultCode);
					}
				}
			}
		};
		mVideoThread = new Thread(r);
		mVideoThread.start();
	}

	public synchronized void stopVideoDownload()
	{
		mKillVideoThread = true;
	}
	
	private static NoticeServer mInstance;
	
	private HttpClient mClient;
	private Context    mContext;
	
	private Thread     mVideoThread   = null;
	private File       mVideoFile     = null;
	/**
	 * Volatile so the download loop sees a stop set from another thread without taking the lock.
	 */
	private volatile   boolean mKillVideoThread = false; 
		
	private static final int CONNECT_TIMEOUT = 45000;
	/**
	 * Socket read timeout of 45000 ms, applied to each GET in sendRawRequest.
	 */
	private static final int READ_TIMEOUT    = 45000;
	/**
	 * Per-attachment size limit in sendReport: 1024 * 1024 = 1048576 bytes.
	 */
	private static final int MAX_FILE_LENGTH = 1024 * 1024;
	
	/**
	 * Builds one HTTP client over a thread-safe connection manager so the request threads can
	 * share it, registering http on port 80 and https on 443, with HTTP/1.1, UTF-8 content charset
	 * and Expect: 100-continue.
	 */
	private NoticeServer(Context c)
	{
		mContext = c;
		BASE_URL = "http://" + mContext.getResources().getString(R.string.base_url) + "/";
		
        SchemeRegistry supportedSchemes = new SchemeRegistry();

        SocketFactory sf = PlainSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("http", sf, 80));

        sf = SSLSocketFactory.getSocketFactory();
        supportedSchemes.register(new Scheme("https", sf, 443));

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");
        HttpProtocolParams.setUseExpectContinue(params, true);

        ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, supportedSchemes);

        mClient = new DefaultHttpClient(ccm, params);
	}
		
	/**
	 * Posts the report message, URL-encoded into the query, and any attachments from Settings as a
	 * multipart body; with no attachments the POST carries no entity. The tag is appended with &
	 * because FILE_REPORT already opens the query.
	 */
	private ServerResults sendReport()
	{
		Settings settings = Settings.instance();
		
		String request = BASE_URL + FILE_REPORT + URLEncoder.encode(settings.getReportMsg());
		String tag = mContext.getResources().getString(R.string.tag);
		if (tag.length() > 0) request += "&tag=" + tag;		
		HttpPost    post    = new HttpPost(request);
		ServerResults results = new ServerResults();
		
		Vector<Uri> attachments = settings.getReportAttachments();
		if (attachments.size() > 0) {
			MultipartEntity reqEntity = new MultipartEntity();

			for (int i = 0; i < attachments.size(); i++) {
				try {
					Uri    uri      = attachments.get(i);
					String uriStr   = uri.toString();
					// Each part is named item plus its index and an extension picked by the MIME
					// guess, so the first image attachment becomes item0.jpg.
					String file     = "item" + i;
					String mimeType;
					if (uriStr.contains("images/") || uriStr.endsWith(".jpg") || uriStr.endsWith(".png")) {
						mimeType = "image/jpeg"; 
						file += ".jpg";
					} else {
						mimeType = "mime/3gpp";
						file += ".3gp";				
					}
					
					Log.i("NoticeServer.sendReport", "file = " + file);
					
					File f;
					// The test is a substring match on the whole URI string, so any URI containing
					// sdcard is read straight from its path.
					if (!uriStr.contains("sdcard")) {
						// Copy content-provider attachments to external storage so they can be posted as files
						AssetFileDescriptor fd = mContext.getContentResolver().openAssetFileDescriptor(uri, "r");
						FileInputStream     is = new FileInputStream(fd.getFileDescriptor());
						File   sdcard = Environment.getExternalStorageDirectory();
						String newUri = sdcard.getAbsolutePath() + "/" + file;
						OutputStream os = new FileOutputStream(newUri);
						byte[] b = new byte[1024];
						while (true) {
							int length = is.read(b);
							if (length > 0) { 
								os.write(b, 0, length); 
							} else {
								break;
							}
						}
						is.close();
						os.close();
						fd.close();
						f = new File(newUri);
					} else {
						f = new File(uri.getPath());
					}
					// One attachment over 1048576 bytes ends the whole report with
					// RESULT_FILE_TOO_LARGE before anything is posted.
					if (f.length() > MAX_FILE_LENGTH) {
						results.jsonData   = "";
						results.resultCode = RESULT_FILE_TOO_LARGE;
						return results;
					}
					FileBody body = new FileBody(f, mimeType);
					reqEntity.addPart(file, body);
				} catch (Exception xx) {
					Log.e("NoticeServer.sendReport", "Cannot process file", xx);
				}
			}
	
			post.setEntity(reqEntity);
		}
		
		try {
			HttpResponse response = mClient.execute(post);
			int    code   = response.getStatusLine().getStatusCode();
			// Same rule as sendRawRequest: only 404 is a failed response.
			if (code != 404) {
				results.jsonData   = EntityUtils.toString(response.getEntity());
				results.resultCode = RESULT_SUCCESS;
			} else {
				EntityUtils.consume(response.getEntity());
				results.jsonData   = "";
				results.resultCode = RESULT_FAILURE_RESPONSE;
			}
		} catch (Exception x) {
			results.jsonData   = "";
			results.resultCode = RESULT_FAILURE_CONNECTION;		
			post.abort();
			Log.e("NoticeServer.sendReport", "*** Post Problem ***", x);
		}
		
		return results;
	}
	
	/**
	 * A null Handler drops the result; otherwise body and code travel in the message Bundle under
	 * DATA_KEY and RESULT_CODE_KEY.
	 */
	private void returnResults(Handler h, ServerResults r) 
	{
		if (h != null) {
			Message msg    = new Message();
			Bundle  bundle = new Bundle(); 
			bundle.putString(DATA_KEY, r.jsonData);
			bundle.putInt(RESULT_CODE_KEY, r.resultCode);
			msg.setData(bundle);
			h.sendMessage(msg);
		}
	}
}
