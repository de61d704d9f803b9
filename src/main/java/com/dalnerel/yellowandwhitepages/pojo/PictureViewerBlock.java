/*
 * Gathers the pictures of a block. Each image start tag creates an Image, which parses its own
 * element from the same parser and is appended to images in document order. Name, description and
 * image text are the block's string values, and the constructor stores mySiteId both in a field
 * and in cv.
 */
package com.dalnerel.yellowandwhitepages.pojo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Contains the pictures
 *
 */
public class PictureViewerBlock extends ContentValuesBasedPojo {

	public static final String SQL_TABLE = "pictureViewerBlock";

	public static final String VALUE_PICTUREVIEWERBLOCK = "pictureViewerBlock";
	public static final String VALUE_NAME = "name";
	public static final String VALUE_DESCRIPTION = "description";
	public static final String VALUE_IMAGE = "image";
	public static final String VALUE_MYSITEID = "mySiteId";

	protected static final String[] stringValues = new String[] { VALUE_NAME, VALUE_DESCRIPTION, VALUE_IMAGE };

	public final List<Image> images = new ArrayList<Image>();

	public String mySiteId = null;

	public PictureViewerBlock(String mySiteId) {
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

	@Override
	public boolean parseSpecific(XmlPullParser xpp) throws XmlPullParserException, IOException {

		if(	XmlPullParser.START_TAG == xpp.getEventType() && xpp.getName().equals(VALUE_IMAGE)) {
			Image image = new Image();
			// The Image parses its own element first; the current event is then still passed to
			// the base class.
			image.getMessageFromXPP(xpp);
			images.add(image);
		}

		return super.parseSpecific(xpp);
	}
}
