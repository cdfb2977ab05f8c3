/*
 * Launcher screen. It records the screen width, starts the sync service when the network check
 * returns 0, registers for BLE service startup broadcasts, starts the BLE service and then opens
 * exactly one next screen before finishing. Routing follows stored preferences in a fixed order:
 * fewer than one recorded use goes to the guide; a missing, empty or temporary user id goes to
 * login; a cup mode of -1 goes to Bluetooth detection; user info not yet edited goes to the user
 * card; anything else goes home. The receiver stays registered until onDestroy.
 */
package com.gardanex.watermaster;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.DisplayMetrics;

import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.service.SynService;
import com.gardanex.watermaster.util.CommonUtil;
import com.gardanex.watermaster.util.DeviceInfoUtil;

import java.util.HashMap;

/**
 * InitActivity用于完成我们的app的初始化工作
 * 该activity是app启动时大的launchone界面
 *
 */
public class InitActivity extends Activity {

	private GzApp app = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_init);
		
		DisplayMetrics metric = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(metric);
		DeviceInfoUtil.setWidth(metric.widthPixels);
		
		init();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
	}
	
	private void init(){
			//开启数据同步服务
			if(CommonUtil.getNetworkState(this.getApplicationContext()) == 0){
				Intent intent = new Intent(InitActivity.this, SynService.class);
				startService(intent);
			}
			
			//注册蓝牙服务初始化结果的广播接收器
			IntentFilter intentFilter = new IntentFilter();		
			intentFilter.addAction("BleHelperService.initBTServiceFailed");
			intentFilter.addAction("BleHelperService.initBTServiceSuc");
			registerReceiver(mBroadcastReceiver, intentFilter);
			
			//bleservice 初始化
			app = (GzApp)this.getApplication();
			app.manager.startBluetoothLeService(getApplicationContext());
			
			//读取缓存，判断数据的情况，跳转的相应的页面
			int times = ResHelper.getInstance(getApplicationContext()).getUseredTimes();
			// For example, a stored count of 0 opens the guide with the extra "times" set to 0.
			if(times < 1){
				gotoGuide(times);
			}
			else{   
				String userID = ResHelper.getInstance(getApplicationContext()).getUserid();
				// A temporary user is sent to login just like a missing one.
				if(userID == null || userID.equals("") || ResHelper.getInstance(getApplicationContext()).isTempUser(userID))
					gotoLogin();
				else{
					
					int cupMode = getCupMode();
					if(cupMode == -1){
						gotoDetectBt();
					}
					//其他
					else{
						//判断当前用户需不需要填写用户绑定信息
						boolean editUserInfo = ResHelper.getInstance(getApplicationContext()).getUserInfoEdit();
						// The return keeps control from falling through to gotoHome, which would
						// start a second activity.
						if(!editUserInfo){
							gotoUserCard();
							return;
						}
						gotoHome();
					}
				}
			}
	}
	
	public int getCupMode(){
		return ResHelper.getInstance(getApplicationContext()).getCupMode();
	}
	
	public void saveCupMode(int cupMode){
		HashMap<String, Object> map = new HashMap<String, Object>();
		ResHelper resHeler = ResHelper.getInstance(getApplicationContext());
		map.put("cup_mode", cupMode);
		resHeler.setPreference(map);
	}
	
	/**
	 * Each navigation helper finishes this activity, so pressing back never returns to the
	 * launcher.
	 */
	private void gotoGuide(int times){
		Intent intent = new Intent();
		intent.putExtra("times", times);
		intent.setClass(this, GuideActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void gotoLogin(){
		Intent i = new Intent();
		i.setClass(this, LoginActivity.class);
		startActivity(i);
		this.finish();
	}
	
	private void gotoUserCard(){
		Intent intent=new Intent();
		intent.putExtra("isFirst", true);
		intent.setClass(this, UserCardActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void gotoHome(){
		Intent i = new Intent();
		i.setClass(this, AppMainActivity.class);
		startActivity(i);
		this.finish();
	}
	
	private void gotoDetectBt(){
		Intent i = new Intent();
		i.setClass(this, BluetoothDetect.class);
		startActivity(i);
		this.finish();
	}
	
	private void nonameLogin(){
		ResHelper resHelper = ResHelper.getInstance(getApplicationContext());
		String userid = resHelper.getUserid();
		
		// A temporary user is created even when an id is stored, if the user table is empty.
		if(userid == null || userid.equals("") || (new UserFacade(getApplicationContext())).getAll().size() == 0) {
			userid = resHelper.genTempUser();
		
			//check if had default plan, if not create one
			PlanFacade pFacade = new PlanFacade(getApplicationContext(), userid);
			// The plan is fetched or created first because the new user record stores its plan id.
			String planid = pFacade.getOrInitLastestPlan().getPlanid();
			
			//save user on database
			UserVO user = new UserVO();
			user.setUserid(userid);
			user.setPlanid(planid);
			user.setLastmodify(System.currentTimeMillis());
			UserFacade facade = new UserFacade(getApplicationContext(), userid);
			facade.insert(user);
			
			resHelper.setUserid(userid);
			
			//save userid on sharepreference
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("userid", userid);
			resHelper.setPreference(map);
		}
	}
	
	/**
	 * Only a failure shows a toast; success is received but nothing is done with it.
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(action.equals("BleHelperService.initBTServiceFailed")){
						CommonUtil.displayToast(InitActivity.this.getApplicationContext(), "蓝牙服务启动失败");
			}
			else if(action.equals("BleHelperService.initBTServiceSuc")){
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The try block lets onDestroy finish even if the receiver was never registered.
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (Exception e) {

		}
	}

}
