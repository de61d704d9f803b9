/*
 * Holds the values of one video block for the videoBlock table. The constructor puts the site id
 * into the shared value map, and the five string keys below fill the rest. It declares no int or
 * long keys and returns null as its unique id.
 */
package com.dalnerel.yellowandwhitepages.pojo;

public class VideoBlock extends ContentValuesBasedPojo {
	
	public static final String SQL_TABLE = "videoBlock";
	
	public static final String VALUE_VIDEOBLOCK = "videoBlock";
	public static final String VALUE_MYSITEID = "mySiteId";
	public static final String VALUE_NAME = "name";
	public static final String VALUE_OBJECT = "object";
	public static final String VALUE_VIDEOID = "videoId";
	public static final String VALUE_VIDEOMP4URL = "videoMp4Url";
	public static final String VALUE_VIDEOTHUMBNAILURL = "videoThumbnailUrl";
	/**
	 * The site id key is not in this list, so it reaches the value map only through the
	 * constructor.
	 */
	protected static final String[] stringValues = {VALUE_NAME, VALUE_OBJECT, VALUE_VIDEOID, VALUE_VIDEOMP4URL, VALUE_VIDEOTHUMBNAILURL};
	
	public String mySiteId = null;
	
	public VideoBlock(String mySiteId) {
		super();
		this.mySiteId = mySiteId;
		cv.put(VALUE_MYSITEID, mySiteId);
		
	}

	@Override
	public String[] getStringValues() {
		return stringValues;
	}

	@Override
	public String[] getIntValues() {
		return null;
	}

	@Override
	public String[] getLongValues() {
		return null;
	}

	@Override
	public String getName() {
		return SQL_TABLE;
	}

	@Override
	public String generateUniqueId() {
		return null;
	}
	
}
