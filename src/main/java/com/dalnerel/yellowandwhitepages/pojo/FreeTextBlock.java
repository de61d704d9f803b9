/*
 * Reads a free-text block's title, short description and long description into a ContentValues row
 * for the freeTextBlock table, with the site id put into cv when the object is constructed.
 */
package com.dalnerel.yellowandwhitepages.pojo;

public class FreeTextBlock extends ContentValuesBasedPojo
{
   public static final String VALUE_FREETEXTBLOCK = "freeTextBlock";
   public static final String SQL_TABLE = "freeTextBlock";
   
   public static final String VALUE_TITLE = "title";
   public static final String VALUE_SHORTDESCRIPTION = "shortDescription";
   public static final String VALUE_LONGDESCRIPTION = "longDescription";
   public static final String VALUE_MYSITEID = "mySiteId";
   
   /**
    * Only these three keys are taken from parsed elements, so a mySiteId element in the XML is
    * ignored.
    */
   protected static final String[] stringValues = {VALUE_TITLE, VALUE_SHORTDESCRIPTION, VALUE_LONGDESCRIPTION};

   public String mySiteId = null;
   
   public FreeTextBlock(String mySiteId)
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
      // With a null id, _id is stored as null.
      return null;
   }
}
