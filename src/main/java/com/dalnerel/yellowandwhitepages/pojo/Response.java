package com.dalnerel.yellowandwhitepages.pojo;

import android.content.Context;
import android.net.Uri;

/**
 * Response type
 */
public class Response {
	
	public static final String VALUE_ERROR = "error";
	public static final String VALUE_LANG = "lang";
	public static final String VALUE_ID = "id"; 
	public static final String VALUE_DESCRIPTION = "description";
	public static final String VALUE_STATUS = "status";
		
	/**
	 * Persists this object without updating
	 * @param ctx
	 * @return
	 */
	public Uri persist(Context ctx) {
		// Same as persist(ctx, false).
		return persist(ctx, false);
	}
	
	/**
	 * Does not persist anything here; always returns null.
	 * @param ctx
	 * @param update should updates be done
	 * @return
	 */
	public Uri persist(Context ctx, boolean update) {
		
		// Nothing is written here; callers always get null.
		return null;
	}
		
	

}
