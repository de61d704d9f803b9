/*
 * Holds one page's text fields for a site in a ContentValues row of the availablePage table, keyed
 * by a hash of the site id and the short page id.
 */
package com.dalnerel.yellowandwhitepages.pojo;

import com.dalnerel.yellowandwhitepages.util.MD5;

public class AvailablePage extends ContentValuesBasedPojo
{
   public static final String VALUE_AVAILABLEPAGE = "availablePage";
   public static final String SQL_TABLE = "availablePage";
   
   public static final String VALUE_SHORTPAGEID = "shortPageId";
   public static final String VALUE_HEADINGID = "headingId";
   public static final String VALUE_HEADINGNAME = "headingName";
   public static final String VALUE_NAME = "name";
   public static final String VALUE_ORDERINDEX = "orderIndex";
   public static final String VALUE_ISHOMEPAGE = "isHomePage";
   public static final String VALUE_MYSITEID = "mySiteId";

   /**
    * orderIndex and isHomePage are text columns, so they sort and compare as strings;
    * availablePage is listed too and so also becomes a column in the create statement.
    */
   protected static final String[] stringValues = {VALUE_SHORTPAGEID, VALUE_HEADINGID, VALUE_HEADINGNAME, VALUE_NAME, VALUE_ORDERINDEX, VALUE_ISHOMEPAGE, VALUE_AVAILABLEPAGE, VALUE_MYSITEID};

   protected final String mySiteId;
   
   public AvailablePage(String mySiteId)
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
      // Example: site s1 with shortPageId p2 hashes s1p2, while a missing shortPageId hashes
      // s1null.
      return MD5.md5(mySiteId + cv.getAsString(VALUE_SHORTPAGEID));
   }

}
