/*
 * Shows one business's mini-site and drives its loading through a bound DalnerelService and
 * broadcasts. Once the service binds, a site request is sent; the receiver parses the site XML,
 * picks a page, requests it, and on the page broadcast fillScreen rebuilds every section and
 * starts the deal and reviews services, whose results come back through two
 * DetachableResultReceivers. Clickable rows carry a ViewHolder tag that onClick turns into
 * analytics calls and an intent. Raw site and page XML plus the ids are kept in bundles, so a
 * restored fragment redraws without asking the service again. Receivers are registered and the
 * service is bound in onResume, and both are released in onPause.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Contacts;
import android.provider.Contacts.ContactMethods;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FacebookConnector;
import com.facebook.android.SessionEvents;
import com.dalnerel.yellowandwhitepages.adapter.IntentChooserAdapter;
import com.dalnerel.yellowandwhitepages.adapter.ReviewsAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.pojo.AvailablePage;
import com.dalnerel.yellowandwhitepages.pojo.ContactItem;
import com.dalnerel.yellowandwhitepages.pojo.FreeTextBlock;
import com.dalnerel.yellowandwhitepages.pojo.Image;
import com.dalnerel.yellowandwhitepages.pojo.PictureViewerBlock;
import com.dalnerel.yellowandwhitepages.pojo.VideoBlock;
import com.dalnerel.yellowandwhitepages.pojo.ViewPage;
import com.dalnerel.yellowandwhitepages.pojo.ViewSite;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.service.GetDealService;
import com.dalnerel.yellowandwhitepages.service.GetReviewsService;
import com.dalnerel.yellowandwhitepages.service.DalnerelService;
import com.dalnerel.yellowandwhitepages.ui.AbstractListingFragment;
import com.dalnerel.yellowandwhitepages.ui.BaseActivity;
import com.dalnerel.yellowandwhitepages.ui.widget.MapImageView;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.DetachableResultReceiver;
import com.dalnerel.yellowandwhitepages.util.DetachableResultReceiver.Receiver;
import com.dalnerel.yellowandwhitepages.util.ImageDownloader;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.TmpFileUtils;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The fragment is itself the click, touch, page-list and deal-result listener, so one onClick
 * handles every tagged row built in fillScreen.
 */
public class MySiteFragment extends AbstractListingFragment implements OnClickListener, OnTouchListener, OnItemClickListener, Receiver {
    /**
     * Keys shared by the fragment arguments, the saved-state bundle written by fillBundle and the
     * intents built for other screens; the XML and id keys must match between fillBundle and
     * loadFromBundle.
     */
    public static final String EXTRA_PENDINGINTENT = "com.dalnerel.extra.pendingintent";
    public static final String EXTRA_MYSITEID = "com.dalnerel.extra.mySiteId";
    public static final String EXTRA_SHORTPAGEID = "com.dalnerel.extra.shortPageId";
    public static final String EXTRA_LISTINGID = "com.dalnerel.extra.listingId";
    public static final String EXTRA_HEADINGID = "com.dalnerel.extraheadingid";
    public static final String EXTRA_VIEWSITEXML = "com.dalnerel.extraviewsitexml";
    public static final String EXTRA_VIEWPAGEXML = "com.dalnerel.extraviewpagexml";
    public static final String EXTRA_BUNDLE = "com.dalnerel.extra.bundle";
    public static final String EXTRA_TABLE = "com.dalnerel.extra.table";
    public static final String EXTRA_CUSTOMERID = "com.dalnerel.extra.customerId";
    public static final String EXTRA_HAS_DEAL = "com.dalnerel.hasdeal";

    public static final int DIALOG_ERROR = 95301;

    /**
     * Site id from the arguments; the receiver compares incoming viewsite and viewpage broadcasts
     * against it, so only answers for this site are handled.
     */
    protected String mySiteId = null;  
    /**
     * Page currently requested or shown; it is sent to the service either alone or as
     * "shortPageId/headingId" once a heading has been picked.
     */
    protected String shortPageId = null;
    protected String listingId = null;
    /**
     * Heading chosen in HeadingSelectionActivity; while set, every page request from onItemClick
     * and the viewsite branch carries it as a suffix.
     */
    protected String headingId = null;
    protected String listingItemLatitude = null;
    protected String listingItemLongitude = null;
    /**
     * Parsed site and its raw XML are kept side by side: the object feeds the page list and
     * listing count, the string is what gets saved in bundles and written to the temporary file.
     */
    protected ViewSite viewSite = null;
	/**
	 * Path of the temporary file holding viewSiteXML for HeadingSelectionActivity; fillScreen
	 * deletes the previous file before writing a new one, and onDestroy deletes the last one.
	 */
	protected String extraSiteContentFile = null;
    protected String viewSiteXML = null;
    /**
     * Parsed page and its raw XML; the XML string is also handed to FreeTextBlockActivity and
     * PhotoGalleryActivity together with a block index.
     */
    protected ViewPage viewPage = null;
    protected String viewPageXML = null;
    protected ListView listViewPages = null;
    protected ScrollView scrollViewMySite = null;
    protected LinearLayout linearLayoutPages = null;
    protected ImageButton imageButtonMore = null;
    protected TextView textViewPageTitle = null;
    protected MapImageView mMap = null; 
    
    /**
     * Parallel arrays filled by fillPages from viewSite.availablePages; position i in the page
     * list maps to viewPageIds[i] and viewPageLabels[i].
     */
    protected String viewPageIds[] = null;
    protected String viewPageLabels[] = null;
    /**
     * Intent relaunched by onKeyDown on Back; it is also forwarded to the map screen so the chain
     * of return intents is kept.
     */
    protected Intent pendingIntent = null;
	/**
	 * True while the page menu is hidden; openMenu and closeMenu keep it in step with
	 * linearLayoutPages visibility.
	 */
	protected boolean isClosed = true;
	/**
	 * Static so the static ChooseIntentDialogFragment can reach it; each onCreate replaces it with
	 * an adapter built on the current activity.
	 */
	protected static IntentChooserAdapter intentChooserAdapter = null;
	/**
	 * Request code used for the heading selection screen; onActivityResult matches on it and sends
	 * every other result to the Facebook authorization callback.
	 */
	protected int REQ_HEADING = 25303;
	protected String businessName = null;
	protected String addressGM = null;
	protected String address = null;
	private String table = null;
	protected String url = null;
	protected String shortenedUrl = null;
	protected String content = null;
	protected String customerId;
	protected boolean hasDeal;
	/**
	 * Maps payment option codes from the page to drawables; a code with no entry still gets an
	 * ImageView, just without an image.
	 */
	protected Map<String, Integer> paymentMapping = new HashMap<String, Integer>();
	
	public static MySiteFragment newInstance(Bundle arguments) {
		MySiteFragment f = new MySiteFragment();
		f.setArguments(arguments);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadIntentData();
		
        mActivity = getActivity();
        paymentMapping.put("MAESTRO", R.drawable.msmaestro);
        paymentMapping.put("AMERICAN_EXPRESS", R.drawable.msamex);
        paymentMapping.put("BANCONTACT", R.drawable.msbancontact);
        paymentMapping.put("DINERS_CLUB", R.drawable.msdinersclub);
        paymentMapping.put("EUROCARD_MASTERCARD", R.drawable.msmastercard);
        paymentMapping.put("PROTON", R.drawable.msproton);
        paymentMapping.put("LASER", R.drawable.mslaser);
        paymentMapping.put("VISA", R.drawable.msvisa);
        // Several country variants of the same card share one drawable.
        paymentMapping.put("VISA_PT", R.drawable.msvisa);
        paymentMapping.put("VISA_IE", R.drawable.msvisa);
        paymentMapping.put("MB_MULTIBANCO", R.drawable.msmultibanco);
		
		intentChooserAdapter = new IntentChooserAdapter(mActivity);

		// Deal results are routed to this fragment's onReceiveResult, review results to the
		// separate ReviewsResultReceiver, so both can use result code 3 without clashing.
		dealResultsReceiver = new DetachableResultReceiver(new Handler());
		dealResultsReceiver.setReceiver(this);

		reviewsResultReceiver = new DetachableResultReceiver(new Handler());
		reviewsResultReceiver.setReceiver(new ReviewsResultReceiver());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		listViewPages = (ListView) mRootView.findViewById(R.id.listViewPages);
		scrollViewMySite = (ScrollView) mRootView.findViewById(R.id.scrollViewMySite);
		linearLayoutPages = (LinearLayout) mRootView.findViewById(R.id.linearLayoutPages);
		imageButtonMore = (ImageButton) mRootView.findViewById(R.id.imageButtonMore);
		// Looked up through getView, which returns the root view from onCreateView once it has
		// been created.
		textViewPageTitle = (TextView) getView().findViewById(R.id.textViewPage);
		
        Intent in = BaseActivity.fragmentArgumentsToIntent(getArguments());
        
        // Saved state wins over the EXTRA_BUNDLE carried in the arguments; in either case a
        // successful restore clears firstLoad so onServiceConnected does not request the site
        // again, while a failed restore keeps it true.
        if (loadFromBundle(savedInstanceState)) {
            firstLoad = false;
        } else {
            if (in.getBundleExtra(EXTRA_BUNDLE) != null) {
                firstLoad = !loadFromBundle(in.getBundleExtra(EXTRA_BUNDLE));
            }
        }
        
        // The connector is used by postMessage and by onActivityResult for the login callback, so
        // it must exist before either can run.
        facebookConnector = new FacebookConnector(FACEBOOK_APPID, mActivity, mActivity.getApplicationContext(), new String[] {FACEBOOK_PERMISSION});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.activitymysite, null);

