package com.jp.shotdocs;

/**
 * One entry of a CustomMenu: the caption its button shows and the id the listener switches on.
 */
public class CustomMenuItem {
	private String mCaption = null;
	private int mId = -1;

	public void setCaption(String caption) { mCaption = caption; }
	public String getCaption() { return mCaption; }
	public void setId(int id) { mId = id; }
	public int getId() { return mId; }
}
