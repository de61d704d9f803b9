/*
 * Holds one listing's text fields for a site in a ContentValues row of the availableListing table,
 * with an id derived from the site id and the sttec3 value.
 */
package com.dalnerel.yellowandwhitepages.pojo;

import com.dalnerel.yellowandwhitepages.util.MD5;

public class AvailableListing extends ContentValuesBasedPojo
{
   public static final String VALUE_AVAILABLELISTING = "availableListing";
   public static final String SQL_TABLE = "availableListing";
   
   public static final String VALUE_STTEC3 = "sttec3";
   public static final String VALUE_LOCATION = "location";
   public static final String VALUE_ZIP = "zip";
   public static final String VALUE_HEADINGNAME = "headingName";
   public static final String VALUE_HEADINGID = "headingId";
   public static final String VALUE_ISDEFAULT = "isDefault";
   public static final String VALUE_MYSITEID = "mySiteId";

   protected static final String[] stringValues = {VALUE_STTEC3, VALUE_LOCATION, VALUE_ZIP, VALUE_HEADINGNAME, VALUE_HEADINGID, VALUE_ISDEFAULT, VALUE_MYSITEID};
   
   /**
    * The constructor also copies this into cv, but the id uses this field, so a parsed mySiteId
    * element changes the stored column and not the id.
    */
   protected final String mySiteId;
   
   public AvailableListing(String mySiteId)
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
      // Example: site s1 with sttec3 abc hashes s1abc, while a missing sttec3 makes getAsString
      // return null and hashes s1null.
      return MD5.md5(mySiteId + cv.getAsString(VALUE_STTEC3));
   }

}