		mMap = (MapImageView) mRootView.findViewById(R.id.mapAddress);

		mRootView.findViewById(R.id.buttonSave).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				actionSave(v);
			}
		});
		
		mRootView.findViewById(R.id.buttonShare).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				actionShare(v);
			}
		});
		
		mRootView.findViewById(R.id.imageButtonHome).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moreClicked(v);
			}
		});
		
		mRootView.findViewById(R.id.linearLayoutToolbar).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moreClicked(v);
			}
		});
		
		mRootView.findViewById(R.id.imageButtonMore).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				moreClicked(v);
			}
		});
		
		return mRootView;
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        fillBundle(outState);
    }

    /**
     * Stores only ids and raw XML, never the parsed objects, and returns the same bundle so
     * callers can fill a new Bundle inline, as the map click does when building the return intent.
     */
    protected Bundle fillBundle(Bundle outState) {
        // Remember current content in case we are temporarily destroyed
        outState.putString(EXTRA_VIEWSITEXML, viewSiteXML);
        outState.putString(EXTRA_VIEWPAGEXML, viewPageXML);
        outState.putString(EXTRA_HEADINGID, headingId);
        outState.putString(EXTRA_LISTINGID, listingId);
        outState.putString(EXTRA_MYSITEID, mySiteId);
        outState.putString(EXTRA_SHORTPAGEID, shortPageId);
        outState.putString(EXTRA_CUSTOMERID, customerId);
        outState.putString(EXTRA_TABLE, table);
        
        return outState;
    }

    /**
     * Reads every field from the bundle even when some are missing, reparses whichever XML strings
     * exist, and returns true only when both site and page XML were present; a parse error is only
     * printed, so success can be true with a partly filled object.
     */
    protected boolean loadFromBundle(Bundle savedBundle) {
        boolean success = false;
        
        if (savedBundle != null) {
            // Reload content from previous instance
            viewSiteXML = savedBundle.getString(EXTRA_VIEWSITEXML);
            viewPageXML = savedBundle.getString(EXTRA_VIEWPAGEXML);
            headingId = savedBundle.getString(EXTRA_HEADINGID);
            listingId = savedBundle.getString(EXTRA_LISTINGID);
            mySiteId = savedBundle.getString(EXTRA_MYSITEID);
            shortPageId = savedBundle.getString(EXTRA_SHORTPAGEID);
            customerId = savedBundle.getString(EXTRA_CUSTOMERID);
            table = savedBundle.getString(EXTRA_TABLE);
            
            if (viewSiteXML != null) {
                viewSite = new ViewSite(null);
                try {
                    viewSite.getMessageFromXMLString(viewSiteXML);
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            if (viewPageXML != null) {
                viewPage = new ViewPage(null, null, null);
                try {
                    viewPage.getMessageFromXMLString(viewPageXML);
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            
            // Both parsed objects are needed: fillPages reads viewSite and fillScreen reads
            // viewPage and viewSite, so the screen is rebuilt and shown only when both strings
            // were restored.
            if (viewPageXML != null && viewSiteXML != null) {
                fillPages();
                fillScreen();
                
                scrollViewMySite.setVisibility(View.VISIBLE);
            }
            
            if (viewPageXML != null && viewSiteXML != null) {
                success = true;
            }
        }
        
        return success;
    }
    
    /**
     * Rebuilds the page arrays and list adapter from the site, and sets the title and currentPage
     * to the label whose id matches shortPageId; for example pages (1, Home) and (2, Contact) with
     * shortPageId "2" give the title "Contact". With no match the title is left as it was.
     */
    protected void fillPages() {
        viewPageIds = new String[viewSite.availablePages.size()];
        viewPageLabels = new String[viewSite.availablePages.size()];
        
        for (int i = 0; i < viewSite.availablePages.size(); i++) {
            viewPageIds[i] = viewSite.availablePages.get(i).getCv().getAsString("shortPageId");
            viewPageLabels[i] = viewSite.availablePages.get(i).getCv().getAsString("name");
            
            Log.v(getClass().getName(), "ViewPage/ShortPageId: " + viewPageIds[i] + "/" + shortPageId);
            
            if (viewPageIds[i].equals(shortPageId)) {
                textViewPageTitle.setText(viewPageLabels[i]);
                currentPage = viewPageLabels[i];
            }
        }
        
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity, R.layout.dropdownitem, viewPageLabels);
        listViewPages.setAdapter(adapter);
        listViewPages.setOnItemClickListener(this);
    }

	/**
	 * Copies the launch extras into fields; table falls back to "listingitem" when absent or
	 * empty, and hasDeal is true only for the exact string "true", so "TRUE" or a missing extra
	 * both give false.
	 */
	protected void loadIntentData() {
        Intent in = BaseActivity.fragmentArgumentsToIntent(getArguments());
        
        mySiteId = in.getStringExtra(EXTRA_MYSITEID);
		Log.v(getClass().getName(), "MySite id: " + mySiteId);
		shortPageId = in.getStringExtra(EXTRA_SHORTPAGEID);
		Log.v(getClass().getName(), "Shortpage id: " + shortPageId);
		listingId = in.getStringExtra(EXTRA_LISTINGID);
		Log.v(getClass().getName(), "Listing id: " + listingId);
		pendingIntent = (Intent) in.getParcelableExtra(EXTRA_PENDINGINTENT);
		table = in.getStringExtra(EXTRA_TABLE);
		if (table == null || table.length() == 0) {
			table = "listingitem";
		}
		
		hasDeal = "true".equals(in.getStringExtra(EXTRA_HAS_DEAL));
		customerId = in.getStringExtra(EXTRA_CUSTOMERID);
	}

    @Override
    public void onResume() {
        super.onResume();
        
        Intent bindIntent = new Intent(mActivity, DalnerelService.class);
        mActivity.bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        mActivity.registerReceiver(receiver, new IntentFilter("com.dalnerel.action.viewsite"));
        mActivity.registerReceiver(receiver, new IntentFilter("com.dalnerel.action.viewpage"));
        mActivity.registerReceiver(receiver, new IntentFilter("com.dalnerel.requestcounterchanged"));
        mActivity.registerReceiver(receiver, new IntentFilter("com.dalnerel.action.shorten"));
    }
    
    @Override
    public void onPause() {
        super.onPause();
        mActivity.unregisterReceiver(receiver);
        mActivity.unbindService(serviceConnection);
    }
    
	@Override
	public void onDestroy() {
		super.onDestroy();

		if (extraSiteContentFile != null) {
			TmpFileUtils.deleteTemporaryFile(extraSiteContentFile);
		}
	}

	/**
	 * Rebuilds the whole page from viewPage and viewSite; every section is emptied with
	 * removeAllViews first, so calling it again on a page switch replaces rows instead of adding
	 * to them. When the fragment is visible it first runs onVisible, which tracks the page and
	 * copies the listing into history, and it ends by requesting reviews.
	 */
	protected void fillScreen() {
		LayoutInflater inflater = LayoutInflater.from(mActivity);

		if (isReallyVisible()) {
			onVisible();
		}

		String name = viewPage.businessCard.getCv().getAsString("name");
		String busNumber = viewPage.businessCard.getCv().getAsString("busNumber");
		String houseNumber = viewPage.businessCard.getCv().getAsString("houseNumber");
		String street = viewPage.businessCard.getCv().getAsString("street");
		String zip = viewPage.businessCard.getCv().getAsString("zip");
		String city = viewPage.businessCard.getCv().getAsString("location");
		String slogan = viewPage.businessCard.getCv().getAsString("slogan");
		String category = viewPage.businessCard.getCv().getAsString("headingName");

		// Outside IE the address has street, house and bus numbers then a second line of zip and
		// city; for street "Main St", house "5", no bus, zip "1000", city "Town" it gives "Main St
		// 5 \n1000 Town" and the map form "Main St 5 , 1000 Town". In IE only the street part is
		// used.
		if (!Util.getApplicationCountry().equals("IE")) {
			address = (street == null ? "" : street) + " " + (houseNumber == null ? "" : houseNumber) + " " + (busNumber == null ? "" : busNumber) + "\n" + (zip == null ? "" : zip) + " " + (city == null ? "" : city);
			addressGM = (street == null ? "" : street) + " " + (houseNumber == null ? "" : houseNumber) + " " + (busNumber == null ? "" : busNumber) + ", " + (zip == null ? "" : zip) + " " + (city == null ? "" : city);
		} else {
			address = (street == null ? "" : street) + " " + (houseNumber == null ? "" : houseNumber) + " " + (busNumber == null ? "" : busNumber);
			addressGM = (street == null ? "" : street) + " " + (houseNumber == null ? "" : houseNumber) + " " + (busNumber == null ? "" : busNumber);
		}
		
		businessName = name;
		listingItemLatitude = viewPage.businessCard.getCv().getAsString("latitude");
		listingItemLongitude = viewPage.businessCard.getCv().getAsString("longitude");
		Log.v(getClass().getName(), "MySite latLong: " + listingItemLatitude + ":" + listingItemLongitude);
		
		TextView textViewName = (TextView) mRootView.findViewById(R.id.textViewName);
		TextView textViewCategoryDescription = (TextView) getView().findViewById(R.id.textViewDescription);
		TextView textViewSlogan = (TextView) mRootView.findViewById(R.id.textViewComTxt);
		TextView textViewAddress = (TextView) mRootView.findViewById(R.id.textViewAddress);

		textViewName.setText(name);

		if (slogan != null && slogan.trim().length() > 0) {
			textViewSlogan.setText(slogan);
		} else {
			textViewSlogan.setVisibility(View.GONE);
		}

		textViewCategoryDescription.setText(category);
		
		// With a deal, the row becomes visible and GetDealService is started with this fragment's
		// receiver and the listing id; its answer arrives in onReceiveResult, which fills the row.
		if (hasDeal) {
			mRootView.findViewById(R.id.itemDeal).setVisibility(View.VISIBLE);

			Intent dealService = new Intent(mActivity, GetDealService.class);
			dealService.putExtra("com.dalnerel.yellowandwhitepages.extra.STATUS_RECEIVER", dealResultsReceiver);
			dealService.putExtra("com.dalnerel.yellowandwhitepages.extra.LISTING_ID", listingId);
			mActivity.startService(dealService);
		} else {
			mRootView.findViewById(R.id.itemDeal).setVisibility(View.GONE);
		}

		SharedPreferences myPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
		boolean positioning = myPrefs.getBoolean("enablepositioning", true);

		textViewAddress.setText(address);

		LinearLayout linearLayoutOtherLocations = (LinearLayout) getView().findViewById(R.id.linearLayoutOtherLocations);
		TextView textViewOtherLocations = (TextView) mRootView.findViewById(R.id.textViewOtherLocations);
		ImageButton imageButtonOtherLocations = (ImageButton) getView().findViewById(R.id.imageButtonOtherLocations);

		// The site XML is passed as a temporary file path rather than inside the intent; the old
		// file is deleted first so only one file exists per fragment.
		Intent headingSelectionIntent = new Intent(mActivity, HeadingSelectionActivity.class);
		if (extraSiteContentFile != null) {
			TmpFileUtils.deleteTemporaryFile(extraSiteContentFile);
		}
		extraSiteContentFile = TmpFileUtils.createTemporaryFile(viewSiteXML);
		headingSelectionIntent.putExtra("com.dalnerel.extrasitecontent", extraSiteContentFile);

		// One holder is shared by the row, its text and its icon, so tapping any of them starts
		// heading selection for a result under REQ_HEADING.
		ViewHolder headingSelectionHolder = new ViewHolder();
		headingSelectionHolder.intent = headingSelectionIntent;
		headingSelectionHolder.forResult = true;
		linearLayoutOtherLocations.setTag(headingSelectionHolder);
		linearLayoutOtherLocations.setOnClickListener(this);
		textViewOtherLocations.setTag(headingSelectionHolder);
		textViewOtherLocations.setOnClickListener(this);
		imageButtonOtherLocations.setTag(headingSelectionHolder);
		imageButtonOtherLocations.setOnClickListener(this);

		// Other locations are offered only when the site lists more than one listing.
		linearLayoutOtherLocations.setVisibility(viewSite.availableListings.size() > 1 ? View.VISIBLE : View.GONE);

		// filling phone numbers
		LinearLayout linearLayoutPhone = (LinearLayout) mRootView.findViewById(R.id.linearLayoutPhone);

		linearLayoutPhone.removeAllViews();

		if (viewPage.businessCard.phoneNumbers.size() > 0) {
			for (ContactItem item : viewPage.businessCard.phoneNumbers) {
				String number = item.getCv().getAsString("number");
				// firstNumber keeps the first number seen across phone then mobile lists and is
				// never reset, so it stays the number from the first page shown; goShare puts it
				// into the share text.
				firstNumber = (firstNumber == null ? number : firstNumber);

				// No intent is set, so onClick falls through to starting an intent built from
				// action and uri, here a dial screen for "tel:" plus the number.
				ViewHolder vh = new ViewHolder();
				vh.action = Intent.ACTION_DIAL;
				vh.uri = Uri.parse("tel:" + number);
				vh.analyticsAction = "call";
				vh.analyticsExtra = Analytics.formatNumber(number);
				vh.analyticsActionG = "Call";

				View v = inflater.inflate(R.layout.itemfolder, null);
				TextView t = (TextView) v.findViewById(R.id.textViewFolderDescription);
				t.setText(number);
				t.setTag(vh);
				t.setOnClickListener(this);
				ImageButton icon = (ImageButton) v.findViewById(R.id.imageButtonFolderIcon);
				icon.setImageResource(R.drawable.iconphone);
				icon.setTag(vh);
				icon.setOnClickListener(this);
				ImageButton buttonMore = (ImageButton) v.findViewById(R.id.imageButtonIconMore);
				buttonMore.setOnClickListener(this);
				buttonMore.setTag(vh);
				// Only layouts that contain a home button get this listener; otherwise the lookup
				// returns null and the step is skipped.
				ImageButton buttonHome = (ImageButton) v.findViewById(R.id.imageButtonHome);
				if (buttonHome != null) {
					buttonHome.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							homeClicked(v);
						}
					});
				}

				linearLayoutPhone.addView(v);
			}
		}

		// mobile phone numbers
		LinearLayout linearLayoutMobile = (LinearLayout) getView().findViewById(R.id.linearLayoutMobile);

		linearLayoutMobile.removeAllViews();

		if (viewPage.businessCard.mobileNumbers.size() > 0) {
			for (ContactItem item : viewPage.businessCard.mobileNumbers) {
				String number = item.getCv().getAsString("number");
				firstNumber = (firstNumber == null ? number : firstNumber);

				ViewHolder vh = new ViewHolder();
				vh.action = Intent.ACTION_DIAL;
				vh.uri = Uri.parse("tel:" + number);
				vh.analyticsAction = "call";
				vh.analyticsExtra = Analytics.formatNumber(number);
				vh.analyticsActionG = "Call";

				View v = inflater.inflate(R.layout.itemfolder, null);
				TextView t = (TextView) v.findViewById(R.id.textViewFolderDescription);
				t.setText(number);
				t.setTag(vh);
				t.setOnClickListener(this);
				ImageButton icon = (ImageButton) v.findViewById(R.id.imageButtonFolderIcon);
				icon.setImageResource(R.drawable.iconphone);
				icon.setTag(vh);
				icon.setOnClickListener(this);
				ImageButton buttonMore = (ImageButton) v.findViewById(R.id.imageButtonIconMore);
				buttonMore.setOnClickListener(this);
				buttonMore.setTag(vh);

				linearLayoutMobile.addView(v);
			}
		}

		// call me back service
		LinearLayout linearLayoutCallMeBack = (LinearLayout) getView().findViewById(R.id.linearLayoutCallMeBack);

		linearLayoutCallMeBack.removeAllViews();

		// A single row is shown however many call-back numbers exist; its "callmeback" action
		// makes onClick open CallMeBackActivity with only the listing id.
		if (viewPage.businessCard.click2CallNumbers.size() > 0) {
			ViewHolder vh = new ViewHolder();
			vh.action = "callmeback";
			vh.analyticsAction = "free call";
			vh.analyticsActionG = "Free_Call";

			View v = inflater.inflate(R.layout.itemfolder, null);
			TextView t = (TextView) v.findViewById(R.id.textViewFolderDescription);
			t.setText(R.string.callmeback);
			t.setOnClickListener(this);
			t.setTag(vh);
			ImageButton icon = (ImageButton) v.findViewById(R.id.imageButtonFolderIcon);
			icon.setImageResource(R.drawable.iconphone);
			icon.setTag(vh);
			icon.setOnClickListener(this);
			ImageButton buttonMore = (ImageButton) v.findViewById(R.id.imageButtonIconMore);
			buttonMore.setOnClickListener(this);
			buttonMore.setTag(vh);

			linearLayoutCallMeBack.addView(v);
		}

		// fax numbers
		LinearLayout linearLayoutFax = (LinearLayout) mRootView.findViewById(R.id.linearLayoutFax);

		linearLayoutFax.removeAllViews();

		// Fax rows get no tag or listener and their more button is hidden, so they are display
		// only.
		if (viewPage.businessCard.faxNumbers.size() > 0) {
			for (ContactItem item : viewPage.businessCard.faxNumbers) {
				View v = inflater.inflate(R.layout.itemfolder, null);
				TextView t = (TextView) v.findViewById(R.id.textViewFolderDescription);
				t.setText(item.getCv().getAsString("number"));
				((ImageButton) v.findViewById(R.id.imageButtonFolderIcon)).setImageResource(R.drawable.iconfax);
				((ImageButton) v.findViewById(R.id.imageButtonIconMore)).setVisibility(View.GONE);

				linearLayoutFax.addView(v);
			}
		}

		// websites
		LinearLayout linearLayoutWeb = (LinearLayout) mRootView.findViewById(R.id.linearLayoutWeb);

		linearLayoutWeb.removeAllViews();

		if (viewPage.businessCard.websites.size() > 0) {
			for (ContactItem item : viewPage.businessCard.websites) {
				String displayUrl = item.getCv().getAsString("displayUrl");
				String systemUrl = item.getCv().getAsString("systemUrl");
				displayUrl = (displayUrl == null || displayUrl.trim().length() == 0 ? systemUrl : displayUrl);

				if (systemUrl != null && systemUrl.trim().length() > 0) {
					ViewHolder vh = new ViewHolder();
					vh.action = Intent.ACTION_VIEW;
					vh.uri = Uri.parse(systemUrl);
					vh.analyticsAction = "website";
					vh.analyticsExtra = displayUrl.startsWith("http://") ? displayUrl : "http://" + displayUrl;
					vh.analyticsActionG = "Website";

					View v = inflater.inflate(R.layout.itemfolder, null);
					TextView t = (TextView) v.findViewById(R.id.textViewFolderDescription);
					t.setText(displayUrl);
					t.setOnClickListener(this);
					t.setTag(vh);
					ImageButton icon = (ImageButton) v.findViewById(R.id.imageButtonFolderIcon);
					icon.setTag(vh);
					icon.setImageResource(R.drawable.iconlink);
					icon.setOnClickListener(this);
					ImageButton buttonMore = (ImageButton) v.findViewById(R.id.imageButtonIconMore);
					buttonMore.setOnClickListener(this);
					buttonMore.setTag(vh);

					linearLayoutWeb.addView(v);
				}
			}
		}

		// emails
		LinearLayout linearLayoutEmail = (LinearLayout) mRootView.findViewById(R.id.linearLayoutEmail);

		linearLayoutEmail.removeAllViews();

		if (viewPage.businessCard.emailAddresses.size() > 0) {
			for (ContactItem item : viewPage.businessCard.emailAddresses) {
				String email = item.getCv().getAsString("email");

				ViewHolder vh = new ViewHolder();
				vh.action = Intent.ACTION_SEND;
				vh.analyticsAction = "email address";
				vh.analyticsExtra = email;
				vh.analyticsActionG = "Email_Address";

				// The holder carries a ready-made send intent with an email address list, and
				// onClick starts holder.intent in preference to action and uri.
				Intent mailIntent = new Intent(Intent.ACTION_SEND);
				mailIntent.setType("message/rfc822");
				mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
				vh.intent = mailIntent;

				View v = inflater.inflate(R.layout.itemfolder, null);
				TextView t = (TextView) v.findViewById(R.id.textViewFolderDescription);
				t.setText(email);
				t.setOnClickListener(this);
				t.setTag(vh);
				ImageButton icon = (ImageButton) v.findViewById(R.id.imageButtonFolderIcon);
				icon.setImageResource(R.drawable.iconemail);
				icon.setTag(vh);
				icon.setOnClickListener(this);
				ImageButton buttonMore = (ImageButton) v.findViewById(R.id.imageButtonIconMore);
				buttonMore.setOnClickListener(this);
				buttonMore.setTag(vh);

				linearLayoutEmail.addView(v);
			}
		}

		// The map is shown only for coordinates Util accepts; tapping it opens the map screen with
		// a return intent to MySiteActivity that carries this screen's bundle under EXTRA_BUNDLE
		// and the original pendingIntent, which onActivityCreated and loadIntentData read back.
		if (Util.areValidGeoCoords(listingItemLatitude, listingItemLongitude)) {
			mMap.setLocation(listingItemLatitude, listingItemLongitude);
			mMap.setVisibility(View.VISIBLE);
			
			mMap.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					Intent i = new Intent(mActivity, YellowPagesMapActivity.class);
					i.putExtra("com.dalnerel.extra.searchtype", ListingItemMapFragment.TYPE_MYSITE);
					i.putExtra("com.dalnerel.extra.latitude", listingItemLatitude);
					i.putExtra("com.dalnerel.extra.longitude", listingItemLongitude);
					i.putExtra("com.dalnerel.extra.name", businessName);
					i.putExtra("com.dalnerel.extra.address", addressGM);
					i.putExtra("com.dalnerel.extra.table", table);
					i.putExtra("com.dalnerel.extra.listingid", listingId);
					Intent activityIntent = new Intent(mActivity, MySiteActivity.class);
					activityIntent.putExtra(EXTRA_BUNDLE, fillBundle(new Bundle()));
					if (pendingIntent != null) {
						activityIntent.putExtra(EXTRA_PENDINGINTENT, pendingIntent);
					}
					i.putExtra(EXTRA_PENDINGINTENT, activityIntent);
					startActivity(i);
				}
			});
		} else {
			mMap.setVisibility(View.GONE);
		}

		// additional information blocks
		LinearLayout llMoreInformation = (LinearLayout) mRootView.findViewById(R.id.linearLayoutAdditionalBlocks);

		llMoreInformation.removeAllViews();

		// Index handed to FreeTextBlockActivity; it is incremented for every block, including ones
		// without text, so it always equals the block's position in freeTextBlocks.
		int textBlockCount = 0;
		Log.v(getClass().getName(), "Freetextblocks size: " + viewPage.freeTextBlocks.size());
		
		for (FreeTextBlock item : viewPage.freeTextBlocks) {
			String freetext = item.getCv().getAsString("longDescription");
			ViewHolder vh = new ViewHolder();

			Intent freeTextBlockIntent = new Intent(mActivity, FreeTextBlockActivity.class);
			freeTextBlockIntent.putExtra("com.dalnerel.extra.index", textBlockCount);
			freeTextBlockIntent.putExtra("com.dalnerel.extra.viewpagecontent", viewPageXML);

			vh.intent = freeTextBlockIntent;

			Log.v(getClass().getName(), "Freetext: " + freetext);
			
			View v = inflater.inflate(R.layout.itemmoreinformation, null);
			WebView w = (WebView) v.findViewById(R.id.textViewFreeTextBlockShort);
			
			// A WebView does not forward plain clicks, so a touch listener is used and onTouch
			// turns the finger lift into onClick; blocks without text hide the WebView and leave
			// title and more button inactive.
			if (freetext != null) {
				w.loadDataWithBaseURL(null, Util.cleanStringForWebView(freetext), "text/html", "utf-8", null);
				w.setOnTouchListener(this);
				w.setTag(vh);
			} else {
				w.setVisibility(View.GONE);
			}
			
			TextView title = (TextView) v.findViewById(R.id.textViewMoreInformationTitle);
			title.setText(item.getCv().getAsString("title"));
			
			ImageButton buttonMore = (ImageButton) v.findViewById(R.id.imageButtonIconMore);
			
			if (freetext != null) {
				title.setOnClickListener(this);
				title.setTag(vh);
				buttonMore.setOnClickListener(this);
				buttonMore.setTag(vh);
			} else {
				buttonMore.setVisibility(View.GONE);
			}
			
			llMoreInformation.addView(v);
			llMoreInformation.addView(inflater.inflate(R.layout.itemspacer, null));

			textBlockCount++;
		}

		String paymentOptionsDescription = viewPage.getCv().getAsString("paymentOptionsDescription");
		String openingHoursDescription = (viewPage.openingHours != null) ? viewPage.openingHours.getCv().getAsString("description") : null;

		// The block is built only when openingHours exists, since openingHoursDescription is read
		// from openingHours.
		if (viewPage.openingHours != null || (openingHoursDescription != null && openingHoursDescription.length() > 0)) {
			LinearLayout openingHours = (LinearLayout) inflater.inflate(R.layout.itemblockopeninghours, null);
			int[] dayIds = new int[] { R.string.monday, R.string.tuesday, R.string.wednesday, R.string.thursday, R.string.friday, R.string.saturday, R.string.sunday };

			TextView tv = (TextView) openingHours.findViewById(R.id.textViewMoreInformationTitle);

			if (viewPage.openingHours != null) {
				tv.setText(R.string.openinghours);
			} else {
				tv.setText(R.string.paymentmethods);
			}

			TextView textViewOpen = (TextView) openingHours.findViewById(R.id.textViewOpen);
			String isOpenNow = (viewPage.openingHours != null) ? viewPage.openingHours.getCv().getAsString("isOpenNow") : null;

			// The "open" label stays only when isOpenNow is exactly "true"; null or any other
			// value hides it.
			if (isOpenNow == null || !isOpenNow.equals("true")) {
				textViewOpen.setVisibility(View.GONE);
			}

			// days holds Monday at index 0 through Sunday at index 6, matching dayIds; days with
			// null or empty text get no row.
			for (int i = 0; i < 7; i++) {
				if (viewPage.openingHours != null && viewPage.openingHours.days[i] != null && viewPage.openingHours.days[i].length() > 0) {
					View openingDay = inflater.inflate(R.layout.itemopeninghours, null);
					TextView day = (TextView) openingDay.findViewById(R.id.textViewDay);
					TextView hours = (TextView) openingDay.findViewById(R.id.textViewHours);

					day.setText(getString(dayIds[i]));
					hours.setText(viewPage.openingHours.days[i]);

					openingHours.addView(openingDay);
				}
			}

			if (viewPage.openingHours != null) {
				if (openingHoursDescription != null && openingHoursDescription.length() > 0) {
					TextView textView = new TextView(mActivity);
					textView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					textView.setText(viewPage.openingHours.getCv().getAsString("description") + " ");
					textView.setGravity(Gravity.LEFT);
					// A left padding of 5 density-independent pixels converted to pixels, for
					// example 10 px at density 2.0.
					textView.setPadding((int) (5.0f * getResources().getDisplayMetrics().density), 0, 0, 0);
					textView.setTextColor(Color.rgb(0, 0, 0));
					openingHours.addView(textView);
				}
			}

			llMoreInformation.addView(openingHours);
			llMoreInformation.addView(inflater.inflate(R.layout.itemspacer, null));
		}

		// The block appears when there is at least one payment option or a non-empty description;
		// icons go into one horizontal layout with 10 px margins each.
		if ((viewPage.paymentOptions != null && viewPage.paymentOptions.size() > 0) || (paymentOptionsDescription != null && paymentOptionsDescription.length() > 0)) {
			LinearLayout paymentOptions = (LinearLayout) inflater.inflate(R.layout.itemblockopeninghours, null);

			TextView tv = (TextView) paymentOptions.findViewById(R.id.textViewMoreInformationTitle);
			tv.setText(R.string.paymentmethods);
			TextView textViewOpen = (TextView) paymentOptions.findViewById(R.id.textViewOpen);
			textViewOpen.setVisibility(View.GONE);

			if (viewPage.paymentOptions.size() > 0) {
				LinearLayout paymentMethodsLL = (LinearLayout) inflater.inflate(R.layout.itemlinearlayout, null);
				
				for (String paymentOption : viewPage.paymentOptions) {
					ImageView iv = (ImageView) inflater.inflate(R.layout.itemimagepaymentmethod, null);
					Integer i = paymentMapping.get(paymentOption);

					if (i != null) {
						iv.setImageResource(i);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						lp.setMargins(10, 10, 10, 10);
						iv.setLayoutParams(lp);
					}

					paymentMethodsLL.addView(iv);
				}
				
				paymentOptions.addView(paymentMethodsLL);
			}
			
			if (paymentOptionsDescription != null && paymentOptionsDescription.trim().length() > 0) {
				TextView textView = new TextView(mActivity);
				textView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				textView.setText(paymentOptionsDescription + " ");
				textView.setGravity(Gravity.LEFT);
				textView.setTextColor(Color.rgb(0, 0, 0));
				paymentOptions.addView(textView);
			}

			llMoreInformation.addView(paymentOptions);
			llMoreInformation.addView(inflater.inflate(R.layout.itemspacer, null));
		}

		// Gallery index for PhotoGalleryActivity; it advances for every block, even empty ones
		// that add no views, so it matches the position in pictureViewerBlocks.
		int galleryCount = 0;
		
		if (viewPage.pictureViewerBlocks.size() > 0) {
			for (PictureViewerBlock pictureViewerBlock : viewPage.pictureViewerBlocks) {
				if (pictureViewerBlock.images.size() > 0) {
					LinearLayout pictureViewerBlockLayout = (LinearLayout) inflater.inflate(R.layout.itemmedia, null);
					ViewHolder vh = new ViewHolder();

					String description = pictureViewerBlock.getCv().getAsString("description");
					description = (description == null || description.trim().length() == 0 ? getString(R.string.photogallery) : description);

					TextView tv = (TextView) pictureViewerBlockLayout.findViewById(R.id.textViewMediaTitle);
					tv.setText(description);

					Intent photoGalleryIntent = new Intent(mActivity, PhotoGalleryActivity.class);
					photoGalleryIntent.putExtra("com.dalnerel.extra.index", galleryCount);
					photoGalleryIntent.putExtra("com.dalnerel.extra.viewpagecontent", viewPageXML);
					vh.intent = photoGalleryIntent;

					pictureViewerBlockLayout.setOnClickListener(this);
					pictureViewerBlockLayout.setTag(vh);

					ImageView[] imageViews = { (ImageView) pictureViewerBlockLayout.findViewById(R.id.imageViewMedia1), (ImageView) pictureViewerBlockLayout.findViewById(R.id.imageViewMedia2), (ImageView) pictureViewerBlockLayout.findViewById(R.id.imageViewMedia3),
							(ImageView) pictureViewerBlockLayout.findViewById(R.id.imageViewMedia4) };

					// Only the first four images get thumbnails: count runs 0 to 3 and the loop
					// stops when it would reach 4, so six images give four downloads, each
					// thumbnail sharing the block's holder.
					int count = 0;

					for (Image img : pictureViewerBlock.images) {
						if (count > 3) {
							break;
						}

						String thumbUrl = img.getCv().getAsString("thumbnailUrl");
						Log.v(getClass().getName(), "Thumb URL: " + thumbUrl);

						ImageDownloader downloader = new ImageDownloader(mActivity);
						downloader.download(thumbUrl, imageViews[count]);
						imageViews[count].setOnClickListener(this);
						imageViews[count].setTag(vh);

						count++;
					}

					ImageButton more = (ImageButton) pictureViewerBlockLayout.findViewById(R.id.imageButtonIconMore);
					more.setOnClickListener(this);
					more.setTag(vh);

					llMoreInformation.addView(pictureViewerBlockLayout);
					llMoreInformation.addView(inflater.inflate(R.layout.itemspacer, null));
				}
				
				galleryCount++;
			}
		}

		// Only blocks with an MP4 URL are shown; the first image slot shows the thumbnail and
		// opens the video with "?OS=Android" appended, so "…/a.mp4" becomes "…/a.mp4?OS=Android".
		if (viewPage.videoBlocks.size() > 0) {
			for (VideoBlock videoBlock : viewPage.videoBlocks) {
				LinearLayout pictureViewerBlockLayout = (LinearLayout) inflater.inflate(R.layout.itemmedia, null);
				String videoUrl = videoBlock.getCv().getAsString("videoMp4Url");

				if (videoUrl != null) {
					TextView tv = (TextView) pictureViewerBlockLayout.findViewById(R.id.textViewMediaTitle);
					String description = videoBlock.getCv().getAsString("description");
					description = (description == null || description.trim().length() == 0 ? getString(R.string.videos) : description);
					tv.setText(description);
					tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.videoitem, 0, 0, 0);

					ImageView[] imageViews = { (ImageView) pictureViewerBlockLayout.findViewById(R.id.imageViewMedia1), (ImageView) pictureViewerBlockLayout.findViewById(R.id.imageViewMedia2), (ImageView) pictureViewerBlockLayout.findViewById(R.id.imageViewMedia3),
							(ImageView) pictureViewerBlockLayout.findViewById(R.id.imageViewMedia4) };

					Log.v(getClass().getName(), "Video URL: " + videoUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(videoUrl + "?OS=Android"), "video/*");
					ViewHolder vh = new ViewHolder();
					vh.intent = intent;

					String thumbUrl = videoBlock.getCv().getAsString("videoThumbnailUrl");
					d("Thumb URL: " + thumbUrl);

					ImageDownloader downloader = new ImageDownloader(mActivity);
					downloader.download(thumbUrl, imageViews[0]);
					imageViews[0].setOnClickListener(this);
					imageViews[0].setTag(vh);

					llMoreInformation.addView(pictureViewerBlockLayout);
				}
			}
		}
		
	    // Reviews are requested on every fillScreen for the customer, starting at offset 1;
	    // ReviewsResultReceiver fills the section when the service answers.
	    Intent reviewsService = new Intent(mActivity, GetReviewsService.class);
	    reviewsService.putExtra("com.dalnerel.yellowandwhitepages.extra.STATUS_RECEIVER", reviewsResultReceiver);
	    reviewsService.putExtra("com.dalnerel.yellowandwhitepages.extra.CUSTOMER_ID", customerId);
	    reviewsService.putExtra("com.dalnerel.yellowandwhitepages.extra.OFFSET", 1);
	    mActivity.startService(reviewsService);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && v instanceof WebView) {
			onClick(v);
		} else {
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onClick(View v) {
		ViewHolder holder = (ViewHolder) v.getTag();
		
		if (holder != null && holder.analyticsAction != null) {
            Map<String,String> map = Util.getNecessaryFields(mActivity, table, listingId, true);
            Analytics.getInstance().trackEventWT("ANDROID YELLOW", Util.getLocale(mActivity), "Mysite Page", currentPage, map, "ANDROID YELLOW/Mysite Page", "linktype", holder.analyticsAction, new String[] { "linkvalue", holder.analyticsExtra });
		}
		
		if (holder != null && holder.analyticsActionG != null) {
	        Analytics.getInstance().trackEvent(holder.analyticsActionG);
		}
		
		if (holder != null && holder.intent != null) {
			if (holder.forResult) {
				startActivityForResult(holder.intent, REQ_HEADING);
			} else {
				startActivity(holder.intent);
			}
			
			if (holder.autoclose) {
				mActivity.finish();
			}
		} else {
			if (holder == null || "FOLDER".equals(holder.action) || "callmeback".equals(holder.action)) {
				if (holder != null && "callmeback".equals(holder.action)) {
					Intent i = new Intent(mActivity, CallMeBackActivity.class);
					i.putExtra("com.dalnerel.extra.listingitem", listingId);
					startActivity(i);
				}
			} else {
				startActivity(new Intent(holder.action, holder.uri));
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		if (viewPageIds != null) {
			shortPageId = viewPageIds[position];
			currentPage = viewPageIds[position];
			scrollViewMySite.setVisibility(View.INVISIBLE);
			dalnerelService.getViewPage(mySiteId, (headingId != null ? (shortPageId + "/" + headingId) : shortPageId));
			textViewPageTitle.setText(viewPageLabels[position]);
			closeMenu();
		}
	}

	/**
	 * Tag attached to clickable views describing what onClick should do; intent takes precedence
	 * over action and uri, and the analytics fields are optional.
	 */
	class ViewHolder {
		String action;
		Uri uri;
		boolean autoclose = false;
		boolean forResult;
		Intent intent;
		String analyticsAction = null;
		String analyticsExtra = null;
		String analyticsActionG = null;
	}

	/**
	 * Returns to the page given in the launch arguments, refreshes the title through fillPages and
	 * requests that page without any heading suffix.
	 */
	public void homeClicked(View v) {
		closeMenu();
		Intent in = BaseActivity.fragmentArgumentsToIntent(getArguments());
		shortPageId = in.getStringExtra(EXTRA_SHORTPAGEID);
		// The title of the home page, whose content is the only page asked for.
		fillPages();
		scrollViewMySite.setVisibility(View.INVISIBLE);
		dalnerelService.getViewPage(mySiteId, shortPageId);
	}

	public void closeMenu() {
		// The more button shows the collapsed icon and the page list is hidden; isClosed must
		// follow so moreClicked toggles the right way.
		imageButtonMore.setImageResource(R.drawable.buttonmore90);
		imageButtonMore.invalidate();
		linearLayoutPages.setVisibility(View.GONE);
		isClosed = true;
	}

	public void openMenu() {
		// The more button shows the expanded icon and the page list becomes visible.
		imageButtonMore.setImageResource(R.drawable.buttonmore180);
		imageButtonMore.invalidate();
		linearLayoutPages.setVisibility(View.VISIBLE);
		isClosed = false;
	}

	public void moreClicked(View v) {
		if (isClosed) {
			openMenu();
		} else {
			closeMenu();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQ_HEADING && resultCode == Activity.RESULT_OK) {
			headingId = data.getStringExtra("com.dalnerel.extra.sttec3");
			Log.v(getClass().getName(), "Selected heading id: " + headingId);
			scrollViewMySite.setVisibility(View.GONE);
			dalnerelService.getViewPage(mySiteId, (shortPageId + "/" + headingId));
		} else {
			super.onActivityResult(requestCode, resultCode, data);
			
			//
			// Invoked for returning from Facebook auth
			//
			facebookConnector.getFacebook().authorizeCallback(requestCode, resultCode, data);
		}
	}
	
	/**
	 * Copies the listing row from the current table into favorites or history. Only the first
	 * matching row is read, every column except hasDeals is copied as a string, the site and page
	 * ids are added, and history rows get a fresh timestamp. The old row with the same _id is
	 * deleted before insert, so a listing appears only once and is refreshed. A null, closed or
	 * empty cursor leaves both tables untouched.
	 */
	protected void copyTo(boolean toFavorites) {
		Log.v(getClass().getName(), "Uri: content://com.dalnerel.yellowandwhitepages.ie.legacy/" + table);
		Cursor c = mActivity.getContentResolver().query(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/" + table), null, "listingId=?", new String[] { String.valueOf(listingId) }, null);

		if (c == null || c.isClosed()) {
			Log.v(getClass().getName(), "copyTo(): Cursor is null or closed, returning.");
			return;
		}

		if (c.getCount() == 0) {
			c.close();
			return;
		}
		
	    c.moveToFirst();
	    int count = c.getColumnCount();
	    ContentValues cv = new ContentValues();
	    
	    for (int i = 0; i < count; i++) {
	    	if (!c.getColumnName(i).equals("hasDeals")) {
	    		cv.put(c.getColumnName(i), c.getString(i));
	    	}
	    }

	    cv.put("mySiteId", mySiteId);
	    cv.put("shortPageId", shortPageId);
	    
	    if (!toFavorites) {
	    	cv.put("timestamp", System.currentTimeMillis());
	    }
	    
	    c.close();
	    
		mActivity.getContentResolver().delete(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/" + (toFavorites ? "listingitemfavorite" : "listingitemhistory")), "_id=?", new String[] { String.valueOf(cv.getAsString("_id")) });
	    mActivity.getContentResolver().insert(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/" + (toFavorites ? "listingitemfavorite" : "listingitemhistory")), cv);

	    mActivity.getContentResolver().notifyChange(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/" + (toFavorites ? "listingitemfavorite" : "listingitemhistory")), null);
	}
	
	public void actionSave(View v) {
        // The dialog gets this fragment and the table, which decides which save options are
        // offered.
        DialogFragment newFragment = SaveChoiceDialogFragment.newInstance(this, table);
        newFragment.show(getFragmentManager(), "saveChoiceDialog");
	}

	public static class SaveChoiceDialogFragment extends DialogFragment {
		/**
		 * Static reference to the fragment set by newInstance; the dialog's item clicks call
		 * createContact and copyTo on it.
		 */
		static MySiteFragment outer;

		public static SaveChoiceDialogFragment newInstance(MySiteFragment outer, String table) {
			SaveChoiceDialogFragment.outer = outer;
			SaveChoiceDialogFragment frag = new SaveChoiceDialogFragment();
			Bundle args = new Bundle();
	        args.putString("table", table);
			frag.setArguments(args);
			
			return frag;
		}


		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			final String table = getArguments().getString("table");
			
	        Analytics.getInstance().trackEvent("Save");
	        
            Map<String,String> map = Util.getNecessaryFields(getActivity(), outer.table, outer.listingId);
            map.put("linktype", "save");
            map.put("site_type", "ANDROID YELLOW");
            map.put("site_language", Util.getLocale(getActivity()));
            map.put("page", "Mysite Page");

            Analytics.getInstance().trackEventWT("ANDROID YELLOW/Mysite Page", map);
			
			return new AlertDialog.Builder(getActivity()).setTitle(R.string.saveto).setItems(("listingitem".equals(table) || "listingitemhistory".equals(table) ? R.array.optionDialogSave : R.array.optionDialogSaveWithoutFavorites), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case 0: 
							trackSave(true);
							
							if (outer.createContact()) {
								Log.v(getClass().getName(), "Contact created");
								Toast.makeText(getActivity(), R.string.savetocontactsok, Toast.LENGTH_SHORT).show();
							} else {
								Log.v(getClass().getName(), "Contact creation failed");
							}
							
							break;
						case 1: 
							trackSave(false);
							Log.v(getClass().getName(), "Invoking copyTo(true)");
							outer.copyTo(true);

							Toast.makeText(getActivity(), R.string.savetofavoritesok, Toast.LENGTH_SHORT).show();
							break;
					};
				}
			}).setCancelable(true).setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
		        @Override
				public void onClick(DialogInterface dialog, int id) {
		             dialog.cancel();
		        }
		    }).create();
		}

		/**
		 * Sends the simple event and the detailed event, with the link type set to contacts or
		 * favourites.
		 */
		private void trackSave(boolean contacts) {
	        Analytics.getInstance().trackEvent(contacts ? "Add_To_Contacts" : "Add_To_Favorites");
	        Map<String,String> map = Util.getNecessaryFields(getActivity(), outer.table, outer.listingId);
            map.put("linktype", contacts ? "add to contacts" : "add to favourites");
            map.put("linkplace", "save");
            map.put("site_type", "ANDROID YELLOW");
            map.put("site_language", Util.getLocale(getActivity()));
            map.put("page", "Mysite Page");
	        Analytics.getInstance().trackEventWT("ANDROID YELLOW/Mysite Page", map);
		}
	}
	
	/**
	 * With a valid session the message is posted at once; otherwise a listener that removes itself
	 * on success or failure is registered before login, so it fires only once and a successful
	 * login then posts.
	 */
	public void postMessage() {
	    if (facebookConnector.getFacebook().isSessionValid()) {
	        postMessageInThread();
	    } else {
	        SessionEvents.AuthListener sessionListener = new SessionEvents.AuthListener() {
		            @Override
					public void onAuthSucceed() {
			        	SessionEvents.removeAuthListener(this);
			        	postMessageInThread();
		            }
		
		            @Override
					public void onAuthFail(String error) {
			        	SessionEvents.removeAuthListener(this);
		            }
		        };
		        
		    SessionEvents.addAuthListener(sessionListener);
	        facebookConnector.login();
	    }
	}

    /**
     * Application id and permission handed to FacebookConnector in onActivityCreated.
     */
    private final static String FACEBOOK_APPID = "YOUR_FACEBOOK_APP_ID";
    private static final String FACEBOOK_PERMISSION = "publish_stream"; 
    private FacebookConnector facebookConnector;
    /**
     * Created with the fragment, so it is bound to the thread that constructs the fragment; the
     * posting thread uses it to show the confirmation toast there.
     */
    private final Handler mFacebookHandler = new Handler();

    final Runnable mUpdateFacebookNotification = new Runnable() {
        @Override
        public void run() {
        	Toast.makeText(mActivity.getBaseContext(), "Facebook updated !", Toast.LENGTH_LONG).show();
        }
    };
	
	/**
	 * Posts content, set by goShare, from a new thread so the network call is kept off the calling
	 * thread; a failure is only logged and no toast is shown.
	 */
	private void postMessageInThread() {
		Thread t = new Thread() {
            @Override
			public void run() {
                try {
                    facebookConnector.postMessageOnWall(content);

                    // Display facebook Notification
                    mFacebookHandler.post(mUpdateFacebookNotification);
                } catch (Exception ex) {
                	Log.e(getClass().getName(), "Error sending msg: " + ex.getMessage());
                }
            }
        };
        
        t.start();

	}

	/**
	 * Creates a contact through the legacy Contacts provider: a person in My Contacts, then phone
	 * numbers as home, mobiles as mobile, faxes as work fax, emails as home and the address as a
	 * home postal entry. The first failed insert returns false and leaves the rows already
	 * written. addressGM is rebuilt here in the comma form whatever the country.
	 */
	protected boolean createContact() {
		String name = viewPage.businessCard.getCv().getAsString("name");
		String busNumber = viewPage.businessCard.getCv().getAsString("busNumber");
		String houseNumber = viewPage.businessCard.getCv().getAsString("houseNumber");
		String street = viewPage.businessCard.getCv().getAsString("street");
		String zip = viewPage.businessCard.getCv().getAsString("zip");
		String city = viewPage.businessCard.getCv().getAsString("location");
		
		addressGM = (street == null ? "" : street) + " " + (houseNumber == null ? "" : houseNumber) + " " + (busNumber == null ? "" : busNumber) + ", " + (zip == null ? "" : zip) + " " + (city == null ? "" : city);
		listingItemLatitude = viewPage.businessCard.getCv().getAsString("latitude");
		listingItemLongitude = viewPage.businessCard.getCv().getAsString("longitude");
		
		boolean allOK = true;
		
		ContentValues personValues = new ContentValues();

		personValues.put(People.NAME, name);
		personValues.put(People.STARRED, 0);

		Uri newPersonUri = People.createPersonInMyContactsGroup(mActivity.getContentResolver(), personValues);
		
		if (newPersonUri != null) {
			if (viewPage.businessCard.phoneNumbers.size() > 0) {
				for (ContactItem item : viewPage.businessCard.phoneNumbers) {
					String number = item.getCv().getAsString("number");
					ContentValues phoneValues = new ContentValues();
					Uri phoneUri = Uri.withAppendedPath(newPersonUri, People.Phones.CONTENT_DIRECTORY);
					phoneValues.put(People.Phones.NUMBER, number);
					phoneValues.put(People.Phones.TYPE, Phones.TYPE_HOME);
					Uri phoneUpdate = mActivity.getContentResolver().insert(phoneUri, phoneValues);
					
					if (phoneUpdate == null) {
						// update failed
						return false;
					}
				}
			}
			
			if (viewPage.businessCard.mobileNumbers.size() > 0) {
				for (ContactItem item : viewPage.businessCard.mobileNumbers) {
					String mobileNumber = item.getCv().getAsString("number");
					ContentValues mobileValues = new ContentValues();
					Uri mobileUri = Uri.withAppendedPath(newPersonUri, People.Phones.CONTENT_DIRECTORY);
					mobileValues.put(People.Phones.NUMBER, mobileNumber);
					mobileValues.put(People.Phones.TYPE, Phones.TYPE_MOBILE);
					Uri phoneUpdate = mActivity.getContentResolver().insert(mobileUri, mobileValues);
					
					if (phoneUpdate == null) {
						// update failed
						return false;
					}
				}
			}
			if (viewPage.businessCard.faxNumbers.size() > 0) {
				for (ContactItem item : viewPage.businessCard.faxNumbers) {
					String faxNumber = item.getCv().getAsString("number");
					ContentValues faxValues = new ContentValues();
					Uri faxUri = Uri.withAppendedPath(newPersonUri, People.Phones.CONTENT_DIRECTORY);
					faxValues.put(People.Phones.NUMBER, faxNumber);
					faxValues.put(People.Phones.TYPE, Phones.TYPE_FAX_WORK);
					Uri phoneUpdate = mActivity.getContentResolver().insert(faxUri, faxValues);
					
					if (phoneUpdate == null) {
						// update failed
						return false;
					}
				}
			}
			if (viewPage.businessCard.emailAddresses.size() > 0) {
				for (ContactItem item : viewPage.businessCard.emailAddresses) {
					String email = item.getCv().getAsString("email");
					ContentValues emailValues = new ContentValues();
					Uri emailUri = Uri.withAppendedPath(newPersonUri, People.ContactMethods.CONTENT_DIRECTORY);
					emailValues.put(ContactMethods.KIND, Contacts.KIND_EMAIL);
					emailValues.put(ContactMethods.TYPE, ContactMethods.TYPE_HOME);
					emailValues.put(ContactMethods.DATA, email);
					Uri emailUpdate = mActivity.getContentResolver().insert(emailUri, emailValues);
					
					if (emailUpdate == null) {
						// update failed
						return false;
					}
				}
			}
			
			ContentValues addressValues = new ContentValues();
			Uri addressUri = Uri.withAppendedPath(newPersonUri, People.ContactMethods.CONTENT_DIRECTORY);
			addressValues.put(ContactMethods.KIND, Contacts.KIND_POSTAL);
			addressValues.put(ContactMethods.TYPE, ContactMethods.TYPE_HOME);
			addressValues.put(ContactMethods.DATA, addressGM);
			Uri addressUpdate = mActivity.getContentResolver().insert(addressUri, addressValues);
			allOK = (addressUpdate != null);
		} else {
			allOK = false;
		}
		
		return allOK;
	}

	public void actionShare(View v) {
		// Looks up the listing's prettyDetailsUrl and prefixes the base URL for the current
		// locale; the shortened URL comes back as the shorten broadcast, which calls goShare.
		// While the service is unbound nothing is sent.
		Cursor c = mActivity.getContentResolver().query(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/" + table), null, "listingId=?", new String[] { String.valueOf(listingId) }, null);
		c.moveToFirst();
		url = DalnerelService.BASEURL.get(Util.getLocale(mActivity)) + Util.getStringFromCursor(c, "prettyDetailsUrl");
		Log.v(getClass().getName(), "URL: " + url);

		c.close();
		
		if (dalnerelService != null) {
			dalnerelService.shortenUrl(url);
		}
	}

	public static class ChooseIntentDialogFragment extends DialogFragment {
		/**
		 * Static reference to the fragment, set by newInstance, so share targets whose activity
		 * name starts with com.facebook can call postMessage.
		 */
		static MySiteFragment outer;

		public static ChooseIntentDialogFragment newInstance(MySiteFragment outer, String content) {
			ChooseIntentDialogFragment.outer = outer;
			ChooseIntentDialogFragment frag = new ChooseIntentDialogFragment();
			Bundle args = new Bundle();
	        args.putString("content", content);
			frag.setArguments(args);
			
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreateDialog(savedInstanceState);

			final String content = getArguments().getString("content");
			
	    	return new AlertDialog.Builder(getActivity()).setTitle(R.string.share).setAdapter(intentChooserAdapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						String activityName = intentChooserAdapter.getResolveInfo(which).activityInfo.name;
						String packageName = intentChooserAdapter.getResolveInfo(which).activityInfo.packageName;
						Log.v(getClass().getName(), "Name: " + activityName + "/" + packageName);

						if (!activityName.startsWith("com.facebook")) {
							Intent i = new Intent(Intent.ACTION_SEND);
							i.setClassName(packageName, activityName);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, content);
							startActivity(i);
						} else {
							outer.postMessage();
						}

						Analytics.getInstance().trackEvent("Share");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				};
			}).create();
		}
	}
	
	protected void goShare() {
		// Builds the share text from the twittertext format with name, first phone number,
		// shortened URL and app name, stores it in content for postMessageInThread, then shows the
		// chooser.
		String name = viewPage.businessCard.getCv().getAsString("name");
		
		content = name + "\n" + address;
		content = String.format(getString(R.string.twittertext), name, firstNumber, shortenedUrl, getString(R.string.yellowpages));
		
        DialogFragment newFragment = ChooseIntentDialogFragment.newInstance(this, content);
        newFragment.show(getFragmentManager(), "chooseIntentDialog");
        
        Analytics.getInstance().trackEvent("Save");
	}

    protected String errorMessage = null;

    /**
     * Handles four actions. A shortened URL starts sharing only while the fragment is visible. A
     * request counter of 0 stops the refresh animation and any other value, including a missing
     * extra read as -1, starts it. Site and page answers are accepted only when their id equals
     * mySiteId.
     */
    protected BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
    	public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.dalnerel.action.shorten") && intent.getStringExtra("com.dalnerel.extra.bitly.shortened") != null && isReallyVisible()) {
                shortenedUrl = intent.getStringExtra("com.dalnerel.extra.bitly.shortened");
            	Log.v(getClass().getName(), "Shortened URL: " + shortenedUrl);
                goShare();
            } else if (intent.getAction().equals("com.dalnerel.requestcounterchanged")) {
                if (intent.getIntExtra("com.dalnerel.extra.requestcounter", -1) == 0) {
                    // Stop animations
                    ((BaseActivity)mActivity).getActivityHelper().setRefreshActionButtonCompatState(false);
                } else {
                    // Start animations
                    ((BaseActivity)mActivity).getActivityHelper().setRefreshActionButtonCompatState(true);
                }
            } else if (intent.getAction().equals("com.dalnerel.action.viewsite") && mySiteId.equals(intent.getStringExtra("com.dalnerel.extra.id"))) {
            	// A non-empty error description shows ErrorDialogFragment, whose OK button
            	// finishes the activity; otherwise the site is loaded.
            	errorMessage = intent.getStringExtra("com.dalnerel.errordescription");
            	if (errorMessage != null && errorMessage.length() > 0) {
	                DialogFragment newFragment = ErrorDialogFragment.newInstance(errorMessage);
	                newFragment.show(getFragmentManager(), "errorDialog");
            	} else {
		            // The site XML arrives as a temporary file path in the content extra and is
		            // read from that file.
		            viewSiteXML = TmpFileUtils.readTemporaryFile(intent.getStringExtra("content"), true);
		            viewSite = new ViewSite(mySiteId);
		            
		            try {
		                viewSite.getMessageFromXMLString(viewSiteXML);
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
		
		            String pageId = null;

		            // The last page marked isHomePage "true" wins; this choice is used only when
		            // no page id came from the arguments, with "1" as the fallback when no page is
		            // marked.
		            for (AvailablePage page : viewSite.availablePages) {
		                String isHomePage = page.getCv().getAsString("isHomePage");
		                Log.v(getClass().getName(), "Checking " + page.getCv().getAsString("shortPageId"));

		                if (isHomePage != null && isHomePage.equals("true")) {
		                    pageId = page.getCv().getAsString("shortPageId");
		                }
		            }

		            if (shortPageId == null) {
		                shortPageId = pageId != null ? pageId : "1";
		            }
		
		            fillPages();
		            Log.v(getClass().getName(), "ViewSite listingCount: " + viewSite.availableListings.size());
		            Log.v(getClass().getName(), "ViewSite siteCount: " + viewSite.availablePages.size());
		            // Requests the chosen page, with the heading suffix when one is set; the
		            // answer comes back through the viewpage branch below.
		            dalnerelService.getViewPage(mySiteId, (headingId != null ? (shortPageId + "/" + headingId) : shortPageId));
            	}
            } else if (intent.getAction().equals("com.dalnerel.action.viewpage") && mySiteId.equals(intent.getStringExtra("com.dalnerel.extra.id"))) {
            	Log.v(getClass().getName(), "Got action viewpage!");
            	// Page XML arrives inline in the content extra, unlike the site; after parsing,
            	// fillScreen rebuilds the views, the scroll to top is posted so it runs after
            	// layout, and the content is shown. A parse or fill failure leaves the content
            	// hidden.
            	errorMessage = intent.getStringExtra("com.dalnerel.errordescription");
            	if (errorMessage != null && errorMessage.length() > 0) {
	                DialogFragment newFragment = ErrorDialogFragment.newInstance(errorMessage);
	                newFragment.show(getFragmentManager(), "errorDialog");
            	} else {
		            viewPageXML = intent.getStringExtra("content");
		            viewPage = new ViewPage(mySiteId, "", "");
		            
		            try {
		                viewPage.getMessageFromXMLString(viewPageXML);
		                fillScreen();
		                scrollViewMySite.post(new Runnable() {
		                    @Override
							public void run() {
		                        scrollViewMySite.fullScroll(ScrollView.FOCUS_UP);
		                    }
		                });
		                scrollViewMySite.setVisibility(View.VISIBLE);
		            } catch (Exception e) {
		                e.printStackTrace();
		            }
            	}
            }
        }
    };

    /**
     * Label of the page shown, sent with page and click analytics.
     */
    protected String currentPage = null;
    /**
     * Null until the service connects and again after disconnect; set in onServiceConnected.
     */
    public DalnerelService dalnerelService = null;
    
	/**
	 * Error dialog whose only button dismisses it and finishes the host activity, so a failed load
	 * closes the screen.
	 */
	public static class ErrorDialogFragment extends DialogFragment {
        public static ErrorDialogFragment newInstance(String errorMessage) {
        	ErrorDialogFragment frag = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putString("errorMessage", errorMessage);
            frag.setArguments(args);
            return frag;
        }
 
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String errorMessage = getArguments().getString("errorMessage");
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.error)
                    .setMessage(errorMessage)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
						public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        	getActivity().finish();
                        }
                    }
                    )
                    .create();
        }
	}
    
    /**
     * True until the site has been requested or restored from a bundle; it stops a rebind on every
     * onResume from reloading the site.
     */
    public boolean firstLoad = true;
    /**
     * On connect, the service is kept and the site is requested only when nothing was loaded or
     * restored yet; firstLoad is cleared first so later reconnects skip the request.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            dalnerelService = ((DalnerelService.DalnerelBinder) service).getService();
            
            if (firstLoad) {
                firstLoad = false;
    			dalnerelService.getViewSite(mySiteId);
            }
    	}

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            dalnerelService = null;
        }
    };
    
	/**
	 * With a pending return intent, Back starts it, finishes the activity and reports the key as
	 * consumed; without one it returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_BACK && pendingIntent != null) {
    		startActivity(pendingIntent);
    		mActivity.finish();
    		return true;
    	} else {
    		return false;
    	}
	}

	protected void d(String message) {
		// Forwards to Global.d with this fragment and no throwable.
		d(message, null);
	}

	protected void d(String message, Throwable t) {
		Global.d(this, message, t);
	}

	protected void e(String message) {
		// Forwards to Global.e with this fragment and no throwable.
		e(message, null);
	}

	protected void e(String message, Throwable t) {
		Global.e(this, message, t);
	}

	/**
	 * Adapter and cursor for the reviews section, set when review results arrive.
	 */
	private CursorAdapter mReviewsAdapter;
	private Cursor mReviewsCursor;

	/**
	 * First phone or mobile number met in fillScreen, used in the share text.
	 */
	protected String firstNumber = null;
	private DetachableResultReceiver dealResultsReceiver;
	private DetachableResultReceiver reviewsResultReceiver;
	/**
	 * Activity captured in onCreate and used for services, receivers, providers and inflating
	 * views.
	 */
	private Activity mActivity;
	private View mRootView;

	/**
	 * Receives review results; only code 3 is handled, by querying the customer's reviews newest
	 * first and showing up to three rows with a divider between each pair. Five reviews give three
	 * rows, two dividers and a visible see-all link; two give two rows, one divider and no link.
	 * Any exception is swallowed, leaving the section hidden.
	 */
	private class ReviewsResultReceiver implements Receiver {

		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			switch (resultCode) {
				case 3: {
					try {
						Uri uri = DalnerelContract.Reviews.buildCustomerReviewsUri(customerId);
						Cursor reviewsCursor = mActivity.managedQuery(uri, ReviewsAdapter.ReviewsQuery.PROJECTION, null, null, "timestamp DESC");
						
						if (reviewsCursor.getCount() > 0) {
							LayoutInflater inflater = LayoutInflater.from(mActivity);

							mReviewsCursor = reviewsCursor;
							mActivity.startManagingCursor(mReviewsCursor);
							mReviewsAdapter = new ReviewsAdapter(mActivity, mReviewsCursor);
							ViewGroup parent = (ViewGroup) mRootView.findViewById(R.id.itemReviewsList);
							parent.removeAllViews();

							// Each row is made with newView and then bound through getView at
							// position i, so row i shows the i-th newest review.
							for (int i = 0; i < 3 && i < reviewsCursor.getCount(); i++) {
								if (i > 0) {
									ImageView divider = new ImageView(mActivity);
									divider.setImageResource(R.drawable.divider);
									divider.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
									parent.addView(divider);
								}
								
								View v = mReviewsAdapter.newView(mActivity, mReviewsCursor, parent);
								parent.addView(mReviewsAdapter.getView(i, v, parent));
							}
							
							View seeAll = mRootView.findViewById(R.id.itemReviewsSeeAll);
							if (reviewsCursor.getCount() > 3) {
								// See-all opens a view intent on the customer's reviews URI,
								// limited to this app's package by category and carrying name,
								// address and listing id.
								seeAll.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
									    Uri uri = DalnerelContract.Reviews.buildCustomerReviewsUri(customerId);
										Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							            intent.addCategory(mActivity.getPackageName());
							            intent.putExtra("com.dalnerel.extra.name", businessName);
							    		intent.putExtra("com.dalnerel.extra.address", address);
							    		intent.putExtra("com.dalnerel.extra.listingid", listingId);
							            startActivity(intent);											
									}
								});
								seeAll.setVisibility(View.VISIBLE);
							} else {
								seeAll.setVisibility(View.GONE);
							}
							
							mReviewsAdapter.changeCursor(mReviewsCursor);

							mRootView.findViewById(R.id.itemReviews).setVisibility(View.VISIBLE);
					    }
					} catch (Exception e) {
					}
				}
			}
		}
		
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		switch (resultCode) {
			case 3: {
				ContentResolver cr = mActivity.getContentResolver();
				Uri dealUri = DalnerelContract.Deals.CONTENT_URI;
				final Cursor c = cr.query(dealUri, null, "listing_id = ?", new String[] { String.valueOf(listingId) }, null);
				
				if (c.moveToFirst()) {
					mRootView.findViewById(R.id.itemDealDetails).setVisibility(View.VISIBLE);
					mRootView.findViewById(R.id.itemDealLoading).setVisibility(View.GONE);
					TextView dealText = (TextView) mRootView.findViewById(R.id.itemDealText);
					dealText.setText(Util.getStringFromCursor(c, "long_description"));
					final String dealId = Util.getStringFromCursor(c, "deal_id");
					
					mRootView.findViewById(R.id.itemDealDetails).setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Uri detailUri = DalnerelContract.Deals.buildDealUri(dealId);

							Intent dealDetailsIntent = new Intent(Intent.ACTION_VIEW, detailUri);
							dealDetailsIntent.addCategory(mActivity.getPackageName());

							startActivity(dealDetailsIntent);
						}
					});
				}
				c.close();
				break;
			}
		}
	}
	
	@Override
	public void onVisible() {
		trackPage();
		copyTo(false); // move current listing to history, if set
	}
	
    /**
     * Sends the simple page view and a detailed one tagged as the main request, with site,
     * language, page and currentPage as the page name.
     */
    private void trackPage() {
        Analytics.getInstance().trackPageView("Mysite_Page");

        Map<String,String> map = Util.getNecessaryFields(mActivity, table, listingId, true);
        map.put("_mainreq", "1");
        map.put("site_type", "ANDROID YELLOW");
        map.put("site_language", Util.getLocale(mActivity));
        map.put("page", "Mysite Page");
        map.put("pagename", currentPage);

        Analytics.getInstance().trackPageViewWT("ANDROID YELLOW/Mysite Page", map);
    }

}
