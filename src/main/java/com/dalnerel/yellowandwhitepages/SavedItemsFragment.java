/*
 * Shows saved listings from a local content provider table chosen by the subclass through
 * getTable, filtered to the current application country, in a SingleResultAdapter. Tapping a row
 * opens the yellow-listing detail screen. A long press offers view, call, navigate and remove for
 * that row, and an options item opens a dialog that deletes every row of the current country. The
 * adapter owns the cursor: it is created in onActivityCreated and released in onDestroyView. Every
 * row action moves that cursor to the list position and reads its columns.
 */
package com.dalnerel.yellowandwhitepages;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalnerel.yellowandwhitepages.adapter.SingleResultAdapter;
import com.dalnerel.yellowandwhitepages.all.R;
import com.dalnerel.yellowandwhitepages.ui.phone.ListingActivity;
import com.dalnerel.yellowandwhitepages.ui.phone.YellowListingActivity;
import com.dalnerel.yellowandwhitepages.util.Analytics;
import com.dalnerel.yellowandwhitepages.util.Log;
import com.dalnerel.yellowandwhitepages.util.Util;

public abstract class SavedItemsFragment extends ListFragment {

	/**
	 * Context-menu item ids: onCreateContextMenu adds them and onContextItemSelected dispatches on
	 * them.
	 */
	public static final int ID_DETAIL = 25301;
	public static final int ID_CALL = 25302;
	public static final int ID_NAVIGATETO = 25303;
	public static final int ID_REMOVE = 25304;
	/**
	 * Options-menu id for the delete-all entry, handled in onOptionsItemSelected.
	 */
	protected static final int MENU_DELETEALL = 25555;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Queries here because getActivity and the subclass's getTable are both needed. The
		// returned cursor becomes the adapter's, and onDestroyView releases it.
		setListAdapter(new SingleResultAdapter(getActivity(),
				getActivity().getContentResolver().query(getUri(), null, getSelection(), null, null),
				Constants.SEARCHTYPE_YELLOW));
		
		// Lets long presses on rows reach onCreateContextMenu.
		registerForContextMenu(getListView());
		
