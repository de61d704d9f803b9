/*
 * Shows one deal, loaded by a CursorLoader from the content URI passed in the arguments under
 * "_uri", and lets the user save it on the server, remove it locally or redeem it. Each loaded row
 * rebinds the listeners and fills the views through a Handler post, and a ContentObserver reloads
 * the row whenever it changes. Saving runs a server call in an AsyncTask, then writes the saved
 * flag through the NotifyingAsyncQueryHandler, whose update callback reloads and whose delete
 * callback closes the activity. How a deal is redeemed depends on its deal_type: a barcode dialog,
 * a QR scan checked against the stored validation code, or a plain confirm dialog, each ending in
 * redeemDeal. The nested dialog fragments call back into this fragment through a static field set
 * by their newInstance methods.
 */
package com.dalnerel.yellowandwhitepages.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.deal.DealManager;
import com.dalnerel.yellowandwhitepages.provider.DalnerelContract;
import com.dalnerel.yellowandwhitepages.service.GetBarcodeService;
import com.dalnerel.yellowandwhitepages.service.RedeemDealService;
import com.dalnerel.yellowandwhitepages.ui.phone.CaptureActivity;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.GoogleStaticMapsUtils;
import com.dalnerel.yellowandwhitepages.util.ImageDownloader;
import com.dalnerel.yellowandwhitepages.util.NotifyingAsyncQueryHandler;
import com.dalnerel.yellowandwhitepages.util.UIUtils;
import com.dalnerel.yellowandwhitepages.util.Util;

import java.util.HashMap;
import java.util.Map;

public class DealDetailsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor>, NotifyingAsyncQueryHandler.AsyncQueryListener {

	/**
	 * Key for the customer id inside the dialog fragments' arguments, read back when their OK
	 * button is pressed.
	 */
	private static final String ARG_CUSTOMER_ID = "customerId";

	private ImageDownloader mImageDownloader;
	private NotifyingAsyncQueryHandler mQueryHandler;
	/**
	 * Bound to the thread that constructs the fragment, and used to post the view updates from
	 * onLoadFinished.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Kept in a field so that a retained instance can find a task still running after the activity
	 * is recreated.
	 */
	private SaveDealTask mSaveDealTask;
	/**
	 * Set after the first Deal Page event and also by the content observer before it reloads, so
	 * updates to the row do not send another page view.
	 */
	private boolean alreadyTracked = false;
	/**
	 * Read from the arguments; when true the page-view event gets a push-notification campaign
	 * tag.
	 */
	private boolean fromPushNotification = false;
	public static final String EXTRA_PUSH_NOTIFICATION = "com.dalnerel.EXTRA_PUSH_NOTIFICATION";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, with its task, handlers and tracking flag, across activity
		// recreation; the views are rebuilt in onCreateView each time.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The arguments bundle is required here and in the other lifecycle methods, which also
		// read the deal URI from it under "_uri".
		fromPushNotification = getArguments().getBoolean(EXTRA_PUSH_NOTIFICATION, false);

		// Null checks matter because a retained instance keeps these objects from an earlier
		// activity; they are created only once.
		if (mImageDownloader == null) {
			mImageDownloader = new ImageDownloader(getActivity());
		}

		if (mQueryHandler == null) {
			mQueryHandler = new NotifyingAsyncQueryHandler(getActivity()
					.getContentResolver(), this);
		}

