/*
 * Maps the two tables made by PS_EditionSQLHelper to PS_EditionModel and PS_PageModel field by
 * field. Every public method first calls open(), so the database opens lazily, and a handle closed
 * elsewhere is reopened. Saves are upserts keyed by guid. Queries sort by rowid, and an update
 * keeps its rowid, so an edition keeps its place in the list after later saves. Lookups by guid
 * return null when nothing matches.
 */
package com.sollario.android.reader.framework.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sollario.android.reader.framework.core.IndexedHashMap;
import com.sollario.android.reader.framework.sql.models.PS_EditionModel;
import com.sollario.android.reader.framework.sql.models.PS_PageModel;

import java.util.ArrayList;

/**
 * The stored editions and saved pages, in the order they were first saved.
 */
public class PS_EditionDataSource {

	private SQLiteDatabase database;
	private PS_EditionSQLHelper dbHelper;
	/**
	 * The order here must match the cursor indexes in queryEditions, 0 for editionguid to 6 for
	 * download_state. Reordering this array means changing the getString and getInt calls too.
	 */
	private String[] allColumnsEdition = {"editionguid", "pubguid", "name", "date", "pages", "progress", "download_state"};
	/**
	 * The order must match the cursor indexes 0 to 4 in queryPages.
	 */
	private String[] allColumnsPage = {"pageguid", "editionguid", "pubguid", "page", "name"};

	public PS_EditionDataSource(Context context) {
		dbHelper = new PS_EditionSQLHelper(context);
	}

	private void open() {
		// Reopens when no database was opened yet or the last one was closed.
		if (database == null || !database.isOpen()) {
			database = dbHelper.getWritableDatabase();
		}
	}

	/**
	 * Updates the edition's row, or adds one when it is new.
	 */
	public void saveEdition(PS_EditionModel edition) {
		open();
		ContentValues values = new ContentValues();
		values.put("editionguid", edition.editionguid);
		values.put("pubguid", edition.pubguid);
		values.put("name", edition.name);
		values.put("date", edition.date);
		values.put("pages", edition.pages);
		values.put("progress", edition.progress);
		values.put("download_state", edition.download_state);
		// update returns the number of rows changed. 0 means no row has this guid, so one is
		// inserted, and saving the same guid again replaces its values instead of adding a row.
		if (database.update("tbleditions", values, "editionguid = ?", new String[]{edition.editionguid}) == 0) {
			database.insert("tbleditions", null, values);
		}
	}

	public void savePage(PS_PageModel page) {
		open();
		ContentValues values = new ContentValues();
		values.put("pageguid", page.pageguid);
		values.put("editionguid", page.editionguid);
		values.put("pubguid", page.pubguid);
		values.put("page", page.page);
		values.put("name", page.name);
		// Same upsert, keyed by pageguid.
		if (database.update("tblpages", values, "pageguid = ?", new String[]{page.pageguid}) == 0) {
			database.insert("tblpages", null, values);
		}
	}

	public void deleteEdition(String editionGuid) {
		open();
		// Removes only the edition row. Pages saved from that edition stay in tblpages.
		database.delete("tbleditions", "editionguid = ?", new String[]{editionGuid});
	}

	public void deletePage(String pageGuid) {
		open();
		database.delete("tblpages", "pageguid = ?", new String[]{pageGuid});
	}

	public PS_EditionModel getEdition(String editionGuid) {
		ArrayList<PS_EditionModel> editions = queryEditions("editionguid = ?", new String[]{editionGuid});
		// editionguid is the primary key, so at most one row can match.
		return editions.isEmpty() ? null : editions.get(0);
	}

	public IndexedHashMap<String, PS_EditionModel> getEditions() {
		IndexedHashMap<String, PS_EditionModel> map = new IndexedHashMap<String, PS_EditionModel>();
		for (PS_EditionModel edition : queryEditions(null, null)) {
			// Entries are put in rowid order, the order the editions were first saved.
			map.put(edition.editionguid, edition);
		}
		return map;
	}

	public PS_PageModel getPage(String pageGuid) {
		ArrayList<PS_PageModel> pages = queryPages("pageguid = ?", new String[]{pageGuid});
		return pages.isEmpty() ? null : pages.get(0);
	}

	public ArrayList<PS_PageModel> getAllPages() {
		return queryPages(null, null);
	}

	private ArrayList<PS_EditionModel> queryEditions(String selection, String[] args) {
		open();
		ArrayList<PS_EditionModel> list = new ArrayList<PS_EditionModel>();
		// A null selection returns every row, sorted by rowid so the first-saved row comes first.
		Cursor cursor = database.query("tbleditions", allColumnsEdition, selection, args, null, null, "rowid");
		while (cursor.moveToNext()) {
			PS_EditionModel edition = new PS_EditionModel();
			edition.editionguid = cursor.getString(0);
			edition.pubguid = cursor.getString(1);
			edition.name = cursor.getString(2);
			edition.date = cursor.getString(3);
			edition.pages = cursor.getString(4);
			edition.progress = cursor.getInt(5);
			edition.download_state = cursor.getInt(6);
			list.add(edition);
		}
		cursor.close();
		return list;
	}

	private ArrayList<PS_PageModel> queryPages(String selection, String[] args) {
		open();
		ArrayList<PS_PageModel> list = new ArrayList<PS_PageModel>();
		Cursor cursor = database.query("tblpages", allColumnsPage, selection, args, null, null, "rowid");
		while (cursor.moveToNext()) {
			PS_PageModel page = new PS_PageModel();
			page.pageguid = cursor.getString(0);
			page.editionguid = cursor.getString(1);
			page.pubguid = cursor.getString(2);
			page.page = cursor.getInt(3);
			page.name = cursor.getString(4);
			list.add(page);
		}
		cursor.close();
		return list;
	}
}
