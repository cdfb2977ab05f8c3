/*
 * Mutable user profile whose field names double as JSON keys when the profile is synced. Almost
 * every field is a String, including height, weight, birthday and join date, so any conversion is
 * left to callers. lastmodify is the only numeric field.
 */
package com.gardanex.watermaster.model;

/**
 * 用户信息；字段名即同步时的JSON键
 */
public class UserVO {
	/**
	 * Separate from userid, which holds the phone number; both fields are strings.
	 */
	private String id;
	private String userid;//用户ID(手机号)
	private String username;
	private String pinyin;
	private String startletter;
	private String userpwd;
	/**
	 * Holds a relative path, so a base address has to be prepended before the image can be loaded.
	 */
	private String uheader;//头像相对路径
	private String sex;//男/女
	private String birthday;//yyyy-MM-dd
	private String post;//职业
	private String height;//cm
	private String weight;//kg
	private String phone;
	private String email;
	private String joindate;
	private String level;
	/**
	 * Several conditions are joined with the Chinese enumeration comma 、, not with the plain comma
	 * that PlanVO.times uses.
	 */
	private String mark;//疾病，以、分隔
	/**
	 * Refers to a PlanVO.planid.
	 */
	private String planid;//当前计划ID
	/**
	 * The only field that is not a String, so two values can be compared without parsing.
	 */
	private long lastmodify;//最后修改时间

	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getUserid() {
		return userid;
	}
	public void setUserid(String userid) {
		this.userid = userid;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPinyin() {
		return pinyin;
	}
	public void setPinyin(String pinyin) {
		this.pinyin = pinyin;
	}
	public String getStartletter() {
		return startletter;
	}
	public void setStartletter(String startletter) {
		this.startletter = startletter;
	}
	public String getUserpwd() {
		return userpwd;
	}
	public void setUserpwd(String userpwd) {
		this.userpwd = userpwd;
	}
	public String getUheader() {
		return uheader;
	}
	public void setUheader(String uheader) {
		this.uheader = uheader;
	}
	public String getSex() {
		return sex;
	}
	public void setSex(String sex) {
		this.sex = sex;
	}
	public String getBirthday() {
		return birthday;
	}
	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}
	public String getPost() {
		return post;
	}
	public void setPost(String post) {
		this.post = post;
	}
	public String getHeight() {
		return height;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public String getWeight() {
		return weight;
	}
	public void setWeight(String weight) {
		this.weight = weight;
	}
	public String getPhone() {
		return phone;
	}
	public void setPhone(String phone) {
		this.phone = phone;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public String getJoindate() {
		return joindate;
	}
	public void setJoindate(String joindate) {
		this.joindate = joindate;
	}
	public String getLevel() {
		return level;
	}
	public void setLevel(String level) {
		this.level = level;
	}
	public String getMark() {
		return mark;
	}
	public void setMark(String mark) {
		this.mark = mark;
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
}