		if (mSaveDealTask != null && mSaveDealTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
			// Task still running -- reconnect it to this Activity
			mSaveDealTask.onPreExecute();
		}
	}

	private TextView titleView;
	private TextView subtitle1View;
	private TextView subtitle2View;
	private TextView longDescView;
	private TextView validityView;
	private Button saveButton;
	private Button removeButton;
	private Button redeemButton;
	private ImageView mapView;
	private View redeemedOverlay;
	private TextView redeemedInfoView;
	private ImageView barcodeView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_deal_details, null);
		BitmapDrawable bd = new BitmapDrawable(BitmapFactory.decodeResource(
				getResources(), R.drawable.voucher_top_background));
		// Repeats the voucher bitmap horizontally across the full width of the root view.
		bd.setTileModeX(Shader.TileMode.REPEAT);
		root.setBackgroundDrawable(bd);

		titleView = (TextView) root.findViewById(R.id.title);
		subtitle1View = (TextView) root.findViewById(R.id.subtitle1);
		subtitle2View = (TextView) root.findViewById(R.id.subtitle2);
		longDescView = (TextView) root.findViewById(R.id.longdescription);
		validityView = (TextView) root.findViewById(R.id.validity);
		saveButton = (Button) root.findViewById(R.id.saveButton);
		removeButton = (Button) root.findViewById(R.id.removeFromMyDealsButton);
		redeemButton = (Button) root.findViewById(R.id.redeemButton);
		mapView = (ImageView) root.findViewById(R.id.static_map);
		redeemedInfoView = (TextView) root.findViewById(R.id.redeemedInfo);
		barcodeView = (ImageView) root.findViewById(R.id.barcode_image);
		redeemedOverlay = root.findViewById(R.id.redeemed_overlay);

		saveButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveDeal();
			}
		});

		removeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				removeDeal();
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// restartLoader, not initLoader, so every resume reloads the row with the current
		// arguments under loader id 0.
		getLoaderManager().restartLoader(0, getArguments(), this);
		Uri uri = getArguments().getParcelable("_uri");
		// Registered here and removed in onPause, so changes trigger reloads only while resumed;
		// notifyForDescendants is true, so changes to URIs below the deal URI fire too.
		getActivity().getContentResolver().registerContentObserver(
				uri, true, mDealChangedObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		getActivity().getContentResolver()
				.unregisterContentObserver(mDealChangedObserver);
	}

	/**
	 * Created as a field, so its Handler binds to the thread that constructs the fragment and
	 * onChange runs there.
	 */
	private final ContentObserver mDealChangedObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// only restart loader when fragment is not detached
			if (getActivity() != null) {
				// Marks the page view as done so the reload caused by a data change does not send
				// a second Deal Page event.
				alreadyTracked = true;
				getLoaderManager().restartLoader(0, getArguments(),
						DealDetailsFragment.this);
			}
		}
	};

	/**
	 * Request code for the scanner activity started from the QR redeem button.
	 */
	static final int QR_CODE_SCANNED = 0;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful scan queries the deal row, with the scanned text as cookie and token
		// 0; onQueryComplete compares it. A cancelled scan queries nothing, and the disabled
		// redeem button is set again by the reload onResume starts.
		if (requestCode == QR_CODE_SCANNED && resultCode == Activity.RESULT_OK) {
			String qrCode = data.getStringExtra("SCAN_RESULT");
			Uri uri = getArguments().getParcelable("_uri");
			mQueryHandler.startQuery(0, qrCode, uri,
					DealsQuery.PROJECTION, null, null, null);

		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri dealUri = args.getParcelable("_uri");
		// A null projection returns all columns, which onLoadFinished then looks up by name.
		return new CursorLoader(getActivity(), dealUri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// An empty cursor, such as after the deal is deleted, leaves every view and listener as it
		// was.
		if (data.moveToFirst()) {
			int dealIdIndex = data.getColumnIndex("deal_id");
			int titleIndex = data.getColumnIndex("title");
			int subtitle1Index = data.getColumnIndex("subtitle1");
			int subtitle2Index = data.getColumnIndex("subtitle2");
			int longDescIndex = data.getColumnIndex("long_description");
			int customerIdIndex = data.getColumnIndex("customer_id");
			int savedIndex = data.getColumnIndex("saved");
			int redeemedIndex = data.getColumnIndex("redeemed");
			int startDateIndex = data.getColumnIndex("start_date");
			int endDateIndex = data.getColumnIndex("end_date");
			int latitudeIndex = data.getColumnIndex("latitude");
			int longitudeIndex = data.getColumnIndex("longitude");
			int dealTypeIndex = data.getColumnIndex("deal_type");
			int redeemedDateIndex = data
					.getColumnIndex("redeemed_timestamp");
			int barcodeImageIndex = data
					.getColumnIndex("barcode_image");

			final String dealId = data.getString(dealIdIndex);
			final String title = data.getString(titleIndex);
			final String subtitle1 = data.getString(subtitle1Index);
			final String subtitle2 = data.getString(subtitle2Index);
			final String longDescr = data.getString(longDescIndex);
			final String customerId = data.getString(customerIdIndex);
			final int saved = data.getInt(savedIndex);
			final int redeemed = data.getInt(redeemedIndex);
			final long startDate = data.getLong(startDateIndex);
			final long endDate = data.getLong(endDateIndex);
			final long now = System.currentTimeMillis();
			// Both bounds are inclusive; a deal with start 0 and end Long.MAX_VALUE counts as
			// active at any time.
			boolean isActive = now >= startDate && now <= endDate;
			final float latitude = data.getFloat(latitudeIndex);
			final float longitude = data.getFloat(longitudeIndex);
			final String dealType = data.getString(dealTypeIndex);
			final long redeemedDate = data.getLong(redeemedDateIndex);
			final byte[] bytes = data.getBlob(barcodeImageIndex);

			// Comparing against the constant means a null deal_type matches no branch, and the
			// redeem button keeps whatever listener it had before.
			if ("barcode".equalsIgnoreCase(dealType)) {
				redeemButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogFragment newFragment = BarcodeRedemptionDialogFragment
								.newInstance(DealDetailsFragment.this, dealId, customerId);
						newFragment.show(getFragmentManager(),
								"barcodeRedeemDialog");
						trackRedeemConfirmationPage(dealId, customerId);
					}
				});
			} else if ("qr".equalsIgnoreCase(dealType))  {
				redeemButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Disabled so a second scan cannot start; onQueryComplete enables it again
						// once the lookup returns.
						redeemButton.setEnabled(false);
						Intent intent = new Intent(getActivity(), CaptureActivity.class);
						DealDetailsFragment.this.startActivityForResult(intent, QR_CODE_SCANNED);
					}
				});
			} else if ("redemption".equalsIgnoreCase(dealType)) {
				redeemButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogFragment newFragment = RedemptionDialogFragment
								.newInstance(DealDetailsFragment.this, customerId);
						newFragment.show(getFragmentManager(), "redeemDialog");
						trackRedeemConfirmationPage(dealId, customerId);
					}
				});
			}
			// Final copy so the anonymous Runnable can read the active flag.
			final boolean active = isActive;
			// Posted through mHandler so all view changes run on the thread that created the
			// fragment.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					titleView.setText(title);
					subtitle1View.setText(subtitle1);
					subtitle2View.setText(subtitle2);
					longDescView.setText(longDescr);

					// startDate 0 means no start and Long.MAX_VALUE means no end; for example
					// start 0 with end X shows "valid until X", and start 0 with no end hides the
					// line.
					if (startDate == 0) {
						if (endDate == Long.MAX_VALUE) {
							validityView.setVisibility(View.GONE);
						} else {
							validityView.setText(getString(R.string.valid_until,
									UIUtils.formatDate(getActivity(), endDate)));
						}
					} else {
						if (endDate == Long.MAX_VALUE) {
							// from
							validityView.setText(getString(R.string.valid_from,
									UIUtils.formatDate(getActivity(), startDate)));
						} else {
							validityView.setText(getString(
									R.string.valid_from_until,
									UIUtils.formatDate(getActivity(), startDate),
									UIUtils.formatDate(getActivity(), endDate)));
						}
					}

					// The saved column is treated as 0 or 1; any other value hides both the save
					// and the remove button.
					saveButton.setVisibility(saved == 0 ? View.VISIBLE : View.GONE);
					removeButton.setVisibility(saved == 1 ? View.VISIBLE
							: View.GONE);
					// Redeem is shown only for a saved, unredeemed deal of a known type, and is
					// clickable only inside its validity window.
					redeemButton.setVisibility(
							saved == 1
									&& redeemed == 0
									&& ("barcode".equalsIgnoreCase(dealType)
											|| "redemption"
													.equalsIgnoreCase(dealType) || "qr"
												.equalsIgnoreCase(dealType)) ? View.VISIBLE
									: View.GONE);
					redeemButton.setEnabled(active);
					mImageDownloader.download(
							GoogleStaticMapsUtils.buildBigImageUri(latitude, longitude), mapView);
					getView().findViewById(R.id.redeemedInfoBlock).setVisibility(
							redeemed == 0 ? View.GONE : View.VISIBLE);
					redeemedInfoView.setText(getResources().getString(
							R.string.redeemed_on_text,
							UIUtils.formatDate(getActivity(), redeemedDate),
							UIUtils.formatTime(getActivity(), redeemedDate)));
					// A null blob leaves whatever barcode image the view showed before.
					if (bytes != null) {
						barcodeView.setImageBitmap(BitmapFactory.decodeByteArray(
										bytes, 0, bytes.length));
					}
					redeemedOverlay.setVisibility(redeemed > 0 ? View.VISIBLE: View.GONE);

					// Because the instance is retained, the flag survives rotation and the page
					// view is sent once per fragment rather than once per activity.
					if(!alreadyTracked) {
						Map<String, String> eventMap = new HashMap<String, String>();
						eventMap.put("_mainreq", "1");
						eventMap.put("site_type", "ANDROID YELLOW");
						eventMap.put("site_language", Util.getLocale(getActivity()));
						eventMap.put("page", "Deal Page");
						eventMap.put("show_jobId", dealId);
						eventMap.put("show_listingId", "MDL_"+dealId);
						eventMap.put("show_subscriberId", customerId);
						eventMap.put("show_heading", "9999");
						if(redeemed > 0) eventMap.put("message_info", "deal redeemed");
						if(fromPushNotification) eventMap.put("WT.mc_id", "push_notification");

						Analytics.getInstance().trackPageViewWT("ANDROID YELLOW/Deal Page", eventMap);
						alreadyTracked = true;
					}

				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// nothing todo
	}

	/**
	 * Projection for the QR check query; CUSTOMER_ID and VALIDATION_CODE give column positions
	 * within PROJECTION, so their values must follow its order.
	 */
	public interface DealsQuery {
		String[] PROJECTION = {
				BaseColumns._ID,
				"customer_id",
				"validation_code"
		};

		int _ID = 0;
		int _TOKEN = 1;
		int CUSTOMER_ID = 1;
		int VALIDATION_CODE = 2;
	}
	
	@Override
	public void onQueryComplete(int token, Object cookie, Cursor cursor) {
		// Token 0 is the only query started here, from a successful QR scan, and its cookie
		// carries the scanned text.
		if (token == 0) {
			redeemButton.setEnabled(true);
			String qr = (String) cookie;
			try {
				// When the deal row is missing, nothing is shown, and the finally block still
				// closes the cursor.
				if (cursor.moveToFirst()) {
					String code = cursor.getString(DealsQuery.VALIDATION_CODE);
					String customerId = cursor.getString(DealsQuery.CUSTOMER_ID);
					// The comparison is exact and case sensitive; a mismatch shows an error
					// dialog, a match redeems using the customer id from the row.
					if (!qr.equals(code)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(getResources().getString(R.string.error));
						builder.setMessage(getResources().getString(R.string.qr_invalid));
						builder.setPositiveButton(getString(android.R.string.ok), null);
						final AlertDialog alert = builder.create();
						alert.show();
					} else {
						redeemDeal(customerId);
					}
				}
			} finally {
				cursor.close();
			}

		}

	}

	@Override
	public void onUpdateComplete(int token, Object cookie, int result) {
		// Token 0 comes from SaveDealTask after the saved flag is written; reloading swaps the
		// save button for remove and redeem.
		if (token == 0) {
			getLoaderManager().restartLoader(0, getArguments(), this);
		}

	}

	@Override
	public void onDeleteComplete(int token, Object cookie, int result) {
		// Any completed delete closes the host activity, whatever the number of rows removed.
		getActivity().finish();

	}

	protected void saveDeal() {
		Uri uri = getArguments().getParcelable("_uri");
		// The deal id is taken from the argument URI and passed to the task as its only parameter.
		String dealId = DalnerelContract.Deals.getDealId(uri);
		final Bundle args = new Bundle();
		args.putString("dealId", dealId);
		mSaveDealTask = new SaveDealTask();
		mSaveDealTask.execute(dealId);
	}

	protected void removeDeal() {
		Uri uri = getArguments().getParcelable("_uri");
		// The delete runs asynchronously; onDeleteComplete closes the screen when it finishes.
		mQueryHandler.startDelete(uri);
	}

	/**
	 * Shows a non-cancelable progress dialog, calls the server off the main thread, and on success
	 * marks the local row as saved.
	 */
	private class SaveDealTask extends AsyncTask<String, Void, Boolean> {
		ProgressDialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(getActivity(), null,
					getString(R.string.progress_dialog_saving), true);

		}

		@Override
		protected Boolean doInBackground(String... params) {
			String dealId = params[0];
			return DealManager.saveDealOnServer(getActivity(), dealId);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			dialog.dismiss();
			// Boolean.TRUE.equals treats a null result as a failed save.
			if (Boolean.TRUE.equals(result)) {
				Uri uri = getArguments().getParcelable("_uri");
				ContentValues cv = new ContentValues();
				cv.put("saved", 1);
				cv.put("saved_timestamp", System.currentTimeMillis());
				// Token 0 makes onUpdateComplete reload the row; the saved timestamp records when
				// the local write happened.
				mQueryHandler.startUpdate(0, null, uri, cv, null, null);
				Toast.makeText(getActivity(),
						getString(R.string.deal_saved), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(),
						getString(R.string.deal_not_saved), Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

	/**
	 * Sends the Confirmation Page view when the barcode or plain redemption dialog is opened; the
	 * QR path does not send it.
	 */
	private void trackRedeemConfirmationPage(String dealId, String customerId) {
		Map<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("_mainreq", "1");
		eventMap.put("site_type", "ANDROID YELLOW");
		eventMap.put("site_language", Util.getLocale(getActivity()));
		eventMap.put("page", "Confirmation Page");
		eventMap.put("show_jobId", dealId);
		eventMap.put("show_heading", "9999");
		eventMap.put("show_listingId", "MDL_"+dealId);
		eventMap.put("show_subscriberId", customerId);
		Analytics.getInstance().trackPageViewWT("ANDROID YELLOW/Confirmation Page", eventMap);
	}

	/**
	 * Reached from a matching QR scan and from the OK button of both dialogs; the deal id comes
	 * from the argument URI, and the customer id is used only in the analytics event.
	 */
	protected void redeemDeal(String customerId) {
		Uri uri = getArguments().getParcelable("_uri");
		String dealId = DalnerelContract.Deals.getDealId(uri);
		Intent intent = new Intent(getActivity(), RedeemDealService.class);
		intent.putExtra("com.dalnerel.yellowandwhitepages.extra.DEAL_ID", dealId);
		getActivity().startService(intent);
		
		Map<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("linktype", "deal redeemed");
		eventMap.put("site_type", "ANDROID YELLOW");
		eventMap.put("site_language", Util.getLocale(getActivity()));
		eventMap.put("page", "Confirmation Page");
		eventMap.put("show_subscriberId", customerId);
		Analytics.getInstance().trackEventWT("ANDROID YELLOW/Confirmation Page", eventMap);
	}

	/**
	 * Plain confirm dialog whose OK button redeems the deal through the fragment stored in the
	 * static field.
	 */
	public static class RedemptionDialogFragment extends DialogFragment {

		/**
		 * Shared by all instances and overwritten by each newInstance call; OK casts it to
		 * DealDetailsFragment, so the caller must pass one.
		 */
		static Fragment outerFragment;

		public static RedemptionDialogFragment newInstance(Fragment outer, String customerId) {
			outerFragment = outer;
			RedemptionDialogFragment frag = new RedemptionDialogFragment();
			Bundle args = new Bundle();
			// The customer id goes into the arguments, which a DialogFragment keeps when it is
			// recreated; the outer fragment is held only in the static field.
			args.putString(ARG_CUSTOMER_ID, customerId);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(
					R.string.popup_dialog_title_redeem_deal).setMessage(
					R.string.dialog_text_confirm_redemption).setPositiveButton(
					R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							((DealDetailsFragment) outerFragment).redeemDeal(getArguments().getString(ARG_CUSTOMER_ID));
						}
					}).setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// cancelled
						}
					});
			return builder.create();
		}

	}

	/**
	 * Shows the deal's barcode image and keeps OK disabled until an image is loaded; when the row
	 * has no image it starts GetBarcodeService and waits for the row to change.
	 */
	public static class BarcodeRedemptionDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

		private ImageView mBarcodeView;
		/**
		 * Static like the one in RedemptionDialogFragment: set by newInstance, cast to
		 * DealDetailsFragment when OK is pressed.
		 */
		static Fragment outerFragment;
		private final Handler mHandler = new Handler();
		private Button mOkButton;

		public static BarcodeRedemptionDialogFragment newInstance(Fragment outer, String dealId, String customerId) {
			outerFragment = outer;
			BarcodeRedemptionDialogFragment frag = new BarcodeRedemptionDialogFragment();
			Bundle args = new Bundle();
			args.putString("dealId", dealId);
			args.putString(ARG_CUSTOMER_ID, customerId);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}

		@Override
		public void onResume() {
			super.onResume();
			// The AlertDialog's buttons exist only once the dialog is shown, which DialogFragment
			// does in onStart, so the button is fetched here.
			mOkButton = ((AlertDialog) getDialog())
					.getButton(DialogInterface.BUTTON_POSITIVE);
			// Disabled on every resume and enabled again only when a non-null barcode image is
			// loaded.
			mOkButton.setEnabled(false);
			// Restarted after mOkButton is assigned, so the posted Runnable in onLoadFinished can
			// enable it.
			getLoaderManager().restartLoader(0, null, this);
			// The URI is rebuilt from the deal id in the arguments, not taken from the outer
			// fragment's "_uri".
			Uri uri = DalnerelContract.Deals.buildDealUri(
					getArguments().getString("dealId"));
			getActivity().getContentResolver().registerContentObserver(
					uri, true, mDealChangedObserver);
		}

		/**
		 * Reloads whenever the deal row changes, such as when a barcode image is stored, while the
		 * dialog is resumed.
		 */
		private final ContentObserver mDealChangedObserver = new ContentObserver(
				new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				// only restart loader when fragment is not detached
				if (getActivity() != null) {
					getLoaderManager().restartLoader(0, null,
							BarcodeRedemptionDialogFragment.this);
				}
			}
		};

		@Override
		public void onPause() {
			super.onPause();
			getActivity().getContentResolver()
					.unregisterContentObserver(mDealChangedObserver);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			ViewGroup content = (ViewGroup) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_redeem_barcode_dialog, null);
			mBarcodeView = (ImageView) content.findViewById(R.id.barcode_image);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.popup_dialog_title_redeem_deal)
					.setView(content)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									((DealDetailsFragment) outerFragment).redeemDeal(getArguments().getString(ARG_CUSTOMER_ID));
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// cancelled
								}
							});
			return builder.create();
		}

		@Override
		public Loader<Cursor> onCreateLoader(int id, Bundle args) {
			Uri uri = DalnerelContract.Deals.buildDealUri(
					getArguments().getString("dealId"));

			// Only the id and the barcode blob are needed, so the projection is limited to those
			// two columns.
			return new CursorLoader(getActivity(), uri, new String[] {
					BaseColumns._ID, "barcode_image"
			}, null, null, null);
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
			if (data.moveToFirst()) {
				int barcodeImageIndex = data
						.getColumnIndex("barcode_image");
				final byte[] bytes = data.getBlob(barcodeImageIndex);
				// With an image, decoding and enabling OK are posted to the handler's thread;
				// without one the barcode service is asked for it.
				if (bytes != null) {
					mHandler.post(new Runnable() {

						@Override
						public void run() {
							mBarcodeView.setImageBitmap(BitmapFactory
									.decodeByteArray(bytes, 0, bytes.length));
							mOkButton.setEnabled(true);
						}
					});

				} else {
					Intent intent = new Intent(getActivity(),
							GetBarcodeService.class);
					intent.putExtra("com.dalnerel.yellowandwhitepages.extra.DEAL_ID", getArguments().getString("dealId"));
					// Requested width is 200 dp in pixels, truncated by the int cast; at density
					// 1.5 this is 300, at density 1.33 it is 266.
					intent.putExtra("com.dalnerel.yellowandwhitepages.extra.WIDTH", 
							(int)(200.0*getActivity().getResources().getDisplayMetrics().density));
					getActivity().startService(intent);
				}
			}

		}

		@Override
		public void onLoaderReset(Loader<Cursor> loader) {
			// nothing todo

		}
	}

}
