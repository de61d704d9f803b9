/*
 * Reads a business card element into a ContentValues row for the businessCard table and collects
 * its repeated contact elements into separate lists. The inherited getMessageFromXPP stores plain
 * child elements under their own names. Each phone, free-call, click-to-call, mobile, fax, email
 * or website start tag goes to a new ContactItem, which reads on the same parser up to that
 * element's end tag. That item is then added to the list for its tag. The lists keep document
 * order and are not part of cv.
 */
package com.dalnerel.yellowandwhitepages.pojo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BusinessCard extends ContentValuesBasedPojo
{
   public static final String VALUE_BUSINESSCARD = "businessCard";
   public static final String SQL_TABLE = "businessCard";

   public static final String VALUE_NAME = "name";
   public static final String VALUE_STREET = "street";
   public static final String VALUE_HOUSENUMBER = "houseNumber";
   public static final String VALUE_BUSNUMBER = "busNumber";
   public static final String VALUE_ZIP = "zip";
   public static final String VALUE_LOCATION = "location";
   public static final String VALUE_REGION = "region";
   public static final String VALUE_SLOGAN = "slogan";
   public static final String VALUE_PHONENUMBER = "phoneNumber";
   public static final String VALUE_FREECALLNUMBER = "freeCallNumber";
   public static final String VALUE_CLICK2CALL = "click2Call";
   public static final String VALUE_MOBILENUMBER = "mobileNumber";
   public static final String VALUE_FAXNUMBER = "faxNumber";
   public static final String VALUE_EMAILADDRESS = "emailAddress";
   public static final String VALUE_WEBSITE = "website";
   public static final String VALUE_LOGOURL = "logoUrl";
   public static final String VALUE_LATITUDE = "latitude";
   public static final String VALUE_LONGITUDE = "longitude";
   public static final String VALUE_HEADINGID = "headingId";
   public static final String VALUE_HEADINGNAME = "headingName";
   public static final String VALUE_MYSITEID = "mySiteId";
   
   /**
    * The contact element names are also columns, but parsing doesn't fill them from those
    * elements, because each one's end tag is consumed by its ContactItem.
    */
   protected static final String[] stringValues = {VALUE_NAME, VALUE_STREET, VALUE_HOUSENUMBER, VALUE_BUSNUMBER, VALUE_ZIP, VALUE_LOCATION, VALUE_REGION,
      VALUE_SLOGAN, VALUE_PHONENUMBER, VALUE_FREECALLNUMBER, VALUE_CLICK2CALL, VALUE_MOBILENUMBER, VALUE_FAXNUMBER, VALUE_EMAILADDRESS, VALUE_WEBSITE,
      VALUE_LOGOURL, VALUE_LATITUDE, VALUE_LONGITUDE, VALUE_HEADINGID, VALUE_HEADINGNAME, VALUE_MYSITEID};
   
   /**
    * Only the constructor copies this into cv, so assigning it later doesn't change the stored
    * column.
    */
   public String mySiteId;
   
   /**
    * parseSpecific fills these lists, and parsing the same instance a second time appends to the
    * existing entries.
    */
   public final List<ContactItem> phoneNumbers = new ArrayList<ContactItem>();
   public final List<ContactItem> freeCallNumbers = new ArrayList<ContactItem>();
   public final List<ContactItem> click2CallNumbers = new ArrayList<ContactItem>();
   public final List<ContactItem> mobileNumbers = new ArrayList<ContactItem>();
   public final List<ContactItem> faxNumbers = new ArrayList<ContactItem>();
   public final List<ContactItem> emailAddresses = new ArrayList<ContactItem>();
   public final List<ContactItem> websites = new ArrayList<ContactItem>();
   
   /**
    * Puts mySiteId into cv before any parsing, so it is stored even when the XML has no such
    * element.
    */
   public BusinessCard(String mySiteId)
   {
      super();
      
      this.mySiteId = mySiteId;
      cv.put(VALUE_MYSITEID, mySiteId);
   }
   
   @Override
   public String[] getStringValues()
   {
      return stringValues;
   }

   @Override
   public String[] getIntValues()
   {
      return null;
   }

   @Override
   public String[] getLongValues()
   {
      return null;
   }

   @Override
   public String getName()
   {
      return SQL_TABLE;
   }
   
   @Override
   public String generateUniqueId()
   {
      // With a null id, setConstrainedFields stores a null _id.
      return null;
   }
   
   @Override
   public boolean parseSpecific(XmlPullParser xpp) throws XmlPullParserException, IOException
   {
      // Only start tags matter here, because the child reader needs the parser placed on the
      // element it reads.
      if (xpp.getEventType() == XmlPullParser.START_TAG)
      {
         if (xpp.getName().equals(ContactItem.VALUE_PHONENUMBER))
         {
            ContactItem contactItem = new ContactItem();
            // Returns with the parser on the contact element's end tag, and the outer loop's next
            // call then steps past it.
            contactItem.getMessageFromXPP(xpp);
            phoneNumbers.add(contactItem);
         }
         else if (xpp.getName().equals(ContactItem.VALUE_FREECALLNUMBER))
         {
            ContactItem contactItem = new ContactItem();
            contactItem.getMessageFromXPP(xpp);
            freeCallNumbers.add(contactItem);
         }
         else if (xpp.getName().equals(ContactItem.VALUE_CLICK2CALL))
         {
            ContactItem contactItem = new ContactItem();
            contactItem.getMessageFromXPP(xpp);
            click2CallNumbers.add(contactItem);
         }
         else if (xpp.getName().equals(ContactItem.VALUE_MOBILENUMBER))
         {
            ContactItem contactItem = new ContactItem();
            contactItem.getMessageFromXPP(xpp);
            mobileNumbers.add(contactItem);
         }
         else if (xpp.getName().equals(ContactItem.VALUE_FAXNUMBER))
         {
            ContactItem contactItem = new ContactItem();
            contactItem.getMessageFromXPP(xpp);
            faxNumbers.add(contactItem);
         }
         else if (xpp.getName().equals(ContactItem.VALUE_EMAILADDRESS))
         {
            ContactItem contactItem = new ContactItem();
            contactItem.getMessageFromXPP(xpp);
            emailAddresses.add(contactItem);
         }
         else if (xpp.getName().equals(ContactItem.VALUE_WEBSITE))
         {
            ContactItem contactItem = new ContactItem();
            contactItem.getMessageFromXPP(xpp);
            websites.add(contactItem);
         }
      }
      
      // Returns false, so content after the contact element is still stored normally.
      return super.parseSpecific(xpp);
   }
}
