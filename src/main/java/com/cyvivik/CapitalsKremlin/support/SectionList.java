/*
 * Tree of section names where each child is a String leaf or a nested SectionList; adding a nested
 * list records this list as its parent, so the tree can be walked both ways.
 */
package com.cyvivik.CapitalsKremlin.support;

import java.util.List;
import java.util.Vector;

public class SectionList 
{
	private String          mName   = "";
	private Vector<Object>  mChildren = new Vector<Object>();
	private SectionList     mParent = null;
	
	public SectionList() { this (""); }
	
	public SectionList(String name) { mName = name; }
	
	public String getName() { return mName; }
	public void   setName(String s) { mName = s; }
	
	public void   addChild(Object s) { 
		mChildren.add(s); 
		if (s instanceof SectionList) {
			((SectionList)s).setParent(this);
		}
	}
	
	public Object getChild(int i) { return mChildren.get(i); }

	public boolean isChildSection(int i) { return (getChild(i) instanceof String); }
	
	/**
	 * Shallow copy: changing it leaves this list alone, but nested SectionList children are
	 * shared.
	 */
	public Vector<Object> getChildren() { return (Vector<Object>)mChildren.clone(); }
	
	/**
	 * Direct children only: a list holding Sports and a sublist World yields [Sports, World].
	 */
	public List<String> getFlatChildList()
	{
		Vector<String> list = new Vector<String>();
		for (int i = 0; i < size(); i++) {
			if (isChildSection(i)) {
				list.add((String)getChild(i));
			} else {
				list.add(((SectionList)getChild(i)).getName());
			}
		}
		return list;
	}
	
	public void setParent(SectionList c) { mParent = c; }
	
	public SectionList getParent() { return mParent; }
	
	public int size() { return mChildren.size(); }
}
