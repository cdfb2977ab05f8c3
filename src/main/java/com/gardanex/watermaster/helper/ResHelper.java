/*
 * Keeps one shared holder of app settings, backed by a PreferenceUtil store named "cppref", with
 * typed getters whose fallback values are fixed here and one batch setPreference for writes. The
 * public String constants are the preference keys, so writes through setPreference must use the
 * same keys the getters read, as clearPlanSend does. The login id and password are copied into
 * fields once, when the instance is built. The directory getters join the external-storage root
 * with a stored relative path and create that directory whenever it is missing.
 */
package com.gardanex.watermaster.helper;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.utils.PreferenceUtil;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据资源
 */
public class ResHelper {
	/**
	 * Loaded from the USER_ID preference in the constructor; setUserid changes only this copy, not
	 * the stored value.
	 */
	private String userid = null;
	private String password = null;
	private PreferenceUtil mPu = null;
	/**
	 * Evaluated once per instance; it ends with a slash, and so do the default relative paths, so
	 * they can be appended directly.
	 */
	private String SDPATH = Environment.getExternalStorageDirectory() + "/";//sd根目录
	/**
	 * 根目录路径
	 */
	public static final String ROOT_PATH = "rootPath";
	public static final String DEFAULT_ROOT_PATH = "watermaster/";
	
	public static final String VOICE_PATH = "voicePath";
	public static final String DEFAULT_VOICE_PATH = DEFAULT_ROOT_PATH+"voice/";
	
	public static final String CHAT_VOICE_PATH = "chatVoicePath";
	public static final String DEFAULT_CHAT_VOICE_PATH = DEFAULT_VOICE_PATH+"chat/";
	
	public static final String CHAT_IMAGE_PATH = "chatImagePath";
	/**
	 * Resolves to "watermaster/image/chat/" because DEFAULT_IMAGE_PATH is a compile-time constant,
	 * so its later declaration still gives the full value here.
	 */
	public static final String DEFAULT_CHAT_IMAGE_PATH = ResHelper.DEFAULT_IMAGE_PATH+"chat/";
	
	public static final String IMAGE_PATH = "imagePath";
	public static final String DEFAULT_IMAGE_PATH = DEFAULT_ROOT_PATH+"image/";
	
	public static final String HEAD_PATH = "headPath";
	public static final String DEFAULT_HEAD_PATH = DEFAULT_ROOT_PATH+"userhead/";
	
	public static final String SYN_INTERVAL = "synInterval";
	public static final String AUTO_SYN = "autoSyn";
	public static final String IS_ALERT = "isAlert";
	public static final String VIBRATE = "vibrate";
	public static final String SOUND = "sound";
	public static final String LED = "led";
	public static final String USECUP = "useCup";
	public static final String UNITDRINK = "unitDrink";
	public static final String CUP_MODE = "cup_mode";
	public static final String SCENE_MODE = "TEST";
	public static final String BT_ADDRESS = "bt_mac_address";
	public static final String BT_TOKEN = "bt_access_token";
	public static final String LOGIN_STATE = "loginState";
	public static final String LAST_LOGIN_TIME = "LAST_LOGIN_TIME";
	public static final String PASSWORD = "password";
	public static final String UUID = "uuid";
	public static final String DATATXUUID = "dataTxUuid";
	public static final String DATARXUUID = "dataRxUuid";
	public static final String GUIDE_TIMES = "guideTimes";
	public final static int MAX_GUIDE_TIMES = 1;
	/**
	 * Plain static fields, not preferences: every caller in the process shares them, and they
	 * return to these initial values when the process restarts.
	 */
	public static int blueConnectedStatus = -1;
	public static final String USER_INFO_EDIT = "";
	public static final String USER_ID="userid";
	public static final String IS_USERINFO_SEND="IS_USERINFO_SEND";
	public static final String IS_PLAN_SEND="is_plan_send";
	public static final String IS_MONITOR_TIME_SEND="is_monitor_time_send";
	public static final String SEND_MSG_CODE="send_msg_code";
	public static final String DEVICE_TYPE="device_type";
	public static final String REST_WATER_TAG="rest_water_tag";
	public static final String WATER_TEMP_TAG="water_temp_tag";
	public static final String TDS_TAG="tds_tag";
	public static final String DRINK_TOTAL_TAG="drink_total_tag";
	public static final String DRINK_TOTAL_TIME_TAG="drink_total_time_tag";
	public static final String POWER_TAG="power_tag";
	public static final String LAST_SYNC_DRINKTIME = "last_sync_drinktime";
	public static final String LAST_SYNC_TDS = "last_sync_tds";
	/**
	 * Like blueConnectedStatus, this is kept only in memory; it starts at 1, while
	 * drinkRecordTransferCompleted starts at 0.
	 */
	public static int sendDrinkPlanCompleted = 1;
	public static int drinkRecordTransferCompleted = 0;


