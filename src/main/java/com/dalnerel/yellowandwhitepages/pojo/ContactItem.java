/*
 * Reads one contact entry, such as a phone number, email address or website, into a ContentValues
 * row for the contactItem table. Reading stops at the first end tag named after any of the seven
 * contact elements, or at contactItem.
 */
package com.dalnerel.yellowandwhitepages.pojo;

public class ContactItem extends ContentValuesBasedPojo
{
   public static final String VALUE_PHONENUMBER = "phoneNumber";
   public static final String VALUE_FREECALLNUMBER = "freeCallNumber";
   public static final String VALUE_CLICK2CALL = "click2Call";
   public static final String VALUE_MOBILENUMBER = "mobileNumber";
   public static final String VALUE_FAXNUMBER = "faxNumber";
   public static final String VALUE_EMAILADDRESS = "emailAddress";
   public static final String VALUE_WEBSITE = "website";
   
   public static final String SQL_TABLE = "contactItem";
   
   public static final String VALUE_LABEL = "label";
   public static final String VALUE_TYPE = "type";
   public static final String VALUE_NUMBER = "number";
   public static final String VALUE_ACTIVE = "active";
   public static final String VALUE_DOCID = "docId";
   public static final String VALUE_EMAIL = "email";
   public static final String VALUE_DISPLAYURL = "displayUrl";
   public static final String VALUE_SYSTEMURL = "systemUrl";
   
   protected static final String[] stringValues = {VALUE_LABEL, VALUE_NUMBER, VALUE_ACTIVE, VALUE_DOCID, VALUE_EMAIL, VALUE_DISPLAYURL, VALUE_SYSTEMURL};
   /**
    * type is parsed as an int, and blank or x values are skipped, so 2 stores Integer 2 while x
    * leaves type unset.
    */
   protected static final String[] intValues = {VALUE_TYPE};
   
   public ContactItem()
   {
      super();
      
      // These let a ContactItem started on any contact element end at that element's end tag and
      // leave the parser there for the caller.
      closingTags.add(VALUE_PHONENUMBER);
      closingTags.add(VALUE_FREECALLNUMBER);
      closingTags.add(VALUE_CLICK2CALL);
      closingTags.add(VALUE_MOBILENUMBER);
      closingTags.add(VALUE_FAXNUMBER);
      closingTags.add(VALUE_EMAILADDRESS);
      closingTags.add(VALUE_WEBSITE);
   }

   @Override
   public String[] getStringValues()
   {
      return stringValues;
   }

   @Override
   public String[] getIntValues()
   {
      return intValues;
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
