/*
 * Holds a topic's rank and tag, starting at zero and empty.
 */
package com.cyvivik.CapitalsKremlin.support;

public class TopicData {
	public int rank;
	public String tag;

	public TopicData() {
		rank = 0;
		tag = "";
	}
}
