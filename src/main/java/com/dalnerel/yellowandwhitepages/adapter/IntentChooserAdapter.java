/*
 * Lists the activities that accept a plain-text ACTION_SEND intent. The constructor queries the
 * package manager once and builds applicationInfo in the same order as resolveInfo, so position n
 * names the same target in both lists. getView shows each target's application label and icon, and
 * getResolveInfo gives the caller the matching resolved activity. Neither list is refreshed after
 * construction.
 */
package com.dalnerel.yellowandwhitepages.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.Log;

import java.util.ArrayList;
import java.util.List;

public class IntentChooserAdapter extends BaseAdapter {

	protected List<ApplicationInfo> applicationInfo = new ArrayList<ApplicationInfo>();
	/**
	 * Kept exactly as queryIntentActivities returned it; its indexes line up with applicationInfo.
	 */
	protected List<ResolveInfo> resolveInfo = null;

	private final Context mContext;

	private final LayoutInflater inflater;
	
	public IntentChooserAdapter(Context ctx) {
		mContext = ctx;
		inflater = LayoutInflater.from(ctx);
		
		Intent sendIntent = new Intent(Intent.ACTION_SEND, null);
    	sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	sendIntent.setType("text/plain");
    	
    	PackageManager pm = ctx.getPackageManager();
    	resolveInfo = pm.queryIntentActivities(sendIntent, 0);
    	
    	/* Construct the ApplicationInfo objects */
    	for(ResolveInfo currentResolveInfo: resolveInfo) {
    		Log.v(getClass().getName(), 
    				currentResolveInfo.activityInfo.name + 
    				"/" + 
    				currentResolveInfo.activityInfo.packageName);
    		// A package that cannot be found is logged and takes the resolved activity's
    		// ApplicationInfo instead.
    		try {
    			// GET_META_DATA also fills the application's meta-data bundle.
    			ApplicationInfo info = pm.getApplicationInfo(currentResolveInfo.activityInfo.packageName, PackageManager.GET_META_DATA);
    			applicationInfo.add(info);
    		} catch (PackageManager.NameNotFoundException e) {
    			e.printStackTrace();
    			// The resolved activity's own copy keeps the rows in step with resolveInfo.
    			applicationInfo.add(currentResolveInfo.activityInfo.applicationInfo);
    		}
    	}
	}
	
	@Override
	public int getCount() {
		return applicationInfo.size();
	}

	@Override
	public ApplicationInfo getItem(int position) {
		return applicationInfo.get(position);
	}
	
	public ResolveInfo getResolveInfo(int position) {
		return resolveInfo.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View retView = convertView;
		// A view is inflated only when no recycled one is passed in. The label and icon are set
		// again either way.
		if(convertView == null) {
			retView = inflater.inflate(R.layout.listitemintentchooser, null);
		}
		
		TextView tv = (TextView) retView.findViewById(android.R.id.text1);
		ImageView iv = (ImageView) retView.findViewById(R.id.imageViewIcon);
		
		ApplicationInfo info = getItem(position);
		// The label comes from the stored ApplicationInfo, while the icon is looked up by the
		// resolved activity's package name. For a given position, both come from the same package.
		tv.setText(mContext.getPackageManager().getApplicationLabel(info));
		
		try {
			Drawable d = mContext.getPackageManager().getApplicationIcon(resolveInfo.get(position).activityInfo.packageName);
			iv.setImageDrawable(d);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		

		return retView;
	}

}
