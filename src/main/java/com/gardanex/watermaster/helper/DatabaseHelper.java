/*
 * SQLite store kept per user: the file name embeds the user id, so each user id gets a separate
 * database holding the same three tables for user records, plans and drink entries. The CRUD
 * methods forward to the writable database with the standard SQLiteDatabase argument meanings and
 * return its row id or affected row count.
 */
package com.gardanex.watermaster.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库，每个用户ID一个数据库
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final int VERSION = 1;

	public DatabaseHelper(Context context, String userid) {
		// For userid 42 the file is wm_42.db; a null userid gives wm_null.db.
		super(context, "wm_" + userid + ".db", null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when the database file is first created. userid is UNIQUE, so inserting the
		// same userid again makes insert return -1.
		db.execSQL("CREATE TABLE USERLIST (id TEXT, userid TEXT UNIQUE, username TEXT,"
				+ " pinyin TEXT, startletter TEXT, userpwd TEXT, uheader TEXT, sex TEXT, birthday TEXT, post TEXT,"
				+ " height TEXT, weight TEXT, phone TEXT, email TEXT, joindate TEXT, level TEXT, mark TEXT, planid TEXT,"
				+ " lastmodify INTEGER)");
		// planid here and drinkid below are primary keys, so each id can appear only once in its
		// table.
		db.execSQL("CREATE TABLE PLANLIST (planid TEXT PRIMARY KEY, title TEXT, image INTEGER, total TEXT,"
				+ " every TEXT, times TEXT, state INTEGER, reason TEXT)");
		db.execSQL("CREATE TABLE DRINKLIST (drinkid TEXT PRIMARY KEY, drinkwater INTEGER, drinktime TEXT,"
				+ " editstate INTEGER, state INTEGER, planid TEXT, lastmodify INTEGER, temp REAL, tds REAL, cup INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy) {
		// Each call opens or reuses the writable database; the caller owns the returned cursor and
		// must close it.
		return getWritableDatabase().query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return getWritableDatabase().insert(table, nullColumnHack, values);
	}

	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	public int delete(String table, String whereClause, String[] whereArgs) {
		return getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	/**
	 * Removes every row of the table and returns how many were removed.
	 */
	public int deleteAll(String table) {
		return getWritableDatabase().delete(table, null, null);
	}
}
