/*
 * Reads and writes drink records in the DRINKLIST table through a DatabaseHelper opened for one
 * user id, taken from ResHelper or passed in. Every query selects the full COLUMNS list.
 * getByCursor maps each row to a DrinkVO by column position, and getFullValues maps a DrinkVO back
 * to named values, so both must stay in step with COLUMNS. Lookups return null or an empty list
 * when nothing matches. add and saveOrUpdate check for an existing row with getById and then
 * insert or update.
 */
package com.gardanex.watermaster.facade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gardanex.watermaster.helper.DatabaseHelper;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.DrinkVO;

import java.util.ArrayList;

public class DrinkFacade {
	private static final String SQL_TABLE = "DRINKLIST";

	/**
	 * Order matters: getByCursor reads index 0 as drinkid, 1 as drinkwater and so on up to 9 as
	 * cup.
	 */
	private static final String[] COLUMNS = { 
		"drinkid",
		"drinkwater",
		"drinktime",
		"editstate",
		"state",
		"planid",
		"lastmodify",
		"temp",
		"tds",
		"cup",
		};

	private String myid = "";
	protected Context mContext = null;
	private final DatabaseHelper dbHelper;

	public DrinkFacade(Context context) {
		mContext = context;
		myid = ResHelper.getInstance(context).getUserid();
		dbHelper = new DatabaseHelper(context, myid);
	}
	
	public DrinkFacade(Context context,String userid) {
		mContext = context;
		myid = userid;
		dbHelper = new DatabaseHelper(context, myid);
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	/**
	 * Runs a filtered query with optional group and order clauses and turns each row into a
	 * DrinkVO; an empty result gives a new empty list, never null.
	 */
	public ArrayList<DrinkVO> getAllByCondition(String[] colums, String where,
			String[] whereSections, String groupby, String orderby) {

		if (colums == null) {
			colums = DrinkFacade.COLUMNS;
		}
		Cursor cursor = dbHelper.query(DrinkFacade.SQL_TABLE,
				DrinkFacade.COLUMNS, where, whereSections, groupby, null,
				orderby);
		if (cursor.getCount() == 0) {
			cursor.close();
			return new ArrayList<DrinkVO>();
		}
		// Sized to the row count so the list does not need to grow while it fills.
		ArrayList<DrinkVO> li = new ArrayList<DrinkVO>(cursor.getCount());
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			li.add(getByCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return li;
	}

	/**
	 * Runs the same query as getAllByCondition but returns only the number of matching rows,
	 * closing the cursor first.
	 */
	public int queryCount(String[] colums, String where,
			String[] whereSections, String groupby, String orderby) {

		if (colums == null) {
			colums = DrinkFacade.COLUMNS;
		}
		Cursor cursor = dbHelper.query(DrinkFacade.SQL_TABLE,
				DrinkFacade.COLUMNS, where, whereSections, groupby, null,
				orderby);
		int count = cursor.getCount();
		cursor.close();
		return count;
	}
	
	/**
	 * Returns null both when no row has this id and when more than one does.
	 */
	public DrinkVO getById(String id) {
		DrinkVO item = null;
		Cursor cursor = dbHelper.query(DrinkFacade.SQL_TABLE,
				DrinkFacade.COLUMNS, "drinkid = ?", new String[] { id }, null,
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

	public ArrayList<DrinkVO> getAll() {
		Cursor cursor = dbHelper.query(DrinkFacade.SQL_TABLE,
				DrinkFacade.COLUMNS, null, null, null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return new ArrayList<DrinkVO>();
		}
		ArrayList<DrinkVO> li = new ArrayList<DrinkVO>(cursor.getCount());
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			li.add(getByCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return li;
	}
	
	/**
	 * Rewrites every column of the row whose drinkid equals the item's and returns the count the
	 * helper reports.
	 */
	public int update(DrinkVO item) {
		return dbHelper.update(DrinkFacade.SQL_TABLE, getFullValues(item),
						"drinkid = ?", new String[] { item.getDrinkid() });
	}
	
	public long insert(DrinkVO item) {
		return dbHelper.insert(DrinkFacade.SQL_TABLE, null, getFullValues(item));
	}
	
	public int delete(String id) {
		return dbHelper.delete(DrinkFacade.SQL_TABLE, "drinkid = ?",
				new String[] { id });
	}
	
	public int deleteAll() {
		return dbHelper.deleteAll(DrinkFacade.SQL_TABLE);
	}
	
	/**
	 * Returns "" for a null item or id. Otherwise it inserts only if no row has that id and
	 * returns the id in both cases, leaving an existing row untouched.
	 */
	public String add(DrinkVO item) {
		String id = "";
		if (item == null || item.getDrinkid()==null) {
			return id;
		} else {
			id = item.getDrinkid();
		}
		DrinkVO userdb = getById(id);
		if(userdb == null) {
			insert(item);
		}
		return id;
	}

	/**
	 * Returns the update count when the id already exists, or the insert result when it does not.
	 */
	public long saveOrUpdate(DrinkVO item)
	{
		long result = 0;
		String id = item.getDrinkid();
		DrinkVO userdb = getById(id);
		if(userdb != null) {
			result = update(item);
		} else {
			result = insert(item);
		}
		return result;
	}
	
	/**
	 * Expects the cursor to be on a row whose columns follow COLUMNS order.
	 */
	private DrinkVO getByCursor(Cursor cursor) {
		DrinkVO item = new DrinkVO();
		item.setDrinkid(cursor.getString(0));
		item.setDrinkwater(cursor.getInt(1));
		item.setDrinktime(cursor.getString(2));
		item.setEditstate(cursor.getInt(3));
		item.setState(cursor.getInt(4));
		item.setPlanid(cursor.getString(5));
		item.setLastmodify(cursor.getLong(6));
		item.setTemp(cursor.getFloat(7));
		item.setTds(cursor.getFloat(8));
		item.setCup(cursor.getInt(9));
		return item;
	}

	private ContentValues getFullValues(DrinkVO item) {
		ContentValues values = new ContentValues();
		values.put("drinkid", item.getDrinkid());
		values.put("drinkwater", item.getDrinkwater());
		values.put("drinktime", item.getDrinktime());
		values.put("editstate", item.getEditstate());
		values.put("state", item.getState());
		values.put("planid", item.getPlanid());
		values.put("lastmodify", item.getLastmodify());
		values.put("temp", item.getTemp());
		values.put("tds", item.getTds());
		values.put("cup", item.getCup());
		return values;
	}

}
