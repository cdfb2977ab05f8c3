/*
 * Keeps user profiles in the USERLIST table; lookups, updates and deletes match on the userid
 * column, not on id. The facade is bound at construction to one user id, which selects the
 * DatabaseHelper and is the key for getMySimpleInfo and getMyInfo. There are full and simple
 * variants for reading and writing, but getByCursor and getFullValues only delegate to their
 * simple counterparts, so each pair behaves the same. Single-row reads return null unless exactly
 * one row matches.
 */
package com.gardanex.watermaster.facade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gardanex.watermaster.helper.DatabaseHelper;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.UserVO;

import java.util.ArrayList;

public class UserFacade {

	private static final String SQL_TABLE = "USERLIST";

	/**
	 * getSimpleInfoByCursor reads columns by position, so this order must match its indices 0-18.
	 */
	private static final String[] COLUMNS = { 
		"id",
		"userid",
		"username",
		"pinyin",
		"startletter",
		"userpwd",
		"uheader",
		"sex",
		"birthday",
		"post",
		"height",
		"weight",
		"phone",
		"email",
		"joindate",
		"level",
		"mark",
		"planid",
		"lastmodify"
		};
	
	/**
	 * Set once by a constructor; the "my" lookups always use this value, so one instance always
	 * serves the same user.
	 */
	private String myid = "";
	protected Context mContext = null;
	private final DatabaseHelper dbHelper;
	
	/**
	 * Takes the current user id from ResHelper; the two-argument constructor uses the given id
	 * instead.
	 */
	public UserFacade(Context context) {
		mContext = context;
		myid = ResHelper.getInstance(context).getUserid();
		dbHelper = new DatabaseHelper(context, myid);
	}
	
	public UserFacade(Context context,String userid) {
		mContext = context;
		myid = userid;
		dbHelper = new DatabaseHelper(context, myid);
	}
	
	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Looks up the bound user's row and returns null if it is missing or appears more than once.
	 */
	public UserVO getMySimpleInfo() {
		UserVO item = null;
		
		Cursor cursor = dbHelper.query(UserFacade.SQL_TABLE,
				UserFacade.COLUMNS, "userid = ?", new String[] { myid }, null,
				null, null);
		if (cursor.getCount() != 1) {
			cursor.close();
		} else {
			cursor.moveToFirst();
			item = getSimpleInfoByCursor(cursor);
			cursor.close();
		}
		return item;
	}
	
	/**
	 * Same lookup as getMySimpleInfo, but mapped through getByCursor.
	 */
	public UserVO getMyInfo() {
		UserVO item = null;
		
		Cursor cursor = dbHelper.query(UserFacade.SQL_TABLE,
				UserFacade.COLUMNS, "userid = ?", new String[] { myid }, null,
				null, null);
		if (cursor.getCount() != 1) {
			cursor.close();
		} else {
			cursor.moveToFirst();
			item = getByCursor(cursor);
			cursor.close();
		}
		return item;
	}
	
	/**
	 * Matches the parameter against the userid column, not the id column.
	 */
	public UserVO getById(String id) {
		UserVO item = null;
		Cursor cursor = dbHelper.query(UserFacade.SQL_TABLE,
				UserFacade.COLUMNS, "userid = ?", new String[] { id }, null,
				null, null);
		if (cursor.getCount() != 1) {
			cursor.close();
		} else {
			cursor.moveToFirst();
			item = getByCursor(cursor);
			cursor.close();
		}
		return item;
	}
	
