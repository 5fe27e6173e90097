/*
 * Writes catalog rows straight into StoreDatabase's tables through the same value builders the
 * store code uses, then reads them back through the list, category-tree and search queries. Each
 * test opens its own StoreDatabase on the Robolectric application. The helpers insert through the
 * raw db handle, so only the row mapping and the queries under test are involved.
 */
package com.callelio.nativstore.database;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;

import com.callelio.nativstore.database.schema.Schema;
import com.callelio.nativstore.item.AppItem;
import com.callelio.nativstore.item.ListItemBase;
import com.callelio.nativstore.item.Section;
import com.callelio.nativstore.item.SubcategoryItem;
import com.callelio.nativstore.model.AppDetails;
import com.callelio.nativstore.model.record.DetailedRecord;
import com.callelio.nativstore.model.record.InstallRecord;
import com.callelio.nativstore.model.record.RecordBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The store database: the catalog rows written the way the sync tasks write them come back through
 * the queries the Home, Categories and search screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDatabaseTest {

    private static void addApp(StoreDatabase db, String pkg, String name, int ratingCount, int versionCode) {
        // The second argument comes from versionCode: 5 and 7 give true, and the hidden app's -1
        // gives false.
        InstallRecord app = new InstallRecord(pkg, versionCode >= 0);
        app.name = name;
        app.ratingCount = ratingCount;
        app.stars = 4.5f;
        app.versionCode = versionCode;
        app.iconUrl = "icon.png";
        // The insert bypasses any sync, so only appValues' column mapping decides what the queries
        // see.
        db.db.insert(Schema.Apps.getName(), null, StoreDatabase.appValues(app));
    }

    /**
     * In the tree, parent 0 makes a top-level Section, and a parent id nests the row under that
     * category.
     */
    private static void addCategory(StoreDatabase db, int id, String name, int parent) {
        ContentValues category = new ContentValues();
        category.put("id", id);
        category.put("name", name);
        category.put("parent", parent);
        category.put("count", 1);
        category.put("icon", "&#xf11b;");
        category.put("icon_type", 2);
        db.db.insert(Schema.Categories.getName(), null, category);
    }

    @Test
    public void homeAndCategoryListsComeFromStoredRows() {
        StoreDatabase db = new StoreDatabase(RuntimeEnvironment.getApplication());
        addApp(db, "com.example.rated", "Rated", 12, 5);
        // Hosted but never rated: the most-rated list must leave it out (rating_count > 0 binds the
        // whole status filter).
        addApp(db, "com.example.unrated", "Unrated", 0, 7);
        // Rated, but its details say status 2 and it is not hosted: hidden.
        addApp(db, "com.example.hidden", "Hidden", 30, -1);
        DetailedRecord details = new DetailedRecord(new RecordBase("com.example.hidden", false));
        details.status = 2;
        db.db.insert(Schema.AppInfo.getName(), null, StoreDatabase.detailedAppInfoValues(details));

        // The format's %s takes the package, then the icon name is appended, giving the URL
        // checked below.
        List<ListItemBase> mostRated = db.getTopRatedApps("http://127.0.0.1/icons/%s/", new AppDetails.AppSummary());

        // Of the three rows, only Rated passes: Unrated has rating_count 0, and Hidden has status
        // 2 in its details row.
        assertEquals(1, mostRated.size());
        AppItem item = (AppItem) mostRated.get(0);
        assertEquals("com.example.rated", item.packageName);
        assertEquals("Rated", item.title);
        assertEquals(4.5f, item.rating, 0f);
        assertEquals("http://127.0.0.1/icons/com.example.rated/icon.png", item.iconUrl);
        // Nothing is recorded as installed in this database, and the item reports -1.
        assertEquals(-1, item.installedVersion);

        addCategory(db, 1, "Games", 0);
        addCategory(db, 11, "Puzzle", 1);
        List<ListItemBase> tree = db.getCategoryTree();

        assertEquals(1, tree.size());
        Section games = (Section) tree.get(0);
        assertEquals("Games", games.title);
        SubcategoryItem puzzle = (SubcategoryItem) games.items.get(0);
        assertEquals("Puzzle", puzzle.label);
        // position holds the category id, 11, not the index in the list.
        assertEquals(11, puzzle.position);
    }

    @Test
    public void searchWithoutPreferredPackagesMatchesNames() {
        StoreDatabase db = new StoreDatabase(RuntimeEnvironment.getApplication());
        addApp(db, "com.example.rated", "Rated", 12, 5);

        // The preferred list is null, and the lowercase "rat" still matches the name "Rated".
        List<ListItemBase> found = db.searchApps("rat", null, "%s/", new AppDetails.AppSummary());

        assertEquals(1, found.size());
        assertEquals("com.example.rated", ((AppItem) found.get(0)).packageName);
    }
}
