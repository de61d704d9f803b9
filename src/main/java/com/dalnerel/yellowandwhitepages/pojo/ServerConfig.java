/*
 * Carries settings the server sends to the app: an update message, whether to suggest rating the
 * app, and whether deals are enabled. Its persist is inherited from Response, which stores
 * nothing.
 */
package com.dalnerel.yellowandwhitepages.pojo;

public class ServerConfig extends Response {
	
	private String updateMessage = null;
	private boolean appRatingSuggested = false;		
	private boolean dealsEnabled = false;
	
	/**
	 * Both null and "" mean no update is available.
	 */
	public boolean isUpdateAvailable() {
		return ( updateMessage != null && updateMessage.length() > 0 );
	}
	
	public String getUpdateMessage() {
		return updateMessage;
	}
	
	public void setUpdateMessage(String updateMessage) {
		this.updateMessage = updateMessage;
	}
	
	public boolean isAppRatingSuggested() {
		return appRatingSuggested;
	}
	
	public void setAppRatingSuggested(boolean appRatingSuggested) {
		this.appRatingSuggested = appRatingSuggested;
	}
	
	public boolean isDealsEnabled() {
		return dealsEnabled;
	}
	
	public void setDealsEnabled(boolean dealsEnabled) {
		this.dealsEnabled = dealsEnabled;
	}
}
