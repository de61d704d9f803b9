/*
 * Base for objects that read XML from an XmlPullParser into an Android ContentValues map and write
 * that map through a ContentResolver. Subclasses name their table and list their string, int and
 * long keys. setContentValue uses those lists to type each value, and getCreateSQLStatement uses
 * them to build the matching table. getMessageFromXPP walks parser events, storing each element's
 * text under its end-tag name and reading attributes through the mapping tables, until the first
 * end tag listed in closingTags. parseSpecific lets a subclass hand a child element to another
 * instance reading the same parser, so nested objects share one cursor.
 */
package com.dalnerel.yellowandwhitepages.pojo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.dalnerel.yellowandwhitepages.util.Log;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class ContentValuesBasedPojo extends Response
{
   public static final String VALUE_TIMESTAMP = "timestamp";
   
   /**
    * Maps an element name to the attribute names read from its start tag, and starts empty.
    */
   public final Map<String, String[]> attributeMapping = new HashMap<String, String[]>();

   /**
    * Holds, by the same index as the attributeMapping entry for that element, the keys the
    * attribute values are stored under; when absent or empty, the attribute names themselves are
    * the keys.
    */
   public final Map<String, String[]> attributeRemapping = new HashMap<String, String[]>();

   /**
    * End-tag names that stop getMessageFromXPP; the constructor adds getName, and subclasses add
    * more.
    */
   public final List<String> closingTags = new ArrayList<String>();

   /**
    * Parsed values keyed by column name; persist and getPreparedContentValues hand out this same
    * instance.
    */
   protected final ContentValues cv;
   
   public Map<String, String[]> getAttributeMapping()
   {
      return attributeMapping;
   }

   public Map<String, String[]> getAttributeRemapping()
   {
      return attributeRemapping;
   }

   public ContentValuesBasedPojo()
   {
      super();

      cv = new ContentValues();
      
      // This runs before subclass fields are initialised, so getName must not read instance
      // fields. Every subclass returns a static constant, or null (Results).
      closingTags.add(getName());
   }

   /**
    * Stores value with the type chosen by which key list holds key, checking string, then int,
    * then long. Returns false for an unknown key or a skipped or unparsable number. Example:
    * ContactItem key type with 2 stores Integer 2, while x or blank stores nothing and returns
    * false.
    */
   public boolean setContentValue(String key, String value)
   {
      boolean result = true;

      try
      {
         if (isStringValue(key))
         {
            // String keys also keep null, so an element with no text sets that key to null.
            cv.put(key, value);
         }
         else if (isIntValue(key) && (value != null) && !value.equals("x") && (value.trim().length() > 0))
         {
            cv.put(key, Integer.parseInt(value));
         }
         else if (isLongValue(key) && (value != null) && !value.equals("x") && (value.trim().length() > 0))
         {
            cv.put(key, Long.parseLong(value));
         }
         else
         {
            result = false;
         }
      }
      catch (NumberFormatException e)
      {
         // A malformed number such as 12a is logged with its key and reported as false, and the
         // key keeps any earlier value.
         Log.v(this.getClass().getName(), "Key: " + key);
         result = false;
         e.printStackTrace();
      }

      return result;
   }

   /**
    * Reads the attributes listed in attributeMapping for the current start tag's name, and returns
    * true whenever a mapping existed, even if nothing was stored.
    */
   public boolean setContentValuesFromAttributes(XmlPullParser xpp)
   {
      boolean result = false;

      if (getAttributeMapping() != null)
      {
         String[] mapping = getAttributeMapping().get(xpp.getName());
         String[] remapping = getAttributeRemapping().get(xpp.getName());

         if (mapping != null)
         {
            for (int i = 0; i < mapping.length; i++)
            {
               // A non-empty remapping needs at least as many entries as mapping, since index i is
               // read from both. Attributes are looked up with no namespace, and a missing one
               // passes null, which clears a string key.
               if ((remapping == null) || (remapping.length == 0))
                  setContentValue(mapping[i], xpp.getAttributeValue(null, mapping[i]));
               else
                  setContentValue(remapping[i], xpp.getAttributeValue(null, mapping[i]));
            }

            result = true;
         }
      }

      return result;
   }

   /**
    * Linear search of getStringValues, so key must not be null once the list is non-null;
    * isIntValue and isLongValue work the same way over their own lists.
    */
   public boolean isStringValue(String key)
   {
      boolean result = false;
      
      if (getStringValues() != null)
      {
         for (String s : getStringValues())
         {
            if (key.equals(s))
            {
               result = true;
               break;
            }
         }
      }

      return result;
   }

   public boolean isIntValue(String key)
   {
      boolean result = false;
      
      if (getIntValues() != null)
      {
         for (String s : getIntValues())
         {
            if (key.equals(s))
            {
               result = true;
               break;
            }
         }
      }

      return result;
   }

   public boolean isLongValue(String key)
   {
      boolean result = false;
      
      if (getLongValues() != null)
      {
         for (String s : getLongValues())
         {
            if (key.equals(s))
            {
               result = true;
               break;
            }
         }
      }

      return result;
   }

   public abstract String[] getStringValues();

   public abstract String[] getIntValues();

   public abstract String[] getLongValues();

   public abstract String getName();
   
   public abstract String generateUniqueId();
   
   public ContentValues getCv()
   {
      return cv;
   }
   
   public String getCreateSQLStatement()
   {
      return getCreateSQLStatement(null);
   }

   /**
    * Puts _id and timestamp first, then the int, long and string columns in list order. Returns
    * null when all three lists are null or isPersistable is false. Example for ContactItem: create
    * table contactItem(_id string primary key,timestamp long,type integer,label text,number
    * text,...).
    */
   public String getCreateSQLStatement(String tableNameOverride)
   {
      String result = null;

      if (((getStringValues() != null) || (getIntValues() != null) || (getLongValues() != null)) && isPersistable())
      {
         int argCounter = 0;

         StringBuilder builder = new StringBuilder();

         if (tableNameOverride == null)
            builder.append("create table ").append(getName()).append("(");
         else
            builder.append("create table ").append(tableNameOverride).append("(");
         
         builder.append("_id string primary key,");
         builder.append(VALUE_TIMESTAMP + " long,");

         if (getIntValues() != null)
         {
            for (String value : getIntValues())
            {
               // The comma before the first list column comes from the timestamp line, so
               // argCounter only separates the later columns.
               if (argCounter != 0)
                  builder.append(",");

               builder.append(value + " integer");
               argCounter++;
            }
         }

         if (getLongValues() != null)
         {
            for (String value : getLongValues())
            {
               if (argCounter != 0)
                  builder.append(",");

               builder.append(value + " long");
               argCounter++;
            }
         }

         if (getStringValues() != null)
         {
            for (String value : getStringValues())
            {
               if (argCounter != 0)
                  builder.append(",");

               builder.append(value + " text");
               argCounter++;
            }
         }

         builder.append(")");
         result = builder.toString();
      }

      return result;
   }
   
   public void getMessageFromXPP(XmlPullParser xpp) throws XmlPullParserException, IOException
   {
      getMessageFromXPP(xpp, null);
   }

   /**
    * Starts at the parser's current event, so a child created in parseSpecific begins on its own
    * start tag. When encoding is given, text is turned into bytes in that charset and rebuilt with
    * the platform default charset.
    */
   public void getMessageFromXPP(XmlPullParser xpp, String encoding) throws XmlPullParserException, IOException
   {
      boolean contentProcessed = false;
      String text = null;
      int event = xpp.getEventType();
      
      while (event != XmlPullParser.END_DOCUMENT)
      {
         if (xpp.getEventType() == XmlPullParser.START_TAG)
         {
            setContentValuesFromAttributes(xpp);
         }
         else if (xpp.getEventType() == XmlPullParser.TEXT)
         {
            text = xpp.getText();
         }
         else if (xpp.getEventType() == XmlPullParser.END_TAG)
         {
            // contentProcessed holds what parseSpecific returned for the previous event, which
            // lets a subclass keep this end tag's text from being stored.
            if (!contentProcessed)
            {
               if ((encoding == null) || (text == null))
                  setContentValue(xpp.getName(), text);
               else
                  setContentValue(xpp.getName(), new String(text.getBytes(encoding)));
            }

            // Resetting text keeps one element's text from being stored again under the next end
            // tag, such as an outer element with no text of its own.
            text = null;
                  
            // Breaking here leaves the parser on this end tag and skips parseSpecific and next, so
            // a caller that handed over the parser continues from the following event.
            if (getClosingTags().contains(xpp.getName()))
               break;
         }
         
         // Parse special cases.
         contentProcessed = parseSpecific(xpp);

         // A child read inside parseSpecific has already moved the parser to its closing end tag,
         // so this call steps past it.
         event = xpp.next();
      }
   }
   
   /**
    * Parses a whole XML string with a namespace-aware parser, starting at the document start.
    */
   public void getMessageFromXMLString(String message) throws XmlPullParserException, IOException
   {
      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      factory.setNamespaceAware(true);
      
      XmlPullParser xpp = factory.newPullParser();
      xpp.setInput(new StringReader(message));
      
      this.getMessageFromXPP(xpp);
   }
   
   /**
    * Joins the text of consecutive repeatingValue elements with delimiter, skipping elements with
    * no text, and returns at the first other end tag. Example:
    * <tags><tag>a</tag><tag/><tag>b</tag></tags> with tag and a comma gives a,b at the tags end
    * tag.
    */
   public String getRepeatingValuesFromXPP(XmlPullParser xpp, String repeatingValue, String delimiter) throws XmlPullParserException, IOException
   {
      StringBuilder builder = new StringBuilder();

      String text = null;
      int event = xpp.getEventType();
      
      while (event != XmlPullParser.END_DOCUMENT)
      {
         if (xpp.getEventType() == XmlPullParser.TEXT)
         {
            text = xpp.getText();
         }
         else if (xpp.getEventType() == XmlPullParser.END_TAG)
         { 
            if (xpp.getName().equals(repeatingValue))
            {
               // Found a repeating value, add it to the gathered string.
               if ((text != null) && (text.length() > 0))
               {
                  if (builder.length() > 0)
                     builder.append(delimiter);
                  
                  builder.append(text);
               }
               
               text = null;
            }
            else
            {
               // Return when out of scope of the repeating values.
               return builder.toString();
            }
         }

         event = xpp.next();
      }
      
      // Reaching the document end while still inside the repeated elements gives null, not the
      // gathered text.
      return null;
   }
   
   /**
    * @return
    * true, if the current content has been handled and should not be stored as a value.
    */
   public boolean parseSpecific(XmlPullParser xpp) throws XmlPullParserException, IOException
   {
      // default implementation does nothing, just return false.
      return false;
   }
   
   public List<String> getClosingTags()
   {
      return closingTags;
   }
   
   /**
    * Sets _id and timestamp after super.persist, then inserts or updates at a content URI whose
    * last path segment is getName. An update matches the row by the newly generated _id and
    * returns the table URI, while an insert returns whatever the resolver gives back.
    */
   @Override
   public Uri persist(Context ctx, boolean update)
   {
      super.persist(ctx, update);
      
      setConstrainedFields();
      
      ContentResolver cr = ctx.getContentResolver();
      Uri uri = Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/" + getName());
            
      if (update)
      {
         Log.d("ContentValuesTag", "performing update of " + uri.toString());
         cr.update(uri, cv, "_id=?", new String[] {(String)cv.get("_id")});
      }
      else
      {
         Log.d("ContentValuesTag", "performing insert of " + uri.toString());
         uri = cr.insert(uri, cv);
      }
      
      return uri;
   }
   
   /**
    * Overwrites _id with generateUniqueId and timestamp with the current time in milliseconds on
    * every call, so repeated calls change the timestamp.
    */
   public void setConstrainedFields()
   {
      cv.put("_id", generateUniqueId());
      cv.put(VALUE_TIMESTAMP, (new Date()).getTime());
   }
   
   /**
    * Returns the live map rather than a copy, so later changes to it show up in this object.
    */
   public ContentValues getPreparedContentValues()
   {
      setConstrainedFields();
      
      return cv;
   }
   
   /**
    * A subclass returning false gets no create statement.
    */
   public boolean isPersistable()
   {
      return true;
   }
}