	public UserVO getSimpleInfoById(String id) {
		UserVO item = null;
		Cursor cursor = dbHelper.query(UserFacade.SQL_TABLE,
				UserFacade.COLUMNS, "userid = ?", new String[] { id }, null,
				null, null);
		if (cursor.getCount() != 1) {
			cursor.close();
		} else {
			cursor.moveToFirst();
			item = getSimpleInfoByCursor(cursor);
			cursor.close();
		}
		return item;
	}
	
	
	/**
	 * Both getAll and getAllSimple read all 19 columns, because getByCursor delegates to
	 * getSimpleInfoByCursor.
	 */
	public ArrayList<UserVO> getAll() {
		Cursor cursor = dbHelper.query(UserFacade.SQL_TABLE,
				UserFacade.COLUMNS, null, null, null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return new ArrayList<UserVO>();
		}
		ArrayList<UserVO> li = new ArrayList<UserVO>(cursor.getCount());
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			li.add(getByCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return li;
	}
	
	/**
	 * Runs the same query as getAll and returns an empty list when the table has no rows.
	 */
	public ArrayList<UserVO> getAllSimple() {
		Cursor cursor = dbHelper.query(UserFacade.SQL_TABLE,
				UserFacade.COLUMNS, null, null, null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return new ArrayList<UserVO>();
		}
		ArrayList<UserVO> li = new ArrayList<UserVO>(cursor.getCount());
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			li.add(getSimpleInfoByCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return li;
	}
	
	/**
	 * Writes all columns to the row whose userid equals the item's and returns the affected count
	 * the helper reports.
	 */
	public int update(UserVO item) {
		return dbHelper.update(UserFacade.SQL_TABLE, getFullValues(item),
						"userid = ?", new String[] { item.getUserid() });
	}
	
	public long insert(UserVO item) {
		return dbHelper.insert(UserFacade.SQL_TABLE, null, getFullValues(item));
	}
	
	/**
	 * add uses this method; through getSimpleValues it stores the same columns as insert.
	 */
	public long insertSimpleInfo(UserVO item) {
		return dbHelper.insert(UserFacade.SQL_TABLE, null, getSimpleValues(item));
	}
	
	/**
	 * Returns "" when the item or its userid is null. Otherwise it inserts only if no row has that
	 * userid and returns the userid either way.
	 */
	public String add(UserVO item) {
		String userid = "";
		if (item == null || item.getUserid()==null) {
			return userid;
		} else {
			userid = item.getUserid();
		}
		UserVO userdb = getSimpleInfoById(userid);
		if(userdb == null) {
			insertSimpleInfo(item);
		}
		return userid;
	}
	
	/**
	 * Checks existence with getSimpleInfoById; an existing user is updated and the affected row
	 * count is returned, otherwise the insert result is returned.
	 */
	public long saveOrUpdate(UserVO item)
	{
		long result = 0;
		String userid = item.getUserid();
		UserVO userdb = getSimpleInfoById(userid);
		if(userdb != null) {
			result = update(item);
		} else {
			result = insert(item);
		}
		return result;
	}
	
	/**
	 * Deletes by userid and returns the count the helper reports.
	 */
	public int delete(String id) {
		return dbHelper.delete(UserFacade.SQL_TABLE, "userid = ?",
				new String[] { id });
	}
	
	public int deleteAll() {
		return dbHelper.deleteAll(UserFacade.SQL_TABLE);
	}

	/**
	 * Indices follow COLUMNS order. Every field but lastmodify is read as a string, including height,
	 * weight and level.
	 */
	private UserVO getSimpleInfoByCursor(Cursor cursor) {
		UserVO item = new UserVO();
		item.setId(cursor.getString(0));
		item.setUserid(cursor.getString(1));
		item.setUsername(cursor.getString(2));
		item.setPinyin(cursor.getString(3));
		item.setStartletter(cursor.getString(4));
		item.setUserpwd(cursor.getString(5));
		item.setUheader(cursor.getString(6));
		item.setSex(cursor.getString(7));
		item.setBirthday(cursor.getString(8));
		item.setPost(cursor.getString(9));
		item.setHeight(cursor.getString(10));
		item.setWeight(cursor.getString(11));
		item.setPhone(cursor.getString(12));
		item.setEmail(cursor.getString(13));
		item.setJoindate(cursor.getString(14));
		item.setLevel(cursor.getString(15));
		item.setMark(cursor.getString(16));
		item.setPlanid(cursor.getString(17));
		item.setLastmodify(cursor.getLong(18));
		
		return item;
	}

	/**
	 * Returns exactly what getSimpleInfoByCursor builds.
	 */
	private UserVO getByCursor(Cursor cursor) {
		return getSimpleInfoByCursor(cursor);
	}
	/**
	 * Fills all 19 columns, so the simple and full inserts store the same set of columns.
	 */
	private ContentValues getSimpleValues(UserVO item) {
		ContentValues values = new ContentValues();

		values.put("id", item.getId());
		values.put("userid", item.getUserid());
		values.put("username", item.getUsername());
		values.put("pinyin", item.getPinyin());
		values.put("startletter", item.getStartletter());
		values.put("userpwd", item.getUserpwd());
		values.put("uheader", item.getUheader());
		values.put("sex", item.getSex());
		values.put("birthday", item.getBirthday());
		values.put("post", item.getPost());
		values.put("height", item.getHeight());
		values.put("weight", item.getWeight());
		values.put("phone", item.getPhone());
		values.put("email", item.getEmail());
		values.put("joindate", item.getJoindate());
		values.put("level", item.getLevel());
		values.put("mark", item.getMark());
		values.put("planid", item.getPlanid());
		values.put("lastmodify", item.getLastmodify());
		
		return values;
	}

	/**
	 * Same as getSimpleValues, so update and insert write all 19 columns.
	 */
	private ContentValues getFullValues(UserVO item) {
		return getSimpleValues(item);
	}

}
