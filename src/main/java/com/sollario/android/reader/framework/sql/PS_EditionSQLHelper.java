/*
 * Creates editions.db with one table for editions and one for saved pages. Each guid column is the
 * primary key, which the data source's update-or-insert saves rely on.
 */
package com.sollario.android.reader.framework.sql;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PS_EditionSQLHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "editions.db";
	private static final int DATABASE_VERSION = 1;

	public PS_EditionSQLHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table tbleditions (editionguid text primary key, pubguid text, name text, date text, pages text, progress integer, download_state integer)");
		db.execSQL("create table tblpages (pageguid text primary key, editionguid text, pubguid text, page integer, name text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops both tables and recreates them empty, losing every edition and
		// page row. Files on disk are not touched.
		db.execSQL("drop table if exists tbleditions");
		db.execSQL("drop table if exists tblpages");
		onCreate(db);
	}
}