		// Without this call, the framework never calls onCreateOptionsMenu for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// onActivityCreated gives the next view a new adapter, with a cursor of its own: this
		// one's observer goes, and its cursor is closed.
		SingleResultAdapter adapter = (SingleResultAdapter) getListAdapter();
		adapter.unregisterFavoritesObserver();
		adapter.changeCursor(null);
	}

	/**
	 * Places the country value inside single quotes in the SQL text, so a country value X gives
	 * itemBelongsToCountry='X'. The same string is passed to the detail screen.
	 */
	private String getSelection() {
		return "itemBelongsToCountry='" + Util.getApplicationCountry() + "'";
	}

	/**
	 * The subclass's table name becomes the last path segment of the provider URI, so one fragment
	 * class serves any saved-items table.
	 */
	private Uri getUri() {
		return Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/" + getTable());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// ListFragment shows the android.R.id.empty view when the adapter has no rows, so that
		// view gets the subclass's no-result text.
		ViewGroup rootView = (ViewGroup) inflater.inflate(	R.layout.activitylistsaveditems, null);
		TextView tv = (TextView) rootView.findViewById(android.R.id.empty);
		tv.setText(getNoResultText());
		return rootView;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Also reached from the context menu with a null list and view, so only position is used
		// here.
		Cursor c = ((CursorAdapter)getListAdapter()).getCursor();

		// After onDestroyView, changeCursor(null) leaves no cursor, so a late click does nothing.
		if (c ==  null || c.isClosed()) {
			return;
		}

		c.moveToPosition(position);

		String listingId = c.getString(c.getColumnIndex("listingId"));
		String mySiteId = c.getString(c.getColumnIndex("mySiteId"));
		String shortPageId = c.getString(c.getColumnIndex("shortPageId"));
		String customerId = c.getString(c.getColumnIndex("customerId"));

		// Besides the row's ids and table, the intent carries the provider URI, the selection and
		// the position, so the detail screen gets the whole result set and not only this row.
		Intent i = new Intent(getActivity(), YellowListingActivity.class);
		i.putExtra(ListingActivity.EXTRA_POSITION, position);
		i.putExtra(ListingActivity.EXTRA_URI, getUri().toString());
		i.putExtra(ListingActivity.EXTRA_SELECTION, getSelection());

		i.putExtra("com.dalnerel.searchtype", Constants.SEARCHTYPE_YELLOW);
		i.putExtra("com.dalnerel.extra.listingId", listingId);
		i.putExtra("com.dalnerel.extra.mySiteId", mySiteId);
		i.putExtra("com.dalnerel.extra.listingId", listingId);
		i.putExtra("com.dalnerel.extra.shortPageId", shortPageId);
		i.putExtra("com.dalnerel.extra.customerId", customerId);
		i.putExtra("com.dalnerel.extra.table", getTable());

		startActivity(i);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		menu.setHeaderTitle(R.string.options);
		menu.add(0, ID_DETAIL, 0, R.string.viewdetail);
		
		menu.add(0, ID_CALL, 0, R.string.call);
		menu.add(0, ID_NAVIGATETO, 0, R.string.navigateto);
		menu.add(0, ID_REMOVE, 0, R.string.remove);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The cast holds because the menu was registered on the ListView, which supplies
		// AdapterContextMenuInfo.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		boolean retVal = true;
		switch (item.getItemId()) {
		case ID_DETAIL:
			// Reuses the click path; onListItemClick ignores the null list and view and the zero
			// id.
			onListItemClick(null, null, info.position, 0);
			break;
		case ID_CALL:
			call(info.position);
			break;
		case ID_NAVIGATETO:
			navigateto(info.position);
			break;
		case ID_REMOVE:
			remove(info.position);
			break;
		default:
			retVal = super.onContextItemSelected(item);
			break;
		}
		return retVal;
	}
	
	/**
	 * Splits the fixed and mobile number columns on ';' and joins them, fixed numbers first. For
	 * example, "a;b" and "c" give [a, b, c]. The dialer opens with the number filled in only when
	 * exactly one number results; with none or several, nothing starts.
	 */
	public void call(int position) {
		Cursor c = ((CursorAdapter)getListAdapter()).getCursor();

		c.moveToPosition(position);
		String[] fixNumbers = Util.getExplodedStringFromCursor(c, "phoneNumbers", ";");
		String[] mobileNumbers = Util.getExplodedStringFromCursor(c, "mobileNumbers", ";");
		int count = 0;
		if (fixNumbers != null)
			count += fixNumbers.length;
		if (mobileNumbers != null)
			count += mobileNumbers.length;
		String[] numbers = new String[count];
		int currentIndex = 0;
		if (fixNumbers != null) {
			for (int i = 0; i < fixNumbers.length; i++) {
				numbers[i] = fixNumbers[i];
				Log.v(getClass().getName(), fixNumbers[i]);
			}
			// Mobile numbers are written after the fixed ones. If the fixed list is null, they
			// start at index 0.
			currentIndex = fixNumbers.length;
		}
		if (mobileNumbers != null) {
			for (int i = 0; i < mobileNumbers.length; i++) {
				numbers[i + currentIndex] = mobileNumbers[i];
				Log.v(getClass().getName(), mobileNumbers[i]);
			}
		}
		
		Log.v(getClass().getName(), "Numbers? " + numbers.length);
		
		if (numbers.length == 1) {
			Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel://" + numbers[0]));
			startActivity(i);
		}
	}
	
	public void navigateto(int position) {
		Log.v(getClass().getName(), "Navigating to...");
		Cursor c = ((CursorAdapter)getListAdapter()).getCursor();
		
		c.moveToPosition(position);
		String name = Util.getStringFromCursor(c, "businessName");
		String latitude = Util.getStringFromCursor(c, "latitude");
		String longitude = Util.getStringFromCursor(c, "longitude");
		
		// R.string.mapsurl is a format filled with the name, latitude and longitude in that order.
		// The resulting URL is opened by whatever app handles ACTION_VIEW for it.
		String url = String.format(getString(R.string.mapsurl), name, latitude, longitude);
		Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);		
	}
	
	/**
	 * Deletes the provider row whose _id matches the row at this list position.
	 */
	public void remove(int position) {
		Cursor c = ((CursorAdapter)getListAdapter()).getCursor();
		

		c.moveToPosition(position);
		String id = Util.getStringFromCursor(c, "_id");
		
		getActivity().getContentResolver().delete(getUri(), "_id='" + id + "'", null);
	}
	
	/**
	 * v must be a TextView whose text is the number and whose tag holds the listing id. The
	 * analytics event is labelled History for a HistoryFragment and Favorites for any other
	 * subclass.
	 */
	public void numberClicked(View v) {
		if (this instanceof HistoryFragment)
			Analytics.getInstance().trackEvent("History", "Call");
		else
			Analytics.getInstance().trackEvent("Favorites", "Call");
		String number = ((TextView)v).getText().toString();
		String listingId = ((TextView) v).getTag().toString();
		
		Intent i = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		startActivity(i);
		
		// Runs after the dialer activity has been started.
		logCall(number, listingId);
	}
	
	/**
	 * Empty here; numberClicked calls it after opening the dialer.
	 */
	public void logCall(String number, String listingId) {
	}
	
	abstract protected String getNoResultText();
	
	/**
	 * Used for the provider URI, the detail-screen extra and the delete-all dialog, so it must
	 * name a table the provider serves.
	 */
	abstract protected String getTable();
	
	protected abstract void deleteAll();
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, MENU_DELETEALL, 0, R.string.deleteall).setIcon(
				android.R.drawable.ic_menu_delete);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		// The dialog gets the table name and whether this is the favorites screen, which picks its
		// confirmation text.
		case MENU_DELETEALL:
		{
			DialogFragment newFragment = DeleteAllDialogFragment.newInstance(
					(this instanceof FavoritesFragment), getTable());
			newFragment.show(getFragmentManager(), "deleteAllDialog");
		}
		}
		// Returns the superclass result for the delete-all item as well.
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The table name and favorites flag travel in the fragment arguments, which the framework
	 * keeps when it recreates the dialog.
	 */
	public static class DeleteAllDialogFragment extends DialogFragment {
		public static DeleteAllDialogFragment newInstance(boolean favorites, String table) {
			DeleteAllDialogFragment frag = new DeleteAllDialogFragment();
			Bundle args = new Bundle();
			args.putBoolean("favorites", favorites);
			args.putString("table", table);
			frag.setArguments(args);
			return frag;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			Bundle args = getArguments();
			boolean favorites = args.getBoolean("favorites");
			final String table = args.getString("table");
			
			return new AlertDialog.Builder(getActivity())
			.setTitle(R.string.deleteall)
			.setMessage(favorites ? R.string.confirmdeletefavorites : R.string.confirmdeleteallhistory)
			.setPositiveButton(R.string.yes,  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Only the current country's rows, the ones the list shows, are removed.
					getActivity().getContentResolver().delete(Uri.parse("content://com.dalnerel.yellowandwhitepages.ie.legacy/" + table), "itemBelongsToCountry=?", new String[] { Util.getApplicationCountry() });
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.no,  new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create();
		}
	}
}
