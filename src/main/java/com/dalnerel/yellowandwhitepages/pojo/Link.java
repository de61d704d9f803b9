package com.dalnerel.yellowandwhitepages.pojo;

/**
 * Text fields of one link. getName returns link, which is both its table name and the only
 * element whose end tag stops its parsing.
 */
public class Link extends ContentValuesBasedPojo
{
   public static final String VALUE_LINK = "link";
   public static final String VALUE_LINKSBLOCK = "linksBlock";
   public static final String SQL_TABLE = "link";
   
   public static final String VALUE_TITLE = "title";
   public static final String VALUE_DESCRIPTION = "description";
   public static final String VALUE_LINKURL = "linkUrl";
   
   protected static final String[] stringValues = {VALUE_TITLE, VALUE_DESCRIPTION, VALUE_LINKURL};

   public Link()
   {
      super();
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
      return null;
   }
}
