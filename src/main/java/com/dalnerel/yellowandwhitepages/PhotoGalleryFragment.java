/*
 * Shows a grid of images for one picture block of a page, and opens a full image view when one is
 * tapped. onCreateView turns the fragment arguments back into an intent and reads the block index
 * and the page XML. It parses that XML into a ViewPage and binds the selected block's images to
 * the grid. The click listener forwards the tapped image's URLs, the same index and the same XML
 * to ImageViewActivity, so that screen can rebuild the same block.
 */
package com.dalnerel.yellowandwhitepages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalnerel.yellowandwhitepages.adapter.ImageAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.pojo.Image;
import com.dalnerel.yellowandwhitepages.pojo.ViewPage;
import com.dalnerel.yellowandwhitepages.ui.BaseActivity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class PhotoGalleryFragment extends Fragment {

	/**
	 * Holds -1 until onCreateView reads EXTRA_INDEX; it picks which entry of
	 * viewPage.pictureViewerBlocks is shown.
	 */
	protected int index = -1;
	protected ViewPage viewPage = null;

	public static final String EXTRA_INDEX = "com.dalnerel.extra.index";
	public static final String EXTRA_VIEWPAGECONTENT = "com.dalnerel.extra.viewpagecontent";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup ret = (ViewGroup) inflater.inflate(R.layout.activityphotogallery, null);

		Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());

		index = intent.getIntExtra(EXTRA_INDEX, -1);
		String xml = intent.getStringExtra(EXTRA_VIEWPAGECONTENT);
		viewPage = new ViewPage(null, null, null);
		// Parse errors are only printed, and rendering carries on with whatever the ViewPage
		// already holds.
		try {
			viewPage.getMessageFromXMLString(xml);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (XmlPullParserException xppe) {
			xppe.printStackTrace();
		}

		// A final copy, so the anonymous click listener can capture the raw XML and pass it on.
		final String xml2 = xml;
		GridView gridview = (GridView) ret.findViewById(R.id.gridview);
		gridview.setAdapter(new ImageAdapter(getActivity(), viewPage.pictureViewerBlocks.get(index).images));

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Reads from the same list that backs the adapter, so the grid position matches
				// the image index.
				Image img = viewPage.pictureViewerBlocks.get(index).images.get(position);

				String imgUrl = img.getCv().getAsString("imageUrl");
				String thumbUrl = img.getCv().getAsString("thumbnailUrl");

				Intent imageView = new Intent(getActivity(), ImageViewActivity.class);
				imageView.putExtra("com.dalnerel.extra.image", imgUrl);
				imageView.putExtra("com.dalnerel.extra.thumbnail", thumbUrl);
				// The index, the XML and the tapped position are forwarded together, so the image
				// screen gets the whole block as well as the selected photo.
				imageView.putExtra(EXTRA_INDEX, index);
				imageView.putExtra(EXTRA_VIEWPAGECONTENT, xml2);
				imageView.putExtra("com.dalnerel.extra.selectedphoto", position);
				startActivity(imageView);
			}
		});

		return ret;
	}

}
