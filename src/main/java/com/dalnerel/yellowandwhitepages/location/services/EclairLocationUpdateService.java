/*
 * Turns on intent redelivery always, whatever flag the base constructor passes.
 */
package com.dalnerel.yellowandwhitepages.location.services;

public class EclairLocationUpdateService extends LocationUpdateService {

	@Override
	protected void setIntentRedeliveryMode(boolean enable) {
		setIntentRedelivery(true);
	}	
}
