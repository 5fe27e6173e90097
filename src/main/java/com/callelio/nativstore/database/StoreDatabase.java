package com.callelio.nativstore.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.callelio.nativstore.adapters.BaseItemAdapter;
import com.callelio.nativstore.database.schema.Schema;
import com.callelio.nativstore.model.AppInfo;
import com.callelio.nativstore.model.AppDetails.AppSummary;
import com.callelio.nativstore.model.AppDetails.ReviewList;
import com.callelio.nativstore.item.AppItem;
import com.callelio.nativstore.item.BannerAppItem;
import com.callelio.nativstore.item.FeaturedAppItem;
import com.callelio.nativstore.item.GridAppItem;
import com.callelio.nativstore.item.ListAppItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.item.LoadingItem;
import com.callelio.nativstore.item.Section;
import com.callelio.nativstore.item.SubcategoryItem;
import com.callelio.nativstore.model.item.ad.AdItem;
import com.callelio.nativstore.model.app.AppDetailsCompact;
import com.callelio.nativstore.model.app.AppDetailsLegacy;
import com.callelio.nativstore.model.record.DetailedRecord;
import com.callelio.nativstore.model.record.InstallRecord;
import com.callelio.nativstore.model.record.RecordBase;
import com.callelio.nativstore.model.record.key.DownloadKey;
import com.callelio.nativstore.model.record.key.StatusKey;
import com.callelio.nativstore.model.record.key.UpdateKey;
import com.callelio.nativstore.util.AppStatus;
import com.callelio.nativstore.util.UpdateSections;
import com.callelio.nativstore.util.UpdateSections.Triggers;
import com.callelio.nativstore.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class wraps the {@link android.database.sqlite.SQLiteDatabase}
 * providing the client code with only the functionality it uses.
 * 
 */
public class StoreDatabase {
	/**
	 * Log tag.
	 */
	private static final String logTag = "StoreDatabase";
	
	/**
	 * All queries run on this database. The class never opens, closes or locks it, so the caller
	 * owns its lifetime and any coordination between threads.
	 */
	public SQLiteDatabase db;
	
	public StoreDatabase(SQLiteDatabase database) {
		this.db = database;
	}

	public StoreDatabase(Context context) {
		this(StoreDbHelper.get(context).getWritableDatabase());
	}
	
