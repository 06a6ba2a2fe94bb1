/*
 * Keeps a SQLite record of subscription purchases and single-edition purchases and mirrors each
 * table, filtered to one user, in an in-memory map. Every write calls open first, changes a table,
 * then calls notifyChange, which rebuilds the matching map from the table for mCurrentUser, so
 * getSubscriptions and getSingles reflect writes made through this object. The two cursor helpers
 * read a row by column position, so they depend on the order of the column arrays. destroy closes
 * the helper, and the next call to open fetches a new handle.
 */
package com.sollario.subscriptionsdk.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

public class PS_SubsDataSource {

    private SQLiteDatabase database;
    private PS_SubSQLHelper dbHelper;
    /**
     * cursorToSubscription reads these by index (0 id through 6 expiry), so reordering or
     * inserting a column shifts every field it fills.
     */
    private String[] allColumnsSubscription = {"id", "product_id", "google_token", "pub_guid", "name", "user_id", "expiry"};
    /**
     * Read by position in cursorToSinglePayment, with the token last at index 4, unlike the
     * subscription array where it sits at index 2.
     */
    private String[] allColumnsSingleEdition = {"id", "product_id", "edition_guid", "user_id", "google_token"};
    /**
     * Filled on first get and replaced by notifyChange after each write; subscriptions are keyed
     * by publication guid, singles by purchase token.
     */
    private IndexedHashMap<String, PS_SubscriptionPurchase> subscriptions;
    private IndexedHashMap<String, PS_SubscriptionPurchase> singlePurchases;
    /**
     * Filter for both cached maps; a null value becomes the text "null" through String.valueOf, so
     * it then matches only rows whose user_id is that text.
     */
    private String mCurrentUser;

    public PS_SubsDataSource(Context context, String currentUser) {
        dbHelper = new PS_SubSQLHelper(context);
        mCurrentUser = currentUser;
    }

    /**
     * Fetches a writable handle when none exists yet or the previous one was closed, for example
     * after destroy; an open handle is reused.
     */
    public void open() throws SQLException {
        if (database == null) {
            database = dbHelper.getWritableDatabase();
        } else if (!database.isOpen()) {
            database = dbHelper.getWritableDatabase();
        }
    }

    public void destroy() {
        dbHelper.close();
    }

    public PS_SubscriptionPurchase createSubscription(PS_SubscriptionPurchase sub) {
        return createSubscription(sub.product_id, sub.purchase_token, sub.publication_guid, sub.publication_name, sub.user_id, sub.expiry);
    }

    public PS_SubscriptionPurchase createSubscription(String product_id, String google_token, String pub_guid, String pub_name, String user_id, String expiry) {
        open();
        ContentValues values = new ContentValues();
        values.put("product_id", product_id);
        values.put("google_token", google_token);
        values.put("pub_guid", pub_guid);
        values.put("name", pub_name);
        values.put("user_id", user_id);
        values.put("expiry", expiry);

        // insert returns the new row id, or -1 on failure; the query then finds no row with id -1
        // and cursorToSubscription returns null, so callers can receive null.
        long insertId = database.insert("tblsubscriptions", null,
                values);
        Cursor cursor = database.query("tblsubscriptions",
                allColumnsSubscription, "id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        PS_SubscriptionPurchase newComment = cursorToSubscription(cursor);
        cursor.close();
        // Reloads the subscription cache, so the new row shows in getSubscriptions at once if its
        // user_id equals mCurrentUser.
        notifyChange(true);
        return newComment;
    }

    public PS_SubscriptionPurchase createSingleEdition(String product_id, String eGuid, String user_id, String purchase_token) {
        open();
        ContentValues values = new ContentValues();
        values.put("product_id", product_id);
        values.put("edition_guid", eGuid);
        values.put("user_id", user_id);
        values.put("google_token", purchase_token);

        long insertId = database.insert("tblsingleeditions", null,
                values);
        Cursor cursor = database.query("tblsingleeditions",
                allColumnsSingleEdition, "id = " + insertId, null,
                null, null, null);
        cursor.moveToFirst();
        PS_SubscriptionPurchase newComment = cursorToSinglePayment(cursor);
        cursor.close();
        notifyChange(false);
        return newComment;
    }

    /**
     * Loads only on the first call; notifyChange later assigns a new map, so a caller holding an
     * earlier one does not see later writes.
     */
    public IndexedHashMap<String, PS_SubscriptionPurchase> getSubscriptions() {

        if (subscriptions == null) {
            subscriptions = getAllSubscriptionsMap();
        }

        return subscriptions;
    }

    public IndexedHashMap<String, PS_SubscriptionPurchase> getSingles() {

        if (singlePurchases == null) {
            singlePurchases = getAllSinglesMap();
        }

        return singlePurchases;
    }

    /**
     * Filters on id > 0 instead of user_id and builds a new map on every call without touching the
     * cache.
     */
    public IndexedHashMap<String, PS_SubscriptionPurchase> getAllSubscriptionsMapAnyUser() {

        open();

        IndexedHashMap<String, PS_SubscriptionPurchase> subs = new IndexedHashMap<String, PS_SubscriptionPurchase>();

        Cursor cursor = database.query("tblsubscriptions",
                allColumnsSubscription, "id > 0 ", null, null, null, null);

        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty map is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PS_SubscriptionPurchase sub = cursorToSubscription(cursor);
            subs.put(sub.publication_guid, sub);
            cursor.moveToNext();
        }

        cursor.close();
        return subs;
    }

