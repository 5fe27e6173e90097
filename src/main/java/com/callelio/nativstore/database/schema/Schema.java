/*
 * Declares each store table as an enum constant that holds its table name and its column list as
 * raw SQL text, and combines the two into a CREATE TABLE statement. StoreDbHelper.onCreate runs
 * getCreateSql() for every constant in declaration order. Its onUpgrade drops each table by
 * getName() before recreating them all, so a table added here is created and dropped with no
 * further code. The columns carry only SQLite type names, with no key or uniqueness constraint, so
 * duplicate rows are kept as they come.
 */
package com.callelio.nativstore.database.schema;

/**
 * The store database's tables with the columns StoreDatabase reads and writes. getName() is the
 * table name the code writes through; getCreateSql() its CREATE TABLE statement.
 */
public enum Schema {
    /**
     * Each column list is pasted verbatim between the parentheses, so it must be a valid
     * comma-separated SQLite column list. The trailing ", " on each string piece keeps the last
     * column of one piece apart from the first column of the next.
     */
    Apps("apps",
            "package_name TEXT, timestamp INTEGER, name TEXT, cat_id INTEGER, stars REAL, rating_count INTEGER, "
            + "download_count INTEGER, icon TEXT, version_code INTEGER, uei INTEGER"),
    AppInfo("appInfo",
            "package_name TEXT, timestamp INTEGER, version_code INTEGER, isnativ INTEGER, my_rate INTEGER, rating TEXT, "
            + "descriptionp TEXT, md5 TEXT, size INTEGER, screenshots TEXT, description TEXT, whatsNew TEXT, "
            + "version_name TEXT, upload_date TEXT, status INTEGER, icon TEXT, uei INTEGER, description_short TEXT, "
            + "creator TEXT, contains_ads TEXT, price TEXT, is_free INTEGER, offer_type INTEGER, developer_name TEXT, "
            + "permissions TEXT"),
    Categories("categories",
            "id INTEGER, timestamp INTEGER, name TEXT, icon TEXT, icon_type INTEGER, count INTEGER, parent INTEGER"),
    Downloads("downloads",
            "package_name TEXT, timestamp INTEGER, name TEXT, version_code INTEGER, version_name TEXT, icon TEXT, "
            + "md5 TEXT, url TEXT, filesize INTEGER, signature TEXT, price TEXT, offer_type INTEGER, "
            + "triggered_by INTEGER, status INTEGER, retries INTEGER"),
    Installed("installed",
            "package_name TEXT, timestamp INTEGER, name TEXT, version_code INTEGER, version_name TEXT, icon TEXT, "
            + "signature TEXT, source_dir TEXT, flags INTEGER, has_launch_intent INTEGER, enabled INTEGER"),
    Updates("updates",
            "package_name TEXT, timestamp INTEGER, name TEXT, version_code INTEGER, version_name TEXT, "
            + "update_version_code INTEGER, update_version_name TEXT, icon TEXT, md5 TEXT, url TEXT, filesize INTEGER, "
            + "signature TEXT, price TEXT, offer_type INTEGER, is_free INTEGER, updated TEXT"),
    Ads("ads",
            "timestamp INTEGER, loc TEXT, name TEXT, banner TEXT, url TEXT, html INTEGER, external INTEGER"),
    // key and value must stay the first two columns: StoreDatabase.getProps reads them by position.
    Props("props", "key TEXT, value TEXT"),
    Excluded("excluded", "package_name TEXT");

    private final String name;
    private final String columns;

    Schema(String name, String columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    /**
     * Example: Excluded yields CREATE TABLE excluded (package_name TEXT).
     */
    public String getCreateSql() {
        return "CREATE TABLE " + name + " (" + columns + ")";
    }
}
