/*
 * Reads a linksBlock element by handing each link child to a new Link. Each Link reads on the same
 * parser up to its link end tag, and the results are kept in document order.
 */
package com.dalnerel.yellowandwhitepages.pojo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LinksBlock extends ContentValuesBasedPojo
{
   public static final String VALUE_LINK = "link";
   public static final String VALUE_LINKSBLOCK = "linksBlock";
   public static final String SQL_TABLE = "linksBlock";
   
   public List<Link> links = new ArrayList<Link>();
   
   public LinksBlock()
   {
      super();
   }
   
   @Override
   public String[] getStringValues()
   {
      // With all three key lists null, no values are stored and getCreateSQLStatement returns
      // null.
      return null;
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

   @Override
   public boolean parseSpecific(XmlPullParser xpp) throws XmlPullParserException, IOException
   {
      // Only the start tag of a link triggers a child read; other elements inside the block are
      // stored nowhere.
      if ((xpp.getEventType() == XmlPullParser.START_TAG) && xpp.getName().equals(Link.VALUE_LINK))
      {
         Link link = new Link();
         link.getMessageFromXPP(xpp);
         links.add(link);
      }
      
      return super.parseSpecific(xpp);
   }

}
