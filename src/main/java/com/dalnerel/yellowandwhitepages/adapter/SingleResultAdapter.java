/*
 * Binds search results that mix listings and ads into two kinds of list item view. The kind is
 * chosen by the row's type column, where "ad" in any letter case means an ad. The constructor
 * loads favourite listing ids from a content provider into a set and registers MyContentObserver,
 * which reloads the set and refreshes the list whenever that content changes. While binding, each
 * ad row records its cursor position so listing rows can work out their rank among listings alone;
 * swapCursor clears those positions.
 */
package com.dalnerel.yellowandwhitepages.adapter;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.Constants;
import com.dalnerel.yellowandwhitepages.Global;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.ImageDownloader;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class SingleResultAdapter extends CursorAdapter {

    /**
     * Holds the listing ids that are favourites. bindView reads it, and the observer rebuilds it
     * from scratch on each change.
     */
    private final Set<String> favorites = new HashSet<String>();

    private int searchType = 0;

    /**
     * Read once in the constructor. A later change in location availability is not seen by this
     * adapter.
     */
    private boolean isPositionEnabled = false;

    protected Context context = null;

    /**
     * Holds the cursor positions of ad rows that have been bound at least once, kept sorted. Ads
     * that have never been bound are not counted when ranking listings.
     */
    private final SortedSet<Integer> adPositionCache = new TreeSet<Integer>();
    protected ContentObserver observer = new MyContentObserver();

    private final ImageDownloader imageDownloader;

    public SingleResultAdapter(Context context, Cursor cursor, Integer searchType) {
        super(context, cursor);

        this.context = context;

        this.searchType = searchType;

        Cursor c = context.getContentResolver().query(
                Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitemfavorite"), null, null, null, null);
        // A null or empty cursor leaves favourites empty. A non-null cursor is still closed
        // further down.
        if (c != null && c.getCount() >0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                favorites.add(c.getString(c.getColumnIndex("listingId")));
                c.moveToNext();
            }
        }

        // Passing true also reports changes to URIs beneath this one.
        context.getContentResolver().registerContentObserver(
                Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitemfavorite"), true,
                observer);

        if (c != null) {
            c.close();
        }

        isPositionEnabled = Global.isLocationAvailable(context, null);
        imageDownloader = new ImageDownloader(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        final String type = cursor.getString(cursor.getColumnIndex("type"));

        if ("ad".equalsIgnoreCase(type)) {
            final String imageUrl = cursor.getString(cursor.getColumnIndex("image"));
            Log.v(getClass().getName(), "Binding ad " + imageUrl);

            final ImageView adImage = (ImageView)view.findViewById(R.id.listitem_ad);
            imageDownloader.download(imageUrl, adImage);

            // This runs on every bind of the row; the set ignores repeat positions.
            adPositionCache.add(cursor.getPosition());

        } else {

            final TextView textViewName = (TextView)view.findViewById(R.id.textViewName);
            final TextView textViewNameMySite = (TextView)view.findViewById(R.id.textViewNameMySite);
            final TextView textViewNumber = (TextView)view.findViewById(R.id.textViewNumber);
            final TextView textViewAddress = (TextView)view.findViewById(R.id.textViewAddress);
            final TextView textViewFolder = (TextView)view.findViewById(R.id.textViewFolder);
            final TextView textViewDistance = (TextView)view.findViewById(R.id.textViewDistance);
            final TextView textViewComTxt = (TextView)view.findViewById(R.id.textViewComTxt);
            final ImageView imageViewMoreInfo = (ImageView)view.findViewById(R.id.imageViewMoreInfo);
            final ImageView imageViewFavorite = (ImageView)view.findViewById(R.id.imageViewFavorite);

            textViewName.setText(cursor.getString(cursor.getColumnIndex("businessName")));
            textViewNameMySite.setText(cursor.getString(cursor.getColumnIndex("businessName")));

            // An empty value gives a null array. Otherwise the numbers are split on ';' and only
            // the first is shown, so "a;b" shows a.
            String phoneNumbers = Util.getStringFromCursor(cursor, "phoneNumbers");
            String[] phoneNumbersArr;
            if (phoneNumbers.equals("")) {
                phoneNumbersArr = null;
            } else {
                phoneNumbersArr = phoneNumbers.split(";");
            }

            String mobileNumbers = Util.getStringFromCursor(cursor, "mobileNumbers");
            String[] mobileNumbersArr;
            if (mobileNumbers.equals("")) {
                mobileNumbersArr = null;
            } else {
                mobileNumbersArr = mobileNumbers.split(";");
            }
            String listingId = Util.getStringFromCursor(cursor, "listingId");
            String listingPaidType = Util.getStringFromCursor(cursor, "listingType");

            if (phoneNumbers != null && phoneNumbers.trim().length() != 0) {
                textViewNumber.setText(phoneNumbersArr[0]);
            }

            // Mobile numbers are used only when there is no landline number. When neither exists,
            // the number view is hidden.
            if (phoneNumbersArr == null && mobileNumbersArr != null) {
                textViewNumber.setText(mobileNumbersArr[0]);
            }
            textViewNumber.setVisibility(phoneNumbersArr == null && mobileNumbersArr == null ? View.GONE : View.VISIBLE);
            // The number view is tagged with the listing id, and its parent with the listing's
            // 1-based rank as a string.
            textViewNumber.setTag(listingId);

            // Example: with ads bound at positions 0 and 3, the row at position 5 has two ads
            // before it, giving realPos 5 - 2 + 1 = 4.
            int numAdsBeforeMe = 0;
            final Iterator<Integer> it = adPositionCache.iterator();
            while(it.hasNext())  {
                Integer adPos = it.next();
                if (adPos < cursor.getPosition()) {
                    numAdsBeforeMe++;
                }
            }

            final int realPos = cursor.getPosition() - numAdsBeforeMe + 1;
            ((View) textViewNumber.getParent()).setTag(String.valueOf(realPos));

            String streetAddress = cursor.getString(cursor.getColumnIndex("streetAddress"));
            if (streetAddress == null) {
                streetAddress = "";
            }

            String zipCode = cursor.getString(cursor.getColumnIndex("zipCode"));
            if (zipCode == null) {
                zipCode = "";
            }

            String city = cursor.getString(cursor.getColumnIndex("city"));
            if (city == null) {
                city = "";
            }

            // For country IE only the street is shown. Other countries add a second line holding
            // the zip code, a space and the city.
            String finalAddress = streetAddress;
            if (!Util.getApplicationCountry(context).equals("IE")) {
                finalAddress = streetAddress + "\n" + zipCode + " " + city;
            }

            String comText = cursor.getString(cursor.getColumnIndex("comtxt"));
            if (comText != null && comText.length() > 0) {
                textViewComTxt.setVisibility(View.VISIBLE);
                textViewComTxt.setText(comText);
            } else {
                textViewComTxt.setVisibility(View.GONE);
            }

            // Outside IE the string always holds at least a newline and a space. So the view is
            // hidden only for an IE listing with no street.
            if (finalAddress != null && finalAddress.length() > 0) {
                textViewAddress.setVisibility(View.VISIBLE);
                textViewAddress.setText(finalAddress);
            } else {
                textViewAddress.setVisibility(View.GONE);
            }

            String locations = Util.getStringFromCursor(cursor, "numCompositeLocations");

            // The extra-location line is hidden when the count is null, blank or exactly "0".
            if (locations!= null && locations.trim().length() !=0 && !locations.equals("0")) {
                textViewFolder.setVisibility(View.VISIBLE);
                textViewFolder.setText(String.format(
                        context.getString(R.string.plusxaddressesadapter), locations));
            } else {
                textViewFolder.setVisibility(View.GONE);
            }

            String mySite = Util.getStringFromCursor(cursor, "mySite");
            // Three cases, checked in order. A mySite of "true" in a yellow search swaps in the
            // alternate name view with the info icon. Otherwise, a listing id containing PAID or a
            // listingType of PAID (any letter case) shows the grey info icon. Otherwise no icon is
            // shown. The hidden name view is INVISIBLE rather than GONE, so it keeps its layout
            // space.
            if (mySite != null && mySite.length() > 0 && mySite.equals("true") && searchType == Constants.SEARCHTYPE_YELLOW) {

                imageViewMoreInfo.setVisibility(View.VISIBLE);
                imageViewMoreInfo.setImageResource(R.drawable.info_icon);

                textViewName.invalidate();
                textViewName.setVisibility(View.INVISIBLE);
                textViewNameMySite.setVisibility(View.VISIBLE);

            } else if ((listingId != null
                        && listingId.contains("PAID")) ||
                        (listingPaidType != null &&
                                listingPaidType.equalsIgnoreCase("PAID"))) {

                imageViewMoreInfo.setVisibility(View.VISIBLE);
                imageViewMoreInfo.setImageResource(R.drawable.info_icon_grey);

                textViewName.setVisibility(View.VISIBLE);
                textViewNameMySite.setVisibility(View.INVISIBLE);

            } else {

                imageViewMoreInfo.setVisibility(View.GONE);
                textViewName.setVisibility(View.VISIBLE);
                textViewNameMySite.setVisibility(View.INVISIBLE);
            }

            imageViewFavorite.setVisibility(favorites.contains(listingId) ? View.VISIBLE : View.GONE);

            String distance = Util.getStringFromCursor(cursor, "distance");

            // Distance is hidden when it is missing or exactly "0", when location was unavailable
            // at construction, or when the row's coordinates fail the validity check.
            if (distance == null || distance.equals("0")
                    || !isPositionEnabled
                    || !Util.areValidGeoCoords(
                            Util.getStringFromCursor(cursor, "latitude"),
                            Util.getStringFromCursor(cursor, "longitude"))) {

                textViewDistance.setVisibility(View.GONE);
            } else {
                textViewDistance.setVisibility(View.VISIBLE);


                String itemDistance = Util.getStringFromCursor(cursor, "distance");

                // The value is split at the decimal point. A whole part of "0" is shown in metres,
                // taken from the fraction. Any other whole part is shown alone in km, so "2.7"
                // shows 2 km.
                String[] distances = itemDistance.split("\\.");

                if (distances.length > 0) {
                    if (distances[0].equals("0")) {

                        if (distances.length > 1) {
                            String distanceStr = distances[1];

                            // Pads or cuts the fraction to three digits, e.g. "0.5" gives 500 m,
                            // "0.25" gives 250 m, "0.125" and "0.1256" give 125 m.
                            if (distanceStr.length() == 1) {
                                distanceStr += "00";
                            } else if (distanceStr.length() == 2) {
                                distanceStr += "0";
                            } else if (distanceStr.length() > 3) {
                                distanceStr = distanceStr.substring(0, 3);
                            }

                            // parseInt drops leading zeros, so "0.05" pads to "050" and shows 50
                            // m.
                            itemDistance = "" + Integer.parseInt(distanceStr);

                            textViewDistance.setText(String.format(context.getString(R.string.meters), itemDistance));
                        }
                    } else {
                        itemDistance = distances[0];
                        textViewDistance.setText(String.format(context.getString(R.string.km), itemDistance));
                    }
                }
            }

            final ImageView imageHasDeals = (ImageView) view.findViewById(R.id.imageHasDeals);
            // Only the exact string "true" shows the deals marker.
            final boolean hasDeals = "true".equals(Util.getStringFromCursor(cursor, "hasDeals"));
            imageHasDeals.setVisibility(hasDeals ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup root) {
        View view;

        // The layout choice must agree with getItemViewType, so the list hands a recycled ad view
        // only to another ad row.
        final String type = cursor.getString(cursor.getColumnIndex("type"));
        if ("ad".equalsIgnoreCase(type)) {
            Log.d(getClass().getName(), "Inflating a view for an ad");
            view = LayoutInflater.from(context).inflate(R.layout.listitem_ad, null);
        } else {
            Log.d(getClass().getName(), "Inflating a view for a result listing");
            view = LayoutInflater.from(context).inflate(R.layout.listitemsingleresult, null);
        }

        return view;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // The ad positions bound so far belong to the old rows.
        adPositionCache.clear();
        return super.swapCursor(newCursor);
    }

    /**
     * Stops reloading the favourites; the adapter's owner calls this when it lets the adapter go.
     */
    public void unregisterFavoritesObserver() {
        context.getContentResolver().unregisterContentObserver(observer);
    }

    @Override
    public int getItemViewType(int position) {
        // Moves the adapter's cursor to read the type. The returned value must stay below
        // getViewTypeCount, which is 2.
        getCursor().moveToPosition(position);

        final String type = getCursor().getString(getCursor().getColumnIndex("type"));
        // 1 = ad, 0 = listing
        return "ad".equalsIgnoreCase(type) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    protected class MyContentObserver extends ContentObserver {
        public MyContentObserver() {
            // Handler() binds to the looper of the thread that builds the adapter, so onChange
            // runs there. If the adapter is built on the UI thread, updates to favourites happen
            // on the same thread as bindView.
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            // The set is cleared first, so a null or empty result leaves no favourites.
            favorites.clear();
            Cursor c = context.getContentResolver().query(
                    Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/listingitemfavorite"), null, null, null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    favorites.add(c.getString(c.getColumnIndex("listingId")));
                    c.moveToNext();
                }
            }

            if (c != null) {
                c.close();
            }

            // Rebinds the visible rows so the favourite markers match the new set.
            notifyDataSetChanged();
        }
    }
}