	public static final String TEMP_USER_START = "_temp_";//游客用户名起始字符,生成用户id一定不能含有该子串

	private static ResHelper instance = null;

	/**
	 * The context from the first call builds the only instance; contexts passed later are ignored,
	 * and every call returns that object with its cached userid and password.
	 */
	public static ResHelper getInstance(Context context) {
		if (instance == null) {
			instance = new ResHelper(context);
		}
		return instance;
	}

	/**
	 * Order matters: mPu must exist before getLoginId and getLoginPwd read through it.
	 */
	private ResHelper(Context context) {
		mPu = new PreferenceUtil(context, "cppref");
		userid = getLoginId();
		password = getLoginPwd();
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	
	public int getUseredTimes(){
		return mPu.getPreference(GUIDE_TIMES, 0);
	}
	
	/**
	 * The result is the prefix followed by the current time in milliseconds, so two calls in the
	 * same millisecond give the same id.
	 */
	public String genTempUser(){
		return TEMP_USER_START+System.currentTimeMillis();
	}
	
	/**
	 * 是否游客用户
	 * @return
	 */
	public boolean isTempUser(String usrId){
		if (null==usrId) {
			return false;
		}
		// The int 1 is appended to the string, so the prefix checked is "_temp_1": "_temp_123"
		// counts as a temp user, "_temp_abc" does not, and null gives false.
		return usrId.startsWith(TEMP_USER_START+1);
	}
	
	/**
	 * 是否游客用户
	 * @return
	 */
	public boolean isTempUser(){
		// Checks the cached userid field, not the value stored in preferences.
		return isTempUser(userid);
	}

	/**
	 * 获取根目录路径
	 * @return
	 */
	public String getRootPath(){
		// With no stored value this is the storage root plus "watermaster/"; mkdirs runs only when
		// the directory is absent, and the path string is returned either way.
		String pathStr = SDPATH+mPu.getPreference(ROOT_PATH, DEFAULT_ROOT_PATH);
		File path = new File(pathStr);
		if (!path.exists()) {
			path.mkdirs();
		}
		return pathStr;
	}
	
	/**
	 * 获取语音存放根目录
	 * @return
	 */
	public String getVoicePath(){
		String pathStr = SDPATH+mPu.getPreference(VOICE_PATH, DEFAULT_VOICE_PATH);
		File path = new File(pathStr);
		if (!path.exists()) {
			path.mkdirs();
		}
		return pathStr;
	}
	
	/**
	 * 获取聊天语音存放根目录
	 * @return
	 */
	public String getChatVoicePath(){
		// The default nests under the voice directory: root plus "watermaster/voice/chat/".
		String pathStr = SDPATH+mPu.getPreference(CHAT_VOICE_PATH, DEFAULT_CHAT_VOICE_PATH);
		File path = new File(pathStr);
		if (!path.exists()) {
			path.mkdirs();
		}
		return pathStr;
	}
	
	/**
	 * 获取聊天图片存放根目录
	 * @return
	 */
	public String getChatImagePath(){
		// The default is root plus "watermaster/image/chat/"; mkdirs also creates the parent image
		// directory if it is absent.
		String pathStr = SDPATH+mPu.getPreference(CHAT_IMAGE_PATH, DEFAULT_CHAT_IMAGE_PATH);
		File path = new File(pathStr);
		if (!path.exists()) {
			path.mkdirs();
		}
		return pathStr;
	}
	
	/**
	 * 获取图片存放根目录
	 * @return
	 */
	public String getImagePath(){
		String pathStr = SDPATH+mPu.getPreference(IMAGE_PATH, DEFAULT_IMAGE_PATH);
		File path = new File(pathStr);
		if (!path.exists()) {
			path.mkdirs();
		}
		return pathStr;
	}
	
	/**
	 * 获取相机拍照临时文件Uri
	 * @return
	 */
	public Uri getCaptrueUri(){
		
		// Wraps the same fixed path that getCaptruePath returns, so calling this also creates the
		// image directory when needed.
		return Uri.fromFile(new File(getCaptruePath()));
	}
	
	
	/**
	 * 获取相机拍照临时文件路径
	 * @return
	 */
	public String getCaptruePath(){
		// Uses the same IMAGE_PATH directory as getImagePath and appends a fixed file name, so
		// every call names the same file.
		String pathStr = SDPATH+mPu.getPreference(IMAGE_PATH, DEFAULT_IMAGE_PATH);
		File path = new File(pathStr);
		if (!path.exists()) {
			path.mkdirs();
		}
		return pathStr+"captrueTemp.jpg";
	}
	
	/**
	 * 获取头像存放根目录
	 * @return
	 */
	public String getHeadPath(){
		String pathStr = SDPATH+mPu.getPreference(HEAD_PATH, DEFAULT_HEAD_PATH);
		File path = new File(pathStr);
		if (!path.exists()) {
			path.mkdirs();
		}
		return pathStr;
	}
	
	/**
	 * 是否编辑用户信息
	 * @return
	 */
	public boolean getUserInfoEdit(){
		return mPu.getPreference(USER_INFO_EDIT, false);
	}
	
	/**
	 * 获取登录名
	 * @return
	 */
	private String getLoginId() {
		// Only the constructor calls this; it returns an empty string when nothing is stored.
		return mPu.getPreference(USER_ID, "");
	}
	
	
	/**
	 * 获取登录密码
	 * @return
	 */
	public String getLoginPwd() {
		return mPu.getPreference(PASSWORD, "");
	}
	
	/**
	 * 获取登录状态
	 * @return
	 */
	public boolean getLoginState() {
		return mPu.getPreference(LOGIN_STATE, false);
	}
	
	/**
	 * 获取是否开启通知栏消息
	 * @return
	 */
	public boolean getIsAlert() {
		return mPu.getPreference(IS_ALERT, true);
	}
	
	/**
	 * 获取是否震动
	 * @return
	 */
	public boolean getVibrate() {
		return mPu.getPreference(VIBRATE, true);
	}
	
	/**
	 * 获取是否开启铃声
	 * @return
	 */
	public boolean getSound() {
		return mPu.getPreference(SOUND, true);
	}
	
	/**
	 * 获取是否开启led
	 * @return
	 */
	public boolean getLed() {
		return mPu.getPreference(LED, false);
	}
	
	/**
	 * 获取同步周期
	 * @return
	 */
	public int getSynInterval() {
		// The default 3600*1000 is 3,600,000, one hour if counted in milliseconds, and it fits in
		// an int.
		return mPu.getPreference(SYN_INTERVAL, 3600*1000);
	}
	
	/**
	 * 获取是否自动同步
	 * @return
	 */
	public boolean getAutoSyn() {
		return mPu.getPreference(AUTO_SYN, true);
	}
	
	/**
	 * 获取是否使用指定单位
	 * @return
	 */
	public boolean getUseCup() {
		return mPu.getPreference(USECUP, false);
	}
	
	/**
	 * 获取单位参数
	 * @return
	 */
	public String getUnitDrink() {
		return mPu.getPreference(UNITDRINK, "ml");
	}
	
	/**
	 * 获取杯子状态
	 * @return
	 */
	public int getCupMode() {
		return mPu.getPreference(CUP_MODE, -1);
	}
	
	/**
	 * 获取杯子活动场景
	 * @return
	 */
	public int getSceneMode() {
		return mPu.getPreference(SCENE_MODE,0);
	}

	public String getUUID() {
		return mPu.getPreference(UUID, "");
	}
	
	public String getDataTXUUID() {
		return mPu.getPreference(DATATXUUID, "");
	}
	public String getDataRXUUID() {
		return mPu.getPreference(DATARXUUID, "");
	}
	public String getBtAddress(){
		return mPu.getPreference(BT_ADDRESS, "");
	}

	public int getBtToken(){
		byte b = 0x49;
		// The default is 0x4b555100 | 0x49 = 0x4b555149; the byte 0x49 is positive, so widening it
		// adds no high bits.
		return mPu.getPreference(BT_TOKEN, 0x4b555100|b);
	}

	public boolean isUserInfoSend(){
		return mPu.getPreference(IS_USERINFO_SEND, false);
	}

	public boolean isPlanSend(){
		return mPu.getPreference(IS_PLAN_SEND, false);
	}

	/**
	 * Writes false under IS_PLAN_SEND through the batch setter, so isPlanSend reads false
	 * afterward.
	 */
	public void clearPlanSend(){
		HashMap<String,Object> objs = new HashMap<String,Object>();
		objs.put(ResHelper.IS_PLAN_SEND,false);
		setPreference(objs);
	}

	public boolean isMonitorTimeSend(){
		return mPu.getPreference(IS_MONITOR_TIME_SEND, false);
	}

	/**
	 * Same pattern as clearPlanSend, applied to the monitor-time flag.
	 */
	public void clearMonitorTimeSend(){
		HashMap<String,Object> objs = new HashMap<String,Object>();
		objs.put(ResHelper.IS_MONITOR_TIME_SEND, false);
		setPreference(objs);
	}

	public String getMsgCode(){
		return mPu.getPreference(SEND_MSG_CODE, "");
	}

	public String getDeviceType(){
		return mPu.getPreference(DEVICE_TYPE, "cup");
	}

	/**
	 * These device readings are stored as strings with "0" as the default; the drink-total time
	 * instead defaults to "--:--".
	 */
	public String getRestWater(){
		return mPu.getPreference(REST_WATER_TAG, "0");
	}

	public String getWaterTemp(){
		return mPu.getPreference(WATER_TEMP_TAG, "0");
	}
	
	public String getTDS(){
		return mPu.getPreference(TDS_TAG, "0");
	}
	
	public String getDrinkTotal(){
		return mPu.getPreference(DRINK_TOTAL_TAG, "0");
	}
	
	public String getDrinkTotalTime(){
		return mPu.getPreference(DRINK_TOTAL_TIME_TAG, "--:--");
	}
	
	public String getPower(){
		return mPu.getPreference(POWER_TAG, "0");
	}

	/**
	 * Both sync timestamps are ints that default to 0 when no sync has been recorded.
	 */
	public int getLastDrinkTime(){
		return mPu.getPreference(LAST_SYNC_DRINKTIME, 0);
	}

	public int getLastTdsRecordTime(){
		return mPu.getPreference(LAST_SYNC_TDS, 0);
	}


	public long getLastLoginTime(){
		// With nothing stored, the default is the time of this call, so the result changes from
		// call to call until a login time is saved.
		return mPu.getPreference(LAST_LOGIN_TIME,new Date().getTime());
	}

	
	
	
	
	/**
	 * The only write path here: all entries of the map are handed to PreferenceUtil in one call,
	 * and the cached userid and password fields are not refreshed by it.
	 */
	public void setPreference(Map<String, Object> valueMaps){
		mPu.setPreference(valueMaps);
	}
	
}
