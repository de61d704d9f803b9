/*
 * Builds one page of a site from a pull-parser stream, one event per parseSpecific call. On the
 * start tag of a known child element it creates that child with the site id, lets the child read
 * from the parser, and stores it in a list or a single field. Payment options are gathered at end
 * tags: each closing code tag appends the code value held in cv at that moment. The
 * isInPaymentOptions flag decides whether a closing description becomes the payment options
 * description. Every event is then also handed to the superclass parser.
 */
package com.dalnerel.yellowandwhitepages.pojo;

import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.MD5;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ViewPage extends ContentValuesBasedPojo {
	
public static final String SQL_TABLE = "ViewPage";
	
	public static final String VALUE_VIEWPAGE = "ViewPage";
	public static final String VALUE_MYSITEID = "mysiteId";
	public static final String VALUE_SHORTPAGEID = "shortPageId";
	public static final String VALUE_AVAILABLEPAGE = "availablePage";
	public static final String VALUE_BUSINESSCARD = "businessCard";
	public static final String VALUE_FREETEXTBLOCK = "freeTextBlock";
	public static final String VALUE_PICTUREVIEWERBLOCK = "pictureViewerBlock";
	public static final String VALUE_VIDEOBLOCK = "videoBlock";
	public static final String VALUE_ONLINEMYSITEURL = "onlineMysiteUrl";
	public static final String VALUE_PAYMENTOPTIONS = "paymentOptions";
	public static final String VALUE_PAYMENTOPTIONSNAME = "paymentOptionsName";
	public static final String VALUE_PAYMENTOPTIONSDESCRIPTION = "paymentOptionsDescription";
	public static final String VALUE_PAYMENTOPTIONSOPTION = "paymentOptionsOption";
	public static final String VALUE_CODE = "code";
	public static final String VALUE_DESCRIPTION = "description";
	public static final String VALUE_LINKSBLOCK = "linksBlock";
	public static final String VALUE_OPENINGHOURS = "openingHours";
	public static final String VALUE_MAPSTYLE = "mapStyle";
	public static final String VALUE_ZOOM = "zoom";
	public static final String VALUE_LATITUDE = "latitude";
	public static final String VALUE_LONGITUDE = "longitude";
	public static final String VALUE_STTEC3 = "sttec3";
	
	
	/**
	 * Includes code and description, whose stored values are read back when their tags close.
	 */
	protected static final String[] stringValues = {VALUE_MYSITEID, VALUE_SHORTPAGEID, VALUE_AVAILABLEPAGE, VALUE_BUSINESSCARD, VALUE_ONLINEMYSITEURL, VALUE_PAYMENTOPTIONSNAME, VALUE_PAYMENTOPTIONSDESCRIPTION, VALUE_PAYMENTOPTIONSOPTION, VALUE_MAPSTYLE, VALUE_ZOOM, VALUE_LATITUDE, VALUE_LONGITUDE, VALUE_STTEC3, VALUE_CODE, VALUE_DESCRIPTION};

	
	/**
	 * Each list gains one entry per matching start tag, in stream order.
	 */
	public final List<AvailablePage> availablePages = new ArrayList<AvailablePage>();
	public final List<FreeTextBlock> freeTextBlocks = new ArrayList<FreeTextBlock>();
	public final List<VideoBlock> videoBlocks = new ArrayList<VideoBlock>();
	public final List<PictureViewerBlock> pictureViewerBlocks = new ArrayList<PictureViewerBlock>();
	public final List<LinksBlock> linksBlocks = new ArrayList<LinksBlock>();
	public final List<String> paymentOptions = new ArrayList<String>();
	/**
	 * Holds the last businessCard element seen; a later one replaces the earlier.
	 */
	public BusinessCard businessCard = null;
	public OpeningHours openingHours = null;
	
	/**
	 * Set on the opening paymentOptions tag and cleared on the closing one; it is a plain on/off
	 * flag, not a depth count.
	 */
	protected boolean isInPaymentOptions = false;
	
	protected final String mySiteId;
	protected final String shortPageId;
	protected final String sttec3;

	
	public ViewPage(String mySiteId, String shortPageId, String sttec3) {
		super();
		
		this.mySiteId = mySiteId;
		cv.put(VALUE_MYSITEID, mySiteId);
		
		this.shortPageId = shortPageId;
		cv.put(VALUE_SHORTPAGEID, shortPageId);
		
		this.sttec3 = sttec3;
		cv.put(VALUE_STTEC3, sttec3);
		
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
		// Hashes the site id followed directly by the short page id; for example site "42" and
		// page "home" hash the string "42home". Both values were put in cv by the constructor.
		return (MD5.md5(cv.getAsString(VALUE_MYSITEID) + cv.getAsString(VALUE_SHORTPAGEID)));
	}
	
	@Override
	public boolean parseSpecific(XmlPullParser xpp) throws XmlPullParserException, IOException {
		if(xpp.getEventType() == XmlPullParser.START_TAG)
		{
			if(xpp.getName().equals(VALUE_AVAILABLEPAGE))
			{
				// The available page is given this start event through parseSpecific rather than
				// getMessageFromXPP.
				AvailablePage availablePage = new AvailablePage(mySiteId);
				availablePage.parseSpecific(xpp);
				availablePages.add(availablePage);
			}
			else if(xpp.getName().equals(VALUE_BUSINESSCARD))
			{
				// The local variable shadows the field and is assigned to it only after the child
				// has read its element.
				BusinessCard businessCard = new BusinessCard(mySiteId);
				businessCard.getMessageFromXPP(xpp);
				this.businessCard = businessCard;
			}
			else if(xpp.getName().equals(VALUE_FREETEXTBLOCK))
			{
				FreeTextBlock freeTextBlock = new FreeTextBlock(mySiteId);
				freeTextBlock.getMessageFromXPP(xpp);
				freeTextBlocks.add(freeTextBlock);
			}
			else if(xpp.getName().equals(VideoBlock.VALUE_VIDEOBLOCK))
			{
				VideoBlock videoBlock = new VideoBlock(mySiteId);
				videoBlock.getMessageFromXPP(xpp);
				videoBlocks.add(videoBlock);
			}
			else if(xpp.getName().equals(VALUE_PICTUREVIEWERBLOCK))
			{
				PictureViewerBlock pictureViewerBlock = new PictureViewerBlock(mySiteId);
				pictureViewerBlock.getMessageFromXPP(xpp);
				pictureViewerBlocks.add(pictureViewerBlock);
			}
			else if(xpp.getName().equals(VALUE_OPENINGHOURS))
			{
				OpeningHours openingHours = new OpeningHours(mySiteId);
				openingHours.getMessageFromXPP(xpp);
				this.openingHours = openingHours;
			}
			else if(xpp.getName().equals(VALUE_LINKSBLOCK))
			{
				// Links blocks are created without the site id.
				LinksBlock linksBlock = new LinksBlock();
				linksBlock.getMessageFromXPP(xpp);
				linksBlocks.add(linksBlock);
			}
			else if(xpp.getName().equals(VALUE_PAYMENTOPTIONS))
			{
				isInPaymentOptions = true;
			}
		}
		else if(xpp.getEventType() == XmlPullParser.END_TAG){
			if(xpp.getName().equals(VALUE_CODE)){
				// Each closing code tag appends one entry, so repeated codes appear repeatedly in
				// the list.
				String paymentOption = cv.getAsString(VALUE_CODE);
				paymentOptions.add(paymentOption);
				
				
				Log.v(getClass().getName(), "Payment option: " + paymentOption);
			}
			else if(xpp.getName().equals(VALUE_PAYMENTOPTIONS)){
				isInPaymentOptions = false;
			}
			else if(xpp.getName().equals(VALUE_DESCRIPTION)){
				// Only a description inside paymentOptions counts as the payment options description
				if(isInPaymentOptions)
				{
					cv.put(VALUE_PAYMENTOPTIONSDESCRIPTION, cv.getAsString(VALUE_DESCRIPTION));
				}
				// Logs on every closing description tag, whether or not the flag allowed the copy.
				Log.v(getClass().getName(), "Paymentoptionsdescription: " + cv.getAsString(VALUE_PAYMENTOPTIONSDESCRIPTION));
			}
			
	
		}
			
			
		
		
		// Runs after the specific handling for every event, start, end or other, and its result is
		// what this method returns.
		return super.parseSpecific(xpp);
	}

}
