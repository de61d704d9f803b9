/*
 * Serves three listing tables, listingitem, listingitemfavorite and listingitemhistory, as a
 * ContentProvider over one SQLite database opened in onCreate. A static UriMatcher maps each table
 * path, with or without one extra segment, to an int code. Every CRUD method branches on that code
 * and does no table work for an unmatched URI. onCreate also binds DalnerelService; the connection
 * callbacks set and clear the service reference. The nested DatabaseHelper creates the tables from
 * ListingItem's SQL and migrates older schemas step by step, dropping and rebuilding everything
 * when the migration does not end at DB_VERSION.
 */
package com.dalnerel.yellowandwhitepages.provider;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.dalnerel.yellowandwhitepages.Global;
import com.dalnerel.yellowandwhitepages.pojo.ListingItem;
import com.dalnerel.yellowandwhitepages.service.DalnerelService;

import java.util.HashMap;

public class LegacyDalnerelProvider extends ContentProvider {
	// fields for my content provider
	public static final String PROVIDER_NAME = "com.dalnerel.yellowandwhitepages.ie.legacy";
	/**
	 * This authority differs from DalnerelContract.CONTENT_AUTHORITY by its ".legacy" suffix, so
	 * the two providers have separate URI spaces.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_NAME);

	// fields for my db
	public static final String DB_NAME = "com.dalnerel";

	// uri matcher stuff
	public static final int LISTINGITEM = 0;
	/**
	 * The codes are the values the UriMatcher returns; they only need to be distinct from each
	 * other and from NO_MATCH.
	 */
	public static final int LISTINGITEMFAVORITE = 1;
	public static final int LISTINGITEMHISTORY = 2;
	/**
	 * Both the bare table path and the path with one wildcard segment map to the same code. Only
	 * query on listingitem reads that extra segment; the other methods ignore it.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		uriMatcher.addURI(PROVIDER_NAME, "listingitem", LISTINGITEM);
		uriMatcher.addURI(PROVIDER_NAME, "listingitem/*", LISTINGITEM);
		uriMatcher.addURI(PROVIDER_NAME, "listingitemfavorite", LISTINGITEMFAVORITE);
		uriMatcher.addURI(PROVIDER_NAME, "listingitemfavorite/*", LISTINGITEMFAVORITE);
		uriMatcher.addURI(PROVIDER_NAME, "listingitemhistory", LISTINGITEMHISTORY);
		uriMatcher.addURI(PROVIDER_NAME, "listingitemhistory/*", LISTINGITEMHISTORY);
	}

    protected final HashMap<Uri, Long> lastRequests = new HashMap<Uri, Long>();
    /**
     * Null until onServiceConnected runs and again after disconnection; binding is asynchronous,
     * so the field can still be null just after onCreate returns.
     */
    protected DalnerelService dalnerelService;

	// db variables
	public SQLiteDatabase db;
    /**
     * Opened once in onCreate and shared by every CRUD method; none of them reopens or closes it.
     */
    public DatabaseHelper dbHelper;


	// int for db version
	private static final int DB_VERSION = 32;

    //keep track of versions we know about to early-out on some migrations
    private static final int VER_LAUNCH = 26;
    /**
     * Each constant names a schema version that onUpgrade knows how to migrate from.
     */
    private static final int VER_ADD_CATEGORIES = 27;
    private static final int VER_ADD_SERVER_POSITION = 28;
    private static final int VER_ADD_INDICES_CATEGORIES = 29;
    private static final int VER_ADD_LISTING_ADS = 30;
    private static final int VER_ADD_LISTING_HASDEALS = 31;
    /**
     * Equal to DB_VERSION, 32, so an upgrade chain that reaches this value skips the full reset in
     * onUpgrade.
     */
    private static final int VER_DROP_LEGACY_AUTOCOMPLETE = 32;

