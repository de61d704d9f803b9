/*
 * Runs one parser request on its own thread and reports the outcome by broadcast. On failure,
 * run() broadcasts an error intent carrying the id and action. On success, it persists the
 * response to the context and broadcasts an intent with the given action. For Results responses,
 * that intent also carries the item count, the distance-tab flag and the info message. The parser
 * gets to complete the intent before it is sent. getResponse returns what the last run parsed, or
 * null if run has not finished or parsing failed.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.content.Context;
import android.content.Intent;

import com.dalnerel.yellowandwhitepages.Global;
import com.dalnerel.yellowandwhitepages.exception.DalnerelException;
import com.dalnerel.yellowandwhitepages.parser.DalnerelParser;
import com.dalnerel.yellowandwhitepages.pojo.Response;
import com.dalnerel.yellowandwhitepages.pojo.Results;
import com.dalnerel.yellowandwhitepages.service.DalnerelService;

public class FetchThread extends Thread{
    
    protected String id;
    protected String action;
    protected Response simpleResponse;
    protected DalnerelParser parser;
    protected Context context;
    
    public FetchThread(String id, String action, DalnerelParser parser, Context ctx){
      this.id = id;
      this.action = action;
      this.parser = parser;
      context = ctx;
    }
    
    public Response getResponse(){
      return simpleResponse;
    }
    
    public void run(){
      DalnerelException exc = null;
      simpleResponse = null;
      // The request counter is kept only when the context is a DalnerelService. Each increment here
      // is paired with the decrement at the end of run().
      if (context instanceof DalnerelService){
          ((DalnerelService)context).incrementRequestCounter();
      }
      try{
          simpleResponse = parser.parse();
      }
      catch(DalnerelException e){
        exc = e;
      }
      catch (Exception e) {
        // Any other exception is wrapped as a DalnerelException with CODE_NETWORK, so the error
        // intent always carries the same exception type.
        exc = new DalnerelException(e, "com.dalnerel.protocolexception", null, DalnerelException.CODE_NETWORK);
      }
      if (exc!=null){
          Global.e(null, "error executing request", exc);
      }
      if (exc!=null){
        context.sendBroadcast(DalnerelIntents.createErrorIntent(context, id, action, exc, null));
        Log.v(getClass().getName(), "Sending error intent!");
      }
      else{
        // A successful parse may still return null; the update intent is then sent without a
        // persist and without result extras.
        if (simpleResponse != null){
          simpleResponse.persist(context);
        }
        // send update intent
        Intent i = new Intent();
        i.setAction(action);
        if (simpleResponse!=null && simpleResponse instanceof Results){
            Results results = (Results)simpleResponse;
            Log.v(getClass().getName(), "Sending count "+results.getItemCount());
            i.putExtra("com.dalnerel.extra.itemcount", results.getItemCount());
            // The flag is true only when showDistanceTab equals "true" ignoring case, so "TRUE"
            // counts but a missing value or "yes" gives false.
            i.putExtra("com.dalnerel.extra.showdistancetab", "true".equalsIgnoreCase(results.getCv().getAsString("showDistanceTab")));
            i.putExtra("com.dalnerel.extra.infomessage", results.getCv().getAsString("infoMessage"));
        }
        // completeIntent runs after the result extras are set and just before the broadcast.
        parser.completeIntent(i);
        context.sendBroadcast(i);
      }
      super.run();
      if (context instanceof DalnerelService){
        ((DalnerelService)context).decrementRequestCounter();
      }
    }
  }
