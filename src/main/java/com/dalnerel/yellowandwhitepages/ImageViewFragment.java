/*
 * Shows one picture block of a page as a swipeable gallery and toggles a progress indicator while
 * photos load. onCreateView parses the page XML from the arguments, picks the block at EXTRA_INDEX
 * and selects the photo at EXTRA_SELECTEDPHOTO. Load-progress broadcasts reach the receiver only
 * between onResume and onPause, and are handed on to the handler so that the views are changed
 * from the handler's thread.
 */
package com.dalnerel.yellowandwhitepages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ProgressBar;

import com.dalnerel.yellowandwhitepages.adapter.CustomImageAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.pojo.ViewPage;
import com.dalnerel.yellowandwhitepages.ui.BaseActivity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ImageViewFragment extends Fragment {
	public static final String EXTRA_VIEWPAGECONTENT = "com.dalnerel.extra.viewpagecontent";
	public static final String EXTRA_INDEX = "com.dalnerel.extra.index";
	public static final String EXTRA_SELECTEDPHOTO = "com.dalnerel.extra.selectedphoto";
	public static final String EXTRA_IMAGETHUMBNAIL = "com.dalnerel.extra.thumbnail";
	public static final String EXTRA_IMAGE = "com.dalnerel.extra.image";

	public ProgressBar progressBar = null;

	protected BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.dalnerel.action.loadphoto")) {
				Message msg = handler.obtainMessage();
				// The item count becomes arg1; a missing extra gives 0, which makes the handler
				// hide the indicator.
				msg.arg1 = intent.getIntExtra("com.dalnerel.extra.itemcount", 0);
				handler.sendMessage(msg);
			}
		}
	};

	protected Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				 // Zero hides the progress bar and turns off the refresh action state; any other
				 // count shows both.
				 if (msg.arg1 == 0) {
					((BaseActivity) getActivity()).getActivityHelper()
							.setRefreshActionButtonCompatState(false);
					progressBar.setVisibility(ProgressBar.INVISIBLE);
				} else {
					((BaseActivity) getActivity()).getActivityHelper()
							.setRefreshActionButtonCompatState(true);
					progressBar.setVisibility(ProgressBar.VISIBLE);
				}
			 } catch (NullPointerException e) {
			 }
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Paired with the unregister in onPause, so broadcasts reach the views only while the
		// fragment is resumed.
		getActivity().registerReceiver(receiver,
				new IntentFilter("com.dalnerel.action.loadphoto"));
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().unregisterReceiver(receiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.activitygallery, null);

		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
		int index = intent.getIntExtra(EXTRA_INDEX, -1);

		String xmlString = intent.getStringExtra(EXTRA_VIEWPAGECONTENT);
		final int position = intent.getIntExtra(EXTRA_SELECTEDPHOTO, -1);

		ViewPage viewPage = new ViewPage(null, null, null);
		try {
			// On failure the stack trace is printed and the code carries on with whatever the
			// ViewPage holds.
			viewPage.getMessageFromXMLString(xmlString);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (XmlPullParserException xppe) {
			xppe.printStackTrace();
		}

		Gallery g = (Gallery) rootView.findViewById(R.id.gallery);
		// The adapter gets the image list of the picture block at the requested index.
		g.setAdapter(new CustomImageAdapter(this.getActivity(),
				viewPage.pictureViewerBlocks.get(index).images));
		g.setSpacing(0);
		g.setSelection(position);
		// Stored so the handler can reach it; before this assignment, the handler's null access is
		// caught and ignored.
		progressBar = (ProgressBar) rootView
				.findViewById(R.id.title_progress_1);
		return rootView;
	}
}
