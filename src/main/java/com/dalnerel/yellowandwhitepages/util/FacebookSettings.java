/*
 * Holds the Facebook application id as a constant for other code to read.
 */
package com.dalnerel.yellowandwhitepages.util;

public class FacebookSettings {
	public static final String FACEBOOK_APP_ID = "YOUR_FACEBOOK_APP_ID";
}
