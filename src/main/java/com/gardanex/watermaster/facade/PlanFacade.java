/*
 * Stores drinking plans in the PLANLIST table through one user's DatabaseHelper and supplies the
 * current plan, creating a default when none exists. getByCursor maps rows by position and
 * getFullValues by name, both following COLUMNS. The other queries work like those in DrinkFacade:
 * null or an empty list when nothing matches, and a getById existence check before insert or
 * update.
 */
package com.gardanex.watermaster.facade;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.helper.DatabaseHelper;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.PlanVO;

import java.util.ArrayList;

public class PlanFacade {
	private static final String SQL_TABLE = "PLANLIST";

	private static final String[] COLUMNS = { 
		"planid",
		"title",
		"image",
		"total",
		"every",
		"times",
		"state",
		"reason",
		};

	private String myid = "";
	protected Context mContext = null;
	private final DatabaseHelper dbHelper;

	public PlanFacade(Context context) {
		mContext = context;
		myid = ResHelper.getInstance(context).getUserid();
		dbHelper = new DatabaseHelper(context, myid);
	}
	
	public PlanFacade(Context context,String userid) {
		mContext = context;
		myid = userid;
		dbHelper = new DatabaseHelper(context, myid);
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}
	
	/**
	 * Returns the stored plan that sorts first by planid descending, or, on an empty table,
	 * inserts and returns a default plan.
	 */
	public PlanVO getOrInitLastestPlan() {
		PlanVO item = new PlanVO();
		ArrayList<PlanVO> list = getAll();
		if(list.size() == 0) {
			// No plan stored yet: create and save a default one
			item.setPlanid(System.currentTimeMillis()+"");
			// The title comes from the first entry of the array_plan_items string resource.
			String title = mContext.getResources().getStringArray(R.array.array_plan_items)[0];
			item.setTitle(title);
			item.setImage(0);
			// Defaults are kept as strings: total 1500 and 200 per drink, with eight reminder
			// times in one comma-separated string.
			item.setTotal("1500");
			item.setEvery("200");
			item.setTimes("9:30,10:30,11:30,13:00,14:00,15:00,16:00,17:00");
			item.setState(0);
			insert(item);
		} else {
			// The limit clause is carried by the orderby argument, so only the first row of the
			// descending planid order is returned; getAll already found rows, so get(0) has an
			// element here.
			item = getAllByCondition(null, null, null, null, "planid desc limit 0,1").get(0);
		}
		
		return item;
	}

	public ArrayList<PlanVO> getAllByCondition(String[] colums, String where,
			String[] whereSections, String groupby, String orderby) {

		if (colums == null) {
			colums = PlanFacade.COLUMNS;
		}
		Cursor cursor = dbHelper.query(PlanFacade.SQL_TABLE,
				PlanFacade.COLUMNS, where, whereSections, groupby, null,
				orderby);
		if (cursor.getCount() == 0) {
			cursor.close();
			return new ArrayList<PlanVO>();
		}
		ArrayList<PlanVO> li = new ArrayList<PlanVO>(cursor.getCount());
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			li.add(getByCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return li;
	}

	/**
	 * Returns null for zero matches and also for several.
	 */
	public PlanVO getById(String id) {
		PlanVO item = null;
		Cursor cursor = dbHelper.query(PlanFacade.SQL_TABLE,
				PlanFacade.COLUMNS, "planid = ?", new String[] { id }, null,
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

	public ArrayList<PlanVO> getAll() {
		Cursor cursor = dbHelper.query(PlanFacade.SQL_TABLE,
				PlanFacade.COLUMNS, null, null, null, null, null);
		if (cursor.getCount() == 0) {
			cursor.close();
			return new ArrayList<PlanVO>();
		}
		ArrayList<PlanVO> li = new ArrayList<PlanVO>(cursor.getCount());
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			li.add(getByCursor(cursor));
			cursor.moveToNext();
		}
		cursor.close();
		return li;
	}
	
	public int update(PlanVO item) {
		return dbHelper.update(PlanFacade.SQL_TABLE, getFullValues(item),
						"planid = ?", new String[] { item.getPlanid() });
	}
	
	public long insert(PlanVO item) {
		return dbHelper.insert(PlanFacade.SQL_TABLE, null, getFullValues(item));
	}
	
	public int delete(String id) {
		return dbHelper.delete(PlanFacade.SQL_TABLE, "planid = ?",
				new String[] { id });
	}
	
	public int deleteAll() {
		return dbHelper.deleteAll(PlanFacade.SQL_TABLE);
	}
	
	/**
	 * Returns "" for a null item or id. Otherwise it inserts only when no row has that planid and
	 * returns the id either way.
	 */
	public String add(PlanVO item) {
		String id = "";
		if (item == null || item.getPlanid()==null) {
			return id;
		} else {
			id = item.getPlanid();
		}
		PlanVO userdb = getById(id);
		if(userdb == null) {
			insert(item);
		}
		return id;
	}

	/**
	 * Returns the update count if the planid exists, else the insert result.
	 */
	public long saveOrUpdate(PlanVO item)
	{
		long result = 0;
		String id = item.getPlanid();
		PlanVO userdb = getById(id);
		if(userdb != null) {
			result = update(item);
		} else {
			result = insert(item);
		}
		return result;
	}
	
	/**
	 * Positions 0 to 7 follow COLUMNS, from planid to reason.
	 */
	private PlanVO getByCursor(Cursor cursor) {
		PlanVO item = new PlanVO();
		item.setPlanid(cursor.getString(0));
		item.setTitle(cursor.getString(1));
		item.setImage(cursor.getInt(2));
		item.setTotal(cursor.getString(3));
		item.setEvery(cursor.getString(4));
		item.setTimes(cursor.getString(5));
		item.setState(cursor.getInt(6));
		item.setReason(cursor.getString(7));
		return item;
	}

	private ContentValues getFullValues(PlanVO item) {
		ContentValues values = new ContentValues();
		values.put("planid", item.getPlanid());
		values.put("title", item.getTitle());
		values.put("image", item.getImage());
		values.put("total", item.getTotal());
		values.put("every", item.getEvery());
		values.put("times", item.getTimes());
		values.put("state", item.getState());
		values.put("reason", item.getReason());
		return values;
	}

}
