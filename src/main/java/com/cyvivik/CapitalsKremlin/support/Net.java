/*
 * Fetches a URL synchronously and returns its body either as one string or as a parsed DOM
 * document, giving null on any failure. Both methods open a connection, read the response stream
 * and close that stream in a finally block, logging close errors instead of throwing them.
 */
package com.cyvivik.CapitalsKremlin.support;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class Net {

	/**
	 * Lines are appended without separators, so a body of "a" and "b" on two lines comes back as
	 * "ab"; bytes are decoded with the platform default charset.
	 */
	public static String downloadString( String url) {
		InputStream is = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			is = conn.getInputStream();
			
			BufferedReader in = new BufferedReader(new InputStreamReader(is));
			StringBuffer b = new StringBuffer();
			String line = null;
			while((line = in.readLine()) != null) {
				b.append(line);
			}
			return b.toString();
		} catch (Exception e) {
			Log.e("Net.downloadURL", "Problem downloading a BOOK", e);
			return null;
		} finally {
			try 
			{ 
				is.close(); 
			} 
			catch (Exception e) { 
				Log.e("Net.downloadURL", "Problem closing steams", e); 
			} 
		}
	}

	/**
	 * Any error in connecting, reading or parsing is logged and becomes a null result, so callers
	 * must check for null.
	 */
	public static Document downloadDocument(String url) {
		InputStream is = null;
		try {
			URL aURL = new URL(url);
			URLConnection conn = aURL.openConnection();
			conn.connect();
			is = conn.getInputStream();

			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Keep external entities out of downloaded documents where the parser supports it
			try {
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException pce) {
				// parser does not support these features; continue with its defaults
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document d = db.parse(is);
			return d;
		}  
		catch (Exception e) {
			Log.e("Net.downloadURL", "Problem downloading a BOOK", e);
			return null;
		} 
		finally {
			try { 
				is.close(); 
			} 
			catch (Exception e) { 
				Log.e("Net.downloadURL", "Problem closing steams", e); 
			} 
		}
	}
}
