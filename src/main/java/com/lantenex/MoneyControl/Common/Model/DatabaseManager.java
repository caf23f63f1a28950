/*
 * Owns the app's single SQLite connection and everything read from or written to it. The
 * singleton's constructor starts a background load: copy the bundled default database if the file
 * is missing, open it, upgrade the schema, seed defaults into a new file, build the entity caches,
 * then build and load the booking and ledger models, reporting each phase to load-state listeners.
 * Bookings, projections, templates, shortcuts and named entities are read and written through SQL
 * on the shared `database` field, and readers turn stored GUID strings back into objects through
 * the caches, so the caches must exist before bookings or templates are read. Two sync paths
 * exist: syncDatabase attaches another file and merges tables by GUID and Timestamp, while
 * applyRemoteChanges applies a JSON change set; getChangesSince builds the outgoing set. Triggers
 * created during the schema upgrade keep Timestamp current and record deletions in DeleteLog, and
 * both sync paths depend on them.
 */
package com.lantenex.MoneyControl.Common.Model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.text.format.DateFormat;

import com.lantenex.MoneyControl.R;
import com.lantenex.MoneyControl.Common.Model.enums.ConflictResolution;
import com.lantenex.MoneyControl.Common.Model.enums.DatabaseLoadState;
import com.lantenex.MoneyControl.Common.Model.enums.OperationResult;
import com.lantenex.MoneyControl.Common.Model.enums.RecurrenceFilter;
import com.lantenex.MoneyControl.Common.Model.enums.RecurrenceInterval;
import com.lantenex.MoneyControl.Common.Model.enums.ResultCode;
import com.lantenex.MoneyControl.Common.Model.enums.TransactionFilter;
import com.lantenex.MoneyControl.Common.preferences.AppSettings;
import com.lantenex.MoneyControl.Common.preferences.BackupFiles;
import com.lantenex.util.ActivityAction;
import com.lantenex.util.DateJsonObject;
import com.lantenex.util.DateRange;
import com.lantenex.util.DateUtils;
import com.lantenex.util.LogHelper;
import com.lantenex.util.OrderedMap;
import com.lantenex.util.Period;
import com.lantenex.util.ServiceError;
import com.lantenex.util.SqliteHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getInstance creates the one instance on its first call and returns it afterwards; all methods
 * share the connection, caches and models held in the fields below, and the reload paths replace
 * those fields in place.
 */
public class DatabaseManager {
	/**
	 * Outcome of one step of applyRemoteChanges: how many rows the step applied and the first
	 * error it hit; a non-null error makes applyRemoteChanges skip every later step.
	 */
	private class ApplyResult {
		public int count;
		public ServiceError error;
	}

	/**
	 * Outcome of deleting one GUID from one table; applyDeletions tries the next table only while
	 * deleted is false and error is null.
	 */
	private class DeleteResult {
		public boolean deleted;
		public ServiceError error;
	}

	/**
	 * Column and value clause built from one JSON entry by buildInsertValues; sql stays null when
	 * the entry has no mapped key besides guid, and applyEntries then skips that entry without
	 * counting it.
	 */
	private class InsertValues {
		public String sql;
		public ServiceError error;
	}

	/**
	 * Runs the full load off the main thread in three phases: connect and upgrade, build caches,
	 * load bookings. Each phase is published, so setLoadState and its listeners run on the main
	 * thread through onProgressUpdate rather than on the worker thread.
	 */
	private class DatabaseLoadTask extends AsyncTask<Void, DatabaseLoadState, Void> {
		/**
		 * May be null, as in the constructor and resetDatabase; when present it is invoked only
		 * after the state has become Loaded.
		 */
		private LoadCompleteCallback callback;

		public DatabaseLoadTask(LoadCompleteCallback callback) {
			super();
			this.callback = callback;
		}

		@Override
		protected Void doInBackground(Void... params) {
			// publish connecting state
			publishProgress(DatabaseLoadState.ConnectingToDB);

			// Must come first: initDatabase assigns `database`, which initCaches and loadAllData
			// query.
			initDatabase();
			publishProgress(DatabaseLoadState.LoadingBaseData);
			// The caches are built before loadAllData because the models it loads resolve booking
			// GUIDs through readBooking, which looks them up in these caches.
			initCaches();
			// The progress callback fires once, after the new models are created and before they
			// load, which is when listeners are told that bookings are loading.
			loadAllData(new LoadProgressCallback() {
				@Override
				public void onProgress() {
					//publish progress event
					publishProgress(DatabaseLoadState.LoadingBookings);
				}
			});

			return null;
		}

		@Override
		protected void onProgressUpdate(DatabaseLoadState... state) {
			// publishProgress is called with exactly one state in doInBackground; the length check
			// keeps an empty array from reaching states[0] in reportState.
			if (state.length > 0) {
				reportState(state);
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// onPostExecute runs on the main thread after doInBackground returns, so finishLoad
			// sees all data loaded.
			finishLoad(result);
		}

		void finishLoad(Void result) {
			// The state becomes Loaded before the callback runs, so code in the callback that
			// checks getLoadState sees Loaded.
			setLoadState(DatabaseLoadState.Loaded);

			if (callback != null) {
				callback.onComplete();
			}
		}

		protected void reportState(DatabaseLoadState[] states) {
			// Only the first published state is used; each publishProgress call here passes a
			// single state.
			DatabaseManager.this.setLoadState(states[0]);
		}
	}

	/**
	 * Empty subclass of ActivityAction; resetDatabase starts one with the finished reset task as
	 * its target.
	 */
	public final class SyncNotifyTask extends ActivityAction {
		public SyncNotifyTask(Object target) {
			super(target);
		}
	}

	/**
	 * Empty subclass of ActivityAction; restoreDatabase starts one after the restored file has
	 * been loaded.
	 */
	public final class BackupNotifyTask extends ActivityAction {
		public BackupNotifyTask(Object target) {
			super(target);
		}
	}

	/**
	 * Called by loadAllData once per load, between creating the new models and loading them.
	 */
	private interface LoadProgressCallback {
		void onProgress();
	}

	/**
	 * Used by forEachSince; the cursor sits on the current row and is closed after the loop, so a
	 * visitor must copy out what it needs rather than keep the cursor.
	 */
	private interface RowVisitor {
		void visit(Cursor cursor);
	}

	/**
	 * Called on the main thread by clearProjections after projections were deleted and
	 * recalculated.
	 */
	public interface ClearCallback {
		void onCleared();
	}

	/**
	 * Receives ConnectionError, NotFound or OK from restoreDatabase; OK arrives only after the
	 * restored file has been loaded.
	 */
	public interface ConnectionCallback {
		void onConnectResult(ResultCode code);
	}

	/**
	 * Called on the main thread once a DatabaseLoadTask has set the state to Loaded.
	 */
	public interface LoadCompleteCallback {
		void onComplete();
	}

	// singleton pattern
	private static DatabaseManager instance;

	// formatting

	private static SimpleDateFormat dateTimeFormat;

	// well-known category icon references
	private static OrderedMap<UUID, Integer> iconResources;

	/**
	 * Same GUID as the price-tag entry in getIconMap, so getIconResId resolves it through the map.
	 */
	public static final UUID PRICE_TAG_GUID = UUID.fromString("263454C4-C9C7-4776-ACC9-4C6DF6148A9E");

	/**
	 * These three GUIDs are not keys in getIconMap; getIconResId checks them after the map lookup
	 * and returns the account-transfer drawables.
	 */
	public static final UUID ACCOUNT_TRANSFER_GUID = UUID.fromString("9EA945D4-E246-4682-A677-7EE13F5C3FB0");
	public static final UUID ACCOUNT_TRANSFER_IN_GUID = UUID.fromString("A5D20527-0870-4890-913E-F70D9C2EF778");
	public static final UUID ACCOUNT_TRANSFER_OUT_GUID = UUID.fromString("1ABEB933-2707-401C-B33A-E4FE0D1F914D");

	/**
	 * Both resolve to the no-selection drawable in getIconResId, the same result an unknown GUID
	 * gets.
	 */
	public static final UUID TRANSFER_FALLBACK_GUID = UUID.fromString("53F3EDDB-5FF9-43C5-AC3C-423DE522D091");
	public static final UUID TRANSFER_PLACEHOLDER_GUID = UUID.fromString("D7D543EC-4618-47BE-88A4-2EC56151B27F");

	/**
	 * Built once by getNoteSuggestions and afterwards only extended by upsertBooking; the reload
	 * paths in this class do not clear it.
	 */
	private List<String> noteSuggestions;

	/**
	 * Changed only through setLoadState, so every change reaches the registered listeners.
	 */
	private DatabaseLoadState loadState;
	/**
	 * Replaced together with dataLoader by each call to loadAllData.
	 */
	private TransactionLedger transactionLedger;
	private RecurringBookingList recurringBookings;
	/**
	 * Replaced by loadAllData and by clearProjections; the old instance is unregistered from the
	 * event bus before it is replaced.
	 */
	private BookingModel dataLoader;
	/**
	 * The four entity caches and the two registries below are recreated by initCaches on every
	 * load and every reload after a sync.
	 */
	private CategoryList categoryCache;
	private CategoryList accountCache;
	private CategoryList personCache;
	private CategoryList groupCache;
	/**
	 * Created once in the constructor and not rebuilt on reload; supplies the default currency
	 * written when a booking, template or shortcut has none.
	 */
	private CurrencyManager currencyCache;
	/**
	 * Created on the first addLoadStateListener call; null until then, which setLoadState checks.
	 */
	private Vector<DatabaseLoadState.StateChangeListener> loadListeners;

	private AccountList templateRegistry;

	/**
	 * Name of the live database file in the app's database directory; initDatabase,
	 * exportDatabase, resetDatabase and the backup methods all locate the file by this name.
	 */
	private final String DATABASE_NAME = "MoneyControl.sqlite";

	// backups
	private final String BACKUP_DATABASE_NAME = "MoneyControl.bak.sqlite";

	private String backupPath;

	private final String DEFAULT_DATABASE_NAME = "MoneyControl_DefaultDB.sqlite";

	private String databasePath;
	/**
	 * Closed and set to null by resetDatabase and restoreDatabase before a new DatabaseLoadTask
	 * opens a fresh one.
	 */
	DatabaseOpenHelper dbHelper;
	/**
	 * The one connection all queries use; it is null between the close in resetDatabase or
	 * restoreDatabase and the next openDatabase, so callers must wait for the Loaded state before
	 * querying.
	 */
	SQLiteDatabase database;
	/**
	 * The application context, taken in the constructor, so the singleton holds no reference to
	 * the Activity or other context that first created it.
	 */
	private Context context;

	static {
		// Left null so getIconMap builds the map on its first call.
		iconResources = null;
		// One shared formatter for formatDateTime and parseDateTime; Locale.US keeps the digits
		// ASCII so the strings compare correctly against SQLite datetime('now') text.
		dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
	}

