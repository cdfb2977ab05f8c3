/*
 * Mutable record of one drinking entry tied to a plan. Every field has a plain getter and setter
 * that stores and returns the value without checks, so callers must keep state and editstate
 * within the codes noted on the fields.
 */
package com.gardanex.watermaster.model;

public class DrinkVO {
	private String drinkid;
	private int drinkwater; // 喝水量
	private String drinktime; // 喝水时间
	private int state;//0 未提醒 1 已提醒 2已饮用
	private int editstate;//编辑状态 1 已编辑 0 无变化
	private String planid;//计划ID
	private long lastmodify;//最后修改时间
	private float temp;
	private float tds;
	private int  cup;
	/**
	 * Numeric fields start at zero, so a new entry counts as unreminded and unedited; drinkid,
	 * drinktime and planid stay null until set.
	 */
	public DrinkVO() {
		super();
		this.drinkwater = 0;
		this.state = 0;
		this.editstate = 0;
		this.lastmodify = 0;
		this.temp = 0;
		this.tds = 0;
		this.cup = 0;
	}

	public String getDrinkid() {
		return drinkid;
	}

	public void setDrinkid(String drinkid) {
		this.drinkid = drinkid;
	}

	public int getDrinkwater() {
		return drinkwater;
	}

	public void setDrinkwater(int drinkwater) {
		this.drinkwater = drinkwater;
	}

	public String getDrinktime() {
		return drinktime;
	}

	public void setDrinktime(String drinktime) {
		this.drinktime = drinktime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getEditstate() {
		return editstate;
	}

	public void setEditstate(int editstate) {
		this.editstate = editstate;
	}

	public String getPlanid() {
		return planid;
	}

	public void setPlanid(String planid) {
		this.planid = planid;
	}

	public long getLastmodify() {
		return lastmodify;
	}

	public void setLastmodify(long lastmodify) {
		this.lastmodify = lastmodify;
	}

	public float getTemp() {
		return temp;
	}

	public void setTemp(float temp) {
		this.temp = temp;
	}

	public float getTds() {
		return tds;
	}

	public void setTds(float tds) {
		this.tds = tds;
	}

	public int getCup() {
		return cup;
	}

	public void setCup(int cup) {
		this.cup = cup;
	}

}
