/*
 * Shows a fixed list of images as square thumbnails in an AbsListView. Each thumbnail is loaded
 * from the thumbnailUrl value in that image's content values.
 */
package com.dalnerel.yellowandwhitepages.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.pojo.Image;
import com.dalnerel.yellowandwhitepages.util.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class ImageAdapter extends BaseAdapter {

    /**
     * The constructor copies the given elements into this list, so later additions to or removals
     * from the caller's list do not change the count.
     */
    protected List<Image> images = new ArrayList<Image>();
    private final Context mContext;

    public ImageAdapter(Context c, List<Image> withImages) {
        mContext = c;
        images.addAll(withImages);
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // if it's not recycled, initialize some attributes
        if (convertView == null) {
            // The side length is 75 times the singledip dimension in pixels, rounded. For example,
            // a singledip of 1.5 px gives 112.5, which rounds to 113 px.
            float dip  = mContext.getResources().getDimension(R.dimen.singledip);
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setLayoutParams(new AbsListView.LayoutParams(	Math.round(dip*75), Math.round(dip*75)));
        } else {
            // just use the original view
            imageView = (ImageView) convertView;
        }
        // A recycled view keeps its size and scale type; only the image is fetched again for the
        // new position.
        final ImageDownloader imageDownloader = new ImageDownloader(mContext);
        imageDownloader.download(images.get(position).getCv().getAsString("thumbnailUrl"), imageView);
        return imageView;
    }
}
