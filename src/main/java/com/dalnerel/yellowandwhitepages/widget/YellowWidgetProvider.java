/*
 * Home-screen widget that shows up to four categories for the current locale, each opening the map
 * activity, plus a label and icon that open a search activity chosen by package name. Locale or
 * category change broadcasts and the widget's update callback all start UpdateService, which hands
 * each request to a single worker thread. There buildUpdate queries categories ordered by user
 * position or, if none qualify, by server position. It fills four fixed slots, downloads each icon
 * through a file cache on external storage, and hides unused slots; the result is pushed to every
 * instance of the widget.
 */
package com.dalnerel.yellowandwhitepages.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.dalnerel.yellowandwhitepages.AroundMeMapActivity;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.parser.DalnerelParser;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.util.ImageDownloader;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

public class YellowWidgetProvider extends AppWidgetProvider
{
	protected static final String TAG = "YellowWidgetProvider";
	
	/**
	 * Custom broadcast actions; onReceive answers either by starting an update instead of passing
	 * it to the base class.
	 */
	public static final String LOCALE_CHANGED = "com.dalnerel.yellowandwhitepages.LOCALE_CHANGED";
	public static final String CATEGORIES_CHANGED = "com.dalnerel.yellowandwhitepages.CATEGORIES_CHANGED";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Any other action, including the standard widget update broadcast, goes to
		// AppWidgetProvider, which dispatches it to onUpdate.
		if (action.equals(LOCALE_CHANGED) || action.equals(CATEGORIES_CHANGED))
		{
            context.startService(new Intent(context, UpdateService.class));
		}
		else
		{
			super.onReceive(context, intent);
		}
	}
	
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        // appWidgetIds is not used: the service builds one view set and applies it to all
        // instances by component name.
        context.startService(new Intent(context, UpdateService.class));
    }

    public static class UpdateService extends Service
    {
        @Override
        public IBinder onBind(Intent intent)
        {
        	// Start-only service; binding is not supported.
        	return null;
        }

        /** Updates are built one at a time, in the order asked, so the newest is shown last. */
        private static final Executor sWorker = Executors.newSingleThreadExecutor();

        @Override
        public void onStart(Intent intent, final int startId)
        {
        	// buildUpdate downloads the icons, which the main thread may not do. The service stops
        	// once the last update asked for is shown.
        	sWorker.execute(new Runnable() {
        		@Override
        		public void run() {
        			update();
        			// stopSelf(int) does nothing if a later start has been delivered since this
        			// one, so only the run for the newest request actually stops the service.
        			stopSelf(startId);
        		}
        	});
        }

        private void update()
        {
        	// Runs on the worker thread and blocks on the category query and every icon download
        	// before the views are applied.
        	RemoteViews updateViews = buildUpdate(UpdateService.this);
        	ComponentName thisWidget = new ComponentName(UpdateService.this, YellowWidgetProvider.class);
        	AppWidgetManager manager = AppWidgetManager.getInstance(UpdateService.this);
        	// Addressing the provider component rather than single ids gives all placed copies of
        	// the widget the same views.
        	manager.updateAppWidget(thisWidget, updateViews);
        }

        // Build the widget views with the first four categories.
        // Will block while category icons are downloaded.
        public RemoteViews buildUpdate(Context context)
        {
        	RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.yellow_widget);
        	//setup texts section
        	views.setTextViewText(R.id.widgetLabel, context.getResources().getString(R.string.homebutton_to_categories));
        	//launch YellowSearchActivity from anywhere
			Class<?> search= com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity.class;
        	// The Belgian activity is the default, so any package name other than the Irish or
        	// Portuguese one opens it; e.g. the Portuguese package name selects the pt activity.
        	if ("com.dalnerel.yellowandwhitepages.belgium".equals(context.getPackageName()))
        	{
    			search= com.dalnerel.yellowandwhitepages.ui.phone.be.YellowSearchActivity.class;
        	}
        	else
        	if ("com.dalnerel.yellowandwhitepages.ireland".equals(context.getPackageName()))
        	{
        		search= com.dalnerel.yellowandwhitepages.ui.phone.ie.YellowSearchActivity.class;
        	}
        	else
        	if ("com.dalnerel.yellowandwhitepages.portugal".equals(context.getPackageName()))
        	{
        		search= com.dalnerel.yellowandwhitepages.ui.phone.pt.YellowSearchActivity.class;
        	}
			final Intent  intent = new Intent(context, search);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent is
			// reused and its extras replaced; the label and icon share this one.
			PendingIntent pi= PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.widgetIcon, pi);
			views.setOnClickPendingIntent(R.id.widgetLabel, pi);

			ContentResolver cr = context.getContentResolver();

			// find and sort categories: first sort by position. if locale is changed and position is not set we still want to display
			// something
			Cursor cursor = cr.query(DalnerelContract.Categories.CONTENT_URI, null, "locale=? AND position>= 0",
					new String[] { Util.getLocale(context) }, "position ASC");

			// Parallel view-id arrays: index i of each names the label, icon, deal hanger and deal
			// count of slot i, so all four must keep the same length and order.
			int lcaptions[] = {R.id.categoryLabel1, R.id.categoryLabel2, R.id.categoryLabel3, R.id.categoryLabel4};
			int limages[] = {R.id.categoryIcon1, R.id.categoryIcon2, R.id.categoryIcon3, R.id.categoryIcon4};
			int ldeals[] = {R.id.dealHanger1, R.id.dealHanger2, R.id.dealHanger3, R.id.dealHanger4};
			int lnumdeals[] = {R.id.numDeals1, R.id.numDeals2, R.id.numDeals3, R.id.numDeals4};
			int count;
			
			try
			{
				// The first cursor is closed before being replaced so it is not leaked; the
				// finally block then closes whichever cursor is current.
				if (!cursor.moveToFirst())
				{
					cursor.close();
					// find and sort categories by server position. if no position set at all, we still want to display something
					cursor = cr.query(DalnerelContract.Categories.CONTENT_URI, null, "locale=? AND serverposition>= 0",
							new String[] { Util.getLocale(context) }, "serverposition ASC");
				}
				
				// Read once for all slots; with deals disabled every hanger and count is hidden
				// whatever num_deals holds.
				final boolean showDeals = Util.isDealsEnabled(context);

				// Restrict the number of categories we show to 4
				for (count = 0; count < 4 && cursor.moveToPosition(count); count++)
				{
					String categoryText = cursor.getString(cursor.getColumnIndex("search_term"));
					String categoryImageId = cursor.getString(cursor.getColumnIndex("icon"));
					String categoryImageFullPath = "http://mobileproxy.directory.example/category/icon/" + categoryImageId;
					long numDeals = cursor.getLong(cursor.getColumnIndex("num_deals"));
					final Intent categoryIntent = new Intent(context, AroundMeMapActivity.class);
					categoryIntent.putExtra("category", categoryText);
					categoryIntent.putExtra("category_id", cursor.getString(cursor.getColumnIndex("category_id")));
					categoryIntent.putExtra("category_server_id", cursor.getString(cursor.getColumnIndex("server_category_id")));
					categoryIntent.putExtra("fromWidget", true);
					// unique data per category keeps the pending intents apart
					Uri data= Uri.withAppendedPath(Uri.parse("widget://category/"), String.valueOf(count));
					categoryIntent.setData(data);
					categoryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					// open the map activity for this category
					final PendingIntent mapsPendingIntent =
						PendingIntent.getActivity (context, 0, categoryIntent, PendingIntent.FLAG_UPDATE_CURRENT);
					views.setOnClickPendingIntent(lcaptions[count], mapsPendingIntent);
					views.setOnClickPendingIntent(limages[count], mapsPendingIntent);
					// set text-label of categorybutton
					views.setTextViewText(lcaptions[count], cursor.getString(cursor.getColumnIndex("caption")));
					// set visibility of hanger icon depending on whether there are any deals in this category or not
					views.setViewVisibility(ldeals[count], (showDeals == false || numDeals <=0 ? View.GONE : View.VISIBLE));
			        views.setViewVisibility(lnumdeals[count], (showDeals == false || numDeals <=0 ? View.GONE : View.VISIBLE));
					views.setTextViewText(lnumdeals[count], String.valueOf(numDeals));

					// download bitmap from internet with cache
					Bitmap bitmap = downloadBitmap(context, categoryImageFullPath);
					// If the download fails, no bitmap is set and the icon keeps what the layout
					// supplies; the slot is still made visible.
					if (bitmap != null)
						views.setImageViewBitmap(limages[count], bitmap);
					views.setViewVisibility(lcaptions[count], View.VISIBLE);
					views.setViewVisibility(limages[count], View.VISIBLE);
				}

				// hide unneeded categories
				for(; count < 4; count++)
				{
					// Starts where the fill loop stopped; with no categories at all, every slot is
					// hidden and only the widget label and icon remain.
					views.setViewVisibility(lcaptions[count], View.GONE);
					views.setViewVisibility(limages[count], View.GONE);
					views.setViewVisibility(ldeals[count], View.GONE);
					views.setViewVisibility(lnumdeals[count], View.GONE);
				}
			}
			finally
			{
				cursor.close();
			}
            return views;
        }

    	/**
    	 * Returns a cached decode if there is one; otherwise fetches url, writes the raw bytes to
    	 * the cache file when external storage is mounted, and decodes them. Returns null on a
    	 * non-200 status, a missing entity, any caught exception, or bytes BitmapFactory cannot
    	 * decode.
    	 */
    	protected Bitmap downloadBitmap(Context context, String url)
    	{
    		// do we have this bitmap in cache
    		Bitmap bitmap = getBitmapFromCache(context, url);
    		if (bitmap != null)
    		{
    			return bitmap;
    		}

    		// cache filename
    		File cacheFile = null;
    		try {
    			// The cache key is the hex SHA-1 of the URL, so one URL always maps to one file
    			// name; getBitmapFromCache builds the identical path, and the two must stay in
    			// step or cached icons are never found.
    			MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
    			mDigest.update(url.getBytes());
        		String cacheKey= ImageDownloader.bytesToHexString(mDigest.digest());
    			
        		// Without mounted external storage cacheFile stays null and the icon is downloaded
        		// without caching.
        		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
        		{
        			cacheFile = new File(android.os.Environment.getExternalStorageDirectory() +
        					File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName() + File.separator + "cache" +
        					File.separator + "bitmap_" + cacheKey + ".tmp");
        		}
        	}
        	catch (NoSuchAlgorithmException e)
        	{
        		// just in case this should never happen
        	}

    		// The client comes from DalnerelParser; the finally block closes it only when it is an
    		// AndroidHttpClient.
    		HttpClient client = DalnerelParser.getHttpClient(context);
    		HttpGet getRequest = new HttpGet(url);

    		try {
    			HttpResponse response = client.execute(getRequest);
    			final int statusCode = response.getStatusLine().getStatusCode();
    			if (statusCode != HttpStatus.SC_OK)
    			{
    				Log.w("ImageDownloader", "Error " + statusCode + " while retrieving bitmap from " + url);
    				return null;
    			}

    			final HttpEntity entity = response.getEntity();
    			if (entity != null)
    			{
    				// The whole body is read into memory once so the same bytes can be both cached
    				// and decoded.
    				byte[] respBytes= EntityUtils.toByteArray(entity);
    				// write to file cache
    				if (cacheFile != null)
    				{
             			try {
        					// mkdirs creates the cache directory tree on first use; a failed write
        					// is only logged, and the downloaded bytes are still decoded and
        					// returned.
        					cacheFile.getParentFile().mkdirs();
        					cacheFile.createNewFile();
        					FileOutputStream fos = new FileOutputStream(cacheFile);
        					try {
        						fos.write(respBytes);
        					} finally {
        						fos.close();
        					}
        				} catch (FileNotFoundException e) {
        					Log.w(TAG, "Error writing to bitmap cache: " + cacheFile.toString(), e);
        				} catch (IOException e) {
        					Log.w(TAG, "Error writing to bitmap cache: " + cacheFile.toString(), e);
        				}
    				}
    				bitmap= BitmapFactory.decodeByteArray(respBytes, 0, respBytes.length);
    			}
    		} catch (IOException e) {
    			// Aborting releases the connection of a request that failed partway; each handler
    			// then falls through to return the still-null bitmap.
    			getRequest.abort();
    			Log.w(TAG, "I/O error while retrieving bitmap from " + url, e);
    		} catch (IllegalStateException e) {
    			getRequest.abort();
    			Log.w(TAG, "Incorrect URL: " + url);
    		} catch (Exception e) {
    			getRequest.abort();
    			Log.w(TAG, "Error while retrieving bitmap from " + url, e);
    		} finally {
    			if ((client instanceof AndroidHttpClient))
    			{
    				((AndroidHttpClient) client).close();
    			}
    		}
    		return bitmap;
    	}
    	
    	/**
    	 * Scans launcher activities for the first whose class name starts with the app's package
    	 * prefix and ends with YellowSearchActivity, returning null if none matches.
    	 */
    	protected String getMainActivity(Context context)
    	{
    		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
    		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    		List<ResolveInfo> packageList = context.getPackageManager().queryIntentActivities(mainIntent, 0);
    		for (ResolveInfo packageInfo: packageList)
    		{
    			String className= packageInfo.activityInfo.name;
    			if (className != null && className.startsWith("com.dalnerel.yellowandwhitepages") && className.endsWith("YellowSearchActivity"))
    				return className;
    		}
    		
    		return null;
    	}
    	
    	/**
    	 * Builds the same path as downloadBitmap and decodes the file if it exists; returns null
    	 * for a null url, unmounted storage, a missing file, or a file BitmapFactory cannot
    	 * decode.
    	 */
    	private Bitmap getBitmapFromCache(Context context, String url)
    	{
			if(url != null)
			{
	    		// cache filename
	    		File cacheFile = null;
	    		try {
	    			MessageDigest mDigest = MessageDigest.getInstance("SHA-1");
	    			mDigest.update(url.getBytes());
	        		String cacheKey= ImageDownloader.bytesToHexString(mDigest.digest());
	    			
	        		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState()))
	        		{
	        			cacheFile = new File(android.os.Environment.getExternalStorageDirectory() +
	        					File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName() + File.separator + "cache" +
	        					File.separator + "bitmap_" + cacheKey + ".tmp");
	        		}
	        	}
	        	catch (NoSuchAlgorithmException e)
	        	{
	        		// just in case this should never happen
	        	}

				 if (cacheFile != null && cacheFile.exists())
				 {
					 // in cache
					 return BitmapFactory.decodeFile(cacheFile.toString());
				 }
			}
    		return null;

    	}

    }
}