	/**
	 * Private so that getInstance is the only way to create the manager.
	 */
	private DatabaseManager(Context context) {
		super();

		// app context
		this.context = context.getApplicationContext();

		// data initialization
		loadState = DatabaseLoadState.NotLoaded;

		// currencies
		currencyCache = new CurrencyManager();

		// initialize in background
		DatabaseLoadTask task = new DatabaseLoadTask(null);
		// Returns at once; loadState stays NotLoaded until the task publishes its first state, so
		// callers should register a load-state listener or check getLoadState before querying.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * Seeds fixed rows with explicit IDs and GUIDs into Accounts, Categories and Groups. It runs
	 * only when createDatabaseIfMissing found no file, and after upgradeSchema, so the Flags and
	 * Timestamp columns already exist. Each row is stamped with the default timestamp, which
	 * getChangesSince's earliest start lies below, so a first sync still sends these rows.
	 */
	private void seedAccounts() {
		// accounts
		insertEntityRow(database, "Accounts", 1, "30056F8D-A0EE-4DC0-A410-6353154974F9", context.getString(R.string.LOC_DBDefaults_Accounts_Cash), "137F9A24-7726-4B01-B3E9-CF25D3232472", 0, 0, "2000-01-01 12:00:00");
		// insertEntityRow arguments: table, ID, GUID, localized name, icon GUID, sort order, flags
		// and timestamp; the icon GUIDs are keys that getIconMap resolves to drawables.
		insertEntityRow(database, "Accounts", 2, "CB7ED834-C803-4AD6-8F57-75C84679DE87", context.getString(R.string.LOC_DBDefaults_Accounts_Bank), "CA38FF0F-5EF7-45AF-8A19-B10FA88470F7", 1, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Accounts", 3, "317DD220-071D-4062-B95D-1377A5481715", context.getString(R.string.LOC_DBDefaults_Accounts_Creditcard), "2AAC2650-3FD2-488B-AACC-E2220DEE860A", 2, 0, "2000-01-01 12:00:00");
		// The savings row is the one account seeded with flags 1; the other three accounts get 0.
		// Its icon GUID is the same as the credit card row's.
		insertEntityRow(database, "Accounts", 4, "7277F6E5-D347-47BA-B008-E6088350B0C2", context.getString(R.string.LOC_DBDefaults_Accounts_Savings), "2AAC2650-3FD2-488B-AACC-E2220DEE860A", 3, 1, "2000-01-01 12:00:00");

		// categories
		insertEntityRow(database, "Categories", 1, "D3C1B900-6C26-11E0-BE4D-B3C74724019B", context.getString(R.string.LOC_DBDefaults_Categories_Cloth), "0CD56AD0-6E12-4627-9ABA-A3413BF7617A", 0, 0, "2000-01-01 12:00:00");
		// Category names come from string resources, so the seeded names follow the device
		// language at the time the database is created.
		insertEntityRow(database, "Categories", 2, "C220E2D5-32C3-45C3-B530-84641094771C", context.getString(R.string.LOC_DBDefaults_Categories_Food), "F751A4D0-888B-4913-B55E-A40E1716AE51", 1, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 3, "E77698DA-6C26-11E0-A047-B7C74724019B", context.getString(R.string.LOC_DBDefaults_Categories_ChildrensThings), "7363F0A5-C93E-4B87-90BC-E8F5A69F2FD7", 2, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 4, "D730E376-5B6C-4F96-B780-0C5BD6DCBD14", context.getString(R.string.LOC_DBDefaults_Categories_Rent), "E770748A-3B7C-488B-9080-60DD1DAEAB3F", 3, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 5, "C8CC1E8C-EA21-42CE-85D6-67242ABF9556", context.getString(R.string.LOC_DBDefaults_Categories_Home), "1742C832-A48B-4852-8CEE-8802A8DD6FE1", 4, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 6, "490096CC-B524-4998-B893-4A853439481E", context.getString(R.string.LOC_DBDefaults_Categories_Insurences), "ECC2F670-FA91-44E8-894E-E01D3ECC32DE", 5, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 7, "3662CE8D-5F2C-4BB6-8CE3-3CCD4D9395A3", context.getString(R.string.LOC_DBDefaults_Categories_Health), "D9BDDD75-591E-4E4C-97C6-9F7B25CA3BC6", 6, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 8, "5F804CA4-0A3D-4D67-A24D-22922E722276", context.getString(R.string.LOC_DBDefaults_Categories_Travel), "13FB0D9F-4771-445B-A6EF-8B0ABB8E443A", 7, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 9, "3010F9D3-196D-42A9-98A6-AD61C5CEFADF", context.getString(R.string.LOC_DBDefaults_Categories_Leisure), "18A846FD-9B73-45EC-9A3E-81192BDEE836", 8, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 10, "4AF717DC-6C26-11E0-B6BB-21C74724019B", context.getString(R.string.LOC_DBDefaults_Categories_Pets), "869EA75E-4D75-4F0E-8D9A-C587AC959CA4", 9, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 11, "63DE9DE2-6C26-11E0-848F-3DC74724019B", context.getString(R.string.LOC_DBDefaults_Categories_Books), "CB51B497-F7BA-4C96-B2A4-4412C7BF228C", 10, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 12, "5B3718C2-6C26-11E0-8516-38C74724019B", context.getString(R.string.LOC_DBDefaults_Categories_Trips), "ACACFABA-4C37-4307-B981-86D7EB678BA1", 11, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 13, "C5302B94-0839-4096-A76A-0FA8DFABBDC6", context.getString(R.string.LOC_DBDefaults_Categories_GiftsExpense), "A6FF5196-7C36-4895-9009-1AE3A2DD521D", 12, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 14, "2FFCBC25-41D7-4A33-A21D-8D1B294D55DB", context.getString(R.string.LOC_DBDefaults_Categories_Energy), "5B94EB04-C56B-4E0A-B8A3-74D20B68FEA7", 13, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 15, "CDC436B8-6C26-11E0-8853-B2C74724019B", context.getString(R.string.LOC_DBDefaults_Categories_Fule), "8A23B679-1641-4DAE-84A7-ADA489CE19E7", 14, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 16, "FD78AAC6-5CC2-47EC-BA97-7706857FBC19", context.getString(R.string.LOC_DBDefaults_Categories_Car), "182B8587-F415-4B41-BF64-CD7924A225EB", 15, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 17, "0C2F6C2A-52BB-44BE-89AA-4D905A118A0E", context.getString(R.string.LOC_DBDefaults_Categories_Education), "A3BED194-D674-459E-8F17-3C539413EFEB", 16, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 18, "34C04BFB-8E78-4862-B499-015A61C9A51D", context.getString(R.string.LOC_DBDefaults_Categories_Sport), "B6389645-6822-4EC6-BDD9-DD605B6777F6", 17, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 19, "9F235366-20CC-4B9C-A484-E380A20E6E3B", context.getString(R.string.LOC_DBDefaults_Categories_Music), "BABA1205-0138-42C4-845C-278AB1DF4108", 18, 0, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 20, "2162715D-EB22-47F5-A015-05578D06B3AE", context.getString(R.string.LOC_DBDefaults_Categories_Friends), "DEBAB65F-0F14-4982-BEDC-DF3EA496632B", 19, 0, "2000-01-01 12:00:00");
		// From this row on, categories carry flags 1 and their SortOrder restarts at 0, while rows
		// 1 to 20 carry flags 0 with SortOrder 0 to 19.
		insertEntityRow(database, "Categories", 21, "C3EAA003-0E1A-489B-B79D-5C29544C0A3A", context.getString(R.string.LOC_DBDefaults_Categories_Wages), "15CA2744-E229-4D97-BFD6-6EDE519C1EB5", 0, 1, "2000-01-01 12:00:00");
		insertEntityRow(database, "Categories", 22, "074F6AC9-8F17-45CC-A900-8B68DDCD1813", context.getString(R.string.LOC_DBDefaults_Categories_Renting), "2458EB3E-C48C-425D-B50A-9A57206B0BFB", 1, 1, "2000-01-01 12:00:00");
		// Uses the same icon GUID as category row 13.
		insertEntityRow(database, "Categories", 23, "A299FD36-02D8-4099-83D1-AADB2C454743", context.getString(R.string.LOC_DBDefaults_Categories_GiftsIncome), "A6FF5196-7C36-4895-9009-1AE3A2DD521D", 2, 1, "2000-01-01 12:00:00");

		// groups
		insertEntityRowNoFlags(database, "Groups", 1, "96FE65A9-C835-4002-B39A-0E72E60A4722", context.getString(R.string.LOC_DBDefaults_Groups_Vacation), "76DB887E-B12E-42BE-A192-BF320442A829", -1, "2000-01-01 12:00:00");
		// insertEntityRowNoFlags passes flags -1, so no Flags value is written for groups; the two
		// groups get SortOrder -1 and 1.
		insertEntityRowNoFlags(database, "Groups", 2, "B2AA3D6D-A2A1-42D6-9947-94718A3CC6D0", context.getString(R.string.LOC_DBDefaults_Groups_SportsClub), "18A846FD-9B73-45EC-9A3E-81192BDEE836", 1, "2000-01-01 12:00:00");
	}

	/**
	 * Seeds two demo bookings into the bank account, one with the wages category and one with the
	 * rent category; called only for a newly created file, after seedAccounts.
	 */
	private void seedBookings() {
		String note;

		// Despite its name, this value is passed in insertBookingRow's date position, so both demo
		// bookings are dated on the day the database is created, while the localized strings that
		// follow become their notes.
		note = formatDate(DateUtils.now());

		// SEED FIRST DEMO ENTRY
		insertBookingRow(
				database,
				1,
				"5C370671-993E-439E-829B-1ABC9E0099E9",
				1.31909457570146E9,
				1500.0,
				"A71F3E99-D5EF-4B0E-AF65-C488C0AABA28",
				note,
				context.getString(R.string.LOC_DBDefaults_Bookings_Wages),
				"C3EAA003-0E1A-489B-B79D-5C29544C0A3A",
				"",
				"",
				"CB7ED834-C803-4AD6-8F57-75C84679DE87",
				"",
				false,
				"",
				false,
				"",
				"2000-01-01 12:00:00"
		);

		// SEED SECOND DEMO ENTRY
		insertBookingRow(
				database,
				2,
				"112E68FF-3DCF-437D-BD3B-E03F68A925AA",
				1.319094575712616E9,
				500.0,
				"A71F3E99-D5EF-4B0E-AF65-C488C0AABA28",
				note,
				context.getString(R.string.LOC_DBDefaults_Bookings_Rent),
				"D730E376-5B6C-4F96-B780-0C5BD6DCBD14",
				"",
				"",
				"CB7ED834-C803-4AD6-8F57-75C84679DE87",
				"",
				false,
				"",
				false,
				"",
				"2000-01-01 12:00:00"
		);
	}

	/**
	 * Returns the application context stored by the constructor, not the context passed to
	 * getInstance.
	 */
	public Context getContext() {
		return context;
	}

	/**
	 * Searches Categories, Accounts, Persons and Groups in that order and returns the first match;
	 * returns null when no table has the GUID.
	 */
	public Category findEntity(UUID guid) {
		Category entity;

		entity = findEntityIn(guid, "Categories");
		if (entity == null) {
			entity = findEntityIn(guid, "Accounts");
		}

		if (entity == null) {
			entity = findEntityIn(guid, "Persons");
		}

		if (entity == null) {
			entity = findEntityIn(guid, "Groups");
		}

		return entity;
	}

	/**
	 * Returns the first row of tableName whose GUID matches, read by readEntity, or null.
	 * tableName is concatenated into the SQL, so it must be one of this class's table names.
	 */
	public Category findEntityIn(UUID guid, String tableName) {
		Cursor cursor = null;

		Category entity = null;

		String query;
		try {
			// formatGuid upper-cases the GUID, and SQLite's default string equality is
			// case-sensitive, so rows match only when stored upper-case, as the writers in this
			// class store them.
			query = "SELECT * FROM " + tableName + " WHERE GUID = '" + formatGuid(guid) + "'";
			cursor = database.rawQuery(query, null);

			if (cursor != null && cursor.moveToFirst()) {
				// readEntity reads by position: GUID at 1, name at 2, icon at 3, sort order at 4
				// and an optional Flags column at 5.
				entity = readEntity(cursor);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return entity;
	}

	/**
	 * merges the data of another database file with the local database
	 *
	 * @param fileName
	 * @param options
	 * @return ValidationState of the result
	 */
	public ValidationState syncDatabase(String fileName, EnumSet<ConflictResolution> options) {
		// Alias used in the ATTACH statement and as the table prefix passed to countSyncChanges,
		// so "Bookings" in the foreign file is addressed as SyncDB.Bookings.
		final String ForeignDB = "SyncDB";

		ValidationState result;

		result = new ValidationState();

		// The file name is resolved inside the app's database directory, the same place
		// DatabaseOpenHelper opens it below.
		File file = context.getDatabasePath(fileName);
		// check, if file exists
		if (file.exists()) {

			// try to open
			DatabaseOpenHelper tempHelper = null;
			SQLiteDatabase tempDatabase;

			try {
				// Opening through a helper lets the foreign file be checked and upgraded on its
				// own connection before it is attached.
				tempHelper = new DatabaseOpenHelper(fileName);
			} catch (Exception e) {
				// connection error
				result.setResult(OperationResult.DatabaseError);
				return result;
			}

			// check tables
			try {
				// Opened writable because upgradeSchema and setDefaultTimestamps write to the
				// foreign file.
				tempDatabase = tempHelper.getWritableDatabase();

				// check, if booking table exists
				if (!SqliteHelper.tableExists(tempDatabase, "Bookings")) {
					// not our database
					result.setResult(OperationResult.DatabaseError);
					// A file without a Bookings table is rejected as DatabaseError before anything
					// is changed in the local database.
					return result;
				}

				// upgrade database
				upgradeSchema(tempDatabase);
				setDefaultTimestamps(tempDatabase);
			} catch (Exception e) {
				result.setResult(OperationResult.DatabaseError);
				return result;
			} finally {
				if (tempHelper != null) {
					// The helper is closed in every case, including the early returns above,
					// before the file is attached to the main connection.
					tempHelper.close();
				}
			}

			// attach the foreign database
			String databasePath = file.getAbsolutePath();
			String attach_sql;

			// do attach statement
			attach_sql = "ATTACH '" + databasePath + "' as " + ForeignDB;

			// try to attach
			try {
				// A failed ATTACH returns AttachError; nothing has been merged at that point, only
				// the foreign file was upgraded.
				database.execSQL(attach_sql);
			} catch (Exception e) {
				// failure
				result.setResult(OperationResult.AttachError);

				return result;
			}
			// Local rows without a Timestamp get the default one so that they take part in the
			// Timestamp comparisons in mergeTable.
			setDefaultTimestamps(database);

			// test and process data
			if (options.contains(ConflictResolution.LocalToForeign) && options.contains(ConflictResolution.ForeignToLocal)) {

				// With both directions, the first merge decides rows whose Timestamps are equal:
				// mergeTable makes the target match the source for them, and the reverse merge
				// then copies that result back. ForeignOverridesLocal therefore merges foreign
				// into local first.
				if (options.contains(ConflictResolution.ForeignOverridesLocal)) {

					// consider foreign data to override local when entries with same guid
					countSyncChanges(ForeignDB, null, result.getLocalChanges());
					countSyncChanges(null, ForeignDB, result.getForeignChanges());
				} else {

					// consider local data to override foreign data when entries with same guid
					countSyncChanges(null, ForeignDB, result.getForeignChanges());
					countSyncChanges(ForeignDB, null, result.getLocalChanges());
				}
			} else if (options.contains(ConflictResolution.LocalToForeign)) {

				// entries in local database are preferred
				countSyncChanges(null, ForeignDB, result.getForeignChanges());
			} else if (options.contains(ConflictResolution.ForeignToLocal)) {

				// entries in foreign database are preferred
				countSyncChanges(ForeignDB, null, result.getLocalChanges());
			}

			// reload data if local data changed
			if (result.getLocalChanges().getTotal() > 0) {
				// set database in updating mode
				setLoadState(DatabaseLoadState.LoadingBaseData);

				// Caches first, since the models built in loadAllData resolve GUIDs through them;
				// listeners saw LoadingBaseData before this and see Loaded after.
				initCaches();
				loadAllData(null);

				// Reset and resume app
				setLoadState(DatabaseLoadState.Loaded);
			}

			// finish by detaching database
			final String detach_sql = "DETACH '" + ForeignDB + "'";

			// try to detach
			try {
				// DETACH runs after the reload. On failure the code becomes DetachError, but the
				// counted changes stay in the result and the reload has already run.
				database.execSQL(detach_sql);
			} catch (Exception e) {
				// failure
				result.setResult(OperationResult.DetachError);

				return result;
			}
		} else {
			// file does not exist
			result.setResult(OperationResult.NotFound);
		}

		return result;
	}

	/**
	 * Applies a server change set in a fixed order: deletions, duplicate removals, then
	 * categories, accounts, persons, groups, shortcuts, templates and bookings. Once a step
	 * reports an error, the later steps are skipped, but rows already applied stay. The models are
	 * reloaded whenever localChanges reports changes, even after an error.
	 */
	public ReportState applyRemoteChanges(DateJsonObject data) {
		ReportState result;

		Date newDate;

		result = new ReportState();

		// get date
		Date date = data.getDate("end_date");
		if (date == null) {
			newDate = DateUtils.now();
		} else {
			// The result date is end_date, capped at the current time; a missing end_date yields
			// the current time. It is set on the result at the end whatever the outcome.
			newDate = DateUtils.earlierOf(date, DateUtils.now());
		}

		// Foreign changes are copied from the counts the server reports, not derived from what was
		// applied locally.
		RecordSet changedRecords = result.getForeignChanges();
		JSONObject appliedChanges = data.optJSONObject("applied_changes");
		if (appliedChanges != null) {
			// fetch changed
			JSONObject changed = appliedChanges.optJSONObject("changed");
			if (changed != null) {
				changedRecords.bookings = changed.optInt("bookings");
				changedRecords.categories = changed.optInt("categories");
				changedRecords.accounts = changed.optInt("accounts");
				changedRecords.persons = changed.optInt("persons");
				changedRecords.groups = changed.optInt("groups");
				changedRecords.templates = changed.optInt("templates");
				changedRecords.shortcuts = changed.optInt("shortcuts");
			}

			// fetch deleted
			JSONObject deleted = appliedChanges.optJSONObject("deleted");
			if (deleted != null) {
				// Deleted counts from all seven kinds are summed into one number; missing keys
				// count as 0 through optInt.
				changedRecords.deleted = deleted.optInt("bookings") + deleted.optInt("categories") +
						deleted.optInt("accounts") + deleted.optInt("persons") +
						deleted.optInt("groups") + deleted.optInt("templates") +
						deleted.optInt("shortcuts");
			}
		}

		RecordSet localChanges = result.getLocalChanges();

		ApplyResult applyResult;
		ServiceError error = null;

		// Deletions run first, so a GUID that is both deleted and sent as an entry in the same set
		// is removed and then inserted again.
		applyResult = applyDeletions(data);
		localChanges.deleted = applyResult.count;
		error = applyResult.error;

		if (error == null) {
			// duplicate removal
			applyResult = applyDuplicateRemovals(data);
			// Its count is not recorded in localChanges, unlike the other steps.
			error = applyResult.error;
		}

		if (error == null) {
			applyResult = applyEntries(data, "Categories", "categories");
			localChanges.categories = applyResult.count;
			error = applyResult.error;
		}

		if (error == null) {
			applyResult = applyEntries(data, "Accounts", "accounts");
			localChanges.accounts = applyResult.count;
			error = applyResult.error;
		}

		if (error == null) {
			applyResult = applyEntries(data, "Persons", "persons");
			localChanges.persons = applyResult.count;
			error = applyResult.error;
		}

		if (error == null) {
			applyResult = applyEntries(data, "Groups", "groups");
			localChanges.groups = applyResult.count;
			error = applyResult.error;
		}

		if (error == null) {
			applyResult = applyEntries(data, "Shortcuts", "shortcuts");
			localChanges.shortcuts = applyResult.count;
			error = applyResult.error;
		}

		if (error == null) {
			applyResult = applyEntries(data, "Templates", "templates");
			localChanges.templates = applyResult.count;
			error = applyResult.error;
		}

		if (error == null) {
			applyResult = applyEntries(data, "Bookings", "bookings");
			localChanges.bookings = applyResult.count;
			// removeDuplicateRecurring runs only when at least one booking was written, since only
			// new bookings can create a second row for the same template and original date.
			if (localChanges.bookings > 0) {
				// only run remove duplicate if new entries have arrived
				removeDuplicateRecurring("Bookings");
			}

			error = applyResult.error;
		}

		if (error != null) {
			// The error is reported, but changes applied before it remain in the database and
			// still trigger the reload below.
			result.setError(error);
		}

		// reload data if anything changed
		if (localChanges.hasChanges()) {
			// Cleared before the reload, as restoreDatabase also does after replacing the file.
			AppSettings.clearTemplateUpdateDate();

			// set database in updating mode
			setLoadState(DatabaseLoadState.LoadingBaseData);

			initCaches();

			// LoadingBookings is set before loadAllData because, unlike the first load, no
			// progress callback is passed here.
			setLoadState(DatabaseLoadState.LoadingBookings);
			loadAllData(null);

			// Reset and resume app
			setLoadState(DatabaseLoadState.Loaded);
		}

		result.setDate(newDate);

		return result;
	}

	/**
	 * Fills empty timestamps in the live database before copying, so every exported row carries a
	 * Timestamp. Returns the exception instead of throwing, and null on success.
	 */
	public Exception exportDatabase(File toFile) {
		Exception error = null;
		setDefaultTimestamps(database);

		// copy file
		try {
			BackupFiles.exportFile(context.getDatabasePath(DATABASE_NAME), toFile);
		} catch (Exception expt) {
			error = expt;
		}
		return error;
	}

	/**
	 * Returns all rows of tableName created from the template, oldest first. Dates are stored as
	 * yyyy-MM-dd text, so the text order in ORDER BY is also chronological. A null template or
	 * table name yields an empty list.
	 */
	public List<Transaction> queryTemplateBookings(RecurringBooking template, String tableName, boolean includeModified) {
		Cursor cursor = null;

		List<Transaction> result = new ArrayList<Transaction>();

		if (template != null && tableName != null) {
			try {
				String query = "SELECT * FROM " + tableName + " WHERE TemplateGUID='" + formatGuid(template.getGuid()) + "'";

				if (!includeModified) {
					// Modified is written as 0 or 1 by upsertBooking, so this keeps only rows the
					// user has not edited.
					query += " AND Modified='0'";
				}

				query += " ORDER BY Date ASC";

				cursor = database.rawQuery(query, null);
				if (cursor != null && cursor.moveToFirst()) {
					do {
						// readBooking returns null for a row it cannot parse; such rows are
						// skipped rather than ending the query.
						Transaction booking = readBooking(cursor);
						if (booking != null) {
							result.add(booking);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}

		return result;
	}

	public List<Transaction> getTemplateBookings(RecurringBooking template, boolean includeModified) {
		return queryTemplateBookings(template, "Bookings", includeModified);
	}

	/**
	 * Builds one query from the filter's fields, all joined with AND, ordered by date; a null
	 * filter yields an empty list. The "(1 = 1)" base lets every optional condition start with
	 * AND.
	 */
	public List<Transaction> queryBookingsByFilter(SearchCriteria filter) {
		String queryString;
		List<Transaction> results;

		results = new ArrayList<Transaction>();
		if (filter != null) {
			queryString = "SELECT * FROM Bookings WHERE (1 = 1)";

			if (filter.getStartDate() != null) {
				// Rebuilds the base query with the start-date condition; both date bounds compare
				// yyyy-MM-dd text and are inclusive.
				queryString = "SELECT * FROM Bookings WHERE (1 = 1) AND Date >= '" + formatDate(filter.getStartDate()) + "'";
			}

			if (filter.getEndDate() != null) {
				queryString += " AND Date <= '" + formatDate(filter.getEndDate()) + "'";
			}

			if (filter.getRecurringType() == RecurrenceFilter.NonRecurringOnly) {
				// An empty string and NULL both count as "no template", matching the rows
				// upsertBooking and insertBookingRow write.
				queryString += " AND (TemplateGUID = '' OR TemplateGUID IS NULL)";
			} else if (filter.getRecurringType() == RecurrenceFilter.RecurringOnly) {
				queryString += " AND (TemplateGUID != '' AND TemplateGUID IS NOT NULL)";
			}

			if (filter.getEntryType() != TransactionFilter.Both) {
				// IsAccountTransfer is compared as the text '1' or '0'; upgradeBookingsColumns
				// converts older 'true' and 'false' values so they match.
				queryString += " AND (IsAccountTransfer = '" + (filter.getEntryType() == TransactionFilter.TransfersOnly ? "1" : "0") + "')";
			}

			// When category search is on but no category is given, the condition becomes Category
			// = '', which matches bookings saved without a category. The same holds for the
			// account, counter account, person and group filters below.
			if (filter.isDoSearchCategory()) {
				String objectId;
				if (filter.getCategory() == null) {
					objectId = "";
				} else {
					objectId = formatGuid(filter.getCategory().getGuid());
				}
				queryString += " AND (Category = '" + objectId + "')";
			}

			if (filter.isDoSearchAccount()) {
				String objectId;
				if (filter.getAccount() == null) {
					objectId = "";
				} else {
					objectId = formatGuid(filter.getAccount().getGuid());
				}
				queryString += " AND (Account = '" + objectId + "')";
			}

			if (filter.isDoSearchCounterAccount()) {
				String objectId;
				if (filter.getCounterAccount() == null) {
					objectId = "";
				} else {
					objectId = formatGuid(filter.getCounterAccount().getGuid());
				}
				queryString += " AND (CounterAccount = '" + objectId + "')";
			}

			if (filter.isDoSearchPerson()) {
				String objectId;
				if (filter.getPerson() == null) {
					objectId = "";
				} else {
					objectId = formatGuid(filter.getPerson().getGuid());
				}
				queryString += " AND (Person = '" + objectId + "')";
			}

			if (filter.isDoSearchGroup()) {
				String objectId;
				if (filter.getGroup() == null) {
					objectId = "";
				} else {
					objectId = formatGuid(filter.getGroup().getGuid());
				}
				// Group is double-quoted because GROUP is an SQL keyword.
				queryString += " AND (\"Group\" = '" + objectId + "')";
			}

			// note text is passed as bound argument
			String noteFilter = null;
			if (filter.getNote() != null) {
				if (filter.getNote().length() > 0) {
					// The note is passed as a bound argument wrapped in % signs, so it matches
					// anywhere in Note; for example "rent" matches "Rent May". SQLite LIKE ignores
					// case for ASCII letters. An empty note adds no condition.
					queryString += " AND (Note LIKE ?)";
					noteFilter = "%" + filter.getNote() + "%";
				}
			}

			queryString += " ORDER BY Date ASC";

			Cursor cursor = null;
			try {
				// An argument array is passed only when the LIKE placeholder was added, keeping
				// the number of arguments equal to the number of placeholders.
				cursor = database.rawQuery(queryString, noteFilter != null ? new String[]{noteFilter} : null);

				if (cursor != null && cursor.moveToFirst()) {
					do {
						Transaction booking = readBooking(cursor);
						if (booking != null) {
							results.add(booking);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return results;
	}

	public List<Transaction> getBookings(Date minDate, Date maxDate) {
		// Null bounds are widened by buildDateRangeClause to cover every date; both bounds are
		// inclusive.
		return queryByDateRange("Bookings", minDate, maxDate);
	}

	public void addLoadStateListener(DatabaseLoadState.StateChangeListener listener) {
		if (loadListeners == null) {
			loadListeners = new Vector<DatabaseLoadState.StateChangeListener>();
		}

		// The same listener can be added twice and is then notified twice per state change.
		loadListeners.addElement(listener);
	}

	/**
	 * Inserts or updates a named entity by GUID in the table named by typeName. Names go through
	 * SqliteHelper.escapeSql before being quoted into the SQL. Neither path writes Timestamp, so
	 * the table's triggers stamp the change.
	 */
	public void saveEntity(Category entity, String typeName) {
		int flags;
		if (entity.getFlags() == null) {
			flags = 0;
		} else {
			flags = entity.getFlags().getValue();
		}

		String entityName = SqliteHelper.escapeSql(entity.getName());
		String iconGuid = "";
		if (entity.getIconGuid() != null) {
			iconGuid = formatGuid(entity.getIconGuid());
		}

		if (entityExists(entity, typeName)) {
			// update existing entry...
			String query = "UPDATE " + typeName + " SET 'Name'='" + entityName + "', 'IconGUID'='" + iconGuid + "', 'SortOrder'='" + entity.getSortOrder() + "' WHERE GUID='" + formatGuid(entity.getGuid()) + "'";
			database.execSQL(query);

			// the table may have no Flags column, so try to write and catch error
			try {
				// A separate statement so that a table without a Flags column fails only this
				// update, which the catch below ignores.
				query = "UPDATE " + typeName + " SET 'Flags'='" + flags + "' WHERE GUID='" + formatGuid(entity.getGuid()) + "'";
				database.execSQL(query);
			} catch (Exception e) {
				// flags column does not exist yet
			}
		} else {
			// insert new entry...
			// Persons and Groups are passed without flags so use
			// a constant for flags because the insert statement will
			// only consider flags if >= 0.
			int flagsForInsert = !typeName.equals("Persons") && !typeName.equals("Groups") ? entity.getFlags().getValue() : -1;
			// ID -1 and a null timestamp make insertEntityRow omit both, so SQLite assigns the ID
			// and the Insert trigger fills Timestamp.
			insertEntityRowAutoId(database, typeName, formatGuid(entity.getGuid()), entityName, iconGuid, entity.getSortOrder(), flagsForInsert, null);
		}
	}

	public void saveTemplate(RecurringBooking template) {
		// Passes true, which skips restoring the old timestamp, so the Update trigger stamps the
		// change for the next sync.
		upsertTemplate(template, true);
	}

	/**
	 * Inserts or updates a shortcut by GUID; a null shortcut is ignored. Its balance is stored as
	 * Value and its account type as Currency, falling back to the default currency. Missing name,
	 * note and references are written as empty strings.
	 */
	public void saveShortcut(Account shortcut) {
		if (shortcut != null) {
			String name;
			if (shortcut.getName() != null) {
				name = SqliteHelper.escapeSql(shortcut.getName());
			} else {
				name = "";
			}

			String categoryGuid;
			if (shortcut.getCategory() != null) {
				categoryGuid = formatGuid(shortcut.getCategory().getGuid());
			} else {
				categoryGuid = "";
			}

			String groupGuid;
			if (shortcut.getGroup() != null) {
				groupGuid = formatGuid(shortcut.getGroup().getGuid());
			} else {
				groupGuid = "";
			}

			String personGuid;
			if (shortcut.getPerson() != null) {
				personGuid = formatGuid(shortcut.getPerson().getGuid());
			} else {
				personGuid = "";
			}

			String accountGuid;
			if (shortcut.getAccount() != null) {
				accountGuid = formatGuid(shortcut.getAccount().getGuid());
			} else {
				accountGuid = "";
			}

			String note;
			if (shortcut.getNote() != null) {
				note = SqliteHelper.escapeSql(shortcut.getNote());
			} else {
				note = "";
			}

			String currencyGuid;
			if (shortcut.getAccountType() != null) {
				currencyGuid = formatGuid(shortcut.getAccountType().getGuid());
			} else {
				currencyGuid = formatGuid(currencyCache.getDefaultCurrency().getGuid());
			}

			// Timestamp is not part of either statement; the Update or Insert trigger on Shortcuts
			// sets it.
			if (guidExists(shortcut.getGuid(), "Shortcuts")) {
				String query = "UPDATE Shortcuts SET 'Name'='" + name + "', 'Value'='" + formatAmount(shortcut.getBalance()) + "', 'Currency'='" + currencyGuid
						+ "', 'Note'='" + note + "', 'Category'='" + categoryGuid + "', 'Account'='" + accountGuid + "', 'Person'='" + personGuid
						+ "', 'Group'='" + groupGuid + "', 'SortOrder'='" + shortcut.getSortOrder() + "' WHERE GUID='" + formatGuid(shortcut.getGuid()) + "'";
				database.execSQL(query);
			} else {
				String query = "INSERT INTO Shortcuts ('GUID', 'Name', 'Value', 'Currency', 'Note', 'Category', 'Account', 'Person', 'Group', 'SortOrder') VALUES ('"
						+ formatGuid(shortcut.getGuid()) + "', '" + name + "', '" + formatAmount(shortcut.getBalance()) + "', '" + currencyGuid + "', '" + note + "', '" + categoryGuid
						+ "', '" + accountGuid + "', '" + personGuid + "', '" + groupGuid + "', '" + shortcut.getSortOrder() + "')";
				database.execSQL(query);
			}
		}
	}

	/**
	 * Deletes the database file and attachments and loads a fresh copy from the bundled default.
	 * onPreExecute runs on the calling thread and closes the connection before anything is
	 * removed. The worker then starts a new load task and waits for it, so onPostExecute runs
	 * after the new database is loaded.
	 */
	public void resetDatabase(final LoadCompleteCallback callback) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected void onPreExecute() {
				// Set before the connection is closed, so listeners see NotLoaded while no
				// connection exists.
				setLoadState(DatabaseLoadState.NotLoaded);

				if (dbHelper != null) {
					dbHelper.close();
				}

				dbHelper = null;

				if (database != null) {
					database.close();
				}

				database = null;
			}

			@Override
			protected Void doInBackground(Void... params) {
				// remove file attachments
				BackupFiles.removeDirectory(new File(DatabaseManager.peekInstance().getContext().getFilesDir(), "attachments"));

				// remove db file
				BackupFiles.removeFile(context.getDatabasePath(DATABASE_NAME));

				DatabaseLoadTask load;
				load = new DatabaseLoadTask(null);
				// The new load finds no file, so it copies the bundled default and seeds it as on
				// a first start.
				load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);

				// wait for task to finish
				while (!load.isCancelled() && load.getStatus() != AsyncTask.Status.FINISHED) {
					continue;
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				if (callback != null) {
					callback.onComplete();
				}

				// Started after the callback, with the finished reset task as its target.
				new SyncNotifyTask(this).start();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * Deletes every projection row and rebuilds them with a new BookingModel on a background
	 * thread. Projections have no sync triggers, so the delete writes nothing to DeleteLog.
	 * transactionLedger is not replaced here.
	 */
	public void clearProjections(final ClearCallback callback) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// the replaced model stops listening to the event bus
				de.greenrobot.event.EventBus.getDefault().unregister(dataLoader);
				dataLoader = null;

				// delete all projections
				database.execSQL("DELETE FROM 'Projections'");

				dataLoader = new BookingModel(DatabaseManager.this);

				// load here, so the model is Loaded before it is recalculated
				dataLoader.load();

				// recalculate(true) runs only after load(), on an empty Projections table, so it
				// writes the projections again.
				dataLoader.recalculate(true);

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (callback != null) {
					callback.onCleared();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
	}

	/**
	 * Replaces the live database with a backup file and reloads. The file is opened and checked
	 * for a Bookings table first; a failure returns ConnectionError and leaves the live database
	 * open. The check also upgrades the schema inside the given file. A missing file returns
	 * NotFound.
	 */
	public void restoreDatabase(File fileName, final ConnectionCallback callback) {
		ResultCode result;

		// check, if file is present
		if (fileName != null && fileName.exists()) {
			DatabaseOpenHelper tempHelper = null;
			SQLiteDatabase tempDatabase;

			try {
				// The helper is given the absolute path of the backup, not a name inside the
				// database directory.
				tempHelper = new DatabaseOpenHelper(fileName.getAbsolutePath());
				tempDatabase = tempHelper.getWritableDatabase();

				// check tables to ensure database is a MoneyControl Database
				if (!SqliteHelper.tableExists(tempDatabase, "Bookings")) {
					// not our database
					result = ResultCode.ConnectionError;

					if (callback != null) {
						callback.onConnectResult(result);
					}

					return;
				} else {
					// table found, upgrade database
					upgradeSchema(tempDatabase);
				}
			} catch (Exception e) {
				result = ResultCode.ConnectionError;
				if (callback != null) {
					callback.onConnectResult(result);
				}
				return;
			} finally {
				if (tempHelper != null) {
					// Closed on every path, including the early returns, before the live database
					// is touched.
					tempHelper.close();
				}
			}

			// From here the connection is closed and the file replaced, so listeners see NotLoaded
			// until the new load task reports its states.
			setLoadState(DatabaseLoadState.NotLoaded);

			// close db helper
			dbHelper.close();
			dbHelper = null;

			// The path is read while the connection is still open; the copy below is written to
			// that same path.
			String path = database.getPath();
			database.close();
			database = null;

			File file = new File(path);

			// remove current database file
			BackupFiles.deleteFile(file, context);

			// copy db file
			BackupFiles.copyFile(fileName, file, context);

			// Cleared before the reload, as applyRemoteChanges also does.
			AppSettings.clearTemplateUpdateDate();

			// connect and refresh database
			new DatabaseLoadTask(new LoadCompleteCallback() {
				@Override
				public void onComplete() {
					// OK is reported only after the restored file has been loaded and the state is
					// Loaded.
					if (callback != null) {
						callback.onConnectResult(ResultCode.OK);
					}

					// Started with the anonymous callback as its target after the caller has been
					// told of success.
					new BackupNotifyTask(this).start();
				}
			}).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
		} else {
			// file not found
			result = ResultCode.NotFound;

			if (callback != null) {
				callback.onConnectResult(result);
			}
		}
	}

	public boolean saveBooking(Transaction transaction) {
		// Insert or update by GUID in Bookings; always true for a non-null booking, false for
		// null.
		return upsertBooking(transaction, "Bookings");
	}

	/**
	 * Counts the template's bookings on the given day. Both sides are yyyy-MM-dd text, so the time
	 * of day of the date is ignored.
	 */
	public boolean bookingExistsOn(UUID templateGuid, Date date) {
		Cursor cursor = null;

		int result = 0;
		try {
			String query = "SELECT COUNT(ID) FROM Bookings WHERE TemplateGUID='" + formatGuid(templateGuid) + "' AND Date='" + formatDate(date) + "'";
			cursor = database.rawQuery(query, null);

			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// The method is true when at least one row matches.
		return result > 0;
	}

	public DatabaseLoadState getLoadState() {
		return loadState;
	}

	public List<Transaction> getProjections(Date minDate, Date maxDate) {
		// Same query as getBookings, on the Projections table, whose columns line up with
		// readBooking.
		return queryByDateRange("Projections", minDate, maxDate);
	}

	public void removeLoadStateListener(DatabaseLoadState.StateChangeListener listener) {
		if (loadListeners != null) {
			// Vector.removeElement removes only the first occurrence, so a listener added twice
			// stays registered once.
			loadListeners.removeElement(listener);
		}
	}

	/**
	 * Inserts or updates a template by GUID. Notes are trimmed and escaped, so whitespace-only
	 * notes become empty. Missing references and dates are written as empty strings, and a missing
	 * currency falls back to the default. onlyForDemoOrInit only matters on update: true lets the
	 * trigger stamp the row, false keeps its old Timestamp.
	 */
	public void upsertTemplate(RecurringBooking template, boolean onlyForDemoOrInit) {
		if (template != null) {
			String categoryGuid = "";
			String groupGuid = "";
			String personGuid = "";
			String accountGuid = "";
			String templateNote = "";
			String templateCurrency;

			if (template.getCategory() != null) {
				categoryGuid = formatGuid(template.getCategory().getGuid());
			}

			if (template.getGroup() != null) {
				groupGuid = formatGuid(template.getGroup().getGuid());
			}

			if (template.getPerson() != null) {
				personGuid = formatGuid(template.getPerson().getGuid());
			}

			if (template.getAccount() != null) {
				accountGuid = formatGuid(template.getAccount().getGuid());
			}

			if (template.getNote() != null) {
				String trimmedNote = template.getNote().trim();
				if (trimmedNote.length() > 0) {
					templateNote = SqliteHelper.escapeSql(trimmedNote);
				}
			}

			if (template.getCurrency() != null) {
				templateCurrency = formatGuid(template.getCurrency().getGuid());
			} else {
				templateCurrency = formatGuid(currencyCache.getDefaultCurrency().getGuid());
			}

			String templateStartDate = formatDate(template.getStartDate());
			String templateEndDate = formatDate(template.getEndDate());
			String templateLastBookingDate = formatDate(template.getLastBookingDate());
			String counterAccountGuid = "";
			if (template.getCounterAccount() != null) {
				counterAccountGuid = formatGuid(template.getCounterAccount().getGuid());
			}

			int isAccountTransfer = 0;
			if (template.isAccountTransfer()) {
				isAccountTransfer = 1;
			}

			if (!template.isAccountTransfer()) {
				// A counter account is kept only for transfers; getTemplates also drops it on read
				// when the transfer flag is off.
				counterAccountGuid = "";
			}

			if (guidExists(template.getGuid(), "Templates")) {
				String oldTimestamp = "";

				// keep the previous timestamp unless the change should be marked
				if (!onlyForDemoOrInit) {
					// Read before the UPDATE, because the Update trigger replaces the Timestamp as
					// soon as the UPDATE runs.
					oldTimestamp = getTimestamp(template.getGuid(), "Templates");
				}

				String query = "UPDATE Templates SET 'Value'='" + formatAmount(template.getValue()) + "', 'Currency'='" + templateCurrency +
						"', 'Category'='" + categoryGuid + "', 'Group'='" +
						groupGuid + "', 'Person'='" + personGuid + "', 'Note'='" +
						templateNote + "', 'Account'='" + accountGuid + "', 'StartDate'='" +
						templateStartDate + "', 'EndDate'='" + templateEndDate + "', 'BookingDay'='" + template.getBookingDay() + "'" +
						", 'Interval'='" + template.getInterval().getCode() + "', 'LastBookingDate'='" + templateLastBookingDate + "'" +
						", 'SortOrder'='" + template.getSortOrder() + "', 'CounterAccount'='" + counterAccountGuid + "', 'IsAccountTransfer'='" + isAccountTransfer + "'  WHERE GUID='" + formatGuid(template.getGuid()) + "'";

				database.execSQL(query);

				markChanged(template.getGuid());

				if (!onlyForDemoOrInit) {
					// Restores the old value: if Timestamp was T0, the UPDATE above made the
					// trigger write now, and writing T0 back differs from now, so the trigger
					// keeps T0. An empty T0 is stamped with now again.
					setTimestamp(template.getGuid(), "Templates", oldTimestamp);
				}
			} else {
				String query = "INSERT INTO Templates ('GUID', 'Value', 'Currency'" +
						", 'Category', 'Group', 'Person', 'Note', 'Account', 'StartDate', 'EndDate', 'BookingDay', 'Interval', 'LastBookingDate', 'SortOrder', 'CounterAccount', 'IsAccountTransfer')" +
						" VALUES ('" + formatGuid(template.getGuid()) + "', '" + formatAmount(template.getValue()) +
						"', '" + templateCurrency + "', '" + categoryGuid + "', '" + groupGuid +
						"', '" + personGuid + "', '" + templateNote + "', '" + accountGuid +
						"', '" + templateStartDate + "', '" + templateEndDate + "', '" + template.getBookingDay() + "', '" +
						template.getInterval().getCode() + "', '" + templateLastBookingDate + "', '" + template.getSortOrder() + "', '" + counterAccountGuid + "', '" + isAccountTransfer + "')";

				// New templates get their Timestamp from the Insert trigger.
				database.execSQL(query);
			}
		}
	}

	public boolean deleteBooking(Transaction transaction) {
		boolean result = false;
		if (transaction != null) {
			// The delete trigger on Bookings records the GUID in DeleteLog; false is returned when
			// no row had the GUID.
			result = deleteGuid(transaction.getGuid(), "Bookings");
		}
		return result;
	}

	public boolean deleteEntity(Category entity, String typeName) {
		boolean result = false;
		if (entity != null) {
			// typeName is used as the table name, as in saveEntity.
			result = deleteGuid(entity.getGuid(), typeName);
		}
		return result;
	}

	public boolean deleteTemplate(RecurringBooking template) {
		// The delete trigger on Templates logs the GUID; the template's bookings are not touched
		// here.
		return deleteGuid(template.getGuid(), "Templates");
	}

	public boolean deleteShortcut(Account shortcut) {
		// Shortcuts have their own delete trigger, so this deletion is also logged for sync.
		return deleteGuid(shortcut.getGuid(), "Shortcuts");
	}

	/**
	 * Returns every row of the table ordered by SortOrder; typeName is concatenated as the table
	 * name.
	 */
	public List<Category> getEntities(String typeName) {
		Cursor cursor = null;

		List<Category> result = new ArrayList<Category>();

		try {
			String query = "SELECT * FROM " + typeName + " ORDER BY SortOrder ASC";
			cursor = database.rawQuery(query, null);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					Category category = readEntity(cursor);
					if (category != null) {
						result.add(category);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * collects all changes for database synchronization since the given time
	 *
	 * @param sinceTime
	 * @return
	 */
	public Map<String, Object> getChangesSince(Date sinceTime) {
		// Result keys are start_date plus one list per table; a list is added only when it has
		// rows, so a missing key means no changes. Rows are included when their Timestamp is
		// strictly later than the start.
		Map<String, Object> result;

		result = new HashMap<String, Object>();

		Date startDate;

		if (sinceTime == null) {
			// A null time starts at the epoch, then the floor below raises it.
			startDate = new Date(0);
		} else {
			startDate = sinceTime;
		}

		// the start date is never earlier than the default timestamp shifted back
		startDate = DateUtils.laterOf(DateUtils.addDays(parseDateTime("2000-01-01 12:00:00"), -1), startDate);

		// The start is never earlier than one day before the default timestamp, so rows still
		// carrying the default are always newer than it and a first sync sends all of them.
		result.put("start_date", formatDateTime(startDate));

		// get all deleted guids
		final List<Map<String, Object>> deleted = new ArrayList<Map<String, Object>>();
		// DeleteLog entries come first; each map holds only a guid and a timestamp.
		forEachSince("DeleteLog", startDate, new RowVisitor() {
			@Override
			public void visit(Cursor cursor) {
				deleted.add(deleteLogToMap(cursor));
			}
		});

		if (deleted.size() > 0) {
			result.put("deleted", deleted);
		}

		// get all templates
		final List<Map<String, Object>> templates = new ArrayList<Map<String, Object>>();
		forEachSince("Templates", startDate, new RowVisitor() {
			@Override
			public void visit(Cursor cursor) {
				templates.add(templateToMap(cursor));
			}
		});

		if (templates.size() > 0) {
			result.put("templates", templates);
		}

		// get all shortcuts
		final List<Map<String, Object>> shortcuts = new ArrayList<Map<String, Object>>();
		forEachSince("Shortcuts", startDate, new RowVisitor() {
			@Override
			public void visit(Cursor cursor) {
				shortcuts.add(shortcutToMap(cursor));
			}
		});

		if (shortcuts.size() > 0) {
			result.put("shortcuts", shortcuts);
		}

		// get all categories
		final List<Map<String, Object>> categories = new ArrayList<Map<String, Object>>();
		forEachSince("Categories", startDate, new RowVisitor() {
			@Override
			public void visit(Cursor cursor) {
				// Any index of 0 or more makes entityToMap read Flags at 5 and Timestamp at 6;
				// Persons and Groups pass -1 and get Flags 0 with Timestamp at 5.
				categories.add(entityToMap(cursor, 5));
			}
		});

		if (categories.size() > 0) {
			result.put("categories", categories);
		}

		// get all accounts
		final List<Map<String, Object>> accounts = new ArrayList<Map<String, Object>>();
		forEachSince("Accounts", startDate, new RowVisitor() {
			@Override
			public void visit(Cursor cursor) {
				accounts.add(entityToMap(cursor, 5));
			}
		});

		if (accounts.size() > 0) {
			result.put("accounts", accounts);
		}

		// get all persons
		final List<Map<String, Object>> persons = new ArrayList<Map<String, Object>>();
		forEachSince("Persons", startDate, new RowVisitor() {
			@Override
			public void visit(Cursor cursor) {
				persons.add(entityToMap(cursor, -1));
			}
		});

		if (persons.size() > 0) {
			result.put("persons", persons);
		}

		// get all groups
		final List<Map<String, Object>> groups = new ArrayList<Map<String, Object>>();
		forEachSince("Groups", startDate, new RowVisitor() {
			@Override
			public void visit(Cursor cursor) {
				groups.add(entityToMap(cursor, -1));
			}
		});

		if (groups.size() > 0) {
			result.put("groups", groups);
		}

		// get all bookings
		final List<Map<String, Object>> bookings = new ArrayList<Map<String, Object>>();
		forEachSince("Bookings", startDate, new RowVisitor() {
			@Override
			public void visit(Cursor cursor) {
				bookings.add(bookingToMap(cursor));
			}
		});

		if (bookings.size() > 0) {
			result.put("bookings", bookings);
		}

		return result;
	}

	public boolean saveProjection(Transaction projection) {
		// Writes to Projections through the booking path; Projections have no Timestamp column and
		// no triggers, so nothing here is tracked for sync.
		return upsertBooking(projection, "Projections");
	}

	/**
	 * Copies the live file into the manual backup directory under a time-stamped name; returns
	 * null when the database file is missing or the directory is null.
	 */
	public File createBackup() {
		File file = null;

		String fileName;
		file = BackupFiles.getBackupDirectory();

		// The yyyy-MM-dd_HH-mm-ss stamp makes names unique per second and lets them sort by time.
		fileName = String.format("MoneyControl-Backup_%s.bak", DateFormat.format("yyyy-MM-dd_HH-mm-ss", DateUtils.now()));
		file = backupDatabaseTo(file, fileName);

		return file;
	}

	public boolean deleteProjection(Transaction projection) {
		boolean result = false;
		if (projection != null) {
			result = deleteGuid(projection.getGuid(), "Projections");
		}
		return result;
	}

	/**
	 * creates an automatic backup if needed and removes the oldest backup files
	 * so that at most {@link AppSettings#getMaxAutoBackups()} files remain
	 */
	public void pruneBackups() {
		// A maximum of 0 or less turns off both the daily automatic backup and the pruning.
		int maxAmount = AppSettings.getMaxAutoBackups();

		boolean backupNeeded = false;

		if (maxAmount > 0) {
			// check, if a backup should be created
			List<File> backupFiles = BackupFiles.listFiles(BackupFiles.getAutoBackupDirectory(), ".bak");
			if (backupFiles.size() > 0) {
				// sort files oldest first
				Collections.sort(backupFiles, new Comparator() {
					@Override
					public int compare(Object lhs, Object rhs) {
						return compareByModified((File) lhs, (File) rhs);
					}

					public int compareByModified(File fileA, File fileB) {
						if (fileA == null || fileB == null) {
							return 0;
						} else {
							// compare lastmodified
							if (fileA.lastModified() < fileB.lastModified()) {
								return -1;
							} else if (fileA.lastModified() > fileB.lastModified()) {
								return 1;
							} else {
								return 0;
							}
						}
					}
				});

				File lastFile = backupFiles.get(backupFiles.size() - 1);

				// check the date of the latest backup
				Date lastModified = new Date(lastFile.lastModified());
				// A new backup is made only when the newest one dates from an earlier day, so at
				// most one automatic backup is made per day.
				if (DateUtils.isBeforeDay(lastModified, DateUtils.now())) {
					backupNeeded = true;
				}
			} else {
				// no backups -> create one
				backupNeeded = true;
			}

			if (backupNeeded) {

				// start backup
				File file;
				String fileName;

				file = BackupFiles.getAutoBackupDirectory();

				fileName = String.format("MoneyControl-Backup_%s.bak", DateFormat.format("yyyy-MM-dd_HH-mm-ss", DateUtils.now()));

				file = backupDatabaseTo(file, fileName);

				// if backup file has been created, delete older ones until max backups is reached
				if (file != null) {
					// The new file is not in the list, so deleting down to maxAmount - 1 listed
					// files leaves maxAmount on disk. Example: max 3 with 3 old files; one is
					// deleted, two remain, plus the new one makes 3.
					while (backupFiles.size() >= maxAmount) {
						BackupFiles.deleteFile(backupFiles.get(0), context);
						backupFiles.remove(0);
					}
				}
			}
		}
	}

	/**
	 * Replaced by loadAllData on every load; a caller holding an earlier reference keeps the
	 * previous ledger.
	 */
	public TransactionLedger getTransactionLedger() {
		return transactionLedger;
	}

	public RecurringBookingList getRecurringBookings() {
		return recurringBookings;
	}

	public BookingModel getDataLoader() {
		return dataLoader;
	}

	/**
	 * The caches are replaced by initCaches on every load and reload.
	 */
	public CategoryList getCategoryCache() {
		return categoryCache;
	}

	public CategoryList getAccountCache() {
		return accountCache;
	}

	public CategoryList getPersonCache() {
		return personCache;
	}

	public CategoryList getGroupCache() {
		return groupCache;
	}

	/**
	 * Created once in the constructor and kept across reloads.
	 */
	public CurrencyManager getCurrencyRegistry() {
		return currencyCache;
	}

	public AccountList getTemplateRegistry() {
		return templateRegistry;
	}

	/**
	 * Counts bookings not created from a template whose HashField lies within the current month,
	 * with both ends inclusive. The month follows DateRange with the configured month start
	 * offset.
	 */
	public int countMonthlyBookings() {
		Cursor cursor = null;
		int result = 0;
		DateRange dateRange = new DateRange(DateUtils.now(), Period.Month, AppSettings.getMonthStartOffset());
		Date startDate = dateRange.getStart();
		Date endDate = dateRange.getEnd();

		double startVal = DateUtils.toHashValue(startDate);
		double endVal = DateUtils.toHashValue(endDate);

		try {
			// HashField is stored by upsertBooking as DateUtils.toHashValue of the value date, so
			// the range is computed with the same function.
			String query = "SELECT COUNT(ID) FROM Bookings WHERE TemplateGUID='' AND HashField>='" + startVal + "' AND HashField<='" + endVal + "'";
			cursor = database.rawQuery(query, null);

			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	public int countTemplates() {
		Cursor cursor = null;

		int result = 0;
		try {
			// Counts every template row, with no filter.
			String query = "SELECT COUNT(ID) FROM Templates";
			cursor = database.rawQuery(query, null);

			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getInt(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * returns all bookings
	 *
	 * @return List of bookings
	 */
	public List<Transaction> getAllBookings() {
		// Null bounds select every date.
		return getBookings(null, null);
	}

	/**
	 * returns all projections
	 *
	 * @return List of projections
	 */
	public List<Transaction> getAllProjections() {
		// Null bounds select every date.
		return getProjections(null, null);
	}

	/**
	 * returns all recurring templates
	 *
	 * @return List of recurring bookings
	 */
	public List<RecurringBooking> getTemplates() {
		// Reads each template by column position: GUID 1, value 2, currency 3, note 4, category 5,
		// person 6, group 7, account 8, start 9, end 10, booking day 11, interval 12, last booking
		// date 13, sort order 14, counter account 15, transfer flag 16. The caches must already be
		// built, and a row that needs fixing is saved back while the cursor is still open.
		Cursor cursor = null;

		List<RecurringBooking> result = new ArrayList<RecurringBooking>();

		try {
			String query = "SELECT * FROM Templates ORDER BY SortOrder ASC";
			cursor = database.rawQuery(query, null);

			// Read once before the loop, so every row of this call sees the same value.
			boolean isDemo = AppSettings.consumeRunOnceV31();

			if (cursor != null && cursor.moveToFirst()) {
				do {
					UUID objectID;

					objectID = getUuid(cursor, 1);
					RecurringBooking template = new RecurringBooking(objectID);

					double value;
					value = cursor.getDouble(2);
					template.setValue(value);

					UUID currencyId = getUuid(cursor, 3);
					// Currency, category, person, group and account GUIDs are resolved through the
					// caches; an empty or unparseable GUID gives a null key.
					template.setCurrency(currencyCache.getCurrency(currencyId));

					String note = SqliteHelper.unescapeSql(cursor.getString(4));
					template.setNote(note);
					if (template.getNote() == null) {
						template.setNote("");
					}

					objectID = getUuid(cursor, 5);
					Category category = categoryCache.getById(objectID);
					template.setCategory(category);

					objectID = getUuid(cursor, 6);
					Category person = personCache.getById(objectID);
					template.setPerson(person);

					objectID = getUuid(cursor, 7);
					Category group = groupCache.getById(objectID);
					template.setGroup(group);

					objectID = getUuid(cursor, 8);
					Category account = accountCache.getById(objectID);
					template.setAccount(account);

					Date startDate = parseDate(cursor.getString(9));
					template.setStartDate(startDate);

					Date endDate = parseDate(cursor.getString(10));
					template.setEndDate(endDate);

					int day = cursor.getInt(11);
					template.setBookingDay(day);

					RecurrenceInterval interval = RecurrenceInterval.fromCode(cursor.getInt(12));
					template.setInterval(interval);

					Date lastBookingDate = parseDate(cursor.getString(13));
					template.setLastBookingDate(lastBookingDate);

					int sortOrder = cursor.getInt(14);
					template.setSortOrder(sortOrder);

					UUID counterAccId = getUuid(cursor, 15);
					Category counterAccount = accountCache.getById(counterAccId);
					template.setCounterAccount(counterAccount);

					// Stored as 1 or 0; the upgrade converts older 'true' and 'false' text first.
					boolean isAccTransfer = cursor.getInt(16) == 1;

					template.setAccountTransfer(isAccTransfer);

					if (!template.isAccountTransfer()) {
						// Same rule as upsertTemplate: no counter account without the transfer
						// flag.
						template.setCounterAccount(null);
					}

					// move a stored booking day into the start date and reset it
					if (template.getBookingDay() > 0) {
						//get calendar
						Calendar cal = Calendar.getInstance();
						// Worked example: start in a 28-day February with booking day 31 gives day
						// min(28, 31) = 28 at noon. The end date, if set, moves to the last day of
						// its own month. The booking day is then reset to 0 and the template
						// saved, so this fixing runs once per template.
						cal.setTime(template.getStartDate());

						//set time to day noon
						cal.set(Calendar.HOUR_OF_DAY, 12);
						cal.set(Calendar.MINUTE, 0);
						cal.set(Calendar.SECOND, 0);
						cal.set(Calendar.MILLISECOND, 0);

						// get minimum of actual max
						int maximum = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
						// Clamps the booking day to the length of the start date's month, so a day
						// past the month's end never rolls into the next month.
						int minimum = Math.min(maximum, template.getBookingDay());

						// Set Day
						cal.set(Calendar.DAY_OF_MONTH, minimum);

						template.setStartDate(cal.getTime());

						// if an end date is set, move it to the end of its month
						if (template.getEndDate() != null) {
							cal.setTime(template.getEndDate());

							//set time to day noon
							cal.set(Calendar.HOUR_OF_DAY, 12);
							cal.set(Calendar.MINUTE, 0);
							cal.set(Calendar.SECOND, 0);
							cal.set(Calendar.MILLISECOND, 0);

							// get actual max
							maximum = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

							// getActualMaximum gives the real month length, for example 30 for
							// April, so the end date becomes the month's last day.
							cal.set(Calendar.DAY_OF_MONTH, maximum);

							// save updated date
							template.setEndDate(cal.getTime());
						}

						// reset booking day
						template.setBookingDay(0);

						// save changes
						saveTemplate(template);
					}

					// demo data cleanup: remove the end date of early one-day templates
					if (isDemo) {
						// Applies only when the run-once flag was read as true, and only to
						// templates whose start and end fall on the same day; those whose start is
						// before the date built by DateUtils.createDate(2001, 1, 31) lose their
						// end date and are saved.
						if (template.getEndDate() != null && DateUtils.isSameDay(template.getStartDate(), template.getEndDate())) {
							Date newYearDate = DateUtils.createDate(2001, 1, 31);
							if (DateUtils.isBefore(template.getStartDate(), newYearDate)) {
								template.setEndDate(null);
								// save changes
								saveTemplate(template);
							}
						}
					}

					result.add(template);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Reads shortcuts by position in the order createShortcutsTable defines: GUID 1, name 2, value
	 * 3, currency 4, note 5, category 6, account 7, person 8, group 9, sort order 10. A shortcut
	 * is held in an Account whose balance carries the value and whose account type carries the
	 * currency.
	 */
	public List<Account> getShortcuts() {
		Cursor cursor = null;

		List<Account> result = new ArrayList<Account>();

		try {
			String query = "SELECT * FROM Shortcuts ORDER BY SortOrder ASC";
			cursor = database.rawQuery(query, null);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					UUID objectID;

					objectID = getUuid(cursor, 1);
					Account shortcut = new Account(objectID);

					String name = SqliteHelper.unescapeSql(cursor.getString(2));
					shortcut.setName(name);

					double value;
					value = cursor.getDouble(3);
					shortcut.setBalance(value);

					UUID currencyId = getUuid(cursor, 4);
					shortcut.setAccountType(currencyCache.getCurrency(currencyId));

					String note = SqliteHelper.unescapeSql(cursor.getString(5));
					shortcut.setNote(note);
					if (shortcut.getNote() == null) {
						shortcut.setNote("");
					}

					objectID = getUuid(cursor, 6);
					Category category = categoryCache.getById(objectID);
					shortcut.setCategory(category);

					objectID = getUuid(cursor, 7);
					category = accountCache.getById(objectID);
					shortcut.setAccount(category);

					objectID = getUuid(cursor, 8);
					category = personCache.getById(objectID);
					shortcut.setPerson(category);

					objectID = getUuid(cursor, 9);
					category = groupCache.getById(objectID);
					shortcut.setGroup(category);

					int sortOrder = cursor.getInt(10);
					shortcut.setSortOrder(sortOrder);

					// add to result
					result.add(shortcut);
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Loads distinct notes from Bookings on the first call, unescaped and trimmed, skipping empty
	 * ones; later calls return the same list without querying.
	 */
	public List<String> getNoteSuggestions() {
		Cursor cursor = null;

		if (noteSuggestions == null) {
			noteSuggestions = new ArrayList<String>();

			try {
				String query = "SELECT DISTINCT(NOTE) FROM Bookings ORDER BY Note ASC";
				cursor = database.rawQuery(query, null);

				if (cursor != null && cursor.moveToFirst()) {
					do {
						String note = SqliteHelper.unescapeSql(cursor.getString(0)).trim();
						if (note.length() > 0) {
							noteSuggestions.add(note);
						}
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return noteSuggestions;
	}

	// internal

	private void setLoadState(DatabaseLoadState newState) {
		// Does nothing when the state is unchanged. Listeners are called over a copy of the list,
		// so a listener can remove itself while being notified; each receives the new state first,
		// then the old.
		if (loadState != newState) {
			DatabaseLoadState oldState = loadState;
			loadState = newState;
			if (loadListeners != null && !loadListeners.isEmpty()) {
				// notify on a copy of the listener list
				for (Iterator<DatabaseLoadState.StateChangeListener> iterator = new Vector<DatabaseLoadState.StateChangeListener>(loadListeners).iterator(); iterator.hasNext();) {
					DatabaseLoadState.StateChangeListener listener = iterator.next();
					listener.onStateChanged(this, loadState, oldState);
				}
			}
		}
	}

	/**
	 * Creates a new BookingModel and TransactionLedger, reports progress, loads the booking model,
	 * recalculates it when it reports pending work, and finally loads the ledger. The order means
	 * the ledger loads after projections are current.
	 */
	private void loadAllData(LoadProgressCallback callback) {
		// replaced models stop listening to the event bus
		if (dataLoader != null) {
			// On the first load dataLoader is null and nothing is unregistered; afterwards both
			// old models are unregistered before being replaced.
			de.greenrobot.event.EventBus.getDefault().unregister(dataLoader);
			de.greenrobot.event.EventBus.getDefault().unregister(transactionLedger);
		}
		dataLoader = new BookingModel(this);
		transactionLedger = new TransactionLedger(this);
		if (callback != null) {
			callback.onProgress();
		}
		dataLoader.load();
		if (dataLoader.isPending()) {
			// recalculate(true) runs only when load left the model pending.
			dataLoader.recalculate(true);
		}
		transactionLedger.load();
	}

	private boolean bookingExists(Transaction transaction, String tableName) {
		if (transaction != null) {
			// A null transaction counts as missing, so upsertBooking never reaches this with one.
			return guidExists(transaction.getGuid(), tableName);
		}
		return false;
	}

	private boolean entityExists(Category entity, String typeName) {
		boolean result = false;
		if (entity != null) {
			// A null entity counts as missing.
			result = guidExists(entity.getGuid(), typeName);
		}
		return result;
	}

	private boolean guidExistsIn(UUID guid, String tableName, SQLiteDatabase db) {
		Cursor cursor = null;
		boolean result = false;
		try {
			// Selects only the ID; any matching row makes the result true.
			String query = "SELECT ID FROM " + tableName + " WHERE GUID='" + formatGuid(guid) + "'";
			cursor = database.rawQuery(query, null);
			if (cursor != null && cursor.moveToFirst()) {
				result = true;
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	private boolean guidExists(UUID guid, String tableName) {
		return guidExistsIn(guid, tableName, database);
	}

	// no-op
	private void markChanged(UUID guid) {
	}

	/**
	 * Shared by Bookings and Projections: updates the row with the same GUID or inserts a new one.
	 * HashField comes from the value date, or from the current time when that date is null or the
	 * DateUtils.emptyDate() value. Notes are trimmed and escaped, and a new non-empty note is
	 * added to the suggestion list.
	 */
	private boolean upsertBooking(Transaction transaction, String tableName) {
		boolean result = false;
		if (transaction != null) {
			String categoryGuid = "";
			String groupGuid = "";
			String personGuid = "";
			String accountGuid = "";
			String templateNote = "";
			String templateGuid = "";
			int isModified = 0;
			String counterAccountGuid = "";
			int isAccountTransfer = 0;
			String transactionCurrency;

			if (transaction.getCategory() != null) {
				categoryGuid = formatGuid(transaction.getCategory().getGuid());
			}

			// fall back to the default currency
			if (transaction.getAccountType() != null) {
				transactionCurrency = formatGuid(transaction.getAccountType().getGuid());
			} else {
				transactionCurrency = formatGuid(currencyCache.getDefaultCurrency().getGuid());
			}

			if (transaction.getGroup() != null) {
				groupGuid = formatGuid(transaction.getGroup().getGuid());
			}

			if (transaction.getPerson() != null) {
				personGuid = formatGuid(transaction.getPerson().getGuid());
			}

			if (transaction.getAccount() != null) {
				accountGuid = formatGuid(transaction.getAccount().getGuid());
			}

			if (transaction.getNote() != null) {
				String trimmedNote = transaction.getNote().trim();
				if (trimmedNote.length() > 0) {
					// A note is trimmed before escaping, so " rent " is stored as "rent"; a
					// whitespace-only note becomes an empty string.
					templateNote = SqliteHelper.escapeSql(trimmedNote);
				} else {
					templateNote = "";
				}
			}

			if (transaction.getTemplateGuid() != null) {
				templateGuid = formatGuid(transaction.getTemplateGuid());
			}

			if (transaction.isModified()) {
				isModified = 1;
			}

			if (transaction.getCounterAccount() != null) {
				counterAccountGuid = formatGuid(transaction.getCounterAccount().getGuid());
			}

			if (transaction.isTransfer()) {
				isAccountTransfer = 1;
			}

			if (!transaction.isTransfer()) {
				// Same rule as for templates: the counter account is written only for transfers.
				counterAccountGuid = "";
			}

			String date = formatDate(transaction.getDate());

			String originalRecurringDate = "";
			if (transaction.getOriginalRecurringDate() != null) {
				originalRecurringDate = formatDate(transaction.getOriginalRecurringDate());
			}

			double hashField = 0;

			if (transaction.getValueDate() == DateUtils.emptyDate() || transaction.getValueDate() == null) {
				hashField = DateUtils.toHashValue(DateUtils.now());
			} else {
				hashField = DateUtils.toHashValue(transaction.getValueDate());
			}

			// The UPDATE leaves Timestamp alone, so for Bookings the Update trigger stamps the
			// change for sync; Projections have no trigger.
			if (bookingExists(transaction, tableName)) {
				// update bookings or projections
				String query = "UPDATE " + tableName + " SET 'HashField'='" + formatAmount(hashField) + "', 'Value'='" + formatAmount(transaction.getValue()) + "', 'Currency'='" + transactionCurrency + "', 'Date'='" +
						date + "', 'Category'='" + categoryGuid + "', 'Group'='" + groupGuid +
						"', 'Person'='" + personGuid + "', 'Note'='" + templateNote + "', 'Account'='" +
						accountGuid + "', 'TemplateGUID'='" + templateGuid +
						"', 'Modified'='" + isModified + "', 'CounterAccount'='" + counterAccountGuid + "', 'IsAccountTransfer'='" + isAccountTransfer + "', 'OriginalRecurringDate'='" + originalRecurringDate + "' WHERE GUID='" + formatGuid(transaction.getGuid()) + "'";
				database.execSQL(query);
				result = true;
			} else {
				// a new recurring booking keeps its date as original recurring date
				if (transaction.hasTemplate() && transaction.getOriginalRecurringDate() == null) {
					transaction.setOriginalRecurringDate(transaction.getDate());
					originalRecurringDate = formatDate(transaction.getOriginalRecurringDate());
				}

				// insert bookings or projections
				String query = "INSERT INTO " + tableName + " ('GUID', 'HashField', 'Value', 'Currency" +
						"', 'Date', 'Category', 'Group', 'Person', 'Note', 'Account', 'TemplateGUID', 'Modified', 'CounterAccount', 'IsAccountTransfer', 'OriginalRecurringDate')" +
						" VALUES ('" + formatGuid(transaction.getGuid()) + "', '" + formatAmount(hashField) +
						"', '" + formatAmount(transaction.getValue()) + "', '" + transactionCurrency + "', '" +
						date + "', '" + categoryGuid + "', '" + groupGuid +
						"', '" + personGuid + "', '" + templateNote + "', '" + accountGuid + "', '" +
						templateGuid + "', '" + isModified + "', '" +
						counterAccountGuid + "', '" + isAccountTransfer + "', '" + originalRecurringDate + "')";
				database.execSQL(query);
				result = true;
			}

			String newNote;
			// save Note to suggestion list if new
			if (transaction.getNote() == null) {
				newNote = "";
			} else {
				newNote = transaction.getNote().trim();
			}

			// The suggestion list is scanned linearly and re-sorted after an add. On the first
			// call it is loaded from Bookings after the write above, so a note just saved to
			// Bookings is already in it and is not added twice.
			if (newNote.length() > 0) {
				boolean checked = false;

				List<String> suggestions = getNoteSuggestions();
				for (String note : suggestions) {
					if (newNote.equals(note)) {
						checked = true;
						break;
					}
				}

				if (!checked) {
					// add new note
					getNoteSuggestions().add(newNote);
					// sort array
					Collections.sort(getNoteSuggestions());
				}
			}
		}
		return result;
	}

	/**
	 * Returns false when no row has the GUID or the delete removed nothing. The delete trigger on
	 * the synced tables records the GUID in DeleteLog with the current time.
	 */
	private boolean deleteGuidRow(UUID guid, String tableName, SQLiteDatabase db) {
		boolean result = true;

		if (guidExists(guid, tableName)) {
			// The GUID is bound as an argument, in the upper-case form formatGuid produces.
			int count = db.delete(tableName, "GUID=?", new String[]{formatGuid(guid)});
			if (count <= 0) {
				result = false;
			}
		} else {
			result = false;
		}
		return result;
	}

	private boolean deleteGuid(UUID guid, String tableName) {
		return deleteGuidRow(guid, tableName, database);
	}

	/**
	 * Counts 1 for any statement that runs without an exception, whatever number of rows it
	 * touched; a failure becomes ServiceError 102 with the exception.
	 */
	private ApplyResult executeStatement(String sql) {
		ApplyResult result = new ApplyResult();
		try {
			database.execSQL(sql);
			result.count = 1;
		} catch (Exception e) {
			result.error = new ServiceError(102, e);
		}
		return result;
	}

	private String formatGuid(UUID guid) {
		// UUID.toString gives lower-case hex; upper-casing with Locale.US matches the stored GUIDs
		// and avoids locale-specific case rules.
		return guid.toString().toUpperCase(Locale.US);
	}

	private String formatAmount(double value) {
		// Two decimals with a point separator, for example 1234.567 becomes "1234.57". HashField
		// passes through here too, so it is stored rounded to two decimals.
		return String.format(Locale.US, "%.2f", value);
	}

	/**
	 * %tF gives yyyy-MM-dd; null yields an empty string, which queries treat as "no date".
	 */
	public static String formatDate(Date date) {
		String result = "";
		if (date != null) {
			result = String.format("%tF", date);
		}
		return result;
	}

	/**
	 * Parses a yyyy-MM-dd string as that day at 12:00 local time; null, empty or malformed values
	 * yield null. A new formatter is created per call.
	 */
	public static Date parseDate(String value) {
		Date date = null;

		if (value != null) {
			try {
				if (value.length() > 0) {
					value += " 12:00:00";

					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
					date = formatter.parse(value);
				}
			} catch (Exception ignored) {
			}
		}
		return date;
	}

	/**
	 * Formats yyyy-MM-dd HH:mm:ss with the shared formatter; null yields an empty string.
	 */
	public static String formatDateTime(Date date) {
		String result = "";
		if (date != null) {
			result = dateTimeFormat.format(date);
		}

		return result;
	}

	/**
	 * Parses the format of formatDateTime; null, empty or malformed values yield null.
	 */
	public static Date parseDateTime(String value) {
		Date date = null;

		if (value != null) {
			try {
				if (value.length() > 0) {
					date = dateTimeFormat.parse(value);
				}
			} catch (Exception ignored) {
			}
		}
		return date;
	}

	private String getStringColumn(Cursor cursor, int columnIndex) {
		// Returns null rather than a default when the column is NULL.
		return SqliteHelper.getStringOrDefault(cursor, columnIndex, null);
	}

	/**
	 * Returns the row's Timestamp, or an empty string when no row has the GUID.
	 */
	private String getTimestamp(UUID guid, String tableName) {
		Cursor cursor = null;

		String result = "";

		try {
			String query = String.format(Locale.US, "SELECT Timestamp FROM %s WHERE GUID=\"%s\"", tableName, formatGuid(guid));
			cursor = database.rawQuery(query, null);

			if (cursor != null && cursor.moveToFirst()) {
				result = cursor.getString(0);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return result;
	}

	private void setTimestamp(UUID guid, String tablename, String timestamp) {
		// Writing a Timestamp that differs from the current one passes the Update trigger's
		// condition, so the written value is kept.
		String query = String.format(Locale.US, "UPDATE %s SET 'Timestamp' = \"%s\" WHERE GUID=\"%s\"", tablename, timestamp, formatGuid(guid));
		database.execSQL(query);
	}

	/**
	 * fills timestamp if no timestamp is found
	 *
	 * @param tablename
	 * @param database
	 */
	private void fillNullTimestamps(String tablename, SQLiteDatabase database) {
		String query = "UPDATE " + tablename + " SET Timestamp='2000-01-01 12:00:00' WHERE Timestamp IS NULL OR Timestamp=''";
		database.execSQL(query);
	}

	/**
	 * removes bookings that were created more than once for the same template and original date
	 */
	private void removeDuplicateRecurring(String tablename) {
		Cursor cursor = null;

		try {
			// select all duplicated booking entries by templateGuid and original date
			String orphanssql =
					"SELECT TemplateGUID, OriginalRecurringDate, COUNT(*) FROM " + tablename +
							" WHERE TemplateGUID != ''" +
							" AND OriginalRecurringDate != ''" +
							" GROUP BY TemplateGUID, OriginalRecurringDate HAVING COUNT(*) > 1";

			// Rows with an empty TemplateGUID or an empty original date are never grouped, so
			// plain bookings are not touched.
			cursor = database.rawQuery(orphanssql, null);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					String guid = cursor.getString(0);
					String originalDate = cursor.getString(1);

					Cursor toDelete = null;

					try {
						String invalidentries =
								"SELECT GUID, TimeStamp, Modified FROM " + tablename +
										" WHERE TemplateGUID = ?" +
										" AND OriginalRecurringDate = ?" +
										" ORDER BY Modified DESC, TimeStamp DESC, GUID"; // ordered, so the entry to keep comes first

						toDelete = database.rawQuery(invalidentries, new String[]{guid, originalDate});
						// Starts false meaning "first row not yet seen"; the first row is skipped
						// and every later row deleted.
						boolean first = false;

						if (toDelete != null) {

							if (toDelete.moveToFirst()) {
								do {
									String itemGUID = toDelete.getString(0);
									if (!first) {
										// keep the first entry, delete only the following ones
										first = true;
										continue;
									}

									String deletesql = "DELETE FROM " + tablename + " WHERE GUID=?";
									// The GUID is bound as an argument; on the main Bookings table
									// the delete trigger logs each removed duplicate.
									database.execSQL(deletesql, new Object[]{itemGUID});

								} while (toDelete.moveToNext());
							}
						}
					} finally {
						if (toDelete != null) {
							toDelete.close();
						}
					}

				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * function to merge data between databases
	 *
	 * @param source    Source Database name, null for the local database
	 * @param target    Target Database name, null for the local database
	 * @param recordSet
	 */
	private void countSyncChanges(String source, String target, RecordSet recordSet) {
		if (recordSet == null) {
			recordSet = new RecordSet();
		}

		// table name prefixes
		String sourcePrefix;
		// For example source "SyncDB" gives "SyncDB.", so mergeTable addresses "SyncDB.Bookings".
		if (source != null && source.length() != 0) {
			sourcePrefix = source + ".";
		} else {
			sourcePrefix = "";
		}

		String targetPrefix;
		if (target != null && target.length() != 0) {
			targetPrefix = target + ".";
		} else {
			targetPrefix = "";
		}

		// merge accounts
		recordSet.accounts = mergeTable("Accounts", sourcePrefix, targetPrefix);

		// merge bookings
		recordSet.bookings = mergeTable("Bookings", sourcePrefix, targetPrefix);

		// fix duplicated bookings
		removeDuplicateRecurring(targetPrefix + "Bookings");

		// Duplicates were removed from the target's Bookings just before this; with target SyncDB
		// the name passed was SyncDB.Bookings.
		recordSet.categories = mergeTable("Categories", sourcePrefix, targetPrefix);
		recordSet.persons = mergeTable("Persons", sourcePrefix, targetPrefix);
		recordSet.groups = mergeTable("Groups", sourcePrefix, targetPrefix);
		recordSet.templates = mergeTable("Templates", sourcePrefix, targetPrefix);
		recordSet.shortcuts = mergeTable("Shortcuts", sourcePrefix, targetPrefix);
	}

	/**
	 * queries Sqlite for a list of column names
	 *
	 * @param tableName
	 * @param excludeId
	 * @return
	 */
	private List<String> getColumnNames(String tableName, boolean excludeId) {
		Cursor cursor = null;

		List<String> result = new ArrayList<String>();

		try {
			String query = "SELECT * FROM " + tableName + " LIMIT 1";
			cursor = database.rawQuery(query, null);

			if (cursor != null) {
				String[] columns = cursor.getColumnNames();
				for (String columnName : columns) {
					if (!excludeId || (excludeId && columnName != "ID")) {
						result.add(columnName);
					}
				}
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Merges one table from source into target in three phases. Deletions: the delete logs and row
	 * timestamps decide which side's deletion wins. Updates: rows with the same GUID are replaced
	 * when the source differs at an equal Timestamp or is newer. Inserts: source rows missing from
	 * the target and absent from its delete log are added. Returns the number of rows changed
	 * across all steps.
	 */
	private int mergeTable(String tableName, String source, String target) {
		int result = 0;

		int affectedRows = 0;

		String sourceTable = source + tableName;
		String targetTable = target + tableName;

		// The column list comes from the source table, so the target must have every source
		// column; both files go through upgradeSchema before a merge.
		List<String> columns = getColumnNames(sourceTable, false);

		if (columns != null && columns.size() > 0) {
			String insertColumns = "";
			String sourceColumns2 = "";
			String targetColumns2 = "";
			String sourceColumns = "";
			String targetColumns = "";

			String queryString;

			// Builds lists with and without ID. For columns ID, GUID and Name: insertColumns is
			// 'GUID', 'Name'; sourceColumns2 is "GUID", "Name"; targetColumns2 is Source."GUID",
			// Source."Name"; the two lists with ID also carry ID.
			for (int p = 0; p < columns.size(); p++) {
				String column = columns.get(p);
				if (p > 0) {
					sourceColumns += ", ";
					targetColumns += ", ";
				}

				sourceColumns += ("'" + column + "'");
				targetColumns += "Source.\"" + column + "\"";

				if (!column.equals("ID")) {

					if (insertColumns.length() > 0) {
						insertColumns += ", ";
						sourceColumns2 += ", ";
						targetColumns2 += ", ";
					}

					insertColumns += ("'" + column + "'");
					sourceColumns2 += ("\"" + column + "\"");
					targetColumns2 += "Source.\"" + column + "\"";
				}
			}

			// delete process
			// remove delete log entries of the target for objects modified in the source after deletion
			queryString = "SELECT Source.\"GUID\" FROM " + sourceTable + " AS Source JOIN " + target + "DeleteLog AS Target ON Source.GUID=Target.GUID WHERE Source.Timestamp>Target.Timestamp";

			Cursor cursor = null;

			try {
				// Step 1: a GUID the source modified after the target logged its deletion is
				// removed from the target's DeleteLog, so the insert step can bring the row back.
				cursor = database.rawQuery(queryString, null);

				if (cursor != null && cursor.moveToFirst()) {
					do {
						String guid = cursor.getString(0);

						queryString = "DELETE FROM " + target + "DeleteLog WHERE GUID=?";

						SQLiteStatement statement = database.compileStatement(queryString);
						statement.bindString(1, guid);
						affectedRows += statement.executeUpdateDelete();
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			// delete target objects that were deleted in the source after their last modification
			Cursor cursor2 = null;

			try {
				// Step 2: target rows that the source deleted after their last modification are
				// deleted; on the main database the delete trigger logs them again with the
				// current time.
				queryString = "SELECT Target.\"GUID\" FROM " + targetTable + " AS Target JOIN " + source + "DeleteLog AS Source ON Source.GUID=Target.GUID WHERE Source.Timestamp>Target.Timestamp";
				cursor2 = database.rawQuery(queryString, null);

				if (cursor2 != null && cursor2.moveToFirst()) {
					do {
						String guid = cursor2.getString(0);

						queryString = "DELETE FROM " + targetTable + " WHERE GUID=?";

						SQLiteStatement statement = database.compileStatement(queryString);
						statement.bindString(1, guid);
						affectedRows += statement.executeUpdateDelete();
					} while (cursor2.moveToNext());
				}
			} finally {
				if (cursor2 != null) {
					cursor2.close();
				}
			}

			// take over differing delete log timestamps from the source
			queryString = "INSERT OR REPLACE INTO " + target + "DeleteLog ('ID', 'GUID', 'Timestamp') SELECT Target.\"ID\", Source.\"GUID\", Source.\"Timestamp\" FROM " + source + "DeleteLog AS Source JOIN " + target + "DeleteLog AS Target ON Source.GUID=Target.GUID WHERE Source.Timestamp!=Target.Timestamp";
			// Step 3: for GUIDs logged on both sides with different times, the target log row
			// keeps its ID and takes the source time. GUIDs only in the source log are not copied,
			// and this step is not counted.
			database.execSQL(queryString);

			// update process

			int count;

			// replace target rows that differ from source rows with same guid and same timestamp
			queryString = "INSERT OR REPLACE INTO " + targetTable + " (" + insertColumns + ") SELECT " +
					targetColumns2 + " FROM " + sourceTable + " AS Source JOIN " +
					targetTable + " AS Target ON Source.GUID=Target.GUID WHERE Source.Timestamp=Target.Timestamp " +
					"EXCEPT SELECT " + sourceColumns2 + " FROM " + targetTable;

			// Step 4: equal Timestamps but different content. EXCEPT drops rows the target already
			// has identically, and the remaining rows replace target rows through the GUID UNIQUE
			// constraint. The copied Timestamp is non-empty, so the Insert trigger does not change
			// it.
			database.execSQL(queryString);

			// changes() reports the rows of the statement just executed, so the count is taken
			// straight after it.
			count = (int) getChangedRowCount(database);
			affectedRows += count;

			// replace target rows with newer source rows with same guid
			queryString = "INSERT OR REPLACE INTO " + targetTable + " (" + sourceColumns + ") SELECT " +
					targetColumns + " FROM " + sourceTable + " AS Source JOIN " +
					targetTable + " AS Target ON Source.GUID=Target.GUID WHERE Source.Timestamp>Target.Timestamp";

			// Step 5: rows newer in the source replace the target rows with the same GUID, copying
			// every column including ID.
			database.execSQL(queryString);

			count = (int) getChangedRowCount(database);
			affectedRows += count;

			// insert process
			// insert all source rows whose guid is neither in the target nor in its delete log
			queryString = "INSERT INTO " + targetTable + " (" + insertColumns + ") SELECT " +
					sourceColumns2 + " FROM " + sourceTable + " WHERE (" + sourceTable +
					".GUID NOT IN (SELECT " + targetTable + ".GUID FROM " + targetTable +
					")) AND (" + sourceTable + ".GUID NOT IN (SELECT GUID FROM " + target +
					"DeleteLog))";

			// Step 6: source rows whose GUID is neither in the target table nor in the target
			// DeleteLog are inserted; rows deleted in the target stay deleted unless step 1
			// cleared their log entry.
			database.compileStatement(queryString).executeInsert();

			count = (int) getChangedRowCount(database);
			affectedRows += count;
		}

		// summarize vals
		result += affectedRows;
		return result;
	}

	/**
	 * Returns SQLite's changes() for the last INSERT, UPDATE or DELETE on this connection; an SQL
	 * error or empty result gives 0.
	 */
	private long getChangedRowCount(SQLiteDatabase database) {
		long result = 0;

		Cursor cursor = null;
		try {
			String sql = "SELECT changes() AS affected_row_count";
			cursor = database.rawQuery(sql, null);

			if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex("affected_row_count");
				result = cursor.getLong(columnIndex);
			}
		} catch (SQLException ignored) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	private void updateTimestampByGuid(String guid, String tablename, String timestamp) {
		// Table name is formatted in; the timestamp and GUID are bound as arguments.
		String query = String.format(Locale.US, "UPDATE %s SET 'Timestamp' = ? WHERE GUID=?", tablename);
		database.execSQL(query, new Object[]{timestamp, guid});
	}

	/**
	 * Calls the visitor for each row whose Timestamp is strictly later than sinceDate, so a row
	 * stamped exactly at sinceDate is skipped. The text comparison orders correctly because both
	 * sides use yyyy-MM-dd HH:mm:ss.
	 */
	private void forEachSince(String tableName, Date sinceDate, RowVisitor visitor) {
		Cursor cursor = null;

		if (visitor != null) {
			try {
				String query = String.format("SELECT * FROM '%s' WHERE TimeStamp > '%s'", tableName, formatDateTime(sinceDate));

				cursor = database.rawQuery(query, null);

				if (cursor != null && cursor.moveToFirst()) {
					do {
						visitor.visit(cursor);
					} while (cursor.moveToNext());
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Order matters: the file must exist before it is opened, and the schema must be upgraded
	 * before seeding, because the seed rows write Flags and Timestamp columns.
	 */
	private void initDatabase() {
		// create or retrieve database
		boolean isInitial = createDatabaseIfMissing();

		// connect database
		openDatabase();

		upgradeSchema(database);

		// seed default data into a new database
		if (isInitial) {
			seedAccounts();
			seedBookings();
		}
	}

	/**
	 * Creates one cache per entity table plus the template registry and recurring list;
	 * loadAllData relies on these existing.
	 */
	private void initCaches() {
		categoryCache = new CategoryList(this, "Categories");
		accountCache = new CategoryList(this, "Accounts");
		personCache = new CategoryList(this, "Persons");
		groupCache = new CategoryList(this, "Groups");
		templateRegistry = new AccountList(this);

		recurringBookings = new RecurringBookingList(this);
	}

	/**
	 * Copies the bundled default database from a raw resource when the file is absent. Returns
	 * true whenever the file was missing at entry, even if the copy threw, so the caller seeds
	 * defaults. Also records the live and backup file paths.
	 */
	private boolean createDatabaseIfMissing() {
		boolean isNew = false;

		File file = context.getDatabasePath(DATABASE_NAME);
		databasePath = file.getAbsolutePath();
		backupPath = context.getDatabasePath(BACKUP_DATABASE_NAME).getAbsolutePath();

		if (!file.exists()) {
			// The database directory may not exist yet on a fresh install, so it is created before
			// the copy.
			file.getParentFile().mkdir();

			// copy default database file
			try {
				InputStream assetStream;

				Configuration config = new Configuration();
				config.setToDefaults();

				Resources resources;
				// Resources built with a default Configuration from the app's assets open the raw
				// default database.
				resources = new Resources(context.getAssets(), null, config);
				assetStream = resources.openRawResource(R.raw.moneycontrol_default_db);

				OutputStream outputStream = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int length;

				// Copies in 1024-byte chunks until read returns -1 at the end of the resource.
				while ((length = assetStream.read(buffer)) != -1) {
					outputStream.write(buffer, 0, length);
				}

				assetStream.close();
				outputStream.flush();
				outputStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			isNew = true;
		}

		return isNew;
	}

	/**
	 * The helper's onCreate and onUpgrade do nothing, so all schema work happens in upgradeSchema.
	 */
	private void openDatabase() {
		dbHelper = new DatabaseOpenHelper(DATABASE_NAME);
		database = dbHelper.getWritableDatabase();
	}

	/**
	 * Each step first checks whether its table or column exists, and triggers use IF NOT EXISTS,
	 * so running this again on an upgraded file changes nothing. Tables and columns are added
	 * before createTriggers, whose triggers write to DeleteLog and Timestamp columns.
	 */
	private void upgradeSchema(SQLiteDatabase db) {
		// add Projections table if not exists
		createProjectionsTable(db);

		// add Info table if not exists
		createInfoTable(db);

		// add missing columns to Bookings table
		upgradeBookingsColumns(db);

		// add missing columns to Accounts table
		upgradeAccountsColumns(db);

		// add missing columns to Templates table
		upgradeTemplatesColumns(db);

		// add missing Timestamp column in table Categories
		upgradeCategoriesTable(db);

		// add missing Timestamp column in table Persons
		upgradePersonsTable(db);

		// add missing Timestamp column in table Groups
		upgradeGroupsTable(db);

		// create DeleteLog table
		// used for synchronizations, filled by delete triggers
		createDeleteLogTable(db);

		// add Shortcuts table if not exists
		createShortcutsTable(db);

		// create update and delete triggers
		createTriggers(db);
	}

	/**
	 * Column order matches readBooking's indexes 1 to 15, so projections share the booking reader.
	 * The table has no Timestamp column and gets no triggers.
	 */
	private void createProjectionsTable(SQLiteDatabase db) {
		if (!SqliteHelper.tableExists(db, "Projections")) {
			String query = "CREATE TABLE 'Projections' ('ID' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
					"'GUID' VARCHAR NOT NULL  UNIQUE , 'HashField' DOUBLE DEFAULT 0.0, " +
					"'Value' DOUBLE DEFAULT 0.0, 'Currency' VARCHAR NOT NULL, " +
					"'Date' DATETIME, 'Note' VARCHAR, 'Category' VARCHAR, " +
					"'Person' VARCHAR, 'Group' VARCHAR, 'Account' VARCHAR, " +
					"'TemplateGUID' VARCHAR, 'Modified' BOOL, 'CounterAccount' VARCHAR, " +
					"'IsAccountTransfer' BOOL, " +
					"'OriginalRecurringDate' DATETIME)";
			db.execSQL(query);
		}
	}

	private void createInfoTable(SQLiteDatabase db) {
		if (!SqliteHelper.tableExists(db, "Info")) {
			// Created with one DBVersion row of 1.0 only when the table does not exist yet.
			String infoSql = "CREATE TABLE 'Info' ('ID' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , " +
					"'DBVersion' DOUBLE)";
			db.execSQL(infoSql);
			// init with version

			SqliteHelper.insertRow(db, "Info", "DBVersion", "1.0");
		}
	}

	/**
	 * Adds columns to Bookings that the file lacks, checking the table's SQL for each name; ALTER
	 * TABLE appends them after the existing columns.
	 */
	private void upgradeBookingsColumns(SQLiteDatabase db) {
		if (SqliteHelper.tableExists(db, "Bookings")) {
			// new column CounterAccount for account transfers
			if (!SqliteHelper.tableSqlContains(db, "Bookings", "CounterAccount")) {
				String query = "ALTER TABLE Bookings ADD COLUMN 'CounterAccount' VARCHAR DEFAULT ''";
				db.execSQL(query);
			}

			// new column IsAccountTransfer for account transfers
			if (!SqliteHelper.tableSqlContains(db, "Bookings", "IsAccountTransfer")) {
				String query = "ALTER TABLE Bookings ADD COLUMN 'IsAccountTransfer' BOOL DEFAULT 0";
				db.execSQL(query);
			}

			// new column OriginalRecurringDate
			if (!SqliteHelper.tableSqlContains(db, "Bookings", "OriginalRecurringDate")) {
				String query = "ALTER TABLE Bookings ADD COLUMN 'OriginalRecurringDate' DATETIME";
				db.execSQL(query);

				// populate date if recurring booking
				query = "UPDATE Bookings SET 'OriginalRecurringDate' = Date WHERE TemplateGUID != ''";
				db.execSQL(query);
			}

			// new column Timestamp for sync
			if (!SqliteHelper.tableSqlContains(db, "Bookings", "Timestamp")) {
				String query = "ALTER TABLE Bookings ADD COLUMN 'Timestamp' DATETIME";
				db.execSQL(query);
			}

			// convert isAccountTransfer values saved as "true" or "false" into "1" or "0"
			try {
				String query = "UPDATE Bookings SET isAccountTransfer='1' WHERE isAccountTransfer='true'";
				db.execSQL(query);

				query = "UPDATE Bookings SET isAccountTransfer='0' WHERE isAccountTransfer='false'";
				db.execSQL(query);
			} catch (Exception e) {
			}

		}
	}

	private void upgradeAccountsColumns(SQLiteDatabase db) {
		if (SqliteHelper.tableExists(db, "Accounts")) {
			// new column Flags
			if (!SqliteHelper.tableSqlContains(db, "Accounts", "Flags")) {
				// Existing accounts get Flags 0 from the column default.
				String query = "ALTER TABLE Accounts ADD COLUMN 'Flags' INTEGER DEFAULT 0";
				db.execSQL(query);
			}

			// new column Timestamp for sync
			if (!SqliteHelper.tableSqlContains(db, "Accounts", "Timestamp")) {
				String query = "ALTER TABLE Accounts ADD COLUMN 'Timestamp' DATETIME";
				db.execSQL(query);
			}
		}
	}

	/**
	 * getTemplates and templateToMap read SortOrder, CounterAccount, IsAccountTransfer and
	 * Timestamp at indexes 14 to 17, so these columns must be appended in this order and new ones
	 * after them.
	 */
	private void upgradeTemplatesColumns(SQLiteDatabase db) {
		if (SqliteHelper.tableExists(db, "Templates")) {
			// new column SortOrder
			if (!SqliteHelper.tableSqlContains(db, "Templates", "SortOrder")) {
				String query = "ALTER TABLE Templates ADD COLUMN 'SortOrder' INTEGER DEFAULT 0";
				db.execSQL(query);
			}

			// new column CounterAccount for account transfers
			if (!SqliteHelper.tableSqlContains(db, "Templates", "CounterAccount")) {
				String query = "ALTER TABLE Templates ADD COLUMN 'CounterAccount' VARCHAR DEFAULT ''";
				db.execSQL(query);
			}

			// new column IsAccountTransfer for account transfers
			if (!SqliteHelper.tableSqlContains(db, "Templates", "IsAccountTransfer")) {
				String query = "ALTER TABLE Templates ADD COLUMN 'IsAccountTransfer' BOOL DEFAULT 0";
				db.execSQL(query);
			}

			// new column Timestamp for sync
			if (!SqliteHelper.tableSqlContains(db, "Templates", "Timestamp")) {
				String query = "ALTER TABLE Templates ADD COLUMN 'Timestamp' DATETIME";
				db.execSQL(query);
			}

			// convert isAccountTransfer values saved as "true" or "false" into "1" or "0"
			try {
				String query = "UPDATE Templates SET isAccountTransfer='1' WHERE isAccountTransfer='true'";
				db.execSQL(query);

				query = "UPDATE Templates SET isAccountTransfer='0' WHERE isAccountTransfer='false'";
				db.execSQL(query);
			} catch (Exception e) {
			}
		}
	}

	private void upgradeCategoriesTable(SQLiteDatabase db) {
		if (SqliteHelper.tableExists(db, "Categories")) {

			// entityToMap reads the Timestamp of Categories at index 6, after Flags at 5.
			if (!SqliteHelper.tableSqlContains(db, "Categories", "Timestamp")) {
				String query = "ALTER TABLE Categories ADD COLUMN 'Timestamp' DATETIME";
				db.execSQL(query);
			}
		}
	}

	private void upgradePersonsTable(SQLiteDatabase db) {
		if (SqliteHelper.tableExists(db, "Persons")) {
			// entityToMap reads the Timestamp of Persons at index 5, since this table has no
			// Flags.
			if (!SqliteHelper.tableSqlContains(db, "Persons", "Timestamp")) {
				String query = "ALTER TABLE Persons ADD COLUMN 'Timestamp' DATETIME";
				db.execSQL(query);
			}
		}
	}

	private void upgradeGroupsTable(SQLiteDatabase db) {
		if (SqliteHelper.tableExists(db, "Groups")) {
			// Same layout as Persons: Timestamp at index 5.
			if (!SqliteHelper.tableSqlContains(db, "Groups", "Timestamp")) {
				String query = "ALTER TABLE Groups ADD COLUMN 'Timestamp' DATETIME";
				db.execSQL(query);
			}
		}
	}

	private void createDeleteLogTable(SQLiteDatabase db) {
		if (!SqliteHelper.tableExists(db, "DeleteLog")) {
			// GUID is UNIQUE, so the delete trigger's INSERT OR REPLACE keeps one row per GUID,
			// and a repeated deletion refreshes its time.
			String query = "CREATE TABLE 'DeleteLog' " +
					"('ID' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
					"'GUID' VARCHAR NOT NULL  UNIQUE, " +
					"'Timestamp' DATETIME)";
			db.execSQL(query);
		}
	}

	private void createShortcutsTable(SQLiteDatabase db) {
		if (!SqliteHelper.tableExists(db, "Shortcuts")) {
			// Created with Timestamp already present, in the column order getShortcuts and
			// shortcutToMap read.
			String query = "CREATE TABLE 'Shortcuts' ('ID' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
					"'GUID' VARCHAR NOT NULL  UNIQUE , " +
					"'Name' VARCHAR, " +
					"'Value' DOUBLE, 'Currency' VARCHAR, " +
					"'Note' VARCHAR, " +
					"'Category' VARCHAR, 'Account' VARCHAR, " +
					"'Person' VARCHAR, " +
					"'Group' VARCHAR, " +
					"'SortOrder' INTEGER, 'Timestamp' DATETIME)";
			db.execSQL(query);
		}
	}

	/**
	 * Adds sync triggers to the seven synced tables; Projections, Info and DeleteLog get none.
	 */
	private void createTriggers(SQLiteDatabase db) {
		createSyncTriggers(db, "Bookings");
		createSyncTriggers(db, "Categories");
		createSyncTriggers(db, "Accounts");
		createSyncTriggers(db, "Persons");
		createSyncTriggers(db, "Groups");
		createSyncTriggers(db, "Templates");
		createSyncTriggers(db, "Shortcuts");
	}

	/**
	 * Three triggers per table, named after it, for example BookingsDelete. Delete logs the GUID
	 * with datetime('now'). Insert fills an empty Timestamp. Update stamps now when the new
	 * Timestamp is empty or unchanged, so an update writing a different Timestamp keeps it. The
	 * triggers' own UPDATE does not fire them again while SQLite's recursive triggers stay off,
	 * their default.
	 */
	private void createSyncTriggers(SQLiteDatabase db, String tableName) {
		// DeleteLog Trigger
		String sql = "CREATE TRIGGER IF NOT EXISTS " + tableName + "Delete AFTER DELETE ON " + tableName + " BEGIN INSERT OR REPLACE INTO DeleteLog ('GUID', 'Timestamp') VALUES (OLD.GUID, datetime('now')); END";
		db.execSQL(sql);

		// Timestamp Set Trigger
		sql = "CREATE TRIGGER IF NOT EXISTS " + tableName + "Insert AFTER INSERT ON " + tableName + " WHEN NEW.Timestamp IS NULL OR NEW.Timestamp='' BEGIN UPDATE " + tableName + " SET Timestamp=datetime('now') WHERE ID=NEW.ID; END";
		db.execSQL(sql);

		// Timestamp Update trigger
		// an update that sets a new timestamp keeps it
		sql = "CREATE TRIGGER IF NOT EXISTS " + tableName + "Update AFTER UPDATE ON " + tableName + " WHEN NEW.Timestamp IS NULL OR NEW.Timestamp='' OR OLD.Timestamp=NEW.Timestamp BEGIN UPDATE " + tableName + " SET Timestamp=datetime('now') WHERE ID=NEW.ID; END";
		db.execSQL(sql);
	}

	private void setDefaultTimestamps(SQLiteDatabase db) {
		// Fills empty Timestamps in all seven synced tables of the given connection.
		fillNullTimestamps("Bookings", db);
		fillNullTimestamps("Categories", db);
		fillNullTimestamps("Accounts", db);
		fillNullTimestamps("Persons", db);
		fillNullTimestamps("Groups", db);
		fillNullTimestamps("Templates", db);
		fillNullTimestamps("Shortcuts", db);
	}

	/**
	 * Called by seedBookings to insert one booking with an explicit ID. Empty strings leave those
	 * columns out, so they take their default or NULL. Modified and IsAccountTransfer are put as
	 * booleans, which ContentValues stores as 1 or 0. Timestamp is written only when a GUID is
	 * given.
	 */
	private void insertBookingRow(SQLiteDatabase db, int id, String guid,
								  double hashField, double value, String currencyGuid, String date,
								  String note, String categoryGuid, String personGuid, String groupGuid,
								  String accountGuid, String templateGuid, boolean modified,
								  String counterAccountGuid, boolean isAccountTransfer, String originalRecurringDate,
								  String timestamp) {
		ContentValues values = new ContentValues();
		values.put("ID", id);

		if (guid != null && !guid.isEmpty()) {
			values.put("GUID", guid);
		}

		values.put("HashField", formatAmount(hashField));
		values.put("Value", formatAmount(value));

		if (currencyGuid != null && !currencyGuid.isEmpty()) {
			values.put("Currency", currencyGuid);
		}

		if (date != null && !date.isEmpty()) {
			values.put("Date", date);
		}

		if (note != null && !note.isEmpty()) {
			values.put("Note", note);
		}

		if (categoryGuid != null && !categoryGuid.isEmpty()) {
			values.put("Category", categoryGuid);
		}

		if (personGuid != null && !personGuid.isEmpty()) {
			values.put("Person", personGuid);
		}

		if (groupGuid != null && !groupGuid.isEmpty()) {
			values.put("Group", groupGuid);
		}

		if (accountGuid != null && !accountGuid.isEmpty()) {
			values.put("Account", accountGuid);
		}

		if (templateGuid != null && !templateGuid.isEmpty()) {
			values.put("TemplateGUID", templateGuid);
		}

		values.put("Modified", modified);

		values.put("IsAccountTransfer", isAccountTransfer);

		if (originalRecurringDate != null && !originalRecurringDate.isEmpty()) {
			values.put("OriginalRecurringDate", originalRecurringDate);
		}

		if (guid != null && !guid.isEmpty()) {
			values.put("Timestamp", timestamp);
		}

		database.insert("Bookings", null, values);
	}

	/**
	 * Builds one row; an ID below 0 is omitted so SQLite assigns it, flags below 0 leave Flags out
	 * for tables without that column, and a null timestamp is omitted so the Insert trigger fills
	 * it.
	 */
	private void insertEntityRow(SQLiteDatabase db, String tableName, int id, String guid, String name, String iconGuid, int sortOrder, int flags, String timestamp) {
		ContentValues values = new ContentValues();
		if (id >= 0) {
			values.put("ID", id);
		}
		values.put("GUID", guid);
		values.put("Name", name);
		values.put("IconGUID", iconGuid);
		values.put("SortOrder", sortOrder);
		if (flags >= 0) {
			values.put("Flags", flags);
		}

		if (timestamp != null) {
			values.put("Timestamp", timestamp);
		}

		database.insert(tableName, null, values);
	}

	private void insertEntityRowNoFlags(SQLiteDatabase db, String tableName, int id, String guid, String name, String iconGuid, int sortOrder, String timestamp) {
		// Flags -1 means no Flags value is written.
		insertEntityRow(db, tableName, id, guid, name, iconGuid, sortOrder, -1, timestamp);
	}

	private void insertEntityRowAutoId(SQLiteDatabase db, String tableName, String guid, String name, String iconGuid, int sortOrder, int flags, String timestamp) {
		// ID -1 means SQLite assigns the ID.
		insertEntityRow(db, tableName, -1, guid, name, iconGuid, sortOrder, flags, timestamp);
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static DatabaseManager getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseManager(context);
		}
		return instance;
	}

	/**
	 * Returns the instance without creating one, so it is null before the first getInstance call.
	 */
	public static DatabaseManager peekInstance() {
		return instance;
	}

	/**
	 * returns the drawable resource for an icon guid
	 */
	public static int getIconResId(UUID guid) {
		int result = R.drawable.image__noselection;
		Map<UUID, Integer> res;

		res = getIconMap();
		if (guid != null) {
			if (res.containsKey(guid)) {
				result = res.get(guid);
			} else if (guid.equals(ACCOUNT_TRANSFER_GUID)) {
				result = R.drawable.image__accounttransfer;
			} else if (guid.equals(ACCOUNT_TRANSFER_IN_GUID)) {
				result = R.drawable.image__accounttransfer_in;
			} else if (guid.equals(ACCOUNT_TRANSFER_OUT_GUID)) {
				result = R.drawable.image__accounttransfer_out;
			} else if (guid.equals(TRANSFER_FALLBACK_GUID)) {
				result = R.drawable.image__noselection;
			} else if (guid.equals(TRANSFER_PLACEHOLDER_GUID)) {
				result = R.drawable.image__noselection;
			}
		}
		return result;
	}

	/**
	 * Built on the first call and reused afterwards. Keys are the icon GUIDs stored in IconGUID
	 * columns, including those used by seedAccounts, so changing a key breaks the icon of every
	 * row that stores it.
	 */
	public static OrderedMap<UUID, Integer> getIconMap() {
		if (iconResources == null) {
			iconResources = new OrderedMap<UUID, Integer>();

			// icon guid mapping to resources
			iconResources.put(UUID.fromString("FC3E8DEA-EFAD-45CB-A5C7-8AFB42C72AEA"), R.drawable.icon__111_user_thin);
			iconResources.put(UUID.fromString("4B19734A-C3CF-4195-A81E-85C0AF2DDE25"), R.drawable.icon__112_group_thin);
			iconResources.put(UUID.fromString("F97487EA-9984-4F69-8452-5BF44D00963A"), R.drawable.icon__241_man_thin);
			iconResources.put(UUID.fromString("57E8D731-3EAA-4E66-8E65-5ECCBC29BDE3"), R.drawable.icon__242_woman_thin);
			iconResources.put(UUID.fromString("7363F0A5-C93E-4B87-90BC-E8F5A69F2FD7"), R.drawable.icon__76_baby_thin);
			iconResources.put(UUID.fromString("3180B85E-AE5D-4E21-B443-A19694144028"), R.drawable.icon__102_walk_thin);
			iconResources.put(UUID.fromString("B6BF9C71-EF1B-495A-A97D-A05C59646209"), R.drawable.icon__63_runner_thin);
			iconResources.put(UUID.fromString("BE6F7DB9-217B-47C9-A798-95757123947F"), R.drawable.icon__248_wheelchair_thin);
			iconResources.put(UUID.fromString("CA38FF0F-5EF7-45AF-8A19-B10FA88470F7"), R.drawable.icon__190_bank_thin);
			iconResources.put(UUID.fromString("2AAC2650-3FD2-488B-AACC-E2220DEE860A"), R.drawable.icon__192_credit_card_thin);
			iconResources.put(UUID.fromString("7FDAF391-60A6-4A3A-828E-E1DD1B58D827"), R.drawable.icon__191_collection_thin);
			iconResources.put(UUID.fromString("137F9A24-7726-4B01-B3E9-CF25D3232472"), R.drawable.icon__119_piggy_bank_thin);
			iconResources.put(UUID.fromString("13214196-ACA8-448F-8BD2-EB21E30FF25D"), R.drawable.icon__48_fork_and_knife_thin);
			iconResources.put(UUID.fromString("FFD55269-82EA-47F5-A41E-DFEA288AA35B"), R.drawable.icon__109_chicken_thin);
			iconResources.put(UUID.fromString("F751A4D0-888B-4913-B55E-A40E1716AE51"), R.drawable.icon__125_food_thin);
			iconResources.put(UUID.fromString("9420CD13-8503-43F8-AC4A-E42BEC0F503D"), R.drawable.icon__147_popsicle_thin);
			iconResources.put(UUID.fromString("5C1DF8B6-A148-4F1A-91EA-047E275388C9"), R.drawable.icon__34_coffee_thin);
			iconResources.put(UUID.fromString("3298DF15-8BA3-42EA-AA39-FE5A517AF55A"), R.drawable.icon__100_coffee_thin);
			iconResources.put(UUID.fromString("1A6F7A9D-7E6E-430F-A568-63516D568CAC"), R.drawable.icon__88_beer_mug_thin);
			iconResources.put(UUID.fromString("4D223E2B-6DF0-4970-8F9B-0857986A910F"), R.drawable.icon__87_wine_glass_thin);
			iconResources.put(UUID.fromString("07CDC620-F409-46C0-9C65-16036BB1E6A8"), R.drawable.icon__144_martini_thin);
			iconResources.put(UUID.fromString("E56CBE60-36CC-414D-BA6C-45EB94A9F823"), R.drawable.icon__142_wine_bottle_thin);
			iconResources.put(UUID.fromString("90FBEF9C-4BAC-45E9-ACA5-8C2D637C7520"), R.drawable.icon__143_liquor_bottle_thin);
			iconResources.put(UUID.fromString("0CD56AD0-6E12-4627-9ABA-A3413BF7617A"), R.drawable.icon__67_tshirt_thin);
			iconResources.put(UUID.fromString("DDABB5FC-1A35-4E39-B01A-55E7823AC455"), R.drawable.icon__127_sock_thin);
			iconResources.put(UUID.fromString("10B2A506-722C-494E-AFDF-3D99D5FA79FB"), R.drawable.icon__154_necktie_thin);
			iconResources.put(UUID.fromString("107815FD-EF8A-454B-BD68-FB79CB516A5D"), R.drawable.icon__118_coat_hanger_thin);
			iconResources.put(UUID.fromString("A3BED194-D674-459E-8F17-3C539413EFEB"), R.drawable.icon__140_gradhat_thin);
			iconResources.put(UUID.fromString("329C6513-55FA-4999-8DF6-CACB9AC50E29"), R.drawable.icon__163_glasses_1_thin);
			iconResources.put(UUID.fromString("1BACC022-50B5-48CE-A1D8-68DA73C60AA3"), R.drawable.icon__23_bird_thin);
			iconResources.put(UUID.fromString("3B5FBCFC-F46D-46A6-B1B9-0B7737B02B77"), R.drawable.icon__170_butterfly_thin);
			iconResources.put(UUID.fromString("869EA75E-4D75-4F0E-8D9A-C587AC959CA4"), R.drawable.icon__82_dog_paw_thin);
			iconResources.put(UUID.fromString("01C92256-2E26-4632-A0FA-7A5AAFE522E4"), R.drawable.icon__148_doghouse_thin);
			iconResources.put(UUID.fromString("5A944C3E-AA72-4E5F-8CA4-001BDBC5659D"), R.drawable.icon__128_bone_thin);
			iconResources.put(UUID.fromString("8A23B679-1641-4DAE-84A7-ADA489CE19E7"), R.drawable.icon__47_fuel_thin);
			iconResources.put(UUID.fromString("182B8587-F415-4B41-BF64-CD7924A225EB"), R.drawable.icon__244_car_thin);
			iconResources.put(UUID.fromString("0AE1336A-1883-4828-A761-B28B7C0C8755"), R.drawable.icon__243_bus_thin);
			iconResources.put(UUID.fromString("13FB0D9F-4771-445B-A6EF-8B0ABB8E443A"), R.drawable.icon__38_airplane_thin);
			iconResources.put(UUID.fromString("91EC24A1-49C2-45D4-906B-EC4376DEEB8A"), R.drawable.icon__116_controller_thin);
			iconResources.put(UUID.fromString("A2D820DB-A7EE-4039-97DB-8E9B5A89A728"), R.drawable.icon__156_controlpad_thin);
			iconResources.put(UUID.fromString("3216BA6A-DE98-47E4-BAF0-2CA26393C2B6"), R.drawable.icon__130_dice_thin);
			iconResources.put(UUID.fromString("167B3AAC-17E5-4FFA-92C7-C36DB48817C6"), R.drawable.icon__97_puzzle_thin);
			iconResources.put(UUID.fromString("7449F7E9-C4C5-453C-8D18-AD8005558D28"), R.drawable.icon__114_balloon_thin);
			iconResources.put(UUID.fromString("18A846FD-9B73-45EC-9A3E-81192BDEE836"), R.drawable.icon__129_golf_thin);
			iconResources.put(UUID.fromString("ACACFABA-4C37-4307-B981-86D7EB678BA1"), R.drawable.icon__150_sailboat_thin);
			iconResources.put(UUID.fromString("CB51B497-F7BA-4C96-B2A4-4412C7BF228C"), R.drawable.icon__96_book_thin);
			iconResources.put(UUID.fromString("2205CE72-25A8-48AD-BD72-D477DE04DCE8"), R.drawable.icon__98_palette_thin);
			iconResources.put(UUID.fromString("B6389645-6822-4EC6-BDD9-DD605B6777F6"), R.drawable.icon__89_dumbell_thin);
			iconResources.put(UUID.fromString("62DF8AAC-A4A5-4B09-B7D2-BF33AABC3207"), R.drawable.icon__254_clover_thin);
			iconResources.put(UUID.fromString("A6FF5196-7C36-4895-9009-1AE3A2DD521D"), R.drawable.icon__24_gift_thin);
			iconResources.put(UUID.fromString("D9BDDD75-591E-4E4C-97C6-9F7B25CA3BC6"), R.drawable.icon__94_pill_thin);
			iconResources.put(UUID.fromString("B19B15D4-7903-4786-B7D4-6D68FD28AECF"), R.drawable.icon__79_medical_bag_thin);
			iconResources.put(UUID.fromString("D8BF92AF-4367-4359-B723-C29348EA6232"), R.drawable.icon__77_ekg_thin);
			iconResources.put(UUID.fromString("C9C71B8F-B943-45BC-933B-417804FC0BB3"), R.drawable.icon__26_bandaid_thin);
			iconResources.put(UUID.fromString("F6EE213B-BFCF-415C-B248-2B0941E9B3C6"), R.drawable.icon__90_life_buoy_thin);
			iconResources.put(UUID.fromString("BABA1205-0138-42C4-845C-278AB1DF4108"), R.drawable.icon__194_note_2_thin);
			iconResources.put(UUID.fromString("7328C223-C0E1-4DA5-941E-5FD3335F0681"), R.drawable.icon__65_note_thin);
			iconResources.put(UUID.fromString("3CD60B21-B723-4F72-AFE9-ED45BC888635"), R.drawable.icon__153_guitar_thin);
			iconResources.put(UUID.fromString("08FCF37A-0E5C-438A-B36E-D99C7249B4A2"), R.drawable.icon__66_microphone_thin);
			iconResources.put(UUID.fromString("76DB887E-B12E-42BE-A192-BF320442A829"), R.drawable.icon__171_sun_thin);
			iconResources.put(UUID.fromString("03CFC187-6AA2-4BD5-870E-679F3073CCBA"), R.drawable.icon__126_moon_thin);
			iconResources.put(UUID.fromString("36CFD4C9-26FC-40DD-9EDF-49FA3C09E819"), R.drawable.icon__37_suitcase_thin);
			iconResources.put(UUID.fromString("15CA2744-E229-4D97-BFD6-6EDE519C1EB5"), R.drawable.icon__36_toolbox_thin);
			iconResources.put(UUID.fromString("6ECCE8CD-38EC-4E74-A5AC-45674CA8F461"), R.drawable.icon__19_gear_thin);
			iconResources.put(UUID.fromString("C0E5D72D-1B40-4E98-B095-3A01C3BA12E5"), R.drawable.icon__157_wrench_thin);
			iconResources.put(UUID.fromString("CAB50D3C-EF22-4B7A-B397-C6BF71DA880D"), R.drawable.icon__158_wrench_2_thin);
			iconResources.put(UUID.fromString("D4178349-DBA8-4117-BB76-30DCD3200E87"), R.drawable.icon__181_hammer_thin);
			iconResources.put(UUID.fromString("3793835E-64EE-478F-928E-E158B67CEFDF"), R.drawable.icon__188_paint_roller_thin);
			iconResources.put(UUID.fromString("FA050F84-74E8-49EB-8FE7-2E36E672AA68"), R.drawable.icon__39_spraycan_thin);
			iconResources.put(UUID.fromString("01B7DE28-A1AF-46E6-8916-D2178CCFF987"), R.drawable.icon__195_barcode_thin);
			iconResources.put(UUID.fromString("8B5DD038-DC6D-4AA8-8D44-4BB7BF335D23"), R.drawable.icon__80_shopping_cart_thin);
			iconResources.put(UUID.fromString("263454C4-C9C7-4776-ACC9-4C6DF6148A9E"), R.drawable.icon__172_pricetag_thin);
			iconResources.put(UUID.fromString("2395447C-5D2D-4BE0-AEC1-7A776D021092"), R.drawable.icon__14_tag_thin);
			iconResources.put(UUID.fromString("A49526F2-1E33-4571-8107-FF34068B85DF"), R.drawable.icon__15_tags_thin);
			iconResources.put(UUID.fromString("DA8CABAA-8E56-48BA-BFB2-6FB1557BD1DD"), R.drawable.icon__141_lamp_thin);
			iconResources.put(UUID.fromString("07E366BB-5DBF-4632-A963-8E731EFD661A"), R.drawable.icon__84_lightbulb_thin);
			iconResources.put(UUID.fromString("19D6DAE5-6290-4DE9-BC74-1A0E41A5CF2F"), R.drawable.icon__174_imac_thin);
			iconResources.put(UUID.fromString("68C6F2BA-C012-4FA7-AB22-CEE8AE445D7A"), R.drawable.icon__31_ipod_thin);
			iconResources.put(UUID.fromString("B39AB368-EAFC-4B87-86DD-6A016CBD3D55"), R.drawable.icon__32_iphone_thin);
			iconResources.put(UUID.fromString("5C9223C7-2C46-47D7-9016-8428294960CA"), R.drawable.icon__176_ipad_thin);
			iconResources.put(UUID.fromString("2EB31688-6DA9-4998-A247-25FF51C4F247"), R.drawable.icon__70_tv_thin);
			iconResources.put(UUID.fromString("A138ED7E-763D-4BAA-A680-3F630DBFEDC5"), R.drawable.icon__46_movie_2_thin);
			iconResources.put(UUID.fromString("E197148F-2567-422C-87F0-DAEA58D4E923"), R.drawable.icon__86_camera_thin);
			iconResources.put(UUID.fromString("3D167CD6-EA9B-41F5-ACF4-A9EE7CE40851"), R.drawable.icon__43_film_roll_thin);
			iconResources.put(UUID.fromString("1BC5D629-6852-4B7C-9789-56A0A7718D37"), R.drawable.icon__75_phone_thin);
			iconResources.put(UUID.fromString("7568E5A4-B05A-49BC-8F33-4BE79394A9EA"), R.drawable.icon__18_envelope_thin);
			iconResources.put(UUID.fromString("5C9DF6CC-CE2F-4D93-AFE8-EFCEA46CD1C5"), R.drawable.icon__68_paperclip_thin);
			iconResources.put(UUID.fromString("886855D7-D20B-48BE-A956-D7387FBA0A24"), R.drawable.icon__187_pencil_thin);
			iconResources.put(UUID.fromString("944AC723-95B0-4948-BD17-270ED2B326D8"), R.drawable.icon__33_cabinet_thin);
			iconResources.put(UUID.fromString("4250CACF-89DC-415E-83A4-2CA3F7BB7C76"), R.drawable.icon__253_reminder_thin);
			iconResources.put(UUID.fromString("4A1A6DD3-3978-474A-8A3D-3AB36AB1BA86"), R.drawable.icon__16_line_chart_thin);
			iconResources.put(UUID.fromString("8BFEF887-363D-4055-8FE1-20D5ADFF7CBF"), R.drawable.icon__162_receipt_thin);
			iconResources.put(UUID.fromString("1742C832-A48B-4852-8CEE-8802A8DD6FE1"), R.drawable.icon__53_house_thin);
			iconResources.put(UUID.fromString("E770748A-3B7C-488B-9080-60DD1DAEAB3F"), R.drawable.icon__177_building_thin);
			iconResources.put(UUID.fromString("2458EB3E-C48C-425D-B50A-9A57206B0BFB"), R.drawable.icon__178_city_thin);
			iconResources.put(UUID.fromString("0C46541F-FBF8-4CDE-9492-0BC9FFEB6F79"), R.drawable.icon__149_windmill_thin);
			iconResources.put(UUID.fromString("793700F2-BCF6-4CCB-A92E-FF0CC9277B0B"), R.drawable.icon__30_key_thin);
			iconResources.put(UUID.fromString("9339B59E-1209-4D2E-BBEC-764D6853792A"), R.drawable.icon__54_lock_thin);
			iconResources.put(UUID.fromString("A055FD37-C9B3-4FBC-8769-E2837D536225"), R.drawable.icon__52_pine_tree_thin);
			iconResources.put(UUID.fromString("187BEE40-ABFE-4D5A-B22C-DDECF12211AD"), R.drawable.icon__28_star_thin);
			iconResources.put(UUID.fromString("DEBAB65F-0F14-4982-BEDC-DF3EA496632B"), R.drawable.icon__29_heart_thin);
			iconResources.put(UUID.fromString("917D3ABC-DEA6-4495-82E5-3BED72E644CD"), R.drawable.icon__251_recycle_thin);
			iconResources.put(UUID.fromString("5B94EB04-C56B-4E0A-B8A3-74D20B68FEA7"), R.drawable.icon__64_zap_thin);
			iconResources.put(UUID.fromString("481686C8-5481-42C9-BA4C-871899CF5B66"), R.drawable.icon__25_weather_thin);
			iconResources.put(UUID.fromString("ECC2F670-FA91-44E8-894E-E01D3ECC32DE"), R.drawable.icon__99_umbrella_thin);
			iconResources.put(UUID.fromString("6C3BBF4B-CEFC-45FD-A096-4AD6195E76E5"), R.drawable.icon__pt_bike_thin);
			iconResources.put(UUID.fromString("D2ED1C94-8723-43D9-81CF-B3861D13A38F"), R.drawable.icon__pt_motorbike_thin);
			iconResources.put(UUID.fromString("C7C75A31-F11A-4F15-BD07-A21814B6A92A"), R.drawable.icon__pt_church_thin);
			iconResources.put(UUID.fromString("8D20A606-1C45-4226-8128-CECCEF247E82"), R.drawable.icon__pt_drop_thin);
			iconResources.put(UUID.fromString("65C1223A-1858-4CE5-97D4-81FBE16533EA"), R.drawable.icon__pt_water_thin);
			iconResources.put(UUID.fromString("58AD5E14-B766-4593-BE23-451037BAFE7A"), R.drawable.icon__pt_heating_thin);
			iconResources.put(UUID.fromString("BD687A67-AC07-4D69-A962-9132298D719E"), R.drawable.icon__pt_flower_thin);
			iconResources.put(UUID.fromString("88D27662-BA41-48E0-AF9D-82BCD5DAAE4F"), R.drawable.icon__pt_spoon_thin);
			iconResources.put(UUID.fromString("2AAF75A6-CF06-48F7-AAC5-59B33C397BF1"), R.drawable.icon__pt_lipstick_thin);
			iconResources.put(UUID.fromString("CD8B5534-7182-4B73-8805-3682DDD02F8B"), R.drawable.icon__pt_money_thin);
			iconResources.put(UUID.fromString("B6698E6C-23D5-4154-A5CE-3E7FD82F51B5"), R.drawable.icon__pt_recycle_thin);
			// Last entry; GUIDs not listed here fall through to the checks in getIconResId.
			iconResources.put(UUID.fromString("5F2E5F9C-A33F-4CCE-99AD-BAE8E948AC29"), R.drawable.icon__pt_zigarett_thin);
		}
		return iconResources;
	}

	/**
	 * Returns null for a NULL, empty or unparseable column; the exception from a NULL value or a
	 * bad string is swallowed. Example: "" gives null, and so does "abc".
	 */
	private UUID getUuid(Cursor cursor, int columnIndex) {
		UUID result = null;
		try {
			String value = cursor.getString(columnIndex);
			if (value.length() != 0) {
				result = UUID.fromString(value);
			}
		} catch (Exception ignored) {
		}
		return result;
	}

	/**
	 * Reads Bookings or Projections by position: GUID 1, hash field 2, value 3, currency 4, date
	 * 5, note 6, category 7, person 8, group 9, account 10, template 11, modified 12, counter
	 * account 13, transfer flag 14, original date 15. Any exception makes it return null, and
	 * callers then skip the row.
	 */
	private Transaction readBooking(Cursor cursor) {
		Transaction booking;
		try {
			UUID objectID;
			UUID currencyId;
			UUID categoryId;
			UUID accountId;
			UUID groupId;
			UUID personId;
			UUID counterAccountId;

			objectID = getUuid(cursor, 1);
			booking = new Transaction(objectID);

			// HashField is turned back into the value date with DateUtils.fromHashValue, the
			// inverse of the function used when saving.
			Date valueDate = DateUtils.fromHashValue(cursor.getDouble(2));
			booking.setValueDate(valueDate);

			double value;
			value = cursor.getDouble(3);
			booking.setValue(value);

			currencyId = getUuid(cursor, 4);
			booking.setAccountType(currencyCache.getCurrency(currencyId));

			// parse date column
			String dateString;

			dateString = cursor.getString(5);

			Date date;
			date = parseDate(dateString);
			booking.setDate(date);

			// parse note
			String note;
			note = cursor.getString(6);
			booking.setNote(note);
			if (booking.getNote() == null || booking.getNote().length() == 0) {
				booking.setNote("");
			}

			// parse category
			categoryId = getUuid(cursor, 7);
			Category category = categoryCache.getById(categoryId);
			booking.setCategory(category);

			// parse person
			personId = getUuid(cursor, 8);
			Category person = personCache.getById(personId);
			booking.setPerson(person);

			// parse group
			groupId = getUuid(cursor, 9);
			Category group = groupCache.getById(groupId);
			booking.setGroup(group);

			// parse account
			accountId = getUuid(cursor, 10);
			Category account = accountCache.getById(accountId);
			booking.setAccount(account);

			// parse template guid
			UUID objId = getUuid(cursor, 11);
			booking.setTemplateGuid(objId);

			// parse modified flag
			boolean isModified = cursor.getInt(12) == 1;
			booking.setModified(isModified);

			// parse counter account
			counterAccountId = getUuid(cursor, 13);
			Category counterAccount = accountCache.getById(counterAccountId);
			booking.setCounterAccount(counterAccount);

			// parse isAccountTransfer flag
			boolean isAccountTransfer = cursor.getInt(14) == 1;
			booking.setTransfer(isAccountTransfer);
			// counter account is null if no transfer
			if (!booking.isTransfer()) {
				// The counter account is dropped for non-transfers, matching how upsertBooking
				// writes it.
				booking.setCounterAccount(null);
			}

			// parse orignialRecurringDate
			String recurringDate = cursor.getString(15);

			if (recurringDate == "Date") {
				recurringDate = "";
			}

			Date oriDate;
			// parseDate returns null for an empty string, so bookings without an original date
			// keep a null date.
			oriDate = parseDate(recurringDate);
			booking.setOriginalRecurringDate(oriDate);
		} catch (Exception ignored) {
			booking = null;
		}
		return booking;
	}

	/**
	 * Builds a Category from the first columns by position. The Flags value is taken only when
	 * column 5 is named "flags", ignoring case; Persons and Groups, whose column 5 is Timestamp,
	 * and tables with fewer columns get flags 0.
	 */
	private Category readEntity(Cursor cursor) {
		UUID objectID;
		objectID = getUuid(cursor, 1);
		Category entity = new Category(objectID);

		String name;
		name = cursor.getString(2);
		name = SqliteHelper.unescapeSql(name);
		entity.setName(name);

		UUID icon = getUuid(cursor, 3);
		entity.setIconGuid(icon);

		int order;
		order = cursor.getInt(4);
		entity.setSortOrder(order);

		// flags are not always available, so check, if column index 5 has column name "flags"
		int flags = 0;
		try {
			String column = cursor.getColumnName(5);
			boolean hasTimestamp = column.toLowerCase().equals("flags");
			if (hasTimestamp) {
				flags = cursor.getInt(5);
			}
		} catch (Exception ignored) {
		}
		entity.getFlags().setValue(flags);
		return entity;
	}

	/**
	 * For each entry in "deleted", deletes the GUID from the first table that has it, trying
	 * Bookings, Categories, Accounts, Persons, Groups, Templates and Shortcuts in turn, and sets
	 * the log time to the entry's timestamp. A GUID found nowhere is logged and not counted. The
	 * first error stops the loop.
	 */
	private ApplyResult applyDeletions(JSONObject data) {
		ApplyResult result = new ApplyResult();

		JSONArray deleted = data.optJSONArray("deleted");
		if (deleted != null) {
			JSONObject object;
			String guidStr;
			String timestamp;
			DeleteResult deleteResult = new DeleteResult();

			for (int i = 0; i < deleted.length(); i++) {
				object = deleted.optJSONObject(i);

				guidStr = object.optString("guid");
				if (guidStr == null) {
					// not a valid JSON remove request
					result.error = new ServiceError(201);

					break;
				}

				guidStr = guidStr.toUpperCase();

				timestamp = object.optString("timestamp");
				if (timestamp == null) {
					// not a valid JSON remove request
					result.error = new ServiceError(202);

					break;
				}

				// try the tables one after another until the object was found
				deleteResult = deleteAndLog(guidStr, "Bookings", timestamp);

				// A later table is tried only while nothing was deleted and no error occurred, so
				// a GUID is removed from at most one table.
				if (deleteResult.error != null || deleteResult.deleted) {
					// do nothing, found the object
				} else {
					deleteResult = deleteAndLog(guidStr, "Categories", timestamp);
				}

				if (deleteResult.error != null || deleteResult.deleted) {
					// do nothing, found the object
				} else {
					deleteResult = deleteAndLog(guidStr, "Categories", timestamp);
				}

				if (deleteResult.error != null || deleteResult.deleted) {
					// do nothing, found the object
				} else {
					deleteResult = deleteAndLog(guidStr, "Accounts", timestamp);
				}

				if (deleteResult.error != null || deleteResult.deleted) {
					// do nothing, found the object
				} else {
					deleteResult = deleteAndLog(guidStr, "Persons", timestamp);
				}

				if (deleteResult.error != null || deleteResult.deleted) {
					// do nothing, found the object
				} else {
					deleteResult = deleteAndLog(guidStr, "Groups", timestamp);
				}

				if (deleteResult.error != null || deleteResult.deleted) {
					// do nothing, found the object
				} else {
					deleteResult = deleteAndLog(guidStr, "Templates", timestamp);
				}

				if (deleteResult.error != null || deleteResult.deleted) {
					// do nothing, found the object
				} else {
					deleteResult = deleteAndLog(guidStr, "Shortcuts", timestamp);
				}

				if (deleteResult.deleted) {
					result.count++;
				} else {
					LogHelper.logChunked("SYNC ERROR: No entry with GUID " + guidStr + " found for deletion");
				}

				// break on error
				if (deleteResult.error != null) {
					// The error ends the whole loop; earlier deletions in the batch remain.
					result.error = deleteResult.error;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Deletes the GUID from the table and checks changes() to tell whether a row existed. On a
	 * delete, the trigger has logged the GUID with the current time, and that log entry is then
	 * given the remote timestamp, so the local log carries the remote deletion time. SQL errors
	 * become ServiceError 102.
	 */
	private DeleteResult deleteAndLog(String guid, String tableName, String timestamp) {
		DeleteResult result = new DeleteResult();

		boolean deleted = false;

		String deletesql = String.format(Locale.US, "DELETE FROM %s WHERE GUID=?", tableName);

		try {
			database.execSQL(deletesql, new Object[]{guid});
			long changed = getChangedRowCount(database);

			if (changed > 0) {
				deleted = true;
			}

			if (deleted) {
				// update timestamp for log entry
				updateTimestampByGuid(guid, "DeleteLog", timestamp);
			}

			result.deleted = deleted;
		} catch (Exception ex) {
			result.error = new ServiceError(102, ex);
		}

		return result;
	}

	/**
	 * Deletes each listed booking and then its DeleteLog row, which the delete trigger just
	 * created, so getChangesSince does not report the removal as a deletion. Every GUID is
	 * counted, whether or not a row existed.
	 */
	private ApplyResult applyDuplicateRemovals(JSONObject data) {
		ApplyResult result = new ApplyResult();

		JSONArray entries = data.optJSONArray("duplicates_to_remove");
		if (entries != null) {
			String guidStr;

			for (int i = 0; i < entries.length(); i++) {
				guidStr = entries.optString(i);

				if (guidStr == null) {
					// not a valid JSON remove request
					result.error = new ServiceError(201);

					break;
				}

				guidStr = guidStr.toUpperCase();
				String sql;

				// remove the booking
				sql = "DELETE FROM Bookings WHERE GUID=?";
				database.execSQL(sql, new Object[]{guidStr});

				// delete delete log entry, if any exists
				sql = "DELETE FROM DeleteLog WHERE GUID=?";
				// Runs after the booking delete, because the delete trigger is what writes the log
				// row removed here.
				database.execSQL(sql, new Object[]{guidStr});

				result.count++;

				LogHelper.logChunked("SYNC: Removed Duplicate " + guidStr);
			}
		}
		return result;
	}

	/**
	 * Writes each JSON entry of the named list with INSERT OR REPLACE. When the GUID already
	 * exists, SQLite deletes that row and inserts the new one, so columns missing from the entry
	 * take their defaults. Entries with no mapped key besides guid are skipped, and the first
	 * error stops the loop.
	 */
	private ApplyResult applyEntries(JSONObject data, String tableName, String listName) {
		ApplyResult result = new ApplyResult();

		JSONArray entries = data.optJSONArray(listName);
		if (entries != null) {
			JSONObject entryObject;
			InsertValues insert;
			ApplyResult entryResult;

			for (int i = 0; i < entries.length(); i++) {
				entryObject = entries.optJSONObject(i);
				insert = buildInsertValues(entryObject, tableName);
				if (insert.error != null) {
					result.error = insert.error;
					break;
				} else if (insert.sql != null && insert.sql.length() > 0) {
					// only execute insert if there any values to set
					String sql = String.format(Locale.US, "INSERT OR REPLACE INTO %s %s", tableName, insert.sql);
					entryResult = executeStatement(sql);
					result.count += entryResult.count;
					if (entryResult.error != null) {
						result.error = entryResult.error;
						break;
					}
				}
			}
		}
		return result;
	}

	/**
	 * Turns one JSON entry into a column list and a value list. guid comes first, upper-cased.
	 * Other keys are mapped by toColumnName, unknown keys are skipped, and flags is skipped for
	 * Groups and Persons. Booleans become '1' or '0' and JSON null becomes ''. Example for
	 * Categories: {"guid":"x","name":"Food","flags":true} gives ('GUID', 'Name', 'Flags') VALUES
	 * ('X', 'Food', '1').
	 */
	private InsertValues buildInsertValues(JSONObject entry, String tableName) {
		InsertValues result = new InsertValues();

		String guid = entry.optString("guid");
		if (guid != null) {
			guid = guid.toUpperCase();
			String column = String.format(Locale.US, "'%s'", toColumnName("guid"));
			String value = String.format(Locale.US, "'%s'", SqliteHelper.escapeSql(guid));

			Iterator<String> keySet = entry.keys();
			int columnCount = 0;
			while (keySet.hasNext()) {
				String key = keySet.next();
				if (key.equals("guid")) {
					continue;
				}

				String columnName = toColumnName(key);
				if (columnName == null) {
					// unknown key, skip it
				} else {
					if (key.equals("flags")) {
						if (tableName.equals("Groups")) {
							// groups have no flags
							continue;
						} else if (tableName.equals("Persons")) {
							// same for persons
							continue;
						}
					}

					// Only mapped, kept keys are counted; with none the sql stays null and the
					// entry is skipped.
					columnCount++;

					column += (", '" + columnName + "'");

					String keyValue = "";
					Object opt = entry.opt(key);
					if (opt != null && opt instanceof Boolean) {
						boolean keyBool = Boolean.TRUE.equals(opt);
						if (keyBool) {
							keyValue = "1";
						} else {
							keyValue = "0";
						}
					} else {
						if (entry.isNull(key)) {
							keyValue = "";
						} else {
							keyValue = entry.optString(key);
						}
					}
					// Every value, numbers included, is escaped and written as a quoted string, so
					// SQLite's column type decides how it is stored.
					keyValue = SqliteHelper.escapeSql(String.format(Locale.US, "%s", keyValue));

					value += ", '" + keyValue + "'";
				}
			}

			// use column count
			if (columnCount > 0) {
				result.sql = String.format(Locale.US, "(%s) VALUES (%s)", column, value);
			}
		} else {
			result.error = new ServiceError(201);
		}
		return result;
	}

	/**
	 * Maps JSON keys to column names, the reverse of the names used in the *ToMap methods;
	 * "template" maps to TemplateGUID, and unknown keys give null.
	 */
	private String toColumnName(String jsonPropertyName) {
		String result = null;

		switch (jsonPropertyName) {
			case "guid":
				result = "GUID";
				break;
			case "timestamp":
				result = "Timestamp";
				break;
			case "name":
				result = "Name";
				break;
			case "icon_guid":
				result = "IconGUID";
				break;
			case "sort_order":
				result = "SortOrder";
				break;
			case "flags":
				result = "Flags";
				break;
			case "value":
				result = "Value";
				break;
			case "currency":
				result = "Currency";
				break;
			case "note":
				result = "Note";
				break;
			case "category":
				result = "Category";
				break;
			case "person":
				result = "Person";
				break;
			case "group":
				result = "Group";
				break;
			case "account":
				result = "Account";
				break;
			case "is_account_transfer":
				result = "IsAccountTransfer";
				break;
			case "counter_account":
				result = "CounterAccount";
				break;
			case "hash_field":
				result = "HashField";
				break;
			case "date":
				result = "Date";
				break;
			case "modified":
				result = "Modified";
				break;
			case "template":
				result = "TemplateGUID";
				break;
			case "original_recurring_date":
				result = "OriginalRecurringDate";
				break;
			case "start_date":
				result = "StartDate";
				break;
			case "end_date":
				result = "EndDate";
				break;
			case "interval":
				result = "Interval";
				break;
			case "last_booking_date":
				result = "LastBookingDate";
				break;
			default:
				result = null;
				break;
		}

		return result;
	}

	/**
	 * Serializes a Bookings row by position for getChangesSince; numeric columns stay numbers, and
	 * a NULL Timestamp is sent as the default timestamp.
	 */
	private Map<String, Object> bookingToMap(Cursor cursor) {
		Map<String, Object> result = new HashMap<String, Object>();

		result.put("guid", getStringColumn(cursor, 1));
		result.put("hash_field", cursor.getDouble(2));
		result.put("value", cursor.getDouble(3));
		result.put("currency", getStringColumn(cursor, 4));
		result.put("date", getStringColumn(cursor, 5));
		result.put("note", getStringColumn(cursor, 6));
		result.put("category", getStringColumn(cursor, 7));
		result.put("person", getStringColumn(cursor, 8));
		result.put("group", getStringColumn(cursor, 9));
		result.put("account", getStringColumn(cursor, 10));
		result.put("template", getStringColumn(cursor, 11));
		result.put("modified", cursor.getInt(12));
		result.put("counter_account", getStringColumn(cursor, 13));
		result.put("is_account_transfer", cursor.getInt(14));
		result.put("original_recurring_date", getStringColumn(cursor, 15));
		result.put("timestamp", SqliteHelper.getStringOrDefault(cursor, 16, "2000-01-01 12:00:00"));

		return result;
	}

	/**
	 * The argument is only tested for being 0 or more. Then flags come from column 5 and Timestamp
	 * from column 6; otherwise flags is 0 and Timestamp is read from column 5.
	 */
	private Map<String, Object> entityToMap(Cursor cursor, int timestampColumnIndex) {
		int flags = 0;
		int timestampIndex = 5;

		// tables with flags have the timestamp one column later
		if (timestampColumnIndex >= 0) {
			timestampIndex = 6;
			try {
				flags = cursor.getInt(5);
			} catch (Exception ignored) {
			}
		}

		Map<String, Object> result = new HashMap<String, Object>();

		result.put("guid", getStringColumn(cursor, 1));
		result.put("name", getStringColumn(cursor, 2));
		result.put("icon_guid", getStringColumn(cursor, 3));
		result.put("sort_order", cursor.getInt(4));
		result.put("flags", flags);
		result.put("timestamp", SqliteHelper.getStringOrDefault(cursor, timestampIndex, "2000-01-01 12:00:00"));

		return result;
	}

	/**
	 * Serializes a Templates row; value is sent as a string here, while bookings send a number.
	 * BookingDay at index 11 is not sent. Timestamp comes from index 17, after the appended
	 * columns.
	 */
	private Map<String, Object> templateToMap(Cursor cursor) {
		Map<String, Object> result = new HashMap<String, Object>();

		result.put("guid", getStringColumn(cursor, 1));
		result.put("value", getStringColumn(cursor, 2));
		result.put("currency", getStringColumn(cursor, 3));
		result.put("note", getStringColumn(cursor, 4));
		result.put("category", getStringColumn(cursor, 5));
		result.put("person", getStringColumn(cursor, 6));
		result.put("group", getStringColumn(cursor, 7));
		result.put("account", getStringColumn(cursor, 8));
		result.put("start_date", getStringColumn(cursor, 9));
		result.put("end_date", getStringColumn(cursor, 10));
		result.put("interval", cursor.getInt(12));
		result.put("sort_order", cursor.getInt(14));
		result.put("counter_account", getStringColumn(cursor, 15));
		result.put("is_account_transfer", cursor.getInt(16));
		result.put("timestamp", SqliteHelper.getStringOrDefault(cursor, 17, "2000-01-01 12:00:00"));

		String lastBookingDate = getStringColumn(cursor, 13);

		// drop the placeholder date
		if (lastBookingDate != null && lastBookingDate.equals("0001-12-30")) {
			lastBookingDate = null;
		}

		if (lastBookingDate != null) {
			result.put("last_booking_date", lastBookingDate);
		}

		return result;
	}

	/**
	 * Serializes a Shortcuts row in the order createShortcutsTable defines, with Timestamp at
	 * index 11.
	 */
	private Map<String, Object> shortcutToMap(Cursor cursor) {
		Map<String, Object> result = new HashMap<String, Object>();

		result.put("guid", getStringColumn(cursor, 1));
		result.put("name", getStringColumn(cursor, 2));
		result.put("value", cursor.getDouble(3));
		result.put("currency", getStringColumn(cursor, 4));
		result.put("note", getStringColumn(cursor, 5));
		result.put("category", getStringColumn(cursor, 6));
		result.put("account", getStringColumn(cursor, 7));
		result.put("person", getStringColumn(cursor, 8));
		result.put("group", getStringColumn(cursor, 9));
		result.put("sort_order", cursor.getInt(10));
		result.put("timestamp", SqliteHelper.getStringOrDefault(cursor, 11, "2000-01-01 12:00:00"));

		return result;
	}

	/**
	 * DeleteLog columns are ID, GUID and Timestamp, so GUID is at 1 and Timestamp at 2.
	 */
	private Map<String, Object> deleteLogToMap(Cursor cursor) {
		Map<String, Object> result = new HashMap<String, Object>();

		result.put("guid", getStringColumn(cursor, 1));
		result.put("timestamp", SqliteHelper.getStringOrDefault(cursor, 2, "2000-01-01 12:00:00"));

		return result;
	}

	/**
	 * Returns the table's rows within the inclusive date range, ordered by date; rows readBooking
	 * cannot parse are skipped.
	 */
	private List<Transaction> queryByDateRange(String tableName, Date min, Date max) {
		Cursor cursor = null;
		List<Transaction> result = new ArrayList<Transaction>();

		try {
			String whereString = buildDateRangeClause(min, max);

			String queryString = "SELECT * FROM " + tableName + " " + whereString + " ORDER BY Date ASC";

			cursor = database.rawQuery(queryString, null);

			if (cursor != null && cursor.moveToFirst()) {
				do {
					Transaction booking = readBooking(cursor);
					if (booking != null) {
						result.add(booking);
					}
				} while (cursor.moveToNext());
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return result;
	}

	/**
	 * Builds an inclusive WHERE clause on the Date text. A null min becomes the epoch and a null
	 * max the largest Date, and reversed bounds are swapped, so a later min and earlier max still
	 * select the days between them.
	 */
	private String buildDateRangeClause(Date min, Date max) {
		String whereValue;
		Date rangeMin;
		Date rangeMax;
		String result;

		String minString;
		String maxString;

		Date date;
		date = min;
		if (date == null) {
			date = new Date(0);
		}
		rangeMin = date;

		date = max;
		if (date == null) {
			date = new Date(Long.MAX_VALUE);
		}
		rangeMax = date;

		// Example: a min in March with a max in January is swapped, selecting January through
		// March.
		if (rangeMax.before(rangeMin)) {
			date = rangeMin;
			rangeMin = rangeMax;
			rangeMax = date;
		}

		minString = formatDate(rangeMin);

		if (minString.length() == 0) {
			minString = String.format("%tF", rangeMin);
		}

		maxString = formatDate(rangeMax);

		if (maxString.length() == 0) {
			maxString = String.format("%tF", rangeMax);
		}

		whereValue = "Date >='" + minString + "' AND Date <= '" + maxString + "'";

		result = "WHERE " + whereValue;
		return result;
	}

	/**
	 * Copies the live database file into the directory under fileName, creating the directory
	 * first. Returns null when the database file is missing or the directory is null, otherwise
	 * the target file.
	 */
	private File backupDatabaseTo(File directory, String fileName) {
		File file = null;

		File databaseFile = context.getDatabasePath(DATABASE_NAME);

		if (databaseFile.exists() && directory != null) {
			// create directory if not exists
			directory.mkdirs();

			file = new File(directory, fileName);

			BackupFiles.copyFile(databaseFile, file, context);
		}

		return file;
	}

	/**
	 * Opens or creates a database by name with version 1; onCreate and onUpgrade are empty, so
	 * opening never changes the schema, and upgradeSchema does that work.
	 */
	private class DatabaseOpenHelper extends SQLiteOpenHelper {
		public DatabaseOpenHelper(String file) {
			super(context, file, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

}