	// start content provider
	@Override
	public boolean onCreate() {
		Context context = getContext();
		this.dbHelper = new DatabaseHelper(context);
		// The first call to getWritableDatabase runs DatabaseHelper.onCreate or onUpgrade if the
		// schema is missing or old, so any migration happens inside the provider's onCreate.
		this.db = dbHelper.getWritableDatabase();

        Intent service = new Intent(getContext(), DalnerelService.class);
        // BIND_AUTO_CREATE starts the service if it is not running; the service object arrives
        // later through serviceConnection.
        getContext().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);

		return (db != null);
	}

    /**
     * As an instance field initializer, it is assigned when the provider is constructed, so it is
     * already set when onCreate passes it to bindService.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast relies on DalnerelService returning a DalnerelBinder from its bind.
            dalnerelService = ((DalnerelService.DalnerelBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            dalnerelService = null;
        }
    };

	// override stuff
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// An unmatched URI leaves count at 0, but the change notification below still fires.
		int uriInt = uriMatcher.match(uri);
		int count = 0;
		Log.v(getClass().getName(), "Deleting ! " + uri + " where " + selection);
		if (uriInt == LISTINGITEM)
			count = db.delete("listingitem", selection, selectionArgs);
		else if (uriInt == LISTINGITEMFAVORITE)
			count = db.delete("listingitemfavorite", selection, selectionArgs);
		else if (uriInt == LISTINGITEMHISTORY)
			count = db.delete("listingitemhistory", selection, selectionArgs);
		// query registers each cursor on the URI it was asked for, so notifying the same URI
		// reaches cursors opened with it.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
        Global.d("getType: " + uri);
		// All three tables share one directory MIME type; any other URI gets null.
		switch (uriMatcher.match(uri)) {
		case LISTINGITEM:
			return "vnd.com.dalnerel.dir/listingitem";
		case LISTINGITEMFAVORITE:
			return "vnd.com.dalnerel.dir/listingitem";
		case LISTINGITEMHISTORY:
			return "vnd.com.dalnerel.dir/listingitem";
		default:
			break;
		}

		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int uriInt = uriMatcher.match(uri);
		Log.v(getClass().getName(), "Uri " + uri + " with values " + values);

		// listingitem gets a plain insert with no prior delete, unlike the favorite and history
		// branches.
		if (uriInt == LISTINGITEM) {
			// why not use an insert replace?
            long time = System.currentTimeMillis();
            db.insert("listingitem", "", values);
            long time2 = System.currentTimeMillis();
            Log.v(getClass().getName(), "Write time in ms: " + (time2 - time));
        } else if (uriInt == LISTINGITEMFAVORITE) {
            // Deleting the row with the same _id before inserting makes a repeat save replace the
            // old row. If values has no _id, String.valueOf turns the null into the text "null",
            // and that text is what gets bound.
            db.delete("listingitemfavorite", "_id=?",
                    new String[] { String.valueOf(values.getAsString("_id")) });
            db.insert("listingitemfavorite", "", values);
        } else if (uriInt == LISTINGITEMHISTORY) {
            db.delete("listingitemhistory", "_id=?",
                    new String[] { String.valueOf(values.getAsString("_id")) });
            db.insert("listingitemhistory", "", values);
        }
        // Always returns null rather than a row URI, and insert sends no change notification.
        return null;

    }

	@Override
	public int bulkInsert(Uri uri, ContentValues[] values) {
		int uriInt = uriMatcher.match(uri);
		Log.v(getClass().getName(), "bulkInsert with uri " + uri);
		// Only listingitem gets one transaction for the whole batch; other codes go to
		// ContentProvider's default bulkInsert, which calls insert once per row.
		if (uriInt == LISTINGITEM) {
			int inserted = 0;
			try {
				Log.v(getClass().getName(), "bulkInsert matches with listingitem");
				// All rows commit together. endTransaction in the finally block commits only if
				// setTransactionSuccessful was reached; otherwise the batch rolls back.
				db.beginTransaction();
				for (ContentValues value : values) {
					long time = System.currentTimeMillis();
					Log.v(getClass().getName(), "Inserting " + db.insert("listingitem", "", value));
					long time2 = System.currentTimeMillis();
					Log.v(getClass().getName(), "Writing time: " + (time2 - time));
				}
				long time = System.currentTimeMillis();
				db.setTransactionSuccessful();
				// The returned count is the array length, set only after the loop finishes; a
				// SQLException thrown earlier leaves it at 0.
				inserted = values.length;
				Log.v(getClass().getName(), "Transaction succesful time: " + (System.currentTimeMillis() - time));
			} catch (SQLException sqle) {
				sqle.printStackTrace();
			} finally {
				db.endTransaction();
			}

			return inserted;

		} else {
			return super.bulkInsert(uri, values);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		int uriInt = uriMatcher.match(uri);
		Cursor cursor = null;
		Log.v(getClass().getName(), uri.toString() );
		if (uriInt == LISTINGITEM) {
			String whereClause = null;
            int sortType = 0;
			// For a path like listingitem/5, segment 1 becomes the clause sortingtype=5 and is
			// also parsed as an int. A segment that is not a number makes parseInt throw
			// NumberFormatException.
			if(uri.getPathSegments().size() > 1) {
				whereClause = "sortingtype=" + uri.getPathSegments().get(1);
                sortType = Integer.parseInt(uri.getPathSegments().get(1));
			}
			// With both present, for example "saved=1" and sortingtype=5, the result is "(saved=1)
			// AND sortingtype=5". When only one is present, that one is used alone.
			if(selection != null && whereClause != null) {
				selection = "(" + selection + ") AND " + whereClause;
			} else if(selection == null) {
				selection = whereClause;
			}
			Log.v(getClass().getName(), "Selection: " + selection);
            // Only the TYPE_AROUNDME sort type applies the caller's sortOrder and a 20-row limit;
            // every other sort type, including the default 0, ignores sortOrder.
            if(sortType != ListingItem.TYPE_AROUNDME) {
                cursor = db.query("listingitem", projection, selection, selectionArgs, null, null, null);
            } else {
                cursor = db.query("listingitem", projection, selection, selectionArgs, null, null,
                        sortOrder, "20");
            }
			// For an unmatched URI, cursor stays null and the method returns null.
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} else if (uriInt == LISTINGITEMFAVORITE) {
			cursor = db.query("listingitemfavorite", projection, selection, selectionArgs, null, null, sortOrder);
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		} else if (uriInt == LISTINGITEMHISTORY) {
			// History always sorts newest first by timestamp, whatever sortOrder the caller
			// passes.
			cursor = db.query("listingitemhistory", projection, selection,
					selectionArgs, null, null,
					"timestamp desc");
			cursor.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return cursor;

	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		int uriInt = uriMatcher.match(uri);
		int returnInt = 0;
		// Only the favorite and history tables can be updated; a listingitem URI returns 0 and
		// changes nothing.
		if (uriInt == LISTINGITEMFAVORITE) {
			returnInt = db.update("listingitemfavorite", values, selection, selectionArgs);
			// Notifies the table's base path rather than the URI that was passed in.
			getContext().getContentResolver().notifyChange(
					Uri.parse("content://" + PROVIDER_NAME + "/listingitemfavorite"),
					null);
			Log.v(getClass().getName(), "Update of listingitemfavorite returned " + returnInt);
		} else if (uriInt == LISTINGITEMHISTORY) {
			returnInt = db.update("listingitemhistory", values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(
					Uri.parse("content://" + PROVIDER_NAME + "/listingitemhistory"),
					null);
			Log.v(getClass().getName(), "Update of listingitemhistory returned " + returnInt); 
		}

		return returnInt;
	}

	// db-helper classes
	protected static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Uses DB_NAME and DB_VERSION; SQLiteOpenHelper compares DB_VERSION with the stored
		 * version to decide whether to call onCreate or onUpgrade.
		 */
		DatabaseHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The three tables share ListingItem's schema; the no-argument overload builds
			// listingitem, and the named overload builds the other two.
			db.execSQL(new ListingItem(null, null).getCreateSQLStatement());
			db.execSQL(new ListingItem(null, null).getCreateSQLStatement("listingitemfavorite"));
			db.execSQL(new ListingItem(null, null).getCreateSQLStatement("listingitemhistory"));
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.v(getClass().getName(), "Updating db to version " + DB_VERSION);
            // The switch has no breaks, so it enters at oldVersion and runs every later step in
            // order. From 30, it adds hasDeals, then drops autocompleteitems, ending at 32.
            // Versions 26 to 28 jump straight to the version-29 step. Any other oldVersion, such
            // as 25, hits default and stays unchanged, which triggers the reset below.
            int curVersion = oldVersion;

			try {
                switch (curVersion) {
                    case VER_LAUNCH:
                    case VER_ADD_CATEGORIES:
                    case VER_ADD_SERVER_POSITION:
                        curVersion = VER_ADD_INDICES_CATEGORIES;
                    // Adds the same four ad columns to each of the three listing tables.
                    case VER_ADD_INDICES_CATEGORIES:
                        //added ad columns to all listing tables
                        db.execSQL("ALTER TABLE listingitem ADD COLUMN type TEXT");
                        db.execSQL("ALTER TABLE listingitem ADD COLUMN image TEXT");
                        db.execSQL("ALTER TABLE listingitem ADD COLUMN action TEXT");
                        db.execSQL("ALTER TABLE listingitem ADD COLUMN adId TEXT");
                        db.execSQL("ALTER TABLE listingitemfavorite ADD COLUMN type TEXT");
                        db.execSQL("ALTER TABLE listingitemfavorite ADD COLUMN image TEXT");
                        db.execSQL("ALTER TABLE listingitemfavorite ADD COLUMN action TEXT");
                        db.execSQL("ALTER TABLE listingitemfavorite ADD COLUMN adId TEXT");
                        db.execSQL("ALTER TABLE listingitemhistory ADD COLUMN type TEXT");
                        db.execSQL("ALTER TABLE listingitemhistory ADD COLUMN image TEXT");
                        db.execSQL("ALTER TABLE listingitemhistory ADD COLUMN action TEXT");
                        db.execSQL("ALTER TABLE listingitemhistory ADD COLUMN adId TEXT");
                        curVersion = VER_ADD_LISTING_ADS;
                    case VER_ADD_LISTING_ADS:
                        //added listing hasDeals
                        db.execSQL("ALTER TABLE listingitem ADD COLUMN hasDeals TEXT");
                        curVersion = VER_ADD_LISTING_HASDEALS;
                    case VER_ADD_LISTING_HASDEALS:
                        //drop legacy autocomplete table
                        db.execSQL("DROP TABLE IF EXISTS autocompleteitems");
                        curVersion = VER_DROP_LEGACY_AUTOCOMPLETE;
                    default:
                        //anything else will fall through to full reset upgrade
                }
            } catch (SQLException e) {
                //Destroy the entire database and rebuild from scratch
                e.printStackTrace();
            }
            Log.d(getClass().getName(), "after upgrade logic, at version " + curVersion);
            // If a step throws, curVersion keeps the last value it reached. For example, a failed
            // ALTER in the version-29 step leaves it at 29, so it differs from DB_VERSION and
            // every table is dropped and rebuilt.
            if (curVersion != DB_VERSION) {
                Log.w(getClass().getName(),
						"Destroying old data during upgrade");
				db.execSQL("drop table if exists listingitem");
				db.execSQL("drop table if exists listingitemfavorite");
				db.execSQL("drop table if exists listingitemhistory");
                db.execSQL("DROP TABLE IF EXISTS autocompleteitems");
				// The categories table is dropped here, but onCreate below does not recreate it.
				db.execSQL("drop table if exists categories");
				// Recreates only the three listing tables, so all their earlier rows are lost.
				onCreate(db);
			}
		}

	}

}
