/*
 * Opens an e-mail chooser for general or ads feedback and then finishes, so it shows no screen of
 * its own. The kind of feedback is chosen by the type extra of the starting intent.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.Locale;

/**
 * Sends feedback by e-mail
 * 
 */
public class FeedbackActivity extends Activity {

	private static String TYPE_GENERAL = "general";
	private static String TYPE_ADS = "ads";

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		String type = getIntent().getExtras().getString( "type" );
		// Matching ignores case; a missing or unknown type ends the activity with nothing sent.
		if ( TYPE_GENERAL.equalsIgnoreCase( type ) )
			doGeneralFeedback();
		else if ( TYPE_ADS.equalsIgnoreCase( type ) )
			doAdsFeedback();
		else
			finish();
	}

	/**
	 * General Feedback
	 */
	private void doGeneralFeedback()
	{
		// Get device information
		StringBuffer body = new StringBuffer();
		// The body is HTML that starts with two line breaks, then lists device, Android release,
		// app version and default locale. Html.fromHtml turns it into styled text for the mail.
		body.append( "<br/>" );
		body.append( "<br/>" );
		body.append( "<b>Device/App info</b>" );
		body.append( "<p>" );
		body.append( "- Device: " );
		body.append( Build.MANUFACTURER );
		body.append( " " );
		body.append( Build.MODEL );
		body.append( " (" );
		body.append( Build.BRAND );
		body.append( ")<br/>" );
		body.append( "- Android: " );
		body.append( Build.VERSION.RELEASE );
		body.append( "<br/>" );
		body.append( "- App: " );
		body.append( ( (DalnerelApplication)this.getApplication() ).formatVersion() );
		body.append( " (" );
		body.append( Locale.getDefault() );
		body.append( ")" );
		body.append( "</p>" );

		Intent mail = new Intent( android.content.Intent.ACTION_SEND );
		mail.setType( "text/html" );
		mail.putExtra( android.content.Intent.EXTRA_EMAIL,
				new String[] { "info@support.example" } );
		mail.putExtra( android.content.Intent.EXTRA_TEXT,
				Html.fromHtml( body.toString() ) );

		// A null title leaves the chooser with its default title. Finishing right away means
		// leaving the mail app does not return to this activity.
		startActivity( Intent.createChooser( mail, null ) );
		finish();
	}

	/**
	 * Ads Feedback
	 */
	private void doAdsFeedback()
	{
		Intent mail = new Intent( android.content.Intent.ACTION_SEND );
		mail.setType( "text/html" );
		mail.putExtra( android.content.Intent.EXTRA_EMAIL,
				new String[] { "info@support.example" } );
		// The subject is the string resource formatted with the app name; no body is set.
		mail.putExtra( android.content.Intent.EXTRA_SUBJECT, String.format(
				getString( R.string.settings_feedback_ads_subject ),
				Util.getApplicationName( this ) ) );
		startActivity( Intent.createChooser( mail, null ) );
		finish();
	}

}