    private IndexedHashMap<String, PS_SubscriptionPurchase> getAllSinglesMap() {

        open();

        IndexedHashMap<String, PS_SubscriptionPurchase> subs = new IndexedHashMap<String, PS_SubscriptionPurchase>();

        Cursor cursor = database.query("tblsingleeditions",
                allColumnsSingleEdition, "user_id = ?", new String[]{String.valueOf(mCurrentUser)}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PS_SubscriptionPurchase sub = cursorToSinglePayment(cursor);
            // Two rows with the same token share one map key.
            subs.put(sub.purchase_token, sub);
            cursor.moveToNext();
        }

        cursor.close();
        return subs;
    }

    private IndexedHashMap<String, PS_SubscriptionPurchase> getAllSubscriptionsMap() {

        open();

        IndexedHashMap<String, PS_SubscriptionPurchase> subs = new IndexedHashMap<String, PS_SubscriptionPurchase>();

        Cursor cursor = database.query("tblsubscriptions",
                allColumnsSubscription, "user_id = ?", new String[]{String.valueOf(mCurrentUser)}, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            PS_SubscriptionPurchase sub = cursorToSubscription(cursor);
            // Rows for the same publication guid share one map key.
            subs.put(sub.publication_guid, sub);
            cursor.moveToNext();
        }

        cursor.close();
        return subs;
    }

    public void deleteSinglePurchase(String eGuid) {
        open();
        String strFilter = "edition_guid = ?";
        // Removes every single-edition row with this edition guid, whatever its user.
        database.delete("tblsingleeditions", strFilter, new String[]{String.valueOf(eGuid)});
        notifyChange(false);
    }

    public void deleteSubscriptionByToken(String google_token) {
        notifyChange(true);
        open();
        String strFilter = "google_token = ?";
        database.delete("tblsubscriptions", strFilter, new String[]{String.valueOf(google_token)});
        notifyChange(true);
    }

    public void deleteSubscription(String guid) {
        open();
        String strFilter = "pub_guid = ?";
        database.delete("tblsubscriptions", strFilter, new String[]{String.valueOf(guid)});
        notifyChange(true);
    }

    public void deleteSubscription(long sub_id) {
        open();
        String strFilter = "id = '" + sub_id + "'";
        database.delete("tblsubscriptions", strFilter, null);
        notifyChange(true);
    }

    /**
     * true rebuilds the subscription map, false the single-purchase map; each rebuild runs a full
     * query for mCurrentUser.
     */
    private void notifyChange(boolean subs) {
        if (subs) {
            subscriptions = getAllSubscriptionsMap();
        } else {
            singlePurchases = getAllSinglesMap();
        }
    }

    private PS_SubscriptionPurchase cursorToSubscription(Cursor cursor) {

        PS_SubscriptionPurchase sub;

        // getCount checks the whole result, not the current row, so the caller must first position
        // the cursor on a row, as the insert paths do with moveToFirst.
        if (cursor.getCount() > 0) {

            sub = new PS_SubscriptionPurchase();
            sub.id = cursor.getLong(0);
            sub.product_id = cursor.getString(1);
            sub.purchase_token = cursor.getString(2);
            sub.publication_guid = cursor.getString(3);
            sub.publication_name = cursor.getString(4);
            sub.user_id = cursor.getString(5);
            sub.expiry = cursor.getString(6);

        } else {
            sub = null;
        }

        return sub;
    }

    private PS_SubscriptionPurchase cursorToSinglePayment(Cursor cursor) {

        PS_SubscriptionPurchase sub;

        if (cursor.getCount() > 0) {

            sub = new PS_SubscriptionPurchase();
            sub.id = cursor.getLong(0);
            sub.product_id = cursor.getString(1);
            sub.edition_guid = cursor.getString(2);
            sub.user_id = cursor.getString(3);
            sub.purchase_token = cursor.getString(4);

        } else {
            sub = null;
        }

        return sub;
    }

    /**
     * Uses the field directly without calling open, so it relies on an earlier call having opened
     * the database. Both the subscription and the single-purchase caches are refreshed.
     */
    public void removeAll() {
        dbHelper.removeAll(database);
        notifyChange(true);
        notifyChange(false);
    }


}