	/**
	 * Fetches all ads from the database.
	 * 
	 * @return list of ads.
	 */
	private List<ReviewList.Review> readAds() {
		List<ReviewList.Review> ads = new ArrayList<ReviewList.Review>();
		
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT * FROM ads", null);
			
			c.moveToFirst();
			while (!c.isAfterLast()) {
				ReviewList.Review ad = new ReviewList.Review();
				try {
					// valueOf matches enum constant names. Stored text that is not one falls back
					// to AFTER_TOP instead of failing the whole read.
					ad.status = UpdateSections.Section.valueOf(c.getString(c.getColumnIndex("loc")));
				} catch (IllegalArgumentException e) {
					ad.status = UpdateSections.Section.AFTER_TOP;
				}
				ad.title = c.getString(c.getColumnIndex("name"));
				ad.comment = c.getString(c.getColumnIndex("banner"));
				ad.author = c.getString(c.getColumnIndex("url"));
				// Only 1 reads as true. ContentValues stores booleans as 1 or 0, which is how
				// updateAds writes these columns.
				ad.edited = c.getInt(c.getColumnIndex("html")) == 1;
				ad.hidden = c.getInt(c.getColumnIndex("external")) == 1;
				ads.add(ad);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		
		return ads;
	}
	
	/**
	 * Builds ContentValues for app information. Used in insert and update.
	 * 
	 * @param record
	 * 		{@link RecordBase}
	 * @return ContentValues object
	 */
	private static ContentValues appInfoValues(final RecordBase record) {
		final ContentValues vals = new ContentValues();

		vals.put("package_name", record.packageName);
		vals.put("timestamp", record.timestamp);
		vals.put("version_code", record.versionCode);
		vals.put("isnativ", record.isNativ);
		// Ratings are stored as comma-joined integers, so {5, 0, 2} becomes "5,0,2", which
		// getRecord splits back. Without stats the column gets "" and my_rate is not put, so an
		// update leaves the stored my_rate as it was.
		String sR = "";
		if (record.stats != null) {
			vals.put("my_rate", record.stats.myRate);
			for (int i : record.stats.ratings) {
				if (sR.equals("")) {
					sR = String.valueOf(i);
				} else {
					sR += "," + String.valueOf(i);
				}
			}
		}
		vals.put("rating", sR);
		vals.put("descriptionp", record.descriptionp);
		vals.put("md5", record.md5);
		vals.put("size", record.size);
		// getRecord splits screenshots on commas, so a value that contains a comma comes back as
		// two entries.
		vals.put("screenshots", TextUtils.join(",", record.screenshots));
		vals.put("description", record.description);
		vals.put("whatsNew", record.whatsNew);
		vals.put("version_name", record.versionName);
		vals.put("upload_date", record.uploadDate);
		vals.put("status", record.status);
		vals.put("icon", record.iconUrl);
		vals.put("uei", record.uei);

		return vals;
	}
	// -----------------------------------------------------------------
	// Item list queries
	// -----------------------------------------------------------------
	/**
	 * Queries the data source to get a list of apps based on provided query.
	 * 
	 * @param query
	 * @param preferExactPackageNames
	 * 		List of package names that have preference over search results.
	 * @param iconBaseUrl
	 * 		Application icon root URL.
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return a {@link List} of {@link ListItemBase} items.
	 *
	 */
	public final List<ListItemBase> searchApps(final String query,
											   List<String> preferExactPackageNames,
											   final String iconBaseUrl,
											   final AppSummary appStatusIntent) {
		// True unless installs is 2. Only when installs is 2 can the da column enable a row whose
		// version code is negative.
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		int preferParamCount = 0;
		String orderSql = "";
		// A null list counts as an empty one. With an empty list orderSql stays empty. The CASE is
		// still valid because the eight LIKE branches follow. The IN list becomes "()", which
		// SQLite accepts and which matches nothing, so only the two LIKE filters pick rows.
		if (preferExactPackageNames == null) {
			preferExactPackageNames = new ArrayList<String>();
		}
		if (!preferExactPackageNames.isEmpty()) {
			// Each preferred package gets its list index as its rank, so it sorts before every
			// text match. With two names, preferParamCount ends at 2 and the later increments give
			// exact name 3, name prefix 4, name contains 5, name suffix 6, then 7 to 10 for the
			// same tests on package_name, and ELSE 11.
			for (int p = 0; p < preferExactPackageNames.size(); p++) {
				preferParamCount++;
				if (orderSql.equals("")) {
					orderSql = "WHEN package_name = ? THEN " + p;
				} else {
					orderSql += " WHEN package_name = ? THEN " + p;
				}
			}
		}
		// The query goes into the LIKE patterns as typed, so a % or _ in it acts as a wildcard.
		// For "map" the patterns are "%map%", "map%" and "%map". SQLite LIKE ignores ASCII case,
		// so these match names in any case.
		final String queryContains = "%" + query + "%";
		final String querySame = String.valueOf(query);
		final String queryBegin = query + "%";
		final String queryEnd = "%" + String.valueOf(query);
		final List<ListItemBase> searchResult = new ArrayList<ListItemBase>();
		Cursor c = null;
		try {
			// Every ? in this statement is bound by position, in this order: the two da statuses,
			// one per preferred package in the CASE, eight LIKE patterns, one per preferred
			// package in the IN list, and two contains patterns. Any edit to the SQL must keep the
			// args list below in that same order.
			final String sql = "" +
				"SELECT " +
					"apps.package_name, apps.name, apps.rating_count, apps.stars, apps.download_count, " +
					"apps.icon AS icon, " +
					"apps.version_code, " +
					"(" +
						"CASE WHEN installed.enabled IS NOT NULL " +
							"THEN (" +
								"CASE WHEN installed.enabled == 0 " +
									"THEN 2 " +
									"ELSE 1 " +
								"END) " +
							"ELSE 0 " +
						"END" +
					") AS installed, " +
					"installed.has_launch_intent AS hli, " +
					"(" +
						"CASE WHEN updates.package_name IS NOT NULL " +
							"THEN 1 " +
							"ELSE 0 " +
						"END" +
					") AS hu, " +
					"(" +
						"CASE WHEN downloads.status IS NULL " +
							"THEN -1 " +
							"ELSE downloads.status " +
						"END" +
					") AS status, " +
					"(CASE WHEN " +
						"appInfo.status IS NULL OR " +
						"((appInfo.status <> ? AND appInfo.status <> ?) OR apps.version_code > 0) " +
						"THEN 1 " +
						"ELSE 0 " +
					"END) AS da, " +
					"(" +
						"CASE " + orderSql + " " +
							"WHEN LOWER(apps.name) LIKE ? THEN " + (++preferParamCount) + " " +
							"WHEN LOWER(apps.name) LIKE ? THEN " + (++preferParamCount) + " " +
							"WHEN LOWER(apps.name) LIKE ? THEN " + (++preferParamCount) + " " +
							"WHEN LOWER(apps.name) LIKE ? THEN " + (++preferParamCount) + " " +
							"WHEN LOWER(package_name) LIKE ? THEN " + (++preferParamCount) + " " +
							"WHEN LOWER(package_name) LIKE ? THEN " + (++preferParamCount) + " " +
							"WHEN LOWER(package_name) LIKE ? THEN " + (++preferParamCount) + " " +
							"WHEN LOWER(package_name) LIKE ? THEN " + (++preferParamCount) + " " +
							"ELSE " + (++preferParamCount) + " " +
						"END" +
					") AS orderrn " +
					"FROM apps " +
						"LEFT JOIN installed USING (package_name) " +
						"LEFT JOIN updates USING (package_name) " +
						"LEFT JOIN downloads USING (package_name) " +
						"LEFT JOIN appInfo USING (package_name) " +
					"WHERE package_name in (" + inPlaceholders(preferExactPackageNames.size()) + ") " +
						"OR LOWER(package_name) LIKE LOWER(?) OR LOWER(apps.name) LIKE LOWER(?) " +
					"ORDER BY orderrn ASC;";

			// Arguments mirror the placeholder order of the SQL above. "2" and "3" are the app
			// info statuses that make da 0, and only when apps.version_code is 0 or less.
			final List<String> args = new ArrayList<String>();
			args.add("2");
			args.add("3");
			// Preferred names are added here for the WHEN branches that set their rank, and again
			// further down for the IN list in WHERE. Both copies are needed.
			args.addAll(preferExactPackageNames);
			args.addAll(Arrays.asList(
					querySame,
					queryBegin,
					queryContains,
					queryEnd,
					querySame,
					queryBegin,
					queryContains,
					queryEnd));
			args.addAll(preferExactPackageNames);
			args.add(queryContains);
			args.add(queryContains);
			c = db.rawQuery(sql, args.toArray(new String[0]));
			c.moveToFirst();
			while (!c.isAfterLast()) {
				AppItem sr = new AppItem();
				sr.spanIndex = 1;

				sr.packageName = c.getString(c.getColumnIndex("package_name"));
				sr.title = c.getString(c.getColumnIndex("name"));
				final boolean isInstalled = c.getInt(c.getColumnIndex("version_code")) >= 0;
				sr.installed = isInstalled;
				// A row with a version code of 0 or more is always enabled. Any other row is
				// enabled only when installs is 2 and da is 1.
				sr.updatable = isInstalled || (!isDisabledVisible && c.getInt(c.getColumnIndex("da")) == 1);
				sr.rating = c.getFloat(c.getColumnIndex("stars"));
				sr.downloads = c.getInt(c.getColumnIndex("download_count"));
				// The base URL is a format string that takes the package name, and the icon column
				// is appended. For base "icons/%s/", package "a.b" and icon "i.png" this gives
				// "icons/a.b/i.png". A base without %s is used unchanged.
				sr.iconUrl = String.format(iconBaseUrl, sr.packageName) + c.getString(c.getColumnIndex("icon"));
				sr.position = c.getInt(c.getColumnIndex("installed"));
				sr.sponsored = c.getInt(c.getColumnIndex("hli")) == 1;
				sr.featured = c.getInt(c.getColumnIndex("hu")) == 1;
				sr.installedVersion = c.getInt(c.getColumnIndex("status"));
				searchResult.add(sr);

				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return searchResult;
	}
	
	/**
	 * Fetches up to 30 applications of a category, sorted by name.
	 * 
	 * @param categoryId
	 * 		Category on where to get applications from.
	 * @param positionStart
	 * 		The offset used for paging.
	 * @param iconBaseUrl
	 * 		Application icon root URL.
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return a {@link List} of {@link ListItemBase} items.
	 */
	private List<ListItemBase> queryAppsByCategory(int categoryId, final int positionStart, final String iconBaseUrl, final AppSummary appStatusIntent) {
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		final List<ListItemBase> items = new ArrayList<ListItemBase>();
		Cursor c = null;
		try {
			// The WHERE filter is the same test that makes da 1, so every row returned here has da
			// 1. Apps with app info status 2 or 3 appear only when apps.version_code is above 0.
			String sql = "" +
				"SELECT " +
					"apps.package_name, " +
					"apps.name, " +
					"apps.rating_count, " +
					"apps.stars, " +
					"apps.download_count, " +
					"apps.icon, " +
					"apps.version_code, " +
					"apps.cat_id, " +
					"(" +
						"CASE WHEN installed.enabled IS NOT NULL " +
							"THEN (" +
								"CASE WHEN installed.enabled == 0 " +
									"THEN 2 " +
									"ELSE 1 " +
								"END) " +
							"ELSE 0 " +
						"END" +
					") AS installed, " +
					"installed.has_launch_intent AS hli, " +
					"(" +
						"CASE WHEN updates.package_name IS NOT NULL " +
							"THEN 1 " +
							"ELSE 0 " +
						"END" +
					") AS hu, " +
					"(" +
						"CASE WHEN downloads.status IS NULL " +
							"THEN -1 " +
							"ELSE downloads.status " +
						"END" +
					") AS status, " +
					"(" +
						"CASE WHEN appInfo.status IS NULL OR " +
							"((appInfo.status <> ? AND appInfo.status <> ?) OR apps.version_code > 0) " +
						"THEN 1 " +
						"ELSE 0 " +
					"END" +
					") AS da " +
				"FROM apps " +
					"LEFT JOIN installed USING (package_name) " +
					"LEFT JOIN updates USING (package_name) " +
					"LEFT JOIN downloads USING (package_name) " +
					"LEFT JOIN appInfo USING (package_name) " +
				"WHERE apps.cat_id == ? " +
					"AND (appInfo.status IS NULL OR ((appInfo.status <> ? AND appInfo.status <> ?) " +
					"OR apps.version_code > 0)) " +
				"ORDER BY apps.name " +
				"LIMIT ? OFFSET ?";

			// Arguments follow the placeholders: da's two statuses, the category, the WHERE
			// clause's two statuses, page size 30 and the offset. A positionStart of 60 returns
			// rows 61 to 90 in name order.
			c = db.rawQuery(sql, new String[] {
					"2",
					"3",
					String.valueOf(categoryId),
					"2",
					"3",
					"30",
					String.valueOf(positionStart)
			});
			c.moveToFirst();
			while (!c.isAfterLast()) {
				AppItem item = new AppItem();
				item.spanIndex = 1;

				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				final boolean isInstalled = c.getInt(c.getColumnIndex("version_code")) >= 0;
				item.installed = isInstalled;
				item.updatable = isInstalled || (!isDisabledVisible && c.getInt(c.getColumnIndex("da")) == 1);
				item.rating = c.getFloat(c.getColumnIndex("stars"));
				item.downloads = c.getInt(c.getColumnIndex("download_count"));
				item.iconUrl = String.format(iconBaseUrl, item.packageName) + c.getString(c.getColumnIndex("icon"));
				item.position = c.getInt(c.getColumnIndex("installed"));
				item.sponsored = c.getInt(c.getColumnIndex("hli")) == 1;
				item.featured = c.getInt(c.getColumnIndex("hu")) == 1;
				item.installedVersion = c.getInt(c.getColumnIndex("status"));
				items.add(item);

				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}

		return items;
	}

	/**
	 * Queries the data source to get a list of apps sorted by the given
	 * {@link BaseItemAdapter.ItemType}.
	 * 
	 * @param itemType
	 * 		{@link BaseItemAdapter.ItemType}
	 * @param positionStart
	 * 		The position offset used for paging.
	 * @param iconBaseUrl
	 * 		Application icon root URL.
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return a {@link List} of {@link ListItemBase} items.
	 *
	 */
	private List<ListItemBase> queryAppsSorted(final BaseItemAdapter.ItemType itemType, final int positionStart, final String iconBaseUrl, final AppSummary appStatusIntent) {
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		String orderBy;
		// Each branch adds two status placeholders, bound by the second "2" and "3" in the
		// arguments. Unlike da, these filters drop status 2 or 3 even when apps.version_code is
		// above 0, and they keep only apps with a positive value in the sort column.
		switch (itemType) {
			case TYPE_MOST_DOWNLOADED:
				// Ties on download count fall back to stars, then to rating count.
				orderBy = "" +
					"WHERE apps.download_count > 0 " +
						"AND (" +
							"appInfo.status IS NULL OR " +
							"(appInfo.status <> ? AND appInfo.status <> ?)" +
						") " +
					"ORDER BY apps.download_count DESC, apps.stars DESC, apps.rating_count DESC";
				break;
			case TYPE_HIGH_RATED:
				orderBy = "" +
					"WHERE apps.stars > 0 " +
						"AND (" +
							"appInfo.status IS NULL OR " +
							"(appInfo.status <> ? AND appInfo.status <> ?)" +
						") " +
					"ORDER BY apps.stars DESC, apps.rating_count DESC, apps.download_count DESC";
				break;
			case TYPE_MOST_RATED:
				orderBy = "" +
					"WHERE apps.rating_count > 0 " +
						"AND (" +
							"appInfo.status IS NULL OR " +
							"(appInfo.status <> ? AND appInfo.status <> ?)" +
						") " +
					"ORDER BY apps.rating_count DESC, apps.stars DESC, apps.download_count DESC";
				break;
			default:
				// No sort column: only the status filter, so the two branch placeholders are bound too.
				orderBy = "WHERE (appInfo.status IS NULL OR (appInfo.status <> ? AND appInfo.status <> ?))";
				break;
		}
		final List<ListItemBase> items = new ArrayList<ListItemBase>();
		Cursor c = null;
		try {
			String sql = "" +
				"SELECT " +
					"apps.package_name, " +
					"apps.name, " +
					"apps.rating_count, " +
					"apps.stars, " +
					"apps.download_count, " +
					"apps.icon, " +
					"apps.version_code, " +
					"(" +
						"CASE WHEN installed.enabled IS NOT NULL " +
							"THEN (" +
								"CASE WHEN installed.enabled == 0 " +
									"THEN 2 " +
									"ELSE 1 " +
								"END) " +
							"ELSE 0 " +
						"END" +
					") AS installed, " +
					"installed.has_launch_intent AS hli, " +
					"(" +
						"CASE WHEN updates.package_name IS NOT NULL " +
							"THEN 1 " +
							"ELSE 0 " +
						"END" +
					") AS hu, " +
					"(" +
						"CASE WHEN downloads.status IS NULL " +
							"THEN -1 " +
							"ELSE downloads.status " +
						"END" +
					") AS status, " +
					"(" +
						"CASE WHEN appInfo.status IS NULL OR " +
							"((appInfo.status <> ? AND appInfo.status <> ?) OR apps.version_code > 0) " +
						"THEN 1 " +
						"ELSE 0 " +
					"END" +
					") AS da " +
				"FROM apps " +
					"LEFT JOIN installed USING (package_name) " +
					"LEFT JOIN updates USING (package_name) " +
					"LEFT JOIN downloads USING (package_name) " +
					"LEFT JOIN appInfo USING (package_name) " +
				orderBy + " " +
				"LIMIT ? OFFSET ? ";
			// Bound in order: da's two statuses, the branch's two statuses, page size 30 and the
			// offset.
			c = db.rawQuery(sql, new String[] {
					"2",
					"3",
					"2",
					"3",
					"30",
					String.valueOf(positionStart)
			});
			c.moveToFirst();
			while (!c.isAfterLast()) {
				AppItem item = new AppItem();
				item.spanIndex = 1;

				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				final boolean isInstalled = c.getInt(c.getColumnIndex("version_code")) >= 0;
				item.installed = isInstalled;
				item.updatable = isInstalled || (!isDisabledVisible && c.getInt(c.getColumnIndex("da")) == 1);
				item.rating = c.getFloat(c.getColumnIndex("stars"));
				item.downloads = c.getLong(c.getColumnIndex("download_count"));
				item.iconUrl = String.format(iconBaseUrl, item.packageName) + c.getString(c.getColumnIndex("icon"));
				item.position = c.getInt(c.getColumnIndex("installed"));
				item.sponsored = c.getInt(c.getColumnIndex("hli")) == 1;
				item.featured = c.getInt(c.getColumnIndex("hu")) == 1;
				item.installedVersion = c.getInt(c.getColumnIndex("status"));
				items.add(item);

				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return items;
	}
	// -----------------------------------------------------------------
	// Query helper functions
	// -----------------------------------------------------------------
	public static void closeQuietly(Cursor cursor) {
		if (cursor == null) return;

		try {
			cursor.close();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * 3 gives "?,?,?" and 0 gives an empty string, so callers build "IN ()" for an empty list.
	 * SQLite treats that as matching no row.
	 */
	private static String inPlaceholders(final int count) {
		final String[] marks = new String[count];
		Arrays.fill(marks, "?");
		return TextUtils.join(",", marks);
	}

	/**
	 * Builds ContentValues for installed information. Used in insert and update.
	 * 
	 * @param record
	 * 		{@link UpdateKey}
	 * @return a ContentValues object
	 */
	public static ContentValues installedValues(final UpdateKey record) {
		final ContentValues vals = new ContentValues();
		
		vals.put("timestamp", record.availableAt);
		vals.put("package_name", record.packageName);
		vals.put("name", record.label);
		vals.put("version_code", record.versionCode);
		vals.put("version_name", record.versionName);
		vals.put("icon", record.iconUri);
		vals.put("signature", record.signature);
		vals.put("source_dir", record.changelogUrl);
		vals.put("flags", record.newVersionCode);
		vals.put("has_launch_intent", record.mandatory);
		vals.put("enabled", record.dismissed);
		
		return vals;
	}

	/**
	 * Builds ContentValues for updates. Used in insert and updates.
	 * 
	 * @param record
	 * 		{@link StatusKey}
	 * @return a ContentValues object
	 */
	public static ContentValues updateValues(StatusKey record) {
		final ContentValues vals = new ContentValues();
		
		// The timestamp is taken when the values are built, so every insert or update through them
		// moves the row to the end of timestamp-ascending lists such as getUpdatesWithUrl and
		// getFreeUpdatesMap.
		vals.put("timestamp", System.currentTimeMillis());
		vals.put("package_name", record.packageName);
		vals.put("name", record.message);
		vals.put("version_code", record.versionCode);
		vals.put("version_name", record.versionName);
		vals.put("update_version_code", record.code);
		vals.put("update_version_name", record.updateVersionName);
		vals.put("icon", record.channel);
		vals.put("md5", record.md5);
		vals.put("url", record.reason);
		vals.put("filesize", record.fileSize);
		vals.put("signature", record.signature);
		vals.put("price", record.price);
		vals.put("offer_type", record.offerType);
		vals.put("is_free", record.isFree);
		vals.put("updated", record.updated);
		
		return vals;
	}

	/**
	 * Builds ContentValues for detailed app information. Used in insert and update.
	 * 
	 * @param r
	 * 		{@link DetailedRecord}
	 * @return a ContentValues object
	 */
	public static ContentValues detailedAppInfoValues(DetailedRecord r) {
		// Starts from appInfoValues, so one write stores both the base and the detailed appInfo
		// columns.
		final ContentValues vals = appInfoValues(r);

		vals.put("timestamp", r.timestamp);
		vals.put("description_short", r.descriptionShort);
		vals.put("creator", r.creator);
		vals.put("contains_ads", r.containsAds);
		vals.put("price", r.price);
		vals.put("is_free", r.isFree);
		vals.put("offer_type", r.offerType);
		vals.put("developer_name", r.developerName);
		// getRecord splits permissions on commas, so a permission string must not contain one.
		vals.put("permissions", TextUtils.join(",", r.permissions));

		return vals;
	}

	/**
	 * Builds ContentValues for download information. Used in insert and update.
	 *
	 * @param d
	 * 		{@link DownloadKey}
	 * @return a ContentValues object
	 */
	private static ContentValues downloadValues(final DownloadKey d) {
		final ContentValues vals = new ContentValues();
		
		// updateDownload also resets the timestamp, which changes the order within a status in
		// getDownloadStates and the order of getCompletedDownloads.
		vals.put("timestamp", System.currentTimeMillis());
		vals.put("package_name", d.packageName);
		vals.put("name", d.title);
		vals.put("version_code", d.versionCode);
		vals.put("version_name", d.versionName);
		vals.put("icon", d.channel);
		vals.put("md5", d.md5);
		vals.put("url", d.fileName);
		vals.put("filesize", d.startedAt);
		vals.put("signature", d.signature);
		vals.put("price", d.price);
		vals.put("offer_type", d.status);
		// The trigger is stored as its numeric code and read back with triggerFromCode. The
		// pending-download queries filter out the code of SERVER_SILENT.
		vals.put("triggered_by", AppStatus.triggerToCode(d.buttonType));
		vals.put("status", d.progress);
		vals.put("retries", d.retries);
		
		return vals;
	}

	/**
	 * Builds ContentValues for app record. Used in insert and update.
	 * 
	 * @param record
	 * 		{@link InstallRecord}
	 * @return a ContentValues object
	 */
	public static ContentValues appValues(InstallRecord record) {
		final ContentValues vals = new ContentValues();
		
		vals.put("package_name", record.packageName);
		vals.put("timestamp", record.timestamp);
		vals.put("name", record.name);
		vals.put("cat_id", record.categoryId);
		vals.put("stars", record.stars);
		vals.put("rating_count", record.ratingCount);
		vals.put("download_count", record.downloadCount);
		vals.put("icon", record.iconUrl);
		vals.put("version_code", record.versionCode);
		vals.put("uei", record.uei);
		
		return vals;
	}
	// -----------------------------------------------------------------
	// Insert queries
	// -----------------------------------------------------------------
	/**
	 * Inserts a download record. If there is any record with same
	 * package name, insert will not take place.
	 *
	 * @param download
	 * 		{@link DownloadKey} to be inserted.
	 */
	public final void insertDownload(DownloadKey download) {
		Cursor c = null;
		try {
			// The check comes before the insert, so an existing row for the package is left
			// unchanged. Use updateDownload to change it.
			c = db.rawQuery("select 1 from downloads where package_name = ?", new String[] { download.packageName });
			if (c.getCount() == 0) {
				db.insert(Schema.Downloads.getName(), null, downloadValues(download));
			}
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Inserts an installed application record. If there is any record
	 * with same package name, insert will not take place.
	 * 
	 * @param record
	 * 		{@link UpdateKey}
	 */
	public final void insertInstalled(UpdateKey record) {
		Cursor c = null;
		try {
			// An existing installed row is left unchanged. This method never overwrites.
			c = db.rawQuery("select 1 from installed where package_name = ?", new String[] { record.packageName });
			if (c.getCount() == 0) {
				db.insert(Schema.Installed.getName(), null, installedValues(record));
			}
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Inserts an update record. If there is any record
	 * with same package name, insert will not take place.
	 *
	 * @param record
	 * 		{@link StatusKey}
	 */
	public final void insertUpdate(StatusKey record) {
		Cursor c = null;
		try {
			// An existing update row is left unchanged. This method never overwrites.
			c = db.rawQuery("select 1 from updates where package_name = ?", new String[] { record.packageName });
			if (c.getCount() == 0) {
				db.insert(Schema.Updates.getName(), null, updateValues(record));
			}
		} finally {
			closeQuietly(c);
		}
	}
	// -----------------------------------------------------------------
	// Update queries
	// -----------------------------------------------------------------
	/**
	 * Updates an existing app record.
	 * 
	 * @param record
	 * 		{@link InstallRecord} to be updated.
	 */
	public final void updateApp(InstallRecord record) {
		// Only updates. If no apps row matches the package, nothing is written. The icon column
		// keeps the icon name the catalog sync stored; a record read back holds the full icon URL.
		ContentValues vals = appValues(record);
		vals.remove("icon");
		db.update(Schema.Apps.getName(), vals, "package_name = ?", new String[] { record.packageName });
	}

	/**
	 * Updates detailed information of an existing {@link DetailedRecord}.
	 * 
	 * @param record
	 * 		{@link DetailedRecord} to be updated.
	 */
	public final void updateAppInfo(DetailedRecord record) {
		// Only updates. If the package has no appInfo row, nothing is written.
		db.update(Schema.AppInfo.getName(), detailedAppInfoValues(record), "package_name = ?", new String[] { record.packageName });
	}

	/**
	 * Updates an existing download record of a given {@link DownloadKey}.
	 * 
	 * @param download
	 * 		{@link DownloadKey}
	 */
	public final void updateDownload(DownloadKey download) {
		// Only updates, and it also resets the row's timestamp through downloadValues.
		db.update(Schema.Downloads.getName(), downloadValues(download), "package_name = ?", new String[] { download.packageName });
	}

	/**
	 * Replaces stored ads with the given ones: ads no longer present are
	 * removed and new ads are inserted.
	 *
	 * @param group
	 * 		{@link ReviewList} holding the current ads.
	 */
	public final void updateAds(ReviewList group) {
		Log.d(logTag, "updateAds");

		// Every incoming ad that equals a stored one is taken off the stored list. Stored ads left
		// over are deleted and unmatched incoming ads are inserted, so unchanged ads keep their
		// rows. Matching relies on ReviewList.Review equality.
		final List<ReviewList.Review> oldAds = readAds();
		final List<ReviewList.Review> newAds = new ArrayList<ReviewList.Review>();
		for (ReviewList.Review ad : group.reviews) {
			if (oldAds.contains(ad)) {
				oldAds.remove(ad);
			} else {
				newAds.add(ad);
			}
		}
		try {
			// The deletes and inserts run inside one transaction, so readers see the ad set change
			// in one step.
			db.beginTransaction();
			for (ReviewList.Review ad : oldAds) {
				Logger.log(logTag, "Removing ad " + ad.status + "-" + ad.title + ", isHtml=" + ad.edited);
				// Rows are deleted by location code and name, so two stored ads that share both
				// are removed together.
				db.delete(Schema.Ads.getName(), "loc = ? AND name = ?", new String[]{
					ad.status.code,
					ad.title
				});
			}

			for (ReviewList.Review ad : newAds) {
				Logger.log(logTag, "Adding ad " + ad.status + "-" + ad.title + ", isHtml=" + ad.edited);
				final ContentValues vals = new ContentValues();
				vals.put("timestamp", ad.timestamp);
				vals.put("loc", ad.status.code);
				vals.put("name", ad.title);
				vals.put("loc", ad.status.code);
				vals.put("banner", ad.comment);
				vals.put("url", ad.author);
				vals.put("html", ad.edited);
				vals.put("external", ad.hidden);
				db.insert(Schema.Ads.getName(), null, vals);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Updates or insert list of properties.
	 *
	 * @param props
	 * 		{@link HashMap} of properties key and values.
	 */
	public final void saveProps(HashMap<String, String> props) {
		try {
			db.beginTransaction();

			// One IN query finds which keys already exist, and each key is then updated or
			// inserted. An empty map gives "key in ()", which matches nothing, and the loop below
			// adds nothing.
			final String[] keys = props.keySet().toArray(new String[0]);
			final String[] placeholders = new String[keys.length];
			Arrays.fill(placeholders, "?");

			List<String> existingKeys = new ArrayList<String>();
			Cursor c = null;
			try {
				c = db.rawQuery("select key from props where key in (" + TextUtils.join(",", placeholders) + ")", keys);
				c.moveToFirst();
				while (!c.isAfterLast()) {
					existingKeys.add(c.getString(0));
					c.moveToNext();
				}
			} finally {
				closeQuietly(c);
			}

			// One ContentValues is reused. Both key and value are put again for every key, so
			// nothing from the previous key carries over.
			ContentValues vals = new ContentValues();
			for (String key : props.keySet()) {
				vals.put("key", key);
				// A null value in the map is written as NULL.
				vals.put("value", props.get(key));
				if (existingKeys.contains(key)) {
					db.update(Schema.Props.getName(), vals, "key = ?", new String[] { key });
				} else {
					db.insert(Schema.Props.getName(), null, vals);
				}
			}
		} finally {
			db.setTransactionSuccessful();
			db.endTransaction();
		}
	}

	/**
	 * Returns true if category exists in the database.
	 *
	 * @param categoryId
	 * @return true if category exists.
	 */
	public final boolean hasCategory(int categoryId) {
		Cursor c = null;
		try {
			c = db.rawQuery("select 1 from categories where id = ?", new String[] { String.valueOf(categoryId) });
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Returns true if the category has a parent category.
	 * 
	 * @param categoryId
	 * @return true if category is a subcategory.
	 */
	public final boolean isSubcategory(int categoryId) {
		Cursor c = null;
		try {
			// A parent above 0 marks a subcategory. An unknown id, or a parent of 0 or less,
			// returns false.
			c = db.rawQuery("select parent from categories where id = ?", new String[] { String.valueOf(categoryId) });
			c.moveToFirst();
			while (!c.isAfterLast()) {
				int parentId = c.getInt(c.getColumnIndex("parent"));
				if (parentId > 0) return true;
				c.moveToNext();
			}
			return false;
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Returns true if application exists in the database.
	 * 
	 * @param packageName
	 * @return true if application exists
	 */
	public final boolean hasApp(String packageName) {
		Cursor c = null;
		try {
			c = db.rawQuery("select 1 from apps where package_name = ?", new String[] { packageName });
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Returns true if detailed information of the application exists.
	 *
	 * @param packageName
	 * @return true if an app info record exists
	 */
	public final boolean hasAppInfo(String packageName) {
		Cursor c = null;
		try {
			c = db.rawQuery("select 1 from appInfo where package_name = ?", new String[] { packageName });
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}
	// -----------------------------------------------------------------
	// Delete queries
	// -----------------------------------------------------------------
	/**
	 * Deletes a download record.
	 * 
	 * @param packageName
	 * 		Package name.
	 */
	public final void deleteDownload(String packageName) {
		db.delete(Schema.Downloads.getName(), "package_name = ?", new String[] { packageName });
	}
	
	/**
	 * Removes download record from database.
	 * 
	 * @param packageName
	 * 		Application id.
	 */
	public final void removeDownload(String packageName) {
		db.delete(Schema.Downloads.getName(), "package_name = ?", new String[] { packageName });
	}

	/**
	 * Deletes an update record.
	 * 
	 * @param packageName
	 * 		Package name.
	 */
	public final void deleteUpdate(String packageName) {
		db.delete(Schema.Updates.getName(), "package_name = ?", new String[] { packageName });
	}

	/**
	 * Deletes an installed record.
	 * 
	 * @param packageName
	 * 		Package name.
	 */
	public final void deleteInstalled(String packageName) {
		db.delete(Schema.Installed.getName(), "package_name = ?", new String[] { packageName });
	}
	// -----------------------------------------------------------------
	// Select queries
	// -----------------------------------------------------------------
	/**
	 * Returns true if database contains any props.
	 *
	 * @return true if there are properties stored.
	 */
	public final boolean hasProps() {
		Cursor c = null;
		try {
			c = db.rawQuery("select 1 from props", null);
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Returns true if there is at least one app record.
	 *
	 * @return whether database has apps.
	 */
	public final boolean hasApps() {
		Cursor c = null;
		try {
			c = db.rawQuery("select 1 from apps", null);
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Returns true if there is at least one category.
	 *
	 * @return whether database has categories.
	 */
	public final boolean hasCategories() {
		Cursor c = null;
		try {
			c = db.rawQuery("select 1 from categories", null);
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}
	
	/**
	 * Returns true if there is at least one item in installed applications
	 * table.
	 *
	 * @return whether database has installed applications.
	 */
	public final boolean hasInstalledApps() {
		Cursor c = null;
		try {
			c = db.rawQuery("select 1 from installed", null);
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}
	
	/**
	 * Returns true if there is at least one item in downloads table.
	 *
	 * @return whether there are any downloads.
	 */
	public final boolean hasDownloads() {
		Cursor c = null;
		try {
			c = db.rawQuery("select 1 from downloads", null);
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Checks if there is a not excluded update record for the package.
	 * 
	 * @param packageName
	 * 		Application package name.
	 * @return true if there is any update record.
	 */
	public final boolean hasUpdate(String packageName) {
		Cursor c = null;
		try {
			// A package listed in excluded counts as having no update.
			c = db.rawQuery("select 1 from updates where package_name = ? and updates.package_name not in (select package_name from excluded)", new String[] { packageName });
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}
	
	/**
	 * Returns true if there is a pending update not associated with any
	 * download.
	 * 
	 * @param packageName
	 * 		Application's package name.
	 * @return whether there is a pending update.
	 */
	public final boolean hasPendingUpdate(String packageName) {
		Cursor c = null;
		try {
			// Besides excluded packages, packages that already have a download row are ignored.
			c = db.rawQuery("" +
				"select 1 from updates " +
				" where package_name not in (select package_name from excluded) " +
				"and package_name not in (select package_name from downloads) " +
				"and package_name = ?", new String[] { packageName });
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Checks if the given app exists in the installed table.
	 * 
	 * @param packageName
	 * 		Application package name.
	 * @return true if application is installed.
	 */
	public final boolean isInstalled(String packageName) {
		Cursor c = null;
		try {
			c = db.rawQuery("select 1 from installed where package_name = ?", new String[] { packageName });
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Returns true if download record is found.
	 * 
	 * @param packageName
	 * 		Application id.
	 * @return true if a download record exists.
	 */
	public final boolean hasDownload(String packageName) {
		Cursor c = null;
		try {
			c = db.rawQuery("select 1 from downloads where package_name = ?", new String[] { packageName });
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Returns the status of the download of a package.
	 *
	 * @param packageName
	 * 		Application id.
	 * @return download status, or -1 if there is no download record.
	 */
	public final int getDownloadStatus(String packageName) {
		Cursor c = null;
		try {
			c = db.rawQuery("select status from downloads where package_name = ?", new String[] { packageName });
			// -1 matches the status the list queries report for a package without a download row.
			return c.moveToFirst() ? c.getInt(0) : -1;
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Gets the number of downloads with a status in range 300..700 or above 700.
	 *
	 * @return the number of such downloads.
	 */
	public final int countActiveDownloads() {
		Cursor c = null;
		try {
			// Counts every status of 300 or more except exactly 700: 300, 650 and 701 count, while
			// 299 and 700 do not.
			c = db.rawQuery("select package_name from downloads where (status >= ? and status < ?) or status > ?",
					new String[] {
							"300",
							"700",
							"700"
					});
			return c.getCount();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Gets the number of downloads in progress that were not triggered
	 * silently by the server.
	 * 
	 * @return the number of downloads in progress.
	 */
	public final int countPendingDownloads() {
		Cursor c = null;
		try {
			// Status below 300 and not triggered silently by the server. getPendingDownloads
			// applies the same filter.
			c = db.rawQuery("SELECT package_name FROM downloads WHERE status < ? AND triggered_by <> ?",
					new String[] {
							"300",
							String.valueOf(AppStatus.triggerToCode(Triggers.UpdateTrigger.SERVER_SILENT))
					});
			return c.getCount();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Returns number of downloads with status 700.
	 *
	 * @return the number of such downloads.
	 */
	public final int countCompletedDownloads() {
		Cursor c = null;
		try {
			c = db.rawQuery("select package_name from downloads where status == ?", new String[] { "700" });
			return c.getCount();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Returns number of packages in database.
	 * 
	 * @return number of packages.
	 */
	public final int countApps() {
		Cursor c = null;
		try {
			c = db.rawQuery("select package_name from apps", null);
			return c.getCount();
		} finally {
			closeQuietly(c);
		}
	}
	
	/**
	 * Returns number of packages that belong to supplied category id.
	 * 
	 * @param categoryId
	 * @return number of packages in given category id.
	 */
	public final int countAppsInCategory(int categoryId) {
		Cursor c = null;
		try {
			c = db.rawQuery("select package_name from apps where cat_id = ?", new String[] { String.valueOf(categoryId) });
			return c.getCount();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Returns name saved for category id.
	 * 
	 * @param categoryId
	 * @return name of category.
	 */
	public final String getCategoryName(int categoryId) {
		Cursor c = null;
		try {
			c = db.rawQuery("select name from categories where id = ?", new String[] { String.valueOf(categoryId) });
			if (c.moveToFirst()) {
				return c.getString(0);
			}
			return null;
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Gets download records with status 700, ordered by url.
	 *
	 * @return {@link List} of download records.
	 */
	public final List<DownloadKey> getCompletedDownloadRecords() {
		List<DownloadKey> list = new ArrayList<DownloadKey>();
		Cursor c = null;
		try {
			c = db.rawQuery("select * from downloads where status = ? order by url", new String[] { "700" });
			c.moveToFirst();
			while (!c.isAfterLast()) {
				DownloadKey record = new DownloadKey(c.getString(c.getColumnIndex("package_name")));
				record.title = c.getString(c.getColumnIndex("name"));
				record.versionCode = c.getInt(c.getColumnIndex("version_code"));
				record.versionName = c.getString(c.getColumnIndex("version_name"));
				record.channel = c.getString(c.getColumnIndex("icon"));
				record.md5 = c.getString(c.getColumnIndex("md5"));
				record.fileName = c.getString(c.getColumnIndex("url"));
				record.startedAt = c.getLong(c.getColumnIndex("filesize"));
				record.signature = c.getString(c.getColumnIndex("signature"));
				record.price = c.getString(c.getColumnIndex("price"));
				record.status = c.getInt(c.getColumnIndex("offer_type"));
				record.buttonType = AppStatus.triggerFromCode(c.getInt(c.getColumnIndex("triggered_by")));
				record.progress = c.getInt(c.getColumnIndex("status"));
				record.retries = c.getInt(c.getColumnIndex("retries"));
				list.add(record);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return list;
	}
	
	/**
	 * Returns true if there is any download record with status 200.
	 * 
	 * @return whether there is a successful download.
	 */
	public final boolean hasSuccessfulDownload() {
		Cursor c = null;
		try {
			c = db.rawQuery("select 1 from downloads where status = ?", new String[] { "200" });
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Gets the last download record with status 200, ordered by url descending.
	 * 
	 * @return {@link DownloadKey} representing last successful download.
	 */
	public final DownloadKey getLastSuccessfulDownload() {
		DownloadKey r = null;
		Cursor c = null;
		try {
			c = db.rawQuery("select * from downloads where status = ? order by url desc", new String[] { "200" });
			c.moveToFirst();
			// r is replaced on every row, so the result is the last row in url-descending order,
			// which is the row with the lowest url. It is null when no row has status 200.
			while (!c.isAfterLast()) {
				r = new DownloadKey(c.getString(c.getColumnIndex("package_name")));
				r.title = c.getString(c.getColumnIndex("name"));
				r.versionCode = c.getInt(c.getColumnIndex("version_code"));
				r.versionName = c.getString(c.getColumnIndex("version_name"));
				r.channel = c.getString(c.getColumnIndex("icon"));
				r.md5 = c.getString(c.getColumnIndex("md5"));
				r.fileName = c.getString(c.getColumnIndex("url"));
				r.startedAt = c.getLong(c.getColumnIndex("filesize"));
				r.signature = c.getString(c.getColumnIndex("signature"));
				r.price = c.getString(c.getColumnIndex("price"));
				r.status = c.getInt(c.getColumnIndex("offer_type"));
				r.buttonType = AppStatus.triggerFromCode(c.getInt(c.getColumnIndex("triggered_by")));
				r.progress = c.getInt(c.getColumnIndex("status"));
				r.retries = c.getInt(c.getColumnIndex("retries"));
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return r;
	}
	
	/**
	 * Gets download records with status below 202, sorted by status.
	 * 
	 * @return {@link List} of pending download records.
	 */
	public final List<DownloadKey> getPendingDownloadRecords() {
		List<DownloadKey> list = new ArrayList<DownloadKey>();
		Cursor c = null;
		try {
			// Status below 202, so 200 and 201 are included and 202 is not. Lowest status first.
			c = db.rawQuery("select * from downloads where status < ? order by status", new String[] { "202" });
			c.moveToFirst();
			while (!c.isAfterLast()) {
				DownloadKey record = new DownloadKey(c.getString(c.getColumnIndex("package_name")));
				record.title = c.getString(c.getColumnIndex("name"));
				record.versionCode = c.getInt(c.getColumnIndex("version_code"));
				record.versionName = c.getString(c.getColumnIndex("version_name"));
				record.channel = c.getString(c.getColumnIndex("icon"));
				record.md5 = c.getString(c.getColumnIndex("md5"));
				record.fileName = c.getString(c.getColumnIndex("url"));
				record.startedAt = c.getLong(c.getColumnIndex("filesize"));
				record.signature = c.getString(c.getColumnIndex("signature"));
				record.price = c.getString(c.getColumnIndex("price"));
				record.status = c.getInt(c.getColumnIndex("offer_type"));
				record.buttonType = AppStatus.triggerFromCode(c.getInt(c.getColumnIndex("triggered_by")));
				record.progress = c.getInt(c.getColumnIndex("status"));
				record.retries = c.getInt(c.getColumnIndex("retries"));
				list.add(record);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return list;
	}
	
	/**
	 * Returns true if there is at least one download with status 201.
	 * 
	 * @return true if there is a failed download.
	 */
	public final boolean hasFailedDownload() {
		Cursor c = null;
		try {
			c = db.rawQuery("select 1 from downloads where status = ?", new String[] { "201" });
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Gets all downloads with status 201, ordered by url.
	 * 
	 * @return {@link List} of {@link DownloadKey}s.
	 */
	public final List<DownloadKey> getFailedDownloads() {
		List<DownloadKey> list = new ArrayList<DownloadKey>();
		Cursor c = null;
		try {
			c = db.rawQuery("select * from downloads where status = ? order by url", new String[] { "201" });
			c.moveToFirst();
			while (!c.isAfterLast()) {
				DownloadKey record = new DownloadKey(c.getString(c.getColumnIndex("package_name")));
				record.title = c.getString(c.getColumnIndex("name"));
				record.versionCode = c.getInt(c.getColumnIndex("version_code"));
				record.versionName = c.getString(c.getColumnIndex("version_name"));
				record.channel = c.getString(c.getColumnIndex("icon"));
				record.md5 = c.getString(c.getColumnIndex("md5"));
				record.fileName = c.getString(c.getColumnIndex("url"));
				record.startedAt = c.getLong(c.getColumnIndex("filesize"));
				record.signature = c.getString(c.getColumnIndex("signature"));
				record.price = c.getString(c.getColumnIndex("price"));
				record.status = c.getInt(c.getColumnIndex("offer_type"));
				record.buttonType = AppStatus.triggerFromCode(c.getInt(c.getColumnIndex("triggered_by")));
				record.progress = c.getInt(c.getColumnIndex("status"));
				record.retries = c.getInt(c.getColumnIndex("retries"));
				list.add(record);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return list;
	}

	/**
	 * Gets a random ad for the given location.
	 *
	 * @param location
	 * 		Banner location.
	 * @return {@link ListItemBase} holding the ad, or null if there is none.
	 */
	public final ListItemBase getRandomAd(UpdateSections.Section location) {
		Cursor c = null;
		AdItem ad = null;
		try {
			// RANDOM() with LIMIT 1 picks one ad per call, so repeated calls for a location can
			// return different ads. The result is null when none is stored for that location.
			c = db.rawQuery("select name, loc, banner, url, html, external from ads WHERE loc = ? ORDER BY RANDOM() LIMIT 1", new String[]{
				location.code
			});
			if (!c.moveToFirst()) {
				return null;
			}
			final boolean isHtml = c.getInt(c.getColumnIndex("html")) == 1;
			// html 1 yields an AppDetailsLegacy. Any other value yields an AppDetailsCompact.
			if (isHtml) {
				ad = new AppDetailsLegacy();
			} else {
				ad = new AppDetailsCompact();
			}
			ad.name = c.getString(c.getColumnIndex("name"));
			try {
				ad.location = UpdateSections.Section.valueOf(c.getString(c.getColumnIndex("loc")));
			} catch (IllegalArgumentException e) {
				ad.location = UpdateSections.Section.AFTER_TOP;
			}
			ad.banner = c.getString(c.getColumnIndex("banner"));
			ad.url = c.getString(c.getColumnIndex("url"));
			ad.external = c.getInt(c.getColumnIndex("external")) == 1;
		} finally {
			closeQuietly(c);
		}
		return ad;
	}
	
	/**
	 * Gets list of {@link InstallRecord} app records. 
	 * 
	 * @return {@link List} of {@link InstallRecord}.
	 */
	public final List<InstallRecord> getAllAppRecords() {
		List<InstallRecord> appRecords = new ArrayList<InstallRecord>();
		Cursor c = null;
		try {
			c = db.rawQuery("select package_name, version_code, cat_id, rating_count, stars, download_count from apps", null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				final int versionCode = c.getInt(c.getColumnIndex("version_code"));
				// A version_code of 0 or more marks the app as installed, the same test the item
				// queries use.
				final boolean isInstalled = versionCode >= 0;
				final InstallRecord r = new InstallRecord(c.getString(c.getColumnIndex("package_name")), isInstalled);
				r.categoryId = c.getInt(c.getColumnIndex("cat_id"));
				r.ratingCount = c.getInt(c.getColumnIndex("rating_count"));
				r.stars = c.getFloat(c.getColumnIndex("stars"));
				r.downloadCount = c.getLong(c.getColumnIndex("download_count"));
				r.versionCode = versionCode;
				appRecords.add(r);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return appRecords;
	}
	
	/**
	 * Gets the download record for a given package name.
	 *
	 * @param packageName
	 * 		Application package name.
	 * @return {@link DownloadKey} representing a download, or null.
	 */
	public final DownloadKey getDownloadRecord(String packageName) {
		DownloadKey record = null;
		Cursor c = null;
		try {
			c = db.rawQuery("select * from downloads where package_name = ?", new String[] { packageName });
			if (c.moveToFirst()) {
				record = new DownloadKey(c.getString(c.getColumnIndex("package_name")));
				record.title = c.getString(c.getColumnIndex("name"));
				record.versionCode = c.getInt(c.getColumnIndex("version_code"));
				record.versionName = c.getString(c.getColumnIndex("version_name"));
				record.channel = c.getString(c.getColumnIndex("icon"));
				record.signature = c.getString(c.getColumnIndex("signature"));
				record.md5 = c.getString(c.getColumnIndex("md5"));
				record.fileName = c.getString(c.getColumnIndex("url"));
				record.startedAt = c.getLong(c.getColumnIndex("filesize"));
				record.price = c.getString(c.getColumnIndex("price"));
				record.status = c.getInt(c.getColumnIndex("offer_type"));
				record.buttonType = AppStatus.triggerFromCode(c.getInt(c.getColumnIndex("triggered_by")));
				record.progress = c.getInt(c.getColumnIndex("status"));
				record.retries = c.getInt(c.getColumnIndex("retries"));
			}
		} finally {
			closeQuietly(c);
		}
		return record;
	}

	/**
	 * Gets package name, version and status of all downloads, ordered by
	 * status and timestamp.
	 *
	 * @return {@link List} of download records.
	 */
	public final List<DownloadKey> getDownloadStates() {
		final List<DownloadKey> list = new ArrayList<DownloadKey>();
		Cursor c = null;
		try {
			c = db.rawQuery("select package_name, version_code, status from downloads order by status asc, timestamp asc", null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				DownloadKey download = new DownloadKey(c.getString(c.getColumnIndex("package_name")));
				download.versionCode = c.getInt(c.getColumnIndex("version_code"));
				download.progress = c.getInt(c.getColumnIndex("status"));
				list.add(download);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return list;
	}
	
	/**
	 * Gets list of download summary records.
	 * 
	 * @return {@link List} of download summaries.
	 */
	public final List<DownloadKey> getDownloadSummaries() {
		final List<DownloadKey> list = new ArrayList<DownloadKey>();
		Cursor c = null;
		try {
			c = db.rawQuery("select package_name, version_code, filesize, status from downloads", null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Columns are read by position, so the select list must stay package_name,
				// version_code, filesize, status.
				DownloadKey download = new DownloadKey(c.getString(0));
				download.versionCode = c.getInt(1);
				download.startedAt = c.getLong(2);
				download.progress = c.getInt(3);
				list.add(download);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return list;
	}

	/**
	 * Gets a {@link List} of installed records from the database.
	 * 
	 * @return {@link List} of {@link UpdateKey}s.
	 */
	public final List<UpdateKey> getInstalledRecords() {
		List<UpdateKey> list = new ArrayList<UpdateKey>();
		Cursor c = null;
		try {
			c = db.rawQuery("select package_name, version_code, enabled from installed", null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Read by position. Any enabled value above 0 reads as true.
				UpdateKey installedRecord = new UpdateKey(c.getString(0));
				installedRecord.versionCode = c.getInt(1);
				installedRecord.dismissed = c.getInt(2) > 0;
				list.add(installedRecord);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return list;
	}

	/**
	 * Returns version information of installed applications by package name.
	 *
	 * @return {@link Map} of package names and {@link UpdateKey}s.
	 */
	public final Map<String, UpdateKey> getInstalledVersions() {
		Map<String, UpdateKey> returnData = new HashMap<String, UpdateKey>();
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT package_name, version_code, version_name FROM installed", null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Read by position, in the order of the select list.
				String packageName = c.getString(0);
				UpdateKey installedRecord = new UpdateKey(packageName);
				installedRecord.versionCode = c.getInt(1);
				installedRecord.versionName = c.getString(2);
				returnData.put(packageName, installedRecord);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return returnData;
	}

	/**
	 * Returns enabled installed applications with a launch intent, except
	 * the store itself, newest first.
	 *
	 * @return {@link List} of {@link ListItemBase}s.
	 */
	public final List<ListItemBase> getInstalledAppsForView() {
		List<ListItemBase> items = new ArrayList<ListItemBase>();
		Cursor c = null;
		try {
			// Leaves out the store's own package and any disabled or non-launchable app. Newest
			// timestamp first.
			c = db.rawQuery("SELECT * FROM installed WHERE package_name != ? AND enabled != 0 AND has_launch_intent != 0 ORDER BY timestamp DESC",
					new String[] { "com.callelio.nativstore" });
			c.moveToFirst();
			while (!c.isAfterLast()) {
				AppItem item = new AppItem();
				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				item.category = c.getString(c.getColumnIndex("version_name"));
				// The icon is used as stored, without the base URL formatting applied to apps
				// rows.
				item.iconUrl = c.getString(c.getColumnIndex("icon"));
				Log.d(logTag, "getInstalledAppsForView/" + item.iconUrl);
				item.sponsored = true;
				// installState 1 is the enabled value of the installed CASE, which the WHERE
				// clause guarantees here.
				item.position = 1;
				items.add(item);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return items;
	}

	/**
	 * Returns a map of update package names, each with the value -1.
	 *
	 * @return {@link HashMap} of {@link StatusKey}s.
	 */
	public final HashMap<StatusKey, Integer> getUpdateStatusMap() {
		final HashMap<StatusKey, Integer> returnData = new HashMap<StatusKey, Integer>();
		Cursor c = null;
		try {
			c = db.rawQuery("" +
				"SELECT updates.package_name, updates.update_version_code, updates.update_version_name, " +
				" (CASE WHEN downloads.package_name IS NULL THEN -1 ELSE downloads.status END) AS status FROM updates " +
					"LEFT JOIN downloads USING (package_name)", null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String packageName = c.getString(c.getColumnIndex("package_name"));
				StatusKey update = new StatusKey(packageName);
				update.versionCode = c.getInt(c.getColumnIndex("update_version_code"));
				update.versionName = c.getString(c.getColumnIndex("update_version_name"));
				int status = -1;
				returnData.put(update, status);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return returnData;
	}
	
	/**
	 * Returns version code and status of downloads with status 700. 
	 * 
	 * @return {@link Map} of package names and {version code, status}.
	 */
	public final Map<String, int[]> getDownloadVersions() {
		final Map<String, int[]> returnData = new HashMap<String, int[]>();
		Cursor c = null;
		try {
			c = db.rawQuery("SELECT package_name, version_code, status FROM downloads WHERE status == ?", new String[] { "700" });
			c.moveToFirst();
			while (!c.isAfterLast()) {
				// Each value is {version_code, status}, and status is always 700 here.
				returnData.put(c.getString(0), new int[] { c.getInt(1), c.getInt(2) });
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return returnData;
	}
	
	/**
	 * Returns version code and status of downloads with a status in range
	 * 300..700 or above 700.
	 * 
	 * @return {@link Map} of package names and {version code, status}.
	 */
	public final Map<String, int[]> getDownloadsByRangeVersions() {
		final Map<String, int[]> returnData = new HashMap<String, int[]>();
		Cursor c = null;
		try {
			// Same range as countActiveDownloads. Each value is {version_code, status}.
			c = db.rawQuery("SELECT package_name, version_code, status FROM downloads WHERE (status >= ? AND status < ?) OR status > ?", new String[] { "300", "700", "700" });
			c.moveToFirst();
			while (!c.isAfterLast()) {
				returnData.put(c.getString(0), new int[] { c.getInt(1), c.getInt(2) });
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return returnData;
	}

	/**
	 * Fetches top rated apps to be rendered in Home Screen.
	 * 
	 * @param rootLogoUrl
	 * 		Server icon base URL.
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return list of top rated apps.
	 */
	public final List<ListItemBase> getTopRatedApps(final String rootLogoUrl, final AppSummary appStatusIntent) {
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		List<ListItemBase> popularApps = new ArrayList<ListItemBase>();
		Cursor c = null;
		try {
			final String sql = "" +
				"SELECT " +
					"apps.package_name, " +
					"apps.name, " +
					"apps.rating_count, " +
					"apps.stars, " +
					"apps.download_count, " +
					"apps.icon, " +
					"apps.version_code, " +
					"(CASE WHEN installed.enabled IS NOT NULL " +
						"THEN (CASE WHEN installed.enabled == 0 " +
							"THEN 2 " +
							"ELSE 1 " +
					"END) " +
					"ELSE 0 " +
					"END) AS installed, " +
					"installed.has_launch_intent AS hli, " +
					"(CASE WHEN updates.package_name IS NOT NULL " +
						"THEN 1 " +
						"ELSE 0 " +
					"END) AS hu, " +
					"(CASE WHEN downloads.status IS NULL " +
						"THEN -1 " +
						"ELSE downloads.status " +
					"END) AS status, " +
					"(" +
						"CASE WHEN " +
							"appInfo.status IS NULL OR " +
							"((appInfo.status <> ? AND appInfo.status <> ?) OR apps.version_code > 0) " +
							"THEN 1 " +
							"ELSE 0 " +
						"END" +
					") AS da " +
				"FROM apps " +
					"LEFT JOIN installed USING (package_name) " +
					"LEFT JOIN updates USING (package_name) " +
					"LEFT JOIN downloads USING (package_name) " +
					"LEFT JOIN appInfo USING (package_name) " +
				"WHERE " +
					"apps.rating_count > 0 AND (appInfo.status IS NULL " +
					"OR ((appInfo.status <> ? AND appInfo.status <> ?) OR apps.version_code > 0)) " +
				"ORDER BY apps.rating_count DESC, apps.stars DESC, apps.download_count DESC " +
				"LIMIT ? OFFSET ?";

			// Bound in order: da's two statuses, the WHERE clause's two statuses, then LIMIT 8
			// OFFSET 0, so at most eight apps come back.
			c = db.rawQuery(sql, new String[] {
					"2",
					"3",
					"2",
					"3",
					"8",
					"0"
			});
			c.moveToFirst();
			while (!c.isAfterLast()) {
				AppItem item = new AppItem();

				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				final boolean isInstalled = c.getInt(c.getColumnIndex("version_code")) >= 0;
				item.installed = isInstalled;
				item.updatable = isInstalled || (!isDisabledVisible && c.getInt(c.getColumnIndex("da")) == 1);
				item.rating = c.getFloat(c.getColumnIndex("stars"));
				item.downloads = c.getLong(c.getColumnIndex("download_count"));
				String icon = c.getString(c.getColumnIndex("icon"));
				item.iconUrl = String.format(rootLogoUrl, item.packageName) + icon;
				item.position = c.getInt(c.getColumnIndex("installed"));
				item.sponsored = c.getInt(c.getColumnIndex("hli")) == 1;
				item.featured = c.getInt(c.getColumnIndex("hu")) == 1;
				item.installedVersion = c.getInt(c.getColumnIndex("status"));
				popularApps.add(item);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}

		return popularApps;
	}

	/**
	 * Returns a {@link LinkedHashMap} of downloads with status below 300
	 * that were not triggered silently by the server.
	 *
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return a {@link LinkedHashMap} with pending downloads.
	 */
	public final LinkedHashMap<String, ListItemBase> getPendingDownloads(final AppSummary appStatusIntent) {
		LinkedHashMap<String, ListItemBase> pendingDownloads = new LinkedHashMap<String, ListItemBase>();
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		Cursor c = null;
		try {
			final String sql = "" +
				"SELECT " +
					"downloads.package_name, " +
					"downloads.name, " +
					"downloads.version_code, " +
					"downloads.version_name, " +
					"downloads.icon, " +
					"downloads.url, " +
					"downloads.status, " +
					"(CASE WHEN installed.enabled IS NOT NULL " +
						"THEN (CASE WHEN installed.enabled == 0 " +
							"THEN 2 " +
							"ELSE 1 " +
						"END) " +
					"ELSE 0 " +
					"END) AS installed, " +
					"installed.has_launch_intent AS hli, " +
					"(CASE WHEN updates.package_name IS NOT NULL " +
						"THEN 1 " +
						"ELSE 0 " +
					"END) AS hu " +
				"FROM downloads " +
					"LEFT JOIN installed USING (package_name) " +
					"LEFT JOIN updates USING (package_name) " +
				"WHERE status < ? AND triggered_by <> ? " +
				"ORDER BY status ASC " +
				"LIMIT ? OFFSET ?";

			// In SQLite a negative LIMIT means no limit, so every download below status 300 that
			// was not triggered silently is returned, lowest status first.
			c = db.rawQuery(sql, new String[] {
				"300",
				String.valueOf(AppStatus.triggerToCode(Triggers.UpdateTrigger.SERVER_SILENT)),
				"-1",
				"0"
			});
			c.moveToFirst();
			while (!c.isAfterLast()) {
				FeaturedAppItem item = new FeaturedAppItem();
				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				// A download with a url counts as isNativ and is always enabled. When installs is
				// 2, downloads without a url are enabled too.
				final boolean isNativ = c.getString(c.getColumnIndex("url")) != null;
				item.installed = isNativ;
				item.updatable = isNativ || !isDisabledVisible;
				item.iconUrl = c.getString(c.getColumnIndex("icon"));
				item.position = c.getInt(c.getColumnIndex("installed"));
				item.sponsored = c.getInt(c.getColumnIndex("hli")) == 1;
				item.featured = c.getInt(c.getColumnIndex("hu")) == 1;
				item.installedVersion = c.getInt(c.getColumnIndex("status"));
				// Keyed by package name in status order. A second row for the same package would
				// replace the value but keep the first position.
				pendingDownloads.put(item.packageName, item);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}

		return pendingDownloads;
	}

	/**
	 * Returns a {@link LinkedHashMap} of downloads with status 700,
	 * preserving the order of download items.
	 * 
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return a {@link LinkedHashMap} with completed downloads.
	 */
	public final LinkedHashMap<String, ListItemBase> getCompletedDownloads(final AppSummary appStatusIntent) {
		LinkedHashMap<String, ListItemBase> completedDownloads = new LinkedHashMap<String, ListItemBase>();
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		Cursor c = null;
		try {
			final String sql = "" +
				"SELECT " +
					"downloads.package_name, " +
					"downloads.name, " +
					"downloads.version_code, " +
					"downloads.version_name, " +
					"downloads.icon, " +
					"downloads.url, " +
					"downloads.status, " +
					"(CASE WHEN installed.enabled IS NOT NULL " +
						"THEN (CASE WHEN installed.enabled == 0 " +
							"THEN 2 " +
							"ELSE 1 " +
						"END) " +
					"ELSE 0 " +
					"END) AS installed, " +
					"installed.has_launch_intent AS hli, " +
					"(CASE WHEN updates.package_name IS NOT NULL " +
						"THEN 1 " +
						"ELSE 0 " +
					"END) AS hu " +
				"FROM downloads " +
					"LEFT JOIN installed USING (package_name) " +
					"LEFT JOIN updates USING (package_name) " +
				"WHERE status == ? " +
				"ORDER BY downloads.timestamp ASC " +
				"LIMIT ? OFFSET ?";

			// Status 700 only, oldest timestamp first. LIMIT -1 returns every match.
			c = db.rawQuery(sql, new String[] {
				"700",
				"-1",
				"0"
			});
			c.moveToFirst();
			while (!c.isAfterLast()) {
				ListAppItem item = new ListAppItem();
				item.spanIndex = 1;

				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				final boolean isNativ = c.getString(c.getColumnIndex("url")) != null;
				item.installed = isNativ;
				item.updatable = isNativ || !isDisabledVisible;
				item.iconUrl = c.getString(c.getColumnIndex("icon"));
				item.position = c.getInt(c.getColumnIndex("installed"));
				item.sponsored = c.getInt(c.getColumnIndex("hli")) == 1;
				item.featured = c.getInt(c.getColumnIndex("hu")) == 1;
				item.installedVersion = c.getInt(c.getColumnIndex("status"));
				completedDownloads.put(item.packageName, item);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}

		return completedDownloads;
	}

	/**
	 * Fetches apps with the best ratings for the home screen.
	 * 
	 * @param rootLogoUrl
	 * 		Server icon base URL.
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return list of apps sorted by stars.
	 */
	public final List<ListItemBase> getPopularApps(final String rootLogoUrl, final AppSummary appStatusIntent) {
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		List<ListItemBase> popularApps = new ArrayList<ListItemBase>();
		Cursor c = null;
		try {
			final String sql = "" +
				"SELECT " +
					"apps.package_name, " +
					"apps.name, " +
					"apps.rating_count, " +
					"apps.stars, " +
					"apps.download_count, " +
					"apps.icon, " +
					"apps.version_code, " +
					"(" +
						"CASE WHEN installed.enabled IS NOT NULL " +
							"THEN (" +
								"CASE WHEN installed.enabled == 0 " +
									"THEN 2 " +
									"ELSE 1 " +
								"END) " +
							"ELSE 0 " +
						"END" +
					") AS installed, " +
					"installed.has_launch_intent AS hli, " +
					"(" +
						"CASE WHEN updates.package_name IS NOT NULL " +
							"THEN 1 " +
							"ELSE 0 " +
						"END" +
					") AS hu, " +
					"(" +
						"CASE WHEN downloads.status IS NULL " +
							"THEN -1 " +
							"ELSE downloads.status " +
						"END" +
					") AS status, " +
					"(" +
						"CASE WHEN appInfo.status IS NULL OR " +
							"((appInfo.status <> ? AND appInfo.status <> ?) OR apps.version_code > 0) " +
						"THEN 1 " +
						"ELSE 0 " +
					"END" +
					") AS da " +
				"FROM apps " +
					"LEFT JOIN installed USING (package_name) " +
					"LEFT JOIN updates USING (package_name) " +
					"LEFT JOIN downloads USING (package_name) " +
					"LEFT JOIN appInfo USING (package_name) " +
				"WHERE apps.stars > 0 AND (appInfo.status IS NULL " +
					"OR ((appInfo.status <> ? AND appInfo.status <> ?) " +
					"OR apps.version_code > 0)) " +
				"ORDER BY stars DESC, rating_count DESC, download_count DESC " +
					"LIMIT ? OFFSET ?";

			// Same binding as getTopRatedApps: four statuses and at most eight apps from the first
			// row.
			c = db.rawQuery(sql, new String[] {
					"2",
					"3",
					"2",
					"3",
					"8",
					"0"
			});
			c.moveToFirst();
			while (!c.isAfterLast()) {
				AppItem item = new AppItem();

				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				final boolean isInstalled = c.getInt(c.getColumnIndex("version_code")) >= 0;
				item.installed = isInstalled;
				item.updatable = isInstalled || (!isDisabledVisible && c.getInt(c.getColumnIndex("da")) == 1);
				item.rating = c.getFloat(c.getColumnIndex("stars"));
				item.downloads = c.getLong(c.getColumnIndex("download_count"));
				String icon = c.getString(c.getColumnIndex("icon"));
				item.iconUrl = String.format(rootLogoUrl, item.packageName) + icon;
				item.sponsored = c.getInt(c.getColumnIndex("hli")) == 1;
				item.featured = c.getInt(c.getColumnIndex("hu")) == 1;
				item.installedVersion = c.getInt(c.getColumnIndex("status"));
				item.position = c.getInt(c.getColumnIndex("installed"));
				popularApps.add(item);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return popularApps;
	}

	/**
	 * Fetches the most downloaded apps for the home screen.
	 *
	 * @param rootLogoUrl
	 * 		Server icon base URL.
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return list of apps sorted by download count.
	 */
	public final List<ListItemBase> getMostDownloadedApps(final String rootLogoUrl, final AppSummary appStatusIntent) {
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		List<ListItemBase> downloadedApps = new ArrayList<ListItemBase>();
		Cursor c = null;
		try {
			final String sql = "" +
				"SELECT " +
					"apps.package_name, " +
					"apps.name, " +
					"apps.rating_count, " +
					"apps.stars, " +
					"apps.download_count, " +
					"apps.icon, " +
					"apps.version_code, " +
					"(" +
						"CASE WHEN installed.enabled IS NOT NULL " +
							"THEN (" +
								"CASE WHEN installed.enabled == 0 " +
									"THEN 2 " +
									"ELSE 1 " +
								"END) " +
							"ELSE 0 " +
						"END" +
					") AS installed, " +
					"installed.has_launch_intent AS hli, " +
					"(" +
						"CASE WHEN updates.package_name IS NOT NULL " +
							"THEN 1 " +
							"ELSE 0 " +
						"END" +
					") AS hu, " +
					"(" +
						"CASE WHEN downloads.status IS NULL " +
							"THEN -1 " +
							"ELSE downloads.status " +
						"END" +
					") AS status, " +
					"(" +
						"CASE WHEN appInfo.status IS NULL OR " +
							"((appInfo.status <> ? AND appInfo.status <> ?) OR apps.version_code > 0) " +
						"THEN 1 " +
						"ELSE 0 " +
					"END" +
					") AS da " +
				"FROM apps " +
					"LEFT JOIN installed USING (package_name) " +
					"LEFT JOIN updates USING (package_name) " +
					"LEFT JOIN downloads USING (package_name) " +
					"LEFT JOIN appInfo USING (package_name) " +
				"WHERE apps.download_count > 0 AND (appInfo.status IS NULL " +
					"OR ((appInfo.status <> ? AND appInfo.status <> ?) " +
					"OR apps.version_code > 0)) " +
				"ORDER BY download_count DESC, stars DESC, rating_count DESC " +
					"LIMIT ? OFFSET ?";

			// Same binding as getTopRatedApps, with at most eight apps ordered by download count.
			c = db.rawQuery(sql, new String[] {
					"2",
					"3",
					"2",
					"3",
					"8",
					"0"
			});
			c.moveToFirst();
			while (!c.isAfterLast()) {
				AppItem item = new AppItem();

				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				final boolean isInstalled = c.getInt(c.getColumnIndex("version_code")) >= 0;
				item.installed = isInstalled;
				item.updatable = isInstalled || (!isDisabledVisible && c.getInt(c.getColumnIndex("da")) == 1);
				item.rating = c.getFloat(c.getColumnIndex("stars"));
				item.downloads = c.getLong(c.getColumnIndex("download_count"));
				item.iconUrl = String.format(rootLogoUrl, item.packageName) + c.getString(c.getColumnIndex("icon"));
				item.position = c.getInt(c.getColumnIndex("installed"));
				item.sponsored = c.getInt(c.getColumnIndex("hli")) == 1;
				item.featured = c.getInt(c.getColumnIndex("hu")) == 1;
				item.installedVersion = c.getInt(c.getColumnIndex("status"));
				downloadedApps.add(item);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return downloadedApps;
	}

	/**
	 * Returns packages with app info status 4 by the same creator, in random
	 * order, excluding the given package.
	 *
	 * @param packageName
	 * 		Application package name.
	 * @param creator
	 * 		Creator whose packages are fetched.
	 * @return {@link List} of package names.
	 */
	public final List<String> getRandomPackagesByCreator(final String packageName, final String creator) {
		List<String> packages = new ArrayList<String>();
		Cursor c = null;
		try {
			final String sql = "" +
				"SELECT " +
					"apps.package_name, " +
					"(CASE WHEN installed.enabled IS NOT NULL " +
						"THEN (CASE WHEN installed.enabled == 0 " +
							"THEN 2 " +
							"ELSE 1 " +
						"END) " +
					"ELSE 0 " +
					"END) AS installed, " +
					"installed.has_launch_intent AS hli, " +
					"(CASE WHEN updates.package_name IS NOT NULL " +
						"THEN 1 " +
						"ELSE 0 " +
					"END) AS hu, " +
					"(CASE WHEN downloads.status IS NULL " +
						"THEN -1 " +
						"ELSE downloads.status " +
					"END) AS status " +
				"FROM apps " +
					"LEFT JOIN installed USING (package_name) " +
					"LEFT JOIN updates USING (package_name) " +
					"LEFT JOIN downloads USING (package_name) " +
					"LEFT JOIN appInfo USING (package_name) " +
				"WHERE apps.package_name != ? " +
					"AND appInfo.status == ? " +
					"AND appInfo.creator == ? " +
				"ORDER BY RANDOM()" +
				"LIMIT ? OFFSET ?";

			// Only packages whose app info status is 4 and whose creator matches, never the given
			// package. LIMIT -1 returns all matches in random order.
			c = db.rawQuery(sql, new String[] {
				packageName,
				"4",
				creator,
				"-1",
				"0"
			});
			c.moveToFirst();
			while (!c.isAfterLast()) {
				packages.add(c.getString(c.getColumnIndex("package_name")));
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return packages;
	}

	/**
	 * Returns a map of packages whose names match the supplied list of
	 * package names.
	 *
	 * @param packageNames
	 * 		List of package names to be fetched for.
	 * @param rootLogoUrl
	 * 		Application icon root URL.
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return an {@link Map} of {@link ListItemBase}s keyed by package name.
	 */
	public final Map<String, ListItemBase> getAppsByPackageNames(final List<String> packageNames, final String rootLogoUrl, final AppSummary appStatusIntent) {
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		// One placeholder per name. An empty list gives "IN ()" and an empty map.
		final String sql = "" +
			"SELECT " +
				"apps.package_name, " +
				"apps.name, " +
				"apps.rating_count, " +
				"apps.stars, " +
				"apps.download_count, " +
				"apps.icon, " +
				"apps.version_code, " +
				"(" +
					"CASE WHEN installed.enabled IS NOT NULL " +
						"THEN (CASE WHEN installed.enabled == 0 " +
							"THEN 2 " +
							"ELSE 1 " +
						"END) " +
						"ELSE 0 " +
					"END" +
				") AS installed, " +
				"installed.has_launch_intent AS hli, " +
				"(" +
					"CASE WHEN updates.package_name IS NOT NULL " +
						"THEN 1 " +
						"ELSE 0 " +
					"END" +
				") AS hu, " +
				"(" +
					"CASE WHEN downloads.status IS NULL " +
						"THEN -1 " +
						"ELSE downloads.status " +
					"END" +
				") AS status, " +
				"(" +
					"CASE WHEN appInfo.status IS NULL OR " +
						"((appInfo.status <> ? AND appInfo.status <> ?) OR apps.version_code > 0) " +
					"THEN 1 " +
					"ELSE 0 " +
				"END" +
				") AS da " +
			"FROM apps " +
				"LEFT JOIN installed USING (package_name) " +
				"LEFT JOIN updates USING (package_name) " +
				"LEFT JOIN downloads USING (package_name) " +
				"LEFT JOIN appInfo USING (package_name) " +
			"WHERE package_name in (" + inPlaceholders(packageNames.size()) + ")";

		final Map<String, ListItemBase> items = new HashMap<String, ListItemBase>();
		Cursor c = null;
		try {
			final List<String> args = new ArrayList<String>();
			args.add("2");
			args.add("3");
			// The names follow da's two statuses, matching the placeholder order.
			args.addAll(packageNames);
			c = db.rawQuery(sql, args.toArray(new String[0]));
			c.moveToFirst();
			while (!c.isAfterLast()) {
				AppItem item = new AppItem();
				item.spanIndex = 1;

				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				final boolean isInstalled = c.getInt(c.getColumnIndex("version_code")) >= 0;
				item.installed = isInstalled;
				item.updatable = isInstalled || (!isDisabledVisible && c.getInt(c.getColumnIndex("da")) == 1);
				item.rating = c.getFloat(c.getColumnIndex("stars"));
				item.downloads = c.getLong(c.getColumnIndex("download_count"));
				item.iconUrl = String.format(rootLogoUrl, item.packageName) + c.getString(c.getColumnIndex("icon"));
				item.position = c.getInt(c.getColumnIndex("installed"));
				item.sponsored = c.getInt(c.getColumnIndex("hli")) == 1;
				item.featured = c.getInt(c.getColumnIndex("hu")) == 1;
				item.installedVersion = c.getInt(c.getColumnIndex("status"));
				// The result is a HashMap keyed by package name, so it keeps neither the input
				// order nor the query order.
				items.put(item.packageName, item);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}

		return items;
	}

	/**
	 * Returns apps whose store version code is newer than the installed one,
	 * that have no download record and are not excluded.
	 *
	 * @param rootLogoUrl
	 * 		The url to download application logo from.
	 * @return the {@link Map} of updatable apps keyed by package name.
	 */
	public final Map<String, StatusKey> getUpdatableApps(final String rootLogoUrl) {
		Map<String,  StatusKey> returnData = new HashMap<String, StatusKey>();
		Cursor c = null;
		try {
			// installed is a LEFT JOIN, but the comparison with installed.version_code is never
			// true when that value is NULL. So only packages with an installed row appear.
			// Packages with a download row or listed in excluded are also skipped, as are store
			// versions of 0 or less.
			final String sql = "" +
				"SELECT apps.package_name, apps.version_code, apps.name, apps.icon, " +
					"installed.version_code as ivc, " +
					"installed.version_name as ivn, " +
					"(CASE WHEN installed.enabled IS NULL OR installed.enabled == 0 THEN 0 ELSE 1 END) AS isInstalled " +
				"FROM apps " +
					"LEFT JOIN installed USING (package_name) " +
					"LEFT JOIN downloads USING (package_name) " +
				"WHERE apps.version_code > 0 " +
					"AND apps.version_code > installed.version_code " +
					"AND downloads.package_name IS NULL " +
					"AND apps.package_name NOT IN " +
						"(SELECT package_name FROM excluded)";
			c = db.rawQuery(sql, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String packageName = c.getString(c.getColumnIndex("package_name"));
				final StatusKey us = new StatusKey(packageName);
				us.message = c.getString(c.getColumnIndex("name"));
				String icon = c.getString(c.getColumnIndex("icon"));
				us.channel = String.format(rootLogoUrl, packageName) + icon;
				// versionCode and versionName carry the installed version from ivc and ivn, not
				// the store's newer version code.
				us.versionCode = c.getInt(c.getColumnIndex("ivc"));
				us.versionName = c.getString(c.getColumnIndex("ivn"));
				returnData.put(packageName, us);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return returnData;
	}

	/**
	 * Returns a list of pending updates that are not excluded and not
	 * downloading, newest first.
	 *
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return {@link List} of {@link StatusKey}s.
	 */
	public final List<StatusKey> getUpdates(final AppSummary appStatusIntent) {
		
		// When installs is not 2, updates without a url are skipped entirely.
		final boolean isNativOnly = appStatusIntent.installs != 2;
		
		final List<StatusKey> updateRecords = new ArrayList<StatusKey>();
		Cursor c = null;
		try {
			// Excluded and already-downloading packages are skipped. The updated column is read as
			// text, and rows are sorted by it, largest first.
			final String sql = "" +
					"select * from updates where package_name not in (select package_name from excluded)" +
					" and package_name not in (select package_name from downloads) order by updated desc";
			c = db.rawQuery(sql, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				StatusKey updateRecord = new StatusKey(c.getString(c.getColumnIndex("package_name")));
				updateRecord.reason = c.getString(c.getColumnIndex("url"));
				final boolean isNativ = updateRecord.reason != null;
				if (!isNativOnly || isNativ) {
					updateRecord.message = c.getString(c.getColumnIndex("name"));
					updateRecord.versionCode = c.getInt(c.getColumnIndex("version_code"));
					updateRecord.versionName = c.getString(c.getColumnIndex("version_name"));
					updateRecord.code = c.getInt(c.getColumnIndex("update_version_code"));
					updateRecord.updateVersionName = c.getString(c.getColumnIndex("update_version_name"));
					updateRecord.channel = c.getString(c.getColumnIndex("icon"));
					updateRecord.md5 = c.getString(c.getColumnIndex("md5"));
					updateRecord.fileSize = c.getLong(c.getColumnIndex("filesize"));
					updateRecord.lastChecked = c.getLong(c.getColumnIndex("timestamp"));
					updateRecord.signature = c.getString(c.getColumnIndex("signature"));
					updateRecord.price = c.getString(c.getColumnIndex("price"));
					updateRecord.offerType = c.getInt(c.getColumnIndex("offer_type"));
					updateRecord.updated = c.getString(c.getColumnIndex("updated"));
					updateRecords.add(updateRecord);
				}
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return updateRecords;
	}

	/**
	 * Returns the update record of a package.
	 *
	 * @param packageName
	 * 		Application package name.
	 * @return {@link StatusKey} or null if there is no update record.
	 */
	public final StatusKey getUpdateRecord(String packageName) {
		StatusKey record = null;
		Cursor c = null;
		try {
			c = db.rawQuery("select * from updates where package_name = ?", new String[] { packageName });
			if (c.moveToFirst()) {
				record = new StatusKey(c.getString(c.getColumnIndex("package_name")));
				record.message = c.getString(c.getColumnIndex("name"));
				record.versionCode = c.getInt(c.getColumnIndex("version_code"));
				record.versionName = c.getString(c.getColumnIndex("version_name"));
				record.code = c.getInt(c.getColumnIndex("update_version_code"));
				record.updateVersionName = c.getString(c.getColumnIndex("update_version_name"));
				record.channel = c.getString(c.getColumnIndex("icon"));
				record.md5 = c.getString(c.getColumnIndex("md5"));
				record.reason = c.getString(c.getColumnIndex("url"));
				record.signature = c.getString(c.getColumnIndex("signature"));
				record.fileSize = c.getLong(c.getColumnIndex("filesize"));
				record.price = c.getString(c.getColumnIndex("price"));
				record.offerType = c.getInt(c.getColumnIndex("offer_type"));
				record.updated = c.getString(c.getColumnIndex("updated"));
			}
		} finally {
			closeQuietly(c);
		}
		return record;
	}

	/**
	 * Returns a map of updates without any URL data.
	 *
	 * @return {@link Map} of {@link StatusKey}s.
	 */
	public final Map<String, StatusKey> getUpdatesWithoutUrl() {
		Map<String, StatusKey> returnData = new HashMap<String, StatusKey>();
		Cursor c = null;
		try {
			// Unlike getUpdatesWithUrl, excluded packages are included here.
			final String sql = "" +
				"SELECT package_name, version_code, update_version_code, url " +
					"FROM updates " +
					"WHERE url IS NULL " +
					"ORDER BY timestamp ASC";

			c = db.rawQuery(sql, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String packageName = c.getString(0);
				StatusKey us = new StatusKey(packageName);
				us.versionCode = c.getInt(1);
				us.code = c.getInt(2);
				us.reason = c.getString(3);
				// The HashMap drops the timestamp order of the query.
				returnData.put(packageName, us);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return returnData;
	}

	/**
	 * Returns a map of not excluded updates with URL data.
	 *
	 * @return {@link Map} of {@link StatusKey}s.
	 */
	public final Map<String, StatusKey> getUpdatesWithUrl() {
		Map<String, StatusKey> returnData = new HashMap<String, StatusKey>();
		Cursor c = null;
		try {
			final String sql = "" +
				"SELECT package_name, version_code, update_version_code, url " +
					"FROM updates " +
					"WHERE url IS NOT NULL " +
					"AND package_name NOT IN (SELECT package_name FROM excluded) " +
					"ORDER BY timestamp ASC";
			c = db.rawQuery(sql, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String packageName = c.getString(0);
				StatusKey us = new StatusKey(packageName);
				us.versionCode = c.getInt(1);
				us.code = c.getInt(2);
				us.reason = c.getString(3);
				returnData.put(packageName, us);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return returnData;
	}

	/**
	 * Returns a tree of categories that contain apps.
	 *
	 * @return list of top level {@link Section}s, each holding its
	 * 		{@link SubcategoryItem}s.
	 */
	public final List<ListItemBase> getCategoryTree() {
		// LinkedHashMap keeps the sections in the name order the query returned.
		LinkedHashMap<Integer, ListItemBase> sections = new LinkedHashMap<Integer, ListItemBase>();
		Cursor c = null;
		try {
			// Sorting by parent puts top-level categories (parent 0) first, so every section
			// exists before its children are read. A child whose parent is not a returned
			// top-level section is dropped, and so is any deeper level. Categories with count 0
			// are left out.
			c = db.rawQuery("" +
					"SELECT id, name, parent, icon, icon_type " +
					"FROM categories " +
					"WHERE count > 0 " +
					"ORDER BY parent, name ASC", null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				int category = c.getInt(c.getColumnIndex("parent"));
				if (category == 0) {
					Section cat = new Section();
					cat.sectionId = c.getInt(c.getColumnIndex("id"));
					cat.title = c.getString(c.getColumnIndex("name"));
					cat.subtitle = c.getString(c.getColumnIndex("icon"));
					cat.cardStyle = AppInfo.CardStyle.fromValue(c.getInt(c.getColumnIndex("icon_type")));
					sections.put(cat.sectionId, cat);
				} else if (sections.containsKey(category)) {
					SubcategoryItem cat = new SubcategoryItem();
					cat.position = c.getInt(c.getColumnIndex("id"));
					cat.label = c.getString(c.getColumnIndex("name"));
					cat.subtitle = c.getString(c.getColumnIndex("icon"));
					cat.cardStyle = AppInfo.CardStyle.fromValue(c.getInt(c.getColumnIndex("icon_type")));
					((Section) sections.get(category)).items.add(cat);
				}
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return new ArrayList<ListItemBase>(sections.values());
	}

	/**
	 * Returns a {@link List} of apps based on category id.
	 *
	 * @param categoryId
	 * 		Category from which packages are selected.
	 * @param positionStart
	 * 		The offset used for paging.
	 * @param rootLogoUrl
	 * 		Application icon root URL.
	 * @return a {@link List} of {@link ListItemBase} objects.
	 */
	public final List<ListItemBase> getAppsByCategory(int categoryId, int positionStart, String rootLogoUrl) {
		new SettingsManager(this);
		// Returns pages of 30 apps in name order starting at positionStart. The installs flag
		// comes from SettingsManager.getPlayLoginSettings().
		return queryAppsByCategory(categoryId, positionStart, rootLogoUrl, SettingsManager.getPlayLoginSettings());
	}

	/**
	 * Returns a {@link List} of apps sorted by the given item type.
	 *
	 * @param itemType
	 * 		{@link BaseItemAdapter.ItemType}
	 * @param positionStart
	 * 		The offset used for paging.
	 * @param rootLogoUrl
	 * 		Application icon root URL.
	 * @return a {@link List} of {@link ListItemBase} objects.
	 */
	public final List<ListItemBase> getAppsSorted(BaseItemAdapter.ItemType itemType, int positionStart, String rootLogoUrl) {
		new SettingsManager(this);
		// Returns pages of 30 apps starting at positionStart, sorted as chosen by itemType.
		return queryAppsSorted(itemType, positionStart, rootLogoUrl, SettingsManager.getPlayLoginSettings());
	}

	/**
	 * Returns a {@link LinkedHashMap} of downloads with a status in range
	 * 300..700 or above 700.
	 * 
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return {@link LinkedHashMap} of downloads.
	 */
	public final LinkedHashMap<String, ListItemBase> getDownloadsInRange(final AppSummary appStatusIntent) {
		final LinkedHashMap<String, ListItemBase> returnData = new LinkedHashMap<String, ListItemBase>();
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		Cursor c = null;
		try {
			final String sql = "" +
				"SELECT " +
					"downloads.package_name, " +
					"downloads.name, " +
					"downloads.version_code, " +
					"downloads.version_name, " +
					"downloads.icon, " +
					"downloads.url, " +
					"downloads.status, " +
					"(" +
						"CASE WHEN installed.enabled IS NOT NULL " +
							"THEN (" +
								"CASE WHEN installed.enabled == 0 " +
									"THEN 2 " +
									"ELSE 1 " +
								"END) " +
							"ELSE 0 " +
						"END" +
					") AS installed, " +
					"installed.has_launch_intent AS hli, " +
					"(" +
						"CASE WHEN updates.package_name IS NOT NULL " +
							"THEN 1 " +
							"ELSE 0 " +
						"END" +
					") AS hu " +
				"FROM downloads " +
					"LEFT JOIN installed USING (package_name) " +
					"LEFT JOIN updates USING (package_name) " +
				"WHERE (status >= ? AND status < ?) OR status > ? " +
				"ORDER BY status ASC " +
				"LIMIT ? OFFSET ?";

			// Same status range as countActiveDownloads. LIMIT -1 returns every match, lowest
			// status first.
			c = db.rawQuery(sql, new String[] {
				"300",
				"700",
				"700",
				"-1",
				"0"
			});
			c.moveToFirst();
			while (!c.isAfterLast()) {
				GridAppItem item = new GridAppItem();
				item.spanIndex = 1;

				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				final boolean isNativ = c.getString(c.getColumnIndex("url")) != null;
				item.installed = isNativ;
				item.updatable = isNativ || !isDisabledVisible;
				item.iconUrl = c.getString(c.getColumnIndex("icon"));
				item.position = c.getInt(c.getColumnIndex("installed"));
				item.sponsored = c.getInt(c.getColumnIndex("hli")) == 1;
				item.featured = c.getInt(c.getColumnIndex("hu")) == 1;
				item.installedVersion = c.getInt(c.getColumnIndex("status"));
				returnData.put(item.packageName, item);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return returnData;
	}

	/**
	 * Gets installed application record for a supplied package.
	 * 
	 * @param packageName
	 * 		Package name of application.
	 * @return {@link UpdateKey} representing an installed app record. 
	 */
	public final UpdateKey getInstalledRecord(String packageName) {
		UpdateKey installedRecord = null;
		Cursor c = null;
		try {
			c = db.rawQuery("select * from installed where package_name = ?", new String[] { packageName });
			if (c.moveToFirst()) {
				installedRecord = new UpdateKey(c.getString(c.getColumnIndex("package_name")));
				installedRecord.availableAt = c.getLong(c.getColumnIndex("timestamp"));
				installedRecord.label = c.getString(c.getColumnIndex("name"));
				installedRecord.versionCode = c.getInt(c.getColumnIndex("version_code"));
				installedRecord.versionName = c.getString(c.getColumnIndex("version_name"));
				installedRecord.iconUri = c.getString(c.getColumnIndex("icon"));
				installedRecord.signature = c.getString(c.getColumnIndex("signature"));
				installedRecord.changelogUrl = c.getString(c.getColumnIndex("source_dir"));
				installedRecord.newVersionCode = c.getInt(c.getColumnIndex("flags"));
				// Any value above 0 reads as true.
				installedRecord.mandatory = c.getInt(c.getColumnIndex("has_launch_intent")) > 0;
				installedRecord.dismissed = c.getInt(c.getColumnIndex("enabled")) > 0;
			}
		} finally {
			closeQuietly(c);
		}
		return installedRecord;
	}

	/**
	 * Gets a single free update item that is not downloading.
	 * 
	 * @param packageName
	 * 		Package name for a pending application. 
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return {@link ListItemBase} representing a pending update.
	 */
	public final ListItemBase getUpdateItem(final String packageName, final AppSummary appStatusIntent) {
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		AppItem item = null;
		Cursor c = null;
		try {
			// SQLite lets WHERE refer to the inDownloads alias. With the LEFT JOIN it is 0 exactly
			// when the package has no download row. Updates with is_free 0 are skipped.
			final String sql = "" +
				"SELECT " +
					"updates.package_name, updates.name, " +
					"updates.update_version_code, updates.update_version_name, " +
					"updates.icon, updates.filesize, " +
					"updates.offer_type, updates.price, " +
					"updates.url, (CASE WHEN downloads.package_name IS NOT NULL THEN 1 ELSE 0 END) AS inDownloads " +
					"FROM updates " +
					"LEFT JOIN downloads USING (package_name) " +
				"WHERE inDownloads == 0 " +
					"AND is_free != 0 " +
					"AND updates.package_name == ?" +
				"ORDER BY updates.timestamp ASC";

			c = db.rawQuery(sql, new String[]{packageName});
			if (c.moveToFirst()) {
				// Only the first row is used. The result is null when the package has no free
				// update outside downloads.
				item = new BannerAppItem();
				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				item.category = c.getString(c.getColumnIndex("update_version_name"));
				item.iconUrl = c.getString(c.getColumnIndex("icon"));
				item.featured = true;
				final boolean isNativ = c.getString(c.getColumnIndex("url")) != null;
				item.installed = isNativ;
				item.updatable = isNativ || !isDisabledVisible;
			}
		} finally {
			closeQuietly(c);
		}
		return item;
	}

	/**
	 * Returns a {@link LinkedHashMap} of free updates that are not downloading.
	 *
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return a {@link LinkedHashMap} of {@link ListItemBase} objects
	 * 		containing available updates.
	 */
	public final LinkedHashMap<String, ListItemBase> getFreeUpdatesMap(final AppSummary appStatusIntent) {
		final LinkedHashMap<String, ListItemBase> returnData = new LinkedHashMap<String, ListItemBase>();
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		Cursor c = null;
		try {
			// Same filter as getUpdateItem for all packages, oldest timestamp first. Excluded
			// packages are not filtered out.
			final String sql = "" +
				"SELECT " +
					"updates.package_name, " +
					"updates.name, " +
					"updates.update_version_code, " +
					"updates.update_version_name, " +
					"updates.icon, " +
					"updates.filesize, " +
					"updates.offer_type, " +
					"updates.price, " +
					"updates.url, " +
					"(CASE WHEN downloads.package_name IS NOT NULL THEN 1 ELSE 0 END) AS inDownloads " +
				"FROM updates " +
					"LEFT JOIN downloads USING (package_name) " +
				"WHERE inDownloads == 0 " +
					"AND is_free != 0 " +
				"ORDER BY updates.timestamp ASC";

			c = db.rawQuery(sql, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				BannerAppItem item = new BannerAppItem();
				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				item.category = c.getString(c.getColumnIndex("update_version_name"));
				item.iconUrl = c.getString(c.getColumnIndex("icon"));
				item.featured = true;
				final boolean isNativ = c.getString(c.getColumnIndex("url")) != null;
				item.installed = isNativ;
				item.updatable = isNativ || !isDisabledVisible;
				returnData.put(item.packageName, item);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return returnData;
	}

	/**
	 * Checks if there is any update that is not excluded and not downloading.
	 *
	 * @return whether app has any updates to be handled.
	 */
	public final boolean hasUpdatesNotDownloading() {
		Cursor c = null;
		try {
			// Counts paid and free updates alike. Packages in excluded or in downloads are
			// ignored.
			c = db.rawQuery("select 1 from updates where package_name not in (select package_name from excluded) and package_name not in (select package_name from downloads)", null);
			return c.moveToFirst();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Returns the number of free updates that are not downloading.
	 * 
	 * @return number of pending updates.
	 */
	public final int countUpdatesNotDownloading() {
		Cursor c = null;
		try {
			// Counts free updates without a download row. Unlike hasUpdatesNotDownloading,
			// packages in excluded are counted and updates with is_free 0 are not.
			c = db.rawQuery("" +
					"SELECT *, (CASE WHEN downloads.package_name IS NOT NULL THEN 1 ELSE 0 END) AS inDownloads " +
					"FROM updates " +
					"LEFT JOIN downloads USING (package_name) " +
					"WHERE inDownloads == 0 AND is_free != 0", null);
			return c.getCount();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Gets the total number of records in the installed table.
	 * 
	 * @return the number of applications.
	 */
	public final int countInstalledApps() {
		Cursor c = null;
		try {
			c = db.rawQuery("select * from installed", null);
			return c.getCount();
		} finally {
			closeQuietly(c);
		}
	}
	/**
	 * Returns list of enabled, not excluded applications without a download record.
	 * 
	 * @return {@link ArrayList} of package names.
	 */
	public final ArrayList<String> getEnabledNotDownloaded() {
		ArrayList<String> packageNames = new ArrayList<String>();
		Cursor c = null;
		try {
			// Only rows whose enabled is exactly 1. Packages with a download row or listed in
			// excluded are left out.
			final String sql = "" +
				"SELECT installed.package_name FROM installed " +
					"LEFT JOIN downloads USING (package_name) " +
				"WHERE installed.enabled = 1 " +
					"AND downloads.package_name IS NULL " +
					"AND installed.package_name NOT IN " +
						"(SELECT package_name FROM excluded)";
			c = db.rawQuery(sql, null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				packageNames.add(c.getString(0));
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return packageNames;
	}

	/**
	 * Counts the total number of packages available in provided category id.
	 * 
	 * @param categoryId
	 * 		Category that packages belong to. 
	 * @return number of packages
	 */
	public final int countAppsByCategory(int categoryId) {
		Cursor c = null;
		try {
			final String sql = "select package_name from apps where cat_id = ?";
			c = db.rawQuery(sql, new String[] { String.valueOf(categoryId) });
			return c.getCount();
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Returns up to 22 package names from the priority list or the same
	 * category, priority packages first, the rest in random order.
	 * 
	 * @param packageName
	 * 		Application's own package name. This will be excluded from the
	 * 		list that is fetched.
	 * @param categoryId
	 * 		Category that packages must belong to.
	 * @param priorityPackages
	 * 		Enforced packages to be returned in suggested apps list.
	 * @return a list of package names.
	 */
	public final List<String> getPackagesByPriority(final String packageName, final int categoryId, final List<String> priorityPackages) {
		List<String> packages = new ArrayList<String>();
		Cursor c = null;
		try {
			// priority is 0 for listed packages and 1 for the rest, so listed ones come first and
			// each group is shuffled by RANDOM(). The caller's own package is left out even when
			// it is in the list. An empty list turns both IN lists into "()", leaving only apps
			// from the same category.
			final String sql = "" +
					"SELECT " +
						"apps.package_name, " +
						"apps.name, " +
						"apps.rating_count, " +
						"apps.stars, " +
						"apps.download_count, " +
						"apps.icon, " +
						"apps.version_code, " +
						"(" +
							"CASE WHEN installed.enabled IS NOT NULL " +
								"THEN (" +
									"CASE WHEN installed.enabled == 0 " +
										"THEN 2 " +
										"ELSE 1 " +
									"END) " +
								"ELSE 0 " +
							"END" +
						") AS installed, " +
						"installed.has_launch_intent AS hli, " +
						"(" +
							"CASE WHEN updates.package_name IS NOT NULL " +
								"THEN 1 " +
								"ELSE 0 " +
							"END" +
						") AS hu, " +
						"(" +
							"CASE WHEN downloads.status IS NULL " +
								"THEN -1 " +
								"ELSE downloads.status " +
							"END" +
						") AS status, " +
						"(" +
							"CASE WHEN appInfo.status IS NULL OR " +
								"((appInfo.status <> ? AND appInfo.status <> ?) OR apps.version_code > 0) " +
								"THEN 1 " +
								"ELSE 0 " +
							"END" +
						") AS da, " +
						"(" +
							"CASE WHEN apps.package_name IN (" + inPlaceholders(priorityPackages.size()) + ") " +
								"THEN 0 " +
								"ELSE 1 " +
							"END" +
						") AS priority " +
					"FROM apps " +
						"LEFT JOIN installed USING (package_name) " +
						"LEFT JOIN updates USING (package_name) " +
						"LEFT JOIN downloads USING (package_name) " +
						"LEFT JOIN appInfo USING (package_name) " +
					"WHERE (" +
						"apps.package_name != ? " +
						"AND (" +
							"apps.package_name IN (" + inPlaceholders(priorityPackages.size()) + ") " +
							"OR apps.cat_id == ?)" +
						") AND (" +
							"appInfo.status IS NULL OR ((appInfo.status <> ? AND appInfo.status <> ?) OR apps.version_code > 0)" +
						") " +
					"ORDER BY priority ASC, RANDOM() " +
					"LIMIT ? OFFSET ?";

			// Order must match the SQL: da's two statuses, the names for the priority CASE, the
			// caller's package, the names again for the WHERE IN, the category, the WHERE clause's
			// two statuses, then LIMIT 22 and OFFSET 0.
			final List<String> args = new ArrayList<String>();
			args.add("2");
			args.add("3");
			args.addAll(priorityPackages);
			args.add(packageName);
			args.addAll(priorityPackages);
			args.add(String.valueOf(categoryId));
			args.add("2");
			args.add("3");
			args.add("22");
			args.add("0");
			c = db.rawQuery(sql, args.toArray(new String[0]));
			c.moveToFirst();
			while (!c.isAfterLast()) {
				packages.add(c.getString(c.getColumnIndex("package_name")));
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return packages;
	}

	/**
	 * Returns app items for the provided package names, excluding apps with
	 * app info status 2 or 3. The order follows the keys of a {@link HashMap}.
	 * 
	 * @param packages
	 * 		Packages to be fetched.
	 * @param rootLogoUrl
	 * 		Application icon root URL.
	 * @param maxPackages
	 * 		Maximum number of packages to be included in the list.
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return a {@link List} of app items.
	 */
	public final List<ListItemBase> getAppsByPackagesLimit(final List<String> packages, String rootLogoUrl, final int maxPackages, final AppSummary appStatusIntent) {
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		Map<String, AppItem> returnList = new HashMap<String, AppItem>();
		Cursor c = null;
		try {
			// The WHERE filter implies da is 1, so every row that is not installed is enabled
			// exactly when installs is 2. LIMIT comes without ORDER BY, so when more than
			// maxPackages names match, SQLite picks which ones are kept.
			final String sql = "" +
				"SELECT " +
					"apps.package_name, " +
					"apps.name, " +
					"apps.rating_count, " +
					"apps.stars, " +
					"apps.download_count, " +
					"apps.icon, " +
					"apps.version_code, " +
					"(" +
						"CASE WHEN installed.enabled IS NOT NULL " +
							"THEN (" +
								"CASE WHEN installed.enabled == 0 " +
									"THEN 2 " +
									"ELSE 1 " +
								"END) " +
								"ELSE 0 " +
							"END" +
					") AS installed, " +
					"installed.has_launch_intent AS hli, " +
					"(" +
						"CASE WHEN updates.package_name IS NOT NULL " +
							"THEN 1 " +
							"ELSE 0 " +
						"END" +
					") AS hu, " +
					"(" +
						"CASE WHEN downloads.status IS NULL " +
							"THEN -1 " +
							"ELSE downloads.status " +
						"END" +
					") AS status, " +
					"(" +
						"CASE WHEN appInfo.status IS NULL OR " +
							"((appInfo.status <> ? AND appInfo.status <> ?) OR apps.version_code > 0) " +
						"THEN 1 " +
						"ELSE 0 " +
					"END" +
					") AS da " +
				"FROM apps " +
					"LEFT JOIN installed USING (package_name) " +
					"LEFT JOIN updates USING (package_name) " +
					"LEFT JOIN downloads USING (package_name) " +
					"LEFT JOIN appInfo USING (package_name) " +
				"WHERE package_name in (" + inPlaceholders(packages.size()) + ") " +
					"AND (appInfo.status IS NULL OR (appInfo.status <> ? AND appInfo.status <> ?)) " +
				"LIMIT ? OFFSET ?";
			// Bound in order: da's two statuses, the names, the WHERE clause's two statuses,
			// maxPackages and offset 0.
			final List<String> args = new ArrayList<String>();
			args.add("2");
			args.add("3");
			args.addAll(packages);
			args.add("2");
			args.add("3");
			args.add(String.valueOf(maxPackages));
			args.add("0");
			c = db.rawQuery(sql, args.toArray(new String[0]));
			c.moveToFirst();
			while (!c.isAfterLast()) {
				AppItem item = new AppItem();
				item.spanIndex = 1;

				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				final boolean isInstalled = c.getInt(c.getColumnIndex("version_code")) >= 0;
				item.installed = isInstalled;
				item.updatable = isInstalled || (!isDisabledVisible && c.getInt(c.getColumnIndex("da")) == 1);
				item.rating = c.getFloat(c.getColumnIndex("stars"));
				item.downloads = c.getInt(c.getColumnIndex("download_count"));
				item.iconUrl = String.format(rootLogoUrl, item.packageName) + c.getString(c.getColumnIndex("icon"));
				item.position = c.getInt(c.getColumnIndex("installed"));
				item.sponsored = c.getInt(c.getColumnIndex("hli")) == 1;
				item.featured = c.getInt(c.getColumnIndex("hu")) == 1;
				item.installedVersion = c.getInt(c.getColumnIndex("status"));
				returnList.put(item.packageName, item);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}

		List<ListItemBase> list = new ArrayList<ListItemBase>();
		// Items pass through a HashMap, so the returned order is the map's iteration order,
		// neither the input order nor the query's. A name listed twice yields one item.
		for (String packageName : returnList.keySet()) {
			AppItem item = returnList.get(packageName);
			if (item != null) list.add(item);
		}
		return list;
	}

	/**
	 * Returns basic items for the provided package names, in the order of
	 * the given list. Packages that are not found are skipped.
	 *
	 * @param packages
	 * 		Packages to be fetched.
	 * @param rootLogoUrl
	 * 		Application icon root URL.
	 * @param maxPackages
	 * 		Maximum number of packages to be included in the list.
	 * @return a {@link List} of items.
	 */
	public final List<ListItemBase> getAppsByPackagesBasic(final List<String> packages, final String rootLogoUrl, final int maxPackages) {
		Map<String, LoadingItem> returnList = new HashMap<String, LoadingItem>();
		Cursor c = null;
		try {
			// maxPackages is written into the SQL as a number instead of being bound. Without
			// ORDER BY, SQLite picks which matches fall inside the limit.
			final String sql = "" +
				"SELECT " +
					"apps.package_name, " +
					"apps.name, " +
					"apps.cat_id, " +
					"apps.stars, " +
					"apps.download_count, " +
					"apps.icon " +
					"FROM apps " +
					"WHERE apps.package_name in (" + inPlaceholders(packages.size()) + ") " +
					"LIMIT " + maxPackages + " OFFSET 0";

			c = db.rawQuery(sql, packages.toArray(new String[0]));
			c.moveToFirst();
			while (!c.isAfterLast()) {
				LoadingItem item = new LoadingItem();
				item.spanIndex = 1;
				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				item.downloads = c.getInt(c.getColumnIndex("download_count"));
				item.icon = String.format(rootLogoUrl, item.packageName) + c.getString(c.getColumnIndex("icon"));
				returnList.put(item.packageName, item);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}

		List<ListItemBase> list = new ArrayList<ListItemBase>();
		// Re-ordered to follow packages. Names with no apps row are skipped, and a name listed
		// twice yields the same item object twice.
		for (String packageName : packages) {
			LoadingItem item = returnList.get(packageName);
			if (item != null) list.add(item);
		}
		return list;
	}

	/**
	 * Returns app items for the provided package names, in the order of
	 * the given list.
	 *
	 * @param packages
	 * 		Packages to be fetched.
	 * @param rootLogoUrl
	 * 		Application icon root URL.
	 * @param maxPackages
	 * 		Maximum number of packages to be included in the list.
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return a {@link List} of app items.
	 */
	public final List<ListItemBase> getAppsByPackagesOrdered(final List<String> packages, final String rootLogoUrl, final int maxPackages, final AppSummary appStatusIntent) {
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		List<ListItemBase> returnList = new ArrayList<ListItemBase>();
		// Returning early keeps the CASE below from having no WHEN branch, which SQLite rejects as
		// a syntax error.
		if (packages.isEmpty()) return returnList;
		String priority = "";
		// Each package's list index becomes its rank. For [c, a] the CASE reads WHEN package_name
		// = ? THEN 0 WHEN package_name = ? THEN 1 ELSE 3. WHERE keeps only listed packages, so the
		// ELSE rank never applies. For a name listed twice the first WHEN wins, so its earlier
		// index counts.
		for (int p = 0; p < packages.size(); p++) {
			priority += (priority.equals("") ? "WHEN package_name = ?" : " WHEN package_name = ?") + " THEN " + p;
		}
		final int priority_end = packages.size();
		Cursor c = null;
		try {
			final String sql = "" +
				"SELECT " +
					"apps.package_name, " +
					"apps.name, " +
					"apps.rating_count, " +
					"apps.stars, " +
					"apps.download_count, " +
					"apps.icon, " +
					"apps.version_code, " +
					"(" +
						"CASE WHEN installed.enabled IS NOT NULL " +
							"THEN (CASE WHEN installed.enabled == 0 " +
								"THEN 2 " +
								"ELSE 1 " +
							"END) " +
						"ELSE 0 " +
					"END" +
					") AS installed, " +
					"installed.has_launch_intent AS hli, " +
					"(" +
						"CASE WHEN updates.package_name IS NOT NULL " +
							"THEN 1 " +
							"ELSE 0 " +
						"END" +
					") AS hu, " +
					"(" +
						"CASE WHEN downloads.status IS NULL " +
							"THEN -1 " +
							"ELSE downloads.status " +
						"END" +
					") AS status, " +
					"(" +
						"CASE WHEN appInfo.status IS NULL OR " +
							"((appInfo.status <> ? AND appInfo.status <> ?) OR apps.version_code > 0) " +
						"THEN 1 " +
						"ELSE 0 " +
					"END" +
					") AS da, " +
					"(" +
						"CASE " +
							priority + " " +
							"ELSE " + (priority_end + 1) + " " +
						"END" +
					") AS orderrn " +
					"FROM apps " +
						"LEFT JOIN installed USING (package_name) " +
						"LEFT JOIN updates USING (package_name) " +
						"LEFT JOIN downloads USING (package_name) " +
						"LEFT JOIN appInfo USING (package_name) " +
					"WHERE apps.package_name IN (" + inPlaceholders(packages.size()) + ") " +
					"ORDER BY orderrn " +
					"LIMIT ? OFFSET ?";
			// The names are bound twice, first for the CASE ranks and then for the IN list,
			// between da's two statuses and the LIMIT and OFFSET values.
			final List<String> args = new ArrayList<String>();
			args.add("2");
			args.add("3");
			args.addAll(packages);
			args.addAll(packages);
			args.add(String.valueOf(maxPackages));
			args.add("0");
			c = db.rawQuery(sql, args.toArray(new String[0]));
			c.moveToFirst();
			while (!c.isAfterLast()) {
				AppItem item = new AppItem();
				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				final boolean isInstalled = (c.getInt(c.getColumnIndex("version_code")) >= 0);
				item.installed = isInstalled;
				item.updatable = isInstalled || (!isDisabledVisible && c.getInt(c.getColumnIndex("da")) == 1);
				item.rating = c.getFloat(c.getColumnIndex("stars"));
				item.downloads = c.getLong(c.getColumnIndex("download_count"));
				item.iconUrl = String.format(rootLogoUrl, item.packageName) + c.getString(c.getColumnIndex("icon"));
				item.position = c.getInt(c.getColumnIndex("installed"));
				item.sponsored = c.getInt(c.getColumnIndex("hli")) == 1;
				item.featured = c.getInt(c.getColumnIndex("hu")) == 1;
				item.installedVersion = c.getInt(c.getColumnIndex("status"));
				returnList.add(item);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}

		return returnList;
	}

	/**
	 * Returns a {@link ListItemBase} object based on provided package name.
	 *
	 * @param packageName
	 * 		Application package name.
	 * @param rootLogoUrl
	 * 		Application icon root URL.
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return a {@link ListItemBase} object, or null if the app is not found.
	 */
	public final ListItemBase getAppItem(final String packageName, final String rootLogoUrl, final AppSummary appStatusIntent) {
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		AppItem item = null;
		Cursor c = null;
		try {
			final String sql = "" +
					"SELECT " +
						"apps.package_name, " +
						"apps.name, " +
						"apps.rating_count, " +
						"apps.stars, " +
						"apps.download_count, " +
						"apps.icon, " +
						"apps.version_code, " +
						"(" +
							"CASE WHEN installed.enabled IS NOT NULL " +
								"THEN (" +
									"CASE WHEN installed.enabled == 0 " +
										"THEN 2 " +
										"ELSE 1 " +
									"END) " +
								"ELSE 0 " +
							"END" +
						") AS installed, " +
						"installed.has_launch_intent AS hli, " +
						"(" +
							"CASE WHEN updates.package_name IS NOT NULL " +
								"THEN 1 " +
								"ELSE 0 " +
							"END" +
						") AS hu, " +
						"(" +
							"CASE WHEN downloads.status IS NULL " +
								"THEN -1 " +
								"ELSE downloads.status " +
							"END" +
						") AS status, " +
						"(" +
							"CASE WHEN appInfo.status IS NULL OR " +
								"((appInfo.status <> ? AND appInfo.status <> ?) OR apps.version_code > 0) " +
								"THEN 1 " +
								"ELSE 0 " +
							"END" +
						") AS da " +
					"FROM apps " +
						"LEFT JOIN installed USING (package_name) " +
						"LEFT JOIN updates USING (package_name) " +
						"LEFT JOIN downloads USING (package_name) " +
						"LEFT JOIN appInfo USING (package_name) " +
					"WHERE apps.package_name = ? ";

			c = db.rawQuery(sql,
					new String[] {
							"2",
							"3",
							packageName
					});
			if (c.moveToFirst()) {
				item = new AppItem();
				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				final boolean isInstalled = c.getInt(c.getColumnIndex("version_code")) >= 0;
				item.installed = isInstalled;
				item.updatable = isInstalled || (!isDisabledVisible && c.getInt(c.getColumnIndex("da")) == 1);
				item.rating = c.getFloat(c.getColumnIndex("stars"));
				item.downloads = c.getLong(c.getColumnIndex("download_count"));
				item.iconUrl = String.format(rootLogoUrl, item.packageName) + c.getString(c.getColumnIndex("icon"));
				item.position = c.getInt(c.getColumnIndex("installed"));
				item.sponsored = c.getInt(c.getColumnIndex("hli")) == 1;
				item.featured = c.getInt(c.getColumnIndex("hu")) == 1;
				item.installedVersion = c.getInt(c.getColumnIndex("status"));
			}
		} finally {
			closeQuietly(c);
		}
		return item;
	}

	/**
	 * Returns the download of a package as an item of the requested kind,
	 * ignoring downloads triggered silently by the server.
	 *
	 * @param packageName
	 * 		Application package name.
	 * @param itemType
	 * 		Kind of item to create.
	 * @param appStatusIntent
	 * 		An {@link AppSummary} representing status of the app.
	 * @return a {@link ListItemBase} object, or null if there is no download.
	 */
	public final ListItemBase getDownloadItem(final String packageName, final int itemType, final AppSummary appStatusIntent) {
		final boolean isDisabledVisible = appStatusIntent.installs != 2;
		AppItem item = null;
		Cursor c = null;
		try {
			final String sql = "" +
					"SELECT " +
					"downloads.package_name, " +
					"downloads.name, " +
					"downloads.version_code, " +
					"downloads.version_name, " +
					"downloads.icon, " +
					"downloads.url, " +
					"downloads.status, " +
					"(" +
					"CASE WHEN installed.enabled IS NOT NULL " +
					"THEN (" +
					"CASE WHEN installed.enabled == 0 " +
					"THEN 2 " +
					"ELSE 1 " +
					"END) " +
					"ELSE 0 " +
					"END" +
					") AS installed, " +
					"installed.has_launch_intent AS hli, " +
					"(" +
					"CASE WHEN updates.package_name IS NOT NULL " +
					"THEN 1 " +
					"ELSE 0 " +
					"END" +
					") AS hu " +
					"FROM downloads " +
					"LEFT JOIN installed USING (package_name) " +
					"LEFT JOIN updates USING (package_name) " +
					"WHERE package_name == ? " +
					"/*AND status < ? */" +
					"AND triggered_by <> ? " +
					"ORDER BY status ASC";

			// The ? inside the SQL comment is not a parameter, so only the package name and the
			// trigger code are bound. A download triggered silently by the server yields null.
			c = db.rawQuery(sql,
					new String[] {
							packageName,
							String.valueOf(AppStatus.triggerToCode(Triggers.UpdateTrigger.SERVER_SILENT))
					});
			if (c.moveToFirst()) {
				switch (itemType) {
					case 1:
						item = new FeaturedAppItem();
						break;
					case 2:
						item = new ListAppItem();
						break;
					case 3:
						item = new GridAppItem();
						break;
					default:
						item = new AppItem();
						break;
				}
				item.packageName = c.getString(c.getColumnIndex("package_name"));
				item.title = c.getString(c.getColumnIndex("name"));
				final boolean isNativ = c.getString(c.getColumnIndex("url")) != null;
				item.installed = isNativ;
				item.updatable = isNativ || !isDisabledVisible;
				item.iconUrl = c.getString(c.getColumnIndex("icon"));
				item.position = c.getInt(c.getColumnIndex("installed"));
				item.sponsored = c.getInt(c.getColumnIndex("hli")) == 1;
				item.featured = c.getInt(c.getColumnIndex("hu")) == 1;
				item.installedVersion = c.getInt(c.getColumnIndex("status"));
			}
		} finally {
			closeQuietly(c);
		}
		return item;
	}

	/**
	 * Returns an {@link InstallRecord} from database based on provided package name.
	 *
	 * @param packageName
	 * 		Application package name, which may or may not exists in
	 * 		database.
	 * @param rootLogoUrl
	 * 		Application icon root URL.
	 * @return an {@link InstallRecord}, or null if the app is not found.
	 */
	public final InstallRecord getAppByPackage(final String packageName, final String rootLogoUrl) {
		InstallRecord r = null;
		Cursor c = null;
		try {
			final String sql = "select * from apps where package_name = ?";
			c = db.rawQuery(sql, new String[] { packageName });
			if (c.moveToFirst()) {
				final int versionCode = c.getInt(c.getColumnIndex("version_code"));
				final String aPackageName = c.getString(c.getColumnIndex("package_name"));
				final boolean isInstalled = versionCode >= 0;
				r = new InstallRecord(aPackageName, isInstalled);
				r.timestamp = c.getLong(c.getColumnIndex("timestamp"));
				r.name = c.getString(c.getColumnIndex("name"));
				r.categoryId = c.getInt(c.getColumnIndex("cat_id"));
				r.stars = c.getFloat(c.getColumnIndex("stars"));
				r.ratingCount = c.getInt(c.getColumnIndex("rating_count"));
				r.downloadCount = c.getLong(c.getColumnIndex("download_count"));
				r.versionCode = versionCode;
				// Only 1 reads as true.
				r.uei = c.getInt(c.getColumnIndex("uei")) == 1;
				String icon = c.getString(c.getColumnIndex("icon"));
				r.iconUrl = String.format(rootLogoUrl, r.packageName) + icon;
			}
		} finally {
			closeQuietly(c);
		}

		return r;
	}

	/**
	 * Returns detailed record information from database based on given
	 * package name.
	 *
	 * @param initialValues
	 * 		Initial record where detailed information will be identified
	 * 		based on its package name data.
	 * @return {@link RecordBase} or {@link DetailedRecord} representing
	 * 		information about an application.
	 */
	public final RecordBase getRecord(InstallRecord initialValues) {
		RecordBase record = null;
		Cursor c = null;
		try {
			final String sql = "select * from appInfo where package_name = ?";
			c = db.rawQuery(sql, new String[] { initialValues.packageName });
			if (c.moveToFirst()) {
				// Data taken from the app record
				final boolean isNativ = initialValues.isNativ;
				final String name = initialValues.name;
				final int categoryId = initialValues.categoryId;
				final float stars = initialValues.stars;
				final int ratingCount = initialValues.ratingCount;
				final long downloadCount = initialValues.downloadCount;
				final String icon = initialValues.iconUrl;

				// Data from database
				final String packageName = c.getString(c.getColumnIndex("package_name"));
				// isNativ and the listing values come from the app record passed in, not from
				// appInfo. Only the columns read below come from the database.
				record = new RecordBase(packageName, isNativ);
				record.timestamp = c.getLong(c.getColumnIndex("timestamp"));
				record.versionCode = c.getInt(c.getColumnIndex("version_code"));
				record.name = name;
				record.categoryId = categoryId;
				record.stars = stars;
				record.ratingCount = ratingCount;
				record.downloadCount = downloadCount;
				record.uei = c.getInt(c.getColumnIndex("uei")) == 1;
				record.versionName = c.getString(c.getColumnIndex("version_name"));
				final String dbIcon = c.getString(c.getColumnIndex("icon"));
				// An empty icon in appInfo falls back to the iconUrl of the app record passed in.
				record.iconUrl = TextUtils.isEmpty(dbIcon) ? icon : dbIcon;

				String ratings = c.getString(c.getColumnIndex("rating"));
				if (!TextUtils.isEmpty(ratings)) {
					String[] sRatings = ratings.split(",");
					// At most five comma-separated counts are parsed into stats.ratings in order.
					// A longer list leaves stats null, and an entry that is not a number throws
					// NumberFormatException out of this method.
					if (sRatings.length <= 5) {
						record.stats = new RecordBase.Stats();
						record.stats.myRate = c.getInt(c.getColumnIndex("my_rate"));
						for (int p = 0; p < sRatings.length; p++) {
							record.stats.ratings[p] = Integer.parseInt(sRatings[p]);
						}
					}
				}
				String screenshots = c.getString(c.getColumnIndex("screenshots"));
				if (!TextUtils.isEmpty(screenshots)) {
					// Arrays.asList returns a fixed-size list, so adding to or removing from
					// screenshots later throws UnsupportedOperationException.
					record.screenshots = Arrays.asList(screenshots.split(","));
				}
				record.description = c.getString(c.getColumnIndex("description"));
				record.whatsNew = c.getString(c.getColumnIndex("whatsNew"));
				record.size = c.getLong(c.getColumnIndex("size"));
				record.uploadDate = c.getString(c.getColumnIndex("upload_date"));
				record.md5 = c.getString(c.getColumnIndex("md5"));
				record.status = c.getInt(c.getColumnIndex("status"));

				// Detailed information is only read for these statuses
				if (record.status == 4
						|| record.status > 1) {
					// When this branch runs, the returned object is a DetailedRecord that carries
					// the extra columns, so callers must check its runtime type before reading
					// them.
					DetailedRecord detailed = new DetailedRecord(record);
					detailed.descriptionShort = c.getString(c.getColumnIndex("description_short"));
					detailed.creator = c.getString(c.getColumnIndex("creator"));
					detailed.offerType = c.getInt(c.getColumnIndex("offer_type"));
					detailed.price = c.getString(c.getColumnIndex("price"));
					detailed.isFree = c.getInt(c.getColumnIndex("is_free")) == 0 ? false : true;
					detailed.containsAds = c.getString(c.getColumnIndex("contains_ads"));
					detailed.developerName = c.getString(c.getColumnIndex("developer_name"));
					String perms = c.getString(c.getColumnIndex("permissions"));
					if (!TextUtils.isEmpty(perms)) {
						// Permissions are split on commas like screenshots. The result is a
						// fixed-size list and stays unset when the column is empty.
						detailed.permissions = Arrays.asList(perms.split(","));
					}
					record = detailed;
				}

			} else { // When app information does not exist, at minimum, the most important data is returned
				// Without an appInfo row only the app record's own values are copied. iconUrl and
				// timestamp are not copied, and the result is never a DetailedRecord.
				record = new RecordBase(initialValues.packageName, initialValues.isNativ);
				record.name = initialValues.name;
				record.categoryId = initialValues.categoryId;
				record.stars = initialValues.stars;
				record.ratingCount = initialValues.ratingCount;
				record.downloadCount = initialValues.downloadCount;
				record.versionCode = initialValues.versionCode;
				record.uei = initialValues.uei;
			}
		} finally {
			closeQuietly(c);
		}

		return record;
	}

	/**
	 * Returns all categories.
	 *
	 * @return a {@link List} of {@link AppInfo} objects representing all
	 * 		categories.
	 */
	public final List<AppInfo> getCategories() {
		List<AppInfo> appInfs = new ArrayList<AppInfo>();
		Cursor c = null;
		try {
			// Includes categories with count 0, unlike getCategoryTree.
			c = db.rawQuery("select id, name, parent, count, icon, icon_type from categories", null);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				AppInfo appInfo = new AppInfo();
				appInfo.id = c.getInt(c.getColumnIndex("id"));
				appInfo.name = c.getString(c.getColumnIndex("name"));
				appInfo.parent = c.getInt(c.getColumnIndex("parent"));
				appInfo.count = c.getInt(c.getColumnIndex("count"));
				appInfo.icon = c.getString(c.getColumnIndex("icon"));
				appInfo.iconType = AppInfo.CardStyle.fromValue(c.getInt(c.getColumnIndex("icon_type")));
				appInfs.add(appInfo);
				c.moveToNext();
			}
		} finally {
			closeQuietly(c);
		}
		return appInfs;
	}

	/**
	 * Returns a {@link HashMap} of properties saved in database.
	 * 
	 * @return {@link HashMap} containing properties.
	 */
	public final HashMap<String, String> getProps() {
		HashMap<String, String> props = new HashMap<String, String>();
		Cursor c = null;
		try {
			c = db.rawQuery("select * from props", new String[] { });
			if (c.moveToFirst()) {
				c.moveToFirst();
				while (!c.isAfterLast()) {
					// select * is read by position, so the props table must keep key and value as
					// its first two columns.
					props.put(c.getString(0), c.getString(1));
					c.moveToNext();
				}
			}
		} finally {
			closeQuietly(c);
		}

		return props;
	}
}
