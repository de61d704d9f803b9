/*
 * Supplies one full-size ImageView per image to a Gallery, starting a background download the
 * first time each position is shown and caching the bitmap by position. getView reads the cache
 * and the requested flags, LoadImageTask fills the cache, and loadingChanged keeps the running
 * count of fetches. getView, onPreExecute and onPostExecute all run on the main thread, and
 * doInBackground touches none of the shared arrays or the counter. The arrays are sized once from
 * the list given to the constructor, so positions must stay within that size.
 */
package com.dalnerel.yellowandwhitepages.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dalnerel.yellowandwhitepages.pojo.Image;
import com.dalnerel.yellowandwhitepages.util.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

/**
 * Gallery of full-size images (imageUrl), each filling the gallery. Every image is fetched once
 * when first shown; after each start and end of a fetch the number still loading is broadcast as
 * "com.dalnerel.action.loadphoto", so the viewer shows its progress bar until it reaches 0.
 */
public class CustomImageAdapter extends BaseAdapter {

    /**
     * Filled by copying in the constructor, so later changes to the caller's list are not seen
     * here.
     */
    protected List<Image> images = new ArrayList<Image>();
    private final Context mContext;
    /**
     * Indexed by position; null until the fetch ends, and still null when it fails, which shows an
     * empty view.
     */
    private final Bitmap[] bitmaps;
    /**
     * Set before the task starts, so a position is fetched once even if getView is called again
     * while its fetch runs, and a failed fetch is not retried.
     */
    private final boolean[] requested;
    private int loading = 0;

    public CustomImageAdapter(Context c, List<Image> withImages) {
        mContext = c;
        images.addAll(withImages);
        bitmaps = new Bitmap[images.size()];
        requested = new boolean[images.size()];
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        if (convertView == null) {
            imageView = new ImageView(mContext);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setLayoutParams(new Gallery.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            imageView = (ImageView) convertView;
        }
        // A recycled view gets this position's bitmap or null, which clears the image it showed
        // before.
        imageView.setImageBitmap(bitmaps[position]);
        if (!requested[position]) {
            requested[position] = true;
            new LoadImageTask(position).execute(images.get(position).getCv().getAsString("imageUrl"));
        }
        return imageView;
    }

    private void loadingChanged(int delta) {
        // Each fetch adds 1 in onPreExecute and subtracts 1 in onPostExecute; e.g. three fetches
        // started and one finished broadcasts 1.
        loading += delta;
        Intent i = new Intent("com.dalnerel.action.loadphoto");
        i.putExtra("com.dalnerel.extra.itemcount", loading);
        mContext.sendBroadcast(i);
    }

    /** Fetches one image; a failed fetch leaves its place empty. */
    private class LoadImageTask extends AsyncTask<String, Void, Bitmap> {

        private final int position;

        LoadImageTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            loadingChanged(1);
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            return ImageDownloader.downloadBitmap(mContext, urls[0]);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            bitmaps[position] = bitmap;
            loadingChanged(-1);
            // Makes the Gallery call getView again, which now finds the bitmap in the cache.
            notifyDataSetChanged();
        }
    }
}
