/*
 * Shows a label and a button for choosing where to search: either a typed place or the user's
 * current position. While the view is attached, and if the "enablepositioning" preference allows
 * it, it listens to the GPS and network providers. The first fix cancels a 20-second timer; if no
 * fix arrives, the timer's task falls back to the newest last-known location. Each accepted fix is
 * reverse-geocoded off the UI thread, and the resulting city and street label drive the button
 * text through refreshButtonLabel. setLocation switches between the two modes and can mirror the
 * choice into shared preferences, which syncFromPrefs reads back.
 */
package com.dalnerel.yellowandwhitepages.ui.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WhereView extends LinearLayout {
    
    private static String TAG = "WhereView";

    /**
     * Preference key holding the chosen place while syncToPrefs is on. Current-location mode is
     * stored as null, and syncFromPrefs reads a missing key back as null too, so both cases
     * restore current-location mode.
     */
    private final static String PREF_CURRENT_WHERE = "PREF_CURRENT_WHERE";

    /**
     * The two modes held in mWhereType. They decide which fields the button, getLocation and
     * getSearchQuery read.
     */
    private interface WhereType {
        public final static int CURRENT_LOCATION = 0;
        public final static int SPECIFIC_LOCATION = 1;
    }

    /**
     * Set in onAttachedToWindow and cleared on detach. GetLastLocation only queries the providers
     * whose flag is true.
     */
    private boolean mGpsEnabled = false;
    private boolean mNetworkEnabled = false;

    private final Context mContext;
    
    private final TextView mLabel;
    private final Button mButton;

    /**
     * Read from XML attributes and possibly null; refreshButtonLabel skips setting a null
     * drawable, so the previous icon stays.
     */
    private final Drawable mDrawableLocationKnown;
    private final Drawable mDrawableLocationUnknown;
    private final String mTextNoLocation;

    /**
     * Not cleared when setLocation(null) switches to current-location mode, so switching back
     * shows it again.
     */
    private String mSelectedWhere;
    /**
     * Null means no usable fix was geocoded. The button then shows mTextNoLocation.
     */
    private String mCurrentCity;
    private String mCurrentLocationLabel;
    /**
     * Written only by GeoCoderTask, before geocoding. A fix rejected by Util.isInCountry therefore
     * leaves the previous value in place.
     */
    private Location mLocation;
    /**
     * A new Timer is created on each attach in which a provider is enabled; it holds the 20-second
     * fallback.
     */
    private Timer mTimer;
    private int mWhereType = WhereType.CURRENT_LOCATION;

    private boolean syncToPrefs = false;
    private final SharedPreferences prefs;

    private LocationManager mLocationManager;

    /**
     * Need a reference to this for unregistering later
     */
    private final LocationListener mGpsListener = new LocationListener() {
        // The first fix from either provider wins: cancelling the timer and removing both
        // listeners means only one fix is processed per attach.
        public void onLocationChanged(Location location) {
            LocationManager lm = getLocationManager();
            mTimer.cancel();
            setUserLocation(location);
            lm.removeUpdates(mNetworkListener);
            lm.removeUpdates(mGpsListener);
        }

        public void onProviderDisabled(String provider) {
            // ignore
        }

        public void onProviderEnabled(String provider) {
            // ignore
        }

        public void onStatusChanged(String provider, int status,
                Bundle extras) {
            // ignore
        }
    };

    /**
     * Need a reference to this for unregistering later
     */
    private final LocationListener mNetworkListener = new LocationListener() {
        // Same handling as the GPS listener, so whichever provider answers first ends both
        // subscriptions.
        public void onLocationChanged(Location location) {
            LocationManager lm = getLocationManager();
            mTimer.cancel();
            setUserLocation(location);
            lm.removeUpdates(mNetworkListener);
            lm.removeUpdates(mGpsListener);
        }

        public void onProviderDisabled(String provider) {
            // ignore
        }

        public void onProviderEnabled(String provider) {
            // ignore
        }

        public void onStatusChanged(String provider, int status,
                Bundle extras) {
            // ignore
        }
    };

    /**
     * Builds both children in code rather than from a layout, then styles them from the WhereView
     * attributes.
     */
    public WhereView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        setOrientation(LinearLayout.HORIZONTAL);

        mLabel = new TextView(context);
        mLabel.setPadding(0, 0, 5, 0);
        addView(mLabel, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        mButton = new Button(context);
        mButton.setSingleLine(true);
        mButton.setEllipsize(TextUtils.TruncateAt.END);
        mButton.setCompoundDrawablePadding(5);
        mButton.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // FILL_PARENT width lets the button take the space left after the wrap-content label; long
        // text is ellipsized at the end.
        addView(mButton, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WhereView);
        
        mLabel.setText(a.getString(R.styleable.WhereView_label));
        mLabel.setTextColor(a.getInteger(R.styleable.WhereView_label_color, Color.BLACK));
        
        mDrawableLocationKnown = a.getDrawable(R.styleable.WhereView_drawable_location_known);
        mDrawableLocationUnknown = a.getDrawable(R.styleable.WhereView_drawable_location_unknown);

        mTextNoLocation = a.getString(R.styleable.WhereView_text_no_location);
        // The TypedArray must be recycled once every attribute has been read.
        a.recycle();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // No fix is known yet, so this shows mTextNoLocation with the unknown-location drawable.
        refreshButtonLabel();
    }

    private void refreshButtonLabel() {
        // Posting to the button keeps the text changes on the UI thread, because callers such as
        // the Timer task reach this method from another thread.
        mButton.post(new Runnable() {
            @Override
            public void run() {
        	if (mWhereType == WhereType.SPECIFIC_LOCATION) {
        	    mButton.setText(mSelectedWhere);
        	    // Resource id 0 removes every compound drawable, so a typed place shows no
        	    // location icon.
        	    mButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        	} else if (mWhereType == WhereType.CURRENT_LOCATION) {
        	    if (mCurrentCity == null) {
            		mButton.setText(mTextNoLocation);
            		if(mDrawableLocationUnknown != null) {
            		    mButton.setCompoundDrawablesWithIntrinsicBounds(mDrawableLocationUnknown, null, null, null);
            		}
        	    } else {
        		mButton.setText(mCurrentLocationLabel);
        		if(mDrawableLocationKnown != null) {
        		    mButton.setCompoundDrawablesWithIntrinsicBounds(mDrawableLocationKnown, null, null, null);
        		}
        	    }
        	}
            }
        });
    }

    public String getCurrentCity() {
        return mCurrentCity;
    }

    public String getCurrentLocationLabel() {
	return mCurrentLocationLabel;
    }

    public boolean isCurrentSelectionValid() {
	// Current mode counts as valid once any in-country fix has been stored, even if geocoding
	// found no city. Specific mode needs non-blank text, so "  " is invalid.
	return (mWhereType == WhereType.CURRENT_LOCATION && mLocation != null)
		|| (mWhereType == WhereType.SPECIFIC_LOCATION && 
			mSelectedWhere != null && mSelectedWhere.trim().length() > 0);
    }

    /**
     * Set the location for the search (null selects the current
     * location of the user).
     * 
     * @param location Location to set.
     */
    public void setLocation(String location) {
	if(location == null) {
	    mWhereType = WhereType.CURRENT_LOCATION;
	} else {
	    mWhereType = WhereType.SPECIFIC_LOCATION;
	    mSelectedWhere = location;
	}
	  
	// commit() writes synchronously on the calling thread.
	if(syncToPrefs) {
	    prefs.edit().putString(PREF_CURRENT_WHERE, location).commit();
	}
	refreshButtonLabel();
    }

    public Location getUserLocation() {
        return mLocation;
    }

    public void setUserLocation(Location location) {
        // Only locations that Util.isInCountry accepts are geocoded. Any other location clears the
        // city and label so the button shows the no-location text.
        if(Util.isInCountry(getContext(), location)) {
            // set to location
            new GeoCoderTask().execute(location);
        } else {
            // clear location
            mCurrentCity = null;
            mCurrentLocationLabel = null;
            refreshButtonLabel();
        }
    }

    /**
     * Returns null in current-location mode, whereas getSearchQuery returns the geocoded city,
     * which may itself be null before a fix is resolved.
     */
    public String getLocation() {
	if(mWhereType == WhereType.SPECIFIC_LOCATION) {
	    return mSelectedWhere;
	} else {
	    return null;
	}
    }

    public String getSearchQuery() {
	if(mWhereType == WhereType.CURRENT_LOCATION) {
	    return mCurrentCity;
	} else {
	    return mSelectedWhere;
	}
    }

    public void setOnLocationClickListener(View.OnClickListener listener) {
	mButton.setOnClickListener(listener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Positioning is on unless the user has turned the preference off.
        boolean myPosEnabled = PreferenceManager.getDefaultSharedPreferences(mContext).getBoolean("enablepositioning", true);
        if (myPosEnabled) {
            // Register the listener with the location manager to receive location updates
            LocationManager lm = getLocationManager();

            // isProviderEnabled can throw, for example when the provider is unavailable. The flag
            // then stays false and that provider is skipped.
            try {
        	mGpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ex) {
            }
            try {
        	mNetworkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ex) {
            }

            if (mGpsEnabled || mNetworkEnabled) {
        	if (mGpsEnabled) {
        	    // A minimum time and distance of 0 ask for updates as often as possible; the first
        	    // one removes both listeners anyway.
        	    lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mGpsListener);
        	}
        	if (mNetworkEnabled) {
        	    lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mNetworkListener);
        	}
        	mTimer = new Timer();
        	// Fires once after 20000 ms, about 20 seconds, on the Timer's own thread, unless a
        	// listener cancels it first.
        	mTimer.schedule(new GetLastLocation(), 20000);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
	super.onDetachedFromWindow();
	// mTimer is null when no provider was enabled at attach time.
	if (mTimer != null) {
            mTimer.cancel();
        }
        // Both listeners are removed even if they were never registered, so no updates arrive
        // after detach.
        getLocationManager().removeUpdates(mNetworkListener);
        getLocationManager().removeUpdates(mGpsListener);
        mGpsEnabled = false;
        mNetworkEnabled = false;
    }

    private LocationManager getLocationManager() {
	if (mLocationManager == null) {
	    mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
	}
	return mLocationManager;
    }

    /**
     * Fallback run by the timer: it stops live updates, then uses the cached last-known fixes of
     * the enabled providers. If neither provider has one, nothing changes.
     */
    class GetLastLocation extends TimerTask {
	@Override
	public void run() {
	    LocationManager lm = getLocationManager();
	    lm.removeUpdates(mGpsListener);
	    lm.removeUpdates(mNetworkListener);

	    Location gpsLocation = null;
	    Location networkLocation = null;
	    if (mGpsEnabled)
		gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	    if (mNetworkEnabled)
		networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

	    // If there are both values use the latest one
	    if (gpsLocation != null && networkLocation != null) {
		// Picks the newer fix by timestamp. For example, a GPS time of 1000 against a network time
		// of 900 picks GPS; equal times pick network.
		if (gpsLocation.getTime() > networkLocation.getTime())
		    setUserLocation(gpsLocation);
		else
		    setUserLocation(networkLocation);
		return;
	    }

	    if (gpsLocation != null) {
		setUserLocation(gpsLocation);
		return;
	    }
	    if (networkLocation != null) {
		setUserLocation(networkLocation);
		return;
	    }

	}
    }

    /**
     * Looks up the address of the given location in the background.
     */
    private class GeoCoderTask extends AsyncTask<Location, Integer, Address> {

        @Override
        protected Address doInBackground(Location... params) {
            try {
        	Address address = null;
        	// With no argument or a null location, the task returns null and onPostExecute clears
        	// the city.
        	if (params != null && params.length > 0 && params[0] != null) {
        	    // Stored here, on the background thread, before the lookup, so mLocation is set
        	    // even if geocoding then fails.
        	    mLocation = params[0];
        	    Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());

                    Log.v(TAG, "mLocation=" + mLocation);
                    Log.v(TAG, "Asking geocoder to geocode " + mLocation.getLatitude() + "," + mLocation.getLongitude());
                    // Asks for at most one address; an empty or null list yields null.
                    List<Address> addressList = geocoder.getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);

                    if (addressList != null && addressList.size() > 0) {
                        address = addressList.get(0);
                    }
        	}
        	return address;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
	protected void onPostExecute(Address address) {
            if (address != null) {
                mCurrentCity = address.getLocality();
                // Builds "street, city" when a street and a city are known, for example "Main
                // Street, Town"; otherwise just the city.
                mCurrentLocationLabel = address.getThoroughfare() != null && mCurrentCity != null ? (address.getThoroughfare() + ", " + mCurrentCity) : mCurrentCity;
                Log.v(TAG, "Geocoder returned " + mCurrentLocationLabel);
            } else {
                mCurrentCity = null;
                mCurrentLocationLabel = null;
            }
            refreshButtonLabel();
        }
    }

    /**
     * Sets if this view stores the selected location in the Preferences
     * (PREF_CURRENT_WHERE) and restores it from there in syncFromPrefs().
     * 
     * @param syncToPrefs Should this view sync to prefs.
     */
    public void setSyncToPrefs(boolean syncToPrefs) {
	// Only flags the behaviour; setLocation writes the choice and syncFromPrefs reads it back.
	this.syncToPrefs = syncToPrefs;
    }
    
    public void syncFromPrefs() {
	// Does nothing unless setSyncToPrefs(true) was called first.
	if(syncToPrefs) {
	    setLocation(prefs.getString(PREF_CURRENT_WHERE, null));
	}
    }
}
