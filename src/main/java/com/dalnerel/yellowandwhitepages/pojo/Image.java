/*
 * Reads an image's title, description, image URL and thumbnail URL into a ContentValues row for
 * the image table, and its parsing ends at the image end tag.
 */
package com.dalnerel.yellowandwhitepages.pojo;

public class Image extends ContentValuesBasedPojo
{
   public static final String VALUE_IMAGE = "image";
   public static final String SQL_TABLE = "image";
   
   public static final String VALUE_TITLE = "title";
   public static final String VALUE_DESCRIPTION = "description";
   public static final String VALUE_IMAGEURL = "imageUrl";
   public static final String VALUE_THUMBNAILURL = "thumbnailUrl";
   
   protected static final String[] stringValues = {VALUE_TITLE, VALUE_DESCRIPTION, VALUE_IMAGEURL, VALUE_THUMBNAILURL};
   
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
      // No id is derived, so setConstrainedFields stores a null _id.
      return null;
   }

}
