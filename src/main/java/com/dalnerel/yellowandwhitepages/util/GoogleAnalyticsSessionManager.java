/*
 * Reference-counts the activities in use so the shared Google Analytics tracker starts when the
 * count goes from 0 to 1 and stops when it falls back to 0. The single instance is created lazily
 * by getInstance(Application) with a fixed account id and no dispatch interval. The no-argument
 * getInstance returns null until that has run.
 */
package com.dalnerel.yellowandwhitepages.util;

import android.app.Application;
import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class GoogleAnalyticsSessionManager {

	protected static GoogleAnalyticsSessionManager INSTANCE;

	protected int activityCount = 0;
	protected String apiKey;
	/**
	 * Integer rather than int so that null can select the tracker's start overload without an
	 * interval.
	 */
	protected Integer dispatchIntervalSecs;
	protected Context context;

	protected GoogleAnalyticsSessionManager(String apiKey, int dispatchIntervalSecs, Application context){
		this.apiKey = apiKey;
		this.dispatchIntervalSecs = dispatchIntervalSecs;
		this.context = context;
	}

	protected GoogleAnalyticsSessionManager(String apiKey, Application context){
		this.apiKey = apiKey;
		this.context = context;
	}


	public void incrementActivityCount(){
		if(activityCount==0){
			if(dispatchIntervalSecs == null){

				GoogleAnalyticsTracker.getInstance().start(this.apiKey,context);
			}
			else{
				GoogleAnalyticsTracker.getInstance().start(this.apiKey,dispatchIntervalSecs, context);
			}
		}

		activityCount++;
	}

	public void decrementActivityCount(){
		// The count is clamped at zero so extra decrements never make it negative; each such extra
		// call at zero still calls stop again.
		activityCount = Math.max(activityCount -1, 0);
		if(activityCount==0){
			GoogleAnalyticsTracker.getInstance().stop();
		}
	}

	public static GoogleAnalyticsSessionManager getInstance(Application application) {
		if(INSTANCE == null){
			INSTANCE = new GoogleAnalyticsSessionManager("UA-XXXXXXXX-X", application);
		}


		return INSTANCE;
	}

	public static GoogleAnalyticsSessionManager getInstance() {

		return INSTANCE;
	}

	
}
