/*
 * Mutable drinking-plan record. Its field names double as JSON keys when the plan is synced. The
 * amounts are kept as strings rather than numbers, and all reminder times sit in one
 * comma-separated string, so callers must parse them.
 */
package com.gardanex.watermaster.model;

/**
 * 饮水计划；字段名即同步时的JSON键
 */
public class PlanVO {
	/**
	 * The same id that UserVO.planid holds to name a user's current plan.
	 */
	private String planid;
	private String title;
	private int image;//计划图片序号
	private String total;//总量ml
	private String every;//每次ml
	private String times;//提醒时间，以,分隔
	private int state;//0 未上传 1 已同步
	private String reason;

	public String getPlanid() {
		return planid;
	}
	public void setPlanid(String planid) {
		this.planid = planid;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public int getImage() {
		return image;
	}
	public void setImage(int image) {
		this.image = image;
	}
	public String getTotal() {
		return total;
	}
	public void setTotal(String total) {
		this.total = total;
	}
	public String getEvery() {
		return every;
	}
	public void setEvery(String every) {
		this.every = every;
	}
	public String getTimes() {
		return times;
	}
	public void setTimes(String times) {
		this.times = times;
	}
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason = reason;
	}
}
