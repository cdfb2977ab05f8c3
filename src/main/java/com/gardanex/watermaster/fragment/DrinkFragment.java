/*
 * Shows today's water intake against the user's plan target and, for a Bluetooth cup or hat, the
 * live water temperature, TDS, remaining water and battery. Readings are saved to preferences
 * through ResHelper, and drink and TDS records are stored through DrinkFacade. In remote mode a
 * sync tap sends requests through app.bleHelper. The replies arrive as broadcasts whose handler
 * decodes big-endian byte payloads, redraws the views and inserts records; in manual mode (cupMode
 * 0) the tap records the amount in the now field directly. onResume reloads the mode, unit, plan
 * and today's list before the update methods redraw, and the layout listeners rerun the updates
 * that need measured sizes. ProgressRunable threads pulse a ring through mUIHandler until a reply
 * stops them or they time out, while CheckBLEConnectionThread watches the link during a record
 * transfer.
 */
package com.gardanex.watermaster.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardanex.watermaster.GzApp;
import com.gardanex.watermaster.R;
import com.gardanex.watermaster.dialog.CustomProgressDialog;
import com.gardanex.watermaster.dialog.WheelPickerDialog;
import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.helper.ResHelper;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.util.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class DrinkFragment extends Fragment {
    
    /**
     * Daily target from the plan's total; updateDrinkRecordProgress divides by 1500 instead when
     * this is 0 or less.
     */
    private int matchDrink = 0; //planid
    /**
     * Recomputed from scratch on each updateDrinkRecordProgress call as the sum of drinkwater over
     * mList, never accumulated between calls.
     */
    private int nowDrink = 0;   //alldrink - planid drinks
    /**
     * Plan's per-drink amount, written in manual mode into the now field as the default, which the
     * sync tap then parses back.
     */
    private int everyDrink = 0; //planid
    private TextView mDrinkNowView, mLastDrinkTextView, mTempTextView, mWaterRestTextView,
                mTDSTextView, mWaterRestPerTextView, mPowerTextView;
    /**
     * Today's records for the current mode, replaced on every onResume and appended to by the
     * manual sync tap and the cup and hat record handlers; its last entry is what
     * updateLastDrinkTime shows as the last drink.
     */
    private ArrayList<DrinkVO> mList = new ArrayList<DrinkVO>();
    /**
     * Full timestamp pattern for every stored drinktime; duplicate checks compare or prefix-match
     * these strings, so the other two patterns must stay prefixes of it.
     */
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    /**
     * Minute-precision key: in the cup record handler a LIKE on this prefix finds stored rows from
     * the same minute whatever their seconds.
     */
    private SimpleDateFormat minuteSDF = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
    /**
     * Day prefix that onResume matches against drinktime to select today's rows.
     */
    private SimpleDateFormat dateFromat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    
    private WheelPickerDialog mDialog;
    private DrinkFacade mFacade;
    private ArrayList<String[]> mDataEvery = new ArrayList<String[]>();
    private View mFragmentView;
    /**
     * Display unit for intake, reloaded in onResume; the manual sync tap parses the number
     * preceding this text in the now field, while sensor texts append a literal "ml" instead.
     */
    private String unit = "ml";
    private String planid;
    /**
     * The sync tap reads this at tap time, so onResume's reload applies there, but the per-sensor
     * listeners are attached only if it was 1 when initEvent ran.
     */
    private int cupMode = 1;    //远程通讯模式：1，非远程模式：0
    private GzApp app = null;
    /**
     * Full width of the power bar image, measured on its first layout; until then it is 0 and
     * updatePower draws a zero-width bar.
     */
    private int powerWidth = 0;
    /**
     * Besides being the sync dialog, a non-null value keeps CheckBLEConnectionThread looping; the
     * places that end a transfer dismiss it and some of them also set it to null.
     */
    private CustomProgressDialog tipDialog;
    /**
     * One pulse thread per sensor ring; a new request stops the previous runnable before replacing
     * it, and the matching reply handler sets stop on the current one.
     */
    private ProgressRunable waterRestRunable, waterTempRunable, waterTdsRunable;
    /**
     * Cup capacity in ml: changeWaterRestWave converts ml to pixels as cup height / 360 and
     * reaches 100 percent at this amount.
     */
    private int cupTotal = 360;
    /**
     * Upper bound on the remaining-water value drawn and printed; a reading of 450 is shown as
     * 400.
     */
    private int cupTotalWave = 400;
    /**
     * Intrinsic pixel height of the manual wave drawable, read in onViewCreated;
     * changeWaterRestWave never makes that image taller than this.
     */
    private int waterWaveHeight = 0;
    /**
     * Unix seconds of the newest stored hat drink record; restored from preferences in onResume on
     * a hat, passed to HAT_getdrinkRecord so only later records are requested, and saved in
     * onPause when positive.
     */
    private int lastRdDrinkTimestamp = 0;
    /**
     * Same role for hat TDS records, passed to HAT_getTDSTimeRecord and saved in onPause when
     * positive.
     */
    private int lastRdTDSTimestamp = 0;
    private Boolean lastSyncTempEnd = true;
    private Boolean lastSyncTDSEnd = true;
    private Boolean lastSyncWaterMLEnd = true;

    /**
     * Used both as Message.what and as the ProgressRunable kind, so mUIHandler maps each value to
     * its ring: rest water, temperature, TDS.
     */
    private static final int WaterRestMessage = 0;
    private static final int WaterTempMessage = 1;
    private static final int WaterTdsMessage = 2;

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so replies keep being handled across onPause
        // and onResume while the fragment exists.
        registerBTReceiver();
    };

    /**
     * 注册蓝牙监听
     */
    private void registerBTReceiver(){
        // One filter carries all reply actions; onReceive tells them apart by comparing the action
        // string.
        IntentFilter intentFilter = new IntentFilter();
        //当天累计摄水量
        intentFilter.addAction("cupdrinktotalindayReturnTag");
        //当前摄水量
        intentFilter.addAction("cupdrinktotalReturnTag");
        //表示水温返回的蓝牙广播
        intentFilter.addAction("cupwatertempReturnTag");
        //表示水剩余量返回的蓝牙广播
        intentFilter.addAction("cupwaterrestReturnTag");
        //表示获取水杯水质
        intentFilter.addAction("cupwaterqualityReturnTag");
        //数据传输完毕 命令
        intentFilter.addAction("datafinishedReturnTag");
        //摄水记录传输
        intentFilter.addAction("drinkrecordReturnTag");
        //水杯电量
        intentFilter.addAction("cuppowerReturnTag");
        //摄水记录返回
        intentFilter.addAction("drinkrecordReturnTag");
        //Hat 获取历史饮水记录
        intentFilter.addAction("cuphat_getdrinkRecordReturnTag");
        //Hat 获取历史水质监测记录
        intentFilter.addAction("cuphat_gettdsRecordReturnTag");
        //Hat 获取当前水质监测结果
        intentFilter.addAction("cuphat_gettdsvalueReturnTag");
        //同步全部数据
        intentFilter.addAction("cupAllReturnTag");

        // The receiver is registered on the host activity, so it has to be unregistered through
        // the activity as well, which onDestroy does.
        getActivity().registerReceiver(BleBroadcastReceiver, intentFilter);  
    }
    
    private void unregisterBTReceiver(){
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; catching every exception makes a repeated call harmless.
        try{
        	getActivity().unregisterReceiver(BleBroadcastReceiver);
        }catch(Exception e){
        	
        }
    }
    
    /**
     * Reads four bytes big-endian as a signed int: 00 00 01 2C gives 300 and FF FF FF FF gives -1,
     * the value the record handlers test for. offset+3 must lie inside the array or it throws
     * ArrayIndexOutOfBoundsException.
     */
    private int bytesToInt(byte[] src, int offset) {  
        return ((src[offset] & 0xFF)<<24)   
                | ((src[offset+1] & 0xFF)<<16)   
                | ((src[offset+2] & 0xFF)<<8)   
                | (src[offset+3] & 0xFF);  
    }
    
    /**
     * Reads two bytes big-endian as an unsigned value from 0 to 65535: 01 F4 gives 500.
     */
    private int bytesToShort(byte[] src, int offset) {  
        return ( ((src[offset] & 0xFF)<<8) | (src[offset+1] & 0xFF))&0xFFFF;  
    }
    
        /**
    * 根据不同的水温目标设置不同的背景圆环，以及文本颜色
    * @param num 水温值
    * */
    private void changeTempRingLayout(int num){
        // Ring colour follows the raw reading: below 30 the default set, 30 to 54 yellow, 55 and
        // above red.
        ImageView circleImageView = (ImageView)  mFragmentView.findViewById(R.id.imageView_temp_circle);
        ImageView ringImageView = (ImageView)  mFragmentView.findViewById(R.id.ImageView_temp_ring);
        if(num<30){
            circleImageView.setImageResource(R.drawable.circle_water_rate_720);
            ringImageView.setImageResource(R.drawable.ring_alpha_720);
        }else if(num<55){
            circleImageView.setImageResource(R.drawable.circle_water_yellow_rate_720);
            ringImageView.setImageResource(R.drawable.ring_yellow_alpha_720);
        }else{
            circleImageView.setImageResource(R.drawable.circle_water_red_rate_720);
            ringImageView.setImageResource(R.drawable.ring_red_alpha_720);
        }
        // Only the text is capped: a reading of 97 selects the red ring but shows 90.
        int shownTemp = num;
        if(shownTemp > 90) {
            shownTemp = 90;
        }
        mTempTextView.setText(new StringBuilder().append(shownTemp).toString());

        lastSyncTempEnd = true;

    }
    
    /**
    * 改变水杯剩余水量的显示，同时改变杯子的上下两个波纹的高度，主要是为了让手动的波纹上升顺利流畅
    * @param num 剩余水量，如果剩余水量超过一个水杯的容量，说明要换水了
    * */
    private void changeWaterRestWave(int num){
        if(num>=cupTotalWave)num = cupTotalWave;
        FrameLayout cupFrameLayout = (FrameLayout)mFragmentView.findViewById(R.id.layout_cup);
        ViewGroup.LayoutParams layoutParams = cupFrameLayout.getLayoutParams();
        // Before layout the height is 0, which makes t 0 and waterHeight 0, so the else branch
        // sets both images to height 0.
        int height = cupFrameLayout.getHeight();
        // t is pixels per ml and p ml per pixel for a full cup of 360 ml; with a 720 px cup, t is
        // 2 and p is 0.5.
        float t = (height+0f)/cupTotal;
        float p = (cupTotal+0f)/height;
        int waterHeight = (int)(num*t);
        // Above the wave drawable's height, the manual image is held at that height and the water
        // wave image fills the rest: with t 2, waterWaveHeight 100 and 300 ml, the manual image is
        // 100 px, w is 50 ml and the wave image gets (300-50)*2 = 500 px, 600 px in total.
        if(waterHeight > waterWaveHeight){
            ImageView imageView = (ImageView)mFragmentView.findViewById(R.id.imageView_manual);
            layoutParams = imageView.getLayoutParams();
            layoutParams.height = waterWaveHeight;
            imageView.setLayoutParams(layoutParams);
            int w = (int)((waterWaveHeight)*p);
            imageView = (ImageView)mFragmentView.findViewById(R.id.imageView_water_wave);
            layoutParams = imageView.getLayoutParams();
            layoutParams.height = (int)((num-w)*t);
            imageView.setLayoutParams(layoutParams);
        }else{
            ImageView imageView = (ImageView)mFragmentView.findViewById(R.id.imageView_manual);
            layoutParams = imageView.getLayoutParams();
            layoutParams.height = waterHeight;
            imageView.setLayoutParams(layoutParams);
            imageView = (ImageView)mFragmentView.findViewById(R.id.imageView_water_wave);
            layoutParams = imageView.getLayoutParams();
            layoutParams.height = 0;
            imageView.setLayoutParams(layoutParams);
        }
        mWaterRestTextView.setText(new StringBuilder().append(num).append("ml").toString());
        // The percent is capped at the 360 ml capacity and rounded to a whole number: 180 ml shows
        // 50, 400 ml shows 100.
        int waterQuantity = num;
        if(waterQuantity>cupTotal)waterQuantity=cupTotal;
        mWaterRestPerTextView.setText(String.format("%1.0f",100*(waterQuantity/(cupTotal+0.0))));
        lastSyncWaterMLEnd = true;

    }

    @SuppressLint("InflateParams") 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, hence the lint suppression; mFragmentView is the root every
        // update and receiver branch searches for its views.
        mFragmentView = inflater.inflate(R.layout.fragment_drink_v4, null);
        app = (GzApp)getActivity().getApplication();
        mDrinkNowView =  (TextView) mFragmentView.findViewById(R.id.textViewThisTime);
        mLastDrinkTextView =  (TextView) mFragmentView.findViewById(R.id.textViewLastTime);  
        mWaterRestTextView =  (TextView) mFragmentView.findViewById(R.id.textView_restwater);
        mWaterRestPerTextView = (TextView) mFragmentView.findViewById(R.id.textView_RestWaterPer);
        mTempTextView = (TextView) mFragmentView.findViewById(R.id.TextView_Temp);
        mTDSTextView = (TextView) mFragmentView.findViewById(R.id.TextView_TDS);
        mPowerTextView = (TextView) mFragmentView.findViewById(R.id.textView_power);
        // Read before onViewCreated calls initEvent, so the listeners attached there match this
        // mode.
        cupMode = ResHelper.getInstance(getActivity()).getCupMode();
        // On first creation onResume has not yet loaded the plan or today's list, so this draws
        // defaults, 0 ml in manual mode, that the delayed refresh in onResume replaces.
        updateLastDrinkTime();
        
        return mFragmentView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //表示一个水杯的上波纹的高度
        ImageView i = (ImageView)mFragmentView.findViewById(R.id.imageView_manual);
        ViewGroup.LayoutParams p = i.getLayoutParams();
        // The natural height is recorded before the image is forced to height 0, so the level
        // starts empty while changeWaterRestWave still knows the drawable's size.
        waterWaveHeight = i.getDrawable().getIntrinsicHeight();
        p.height = 0;
        i.setLayoutParams(p);
        
        initEvent();
        
        ImageView imageView = (ImageView) mFragmentView.findViewById(R.id.imageView_power_bar);
        ViewTreeObserver vto = imageView.getViewTreeObserver();
        // Each of the three listeners removes itself on the first layout pass and reruns the
        // update that depends on a measured size: the power bar width, the cup height and the sync
        // button height.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                (imageView.getViewTreeObserver()).removeOnGlobalLayoutListener(this);  
                powerWidth = imageView.getWidth();  
                updatePower();
            }  
        }); 
        
        FrameLayout cupFrameLayout = (FrameLayout) mFragmentView.findViewById(R.id.layout_cup);
        vto = cupFrameLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                (cupFrameLayout.getViewTreeObserver()).removeOnGlobalLayoutListener(this);  
                updateLastDrinkTime();
            }  
        });        
        
        TextView progressView = (TextView) mFragmentView.findViewById(R.id.progress_textview);
        vto = progressView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                (progressView.getViewTreeObserver()).removeOnGlobalLayoutListener(this);  
                updateDrinkRecordProgress();
            }  
        });          
    }

    private void initEvent(){
        mFragmentView.findViewById(R.id.TextView_Sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Manual mode: the amount comes from the now field, so "250ml" with unit "ml"
                // gives 250; the text must contain the unit, or indexOf returns -1 and substring
                // throws.
                if(cupMode == 0) {
                    String drinkNow = mDrinkNowView.getText().toString();
                    int now = Integer.valueOf(drinkNow.substring(0,drinkNow.indexOf(unit)));                    
                    long nowMillis = System.currentTimeMillis();
                    // The id is the current millis; cup 0 marks a hand-recorded row, the only cup
                    // code onResume selects in manual mode.
                    DrinkVO drinkTime = new DrinkVO();
                    drinkTime.setDrinkid(String.valueOf(nowMillis));
                    drinkTime.setDrinkwater(now);
                    drinkTime.setState(0);
                    drinkTime.setDrinktime(format.format(new Date(nowMillis)));
                    drinkTime.setTemp(0f);
                    drinkTime.setTds(0f);
                    drinkTime.setCup(0); //default not far cmd
                    drinkTime.setPlanid(planid);
                    // Added to mList before the two refreshes so the new amount counts in the
                    // last-drink time and the progress sum, then persisted.
                    mList.add(drinkTime);
                    updateLastDrinkTime();
                    updateDrinkRecordProgress();
                    mFacade.insert(drinkTime);
                }else{
                    // Remote mode refuses to sync while disconnected, before the drink plan has
                    // been sent, or while a record transfer is marked in progress, each case with
                    // its own toast.
                    if(ResHelper.blueConnectedStatus != 1){     //未连上蓝牙
                        CommonUtil.displayToast(getActivity().getApplicationContext(), R.string.info30);
                    }else if(ResHelper.sendDrinkPlanCompleted != 1){
                        CommonUtil.displayToast(getActivity().getApplicationContext(), R.string.info31);
                    }else if(ResHelper.drinkRecordTransferCompleted != 0){
                        CommonUtil.displayToast(getActivity().getApplicationContext(), R.string.info32);
                    }else{
                        // Marks the transfer busy so repeat taps are refused; the watcher thread
                        // clears it on a lost link, the record handlers clear it, and the delayed
                        // task clears it after 60 s if nothing else has.
                        ResHelper.drinkRecordTransferCompleted = 1;
                        new Thread(new CheckBLEConnectionThread()).start();
                        new Handler().postDelayed(new Runnable(){
                            public void run() {
                                ResHelper.drinkRecordTransferCompleted = 0;
                            }
                       }, 1000*60);
                       syncCup();
                    }
                    
                }
            }
        });
        if(cupMode == 1){
            mFragmentView.findViewById(R.id.layout_waterRest).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap is accepted only when no pulse for that ring is running (timeout is 0
                    // or below once one ends) and the link is up; the request goes out first, then
                    // the old pulse is stopped and a new one started.
                    if ((waterRestRunable == null || waterRestRunable.timeout <= 0) && ResHelper.blueConnectedStatus == 1) {
                        app.bleHelper.getCupWaterRest();
                        if(waterRestRunable != null)waterRestRunable.stop = true;
                        waterRestRunable = new ProgressRunable(WaterRestMessage);
                        new Thread(waterRestRunable).start();                   
                    }                    
                }
            });
            mFragmentView.findViewById(R.id.layout_waterTemp).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((waterTempRunable == null || waterTempRunable.timeout <= 0) && ResHelper.blueConnectedStatus == 1){
                        app.bleHelper.getCupWaterTemp();
                        if(waterTempRunable != null)waterTempRunable.stop = true;
                        waterTempRunable = new ProgressRunable(WaterTempMessage);
                        new Thread(waterTempRunable).start();
                    }
                }
            });
            mFragmentView.findViewById(R.id.layout_waterTDS).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if ((waterTdsRunable == null || waterTdsRunable.timeout <= 0) && ResHelper.blueConnectedStatus == 1) {
                        // The TDS text and its unit show placeholders while the reading is
                        // pending; the quality reply replaces them, and mUIHandler may reset them
                        // when the pulse expires.
                        mTDSTextView.setText(R.string.info19);
                        ((TextView)mFragmentView.findViewById (R.id.TextView03)).setText("...");
                        app.bleHelper.getCupWaterQuality();
                        if(waterTdsRunable != null)waterTdsRunable.stop = true;
                        waterTdsRunable = new ProgressRunable(WaterTdsMessage);
                        new Thread(waterTdsRunable).start();
                    }                    
                }
            });
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        //如果apk运行在hat上，将隐藏杯子，并且初始化上次同步时间
        if(ResHelper.getInstance(getActivity().getApplicationContext()).getDeviceType().equals("hat")) {
            mFragmentView.findViewById(R.id.layout_waterRest).setVisibility(View.GONE);
            lastRdDrinkTimestamp = ResHelper.getInstance(getActivity().getApplicationContext()).getLastDrinkTime();
            lastRdTDSTimestamp = ResHelper.getInstance(getActivity().getApplicationContext()).getLastTdsRecordTime();
        }
        cupMode = ResHelper.getInstance(getActivity()).getCupMode();
        unit = ResHelper.getInstance(getActivity()).getUnitDrink();
        // A new facade on every resume; the receiver branches that query or insert records use
        // this instance, so they rely on onResume having run.
        mFacade = new DrinkFacade(getActivity());

        String dateMatch = dateFromat.format(new Date(System.currentTimeMillis()));
        // Today's rows are matched by date prefix in drinktime, edited-out rows (editstate 2)
        // are excluded, and only one cup code counts: 0 (hand-recorded) in manual mode,
        // whatever the device type, else 2 for hat and 1 for cup. Any other device type
        // leaves mList as it was.
        if(cupMode == 0) {
            mList = mFacade.getAllByCondition(null, "drinktime like ? and editstate <> ? and cup = ?", new String[]{"%" + dateMatch + "%", "2", "0"}, null, "drinktime asc");
        }else if(ResHelper.getInstance(getActivity()).getDeviceType().equals("hat")) {
            mList = mFacade.getAllByCondition(null, "drinktime like ? and editstate <> ? and cup = 2", new String[]{"%" + dateMatch + "%", "2"}, null, "drinktime asc");
        }else if(ResHelper.getInstance(getActivity()).getDeviceType().equals("cup")) {
            mList = mFacade.getAllByCondition(null, "drinktime like ? and editstate <> ? and cup = 1", new String[]{"%" + dateMatch + "%", "2"}, null, "drinktime asc");
        }

        PlanFacade facade = new PlanFacade(getActivity());
        // Plan total and per-drink amount are stored as strings and parsed here, so non-numeric
        // values throw NumberFormatException.
        PlanVO plan = facade.getById(new UserFacade(getActivity()).getMyInfo().getPlanid());
        matchDrink = Integer.valueOf(plan.getTotal());
        everyDrink = Integer.valueOf(plan.getEvery());
        planid = plan.getPlanid();
        // The three redraws run 100 ms later on the UI thread, after the fields above are set, and
        // read mList, the plan and preferences.
        mFragmentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                updatePower();
                updateLastDrinkTime();
                updateDrinkRecordProgress();
            }
        }, 100);
    }

    private void syncCup(){
        // Hat: power, temperature and TDS requests, with pulses for those two rings, then drink
        // records after lastRdDrinkTimestamp; the end of that stream triggers the TDS record
        // request in the receiver.
        if(ResHelper.getInstance(getActivity()).getDeviceType().equals("hat")) {
            app.bleHelper.getCupPower();
            app.bleHelper.getCupWaterTemp();
            if(waterTempRunable != null)waterTempRunable.stop = true;
            waterTempRunable = new ProgressRunable(WaterTempMessage);
            new Thread(waterTempRunable).start();
            app.bleHelper.getCupWaterQuality();
            if(waterTdsRunable != null)waterTdsRunable.stop = true;
            waterTdsRunable = new ProgressRunable(WaterTdsMessage);
            new Thread(waterTdsRunable).start();
            // The stored time is in seconds; the 1000l factor widens it to long millis before
            // formatting.
            Log.e("DrinkFragment", "上次同步饮水记录时间："+ lastRdDrinkTimestamp + " " + format.format(new Date(lastRdDrinkTimestamp*1000l)));
            app.bleHelper.HAT_getdrinkRecord(lastRdDrinkTimestamp);
        }else if(ResHelper.getInstance(getActivity()).getDeviceType().equals("cup")){
            // Cup: one combined request, answered by the 18-byte cupAllReturnTag payload that
            // stops all three pulses, then a drink record request whose replies chain the next
            // request until the end flag arrives.
            app.bleHelper.getAll();
            if(waterRestRunable != null)waterRestRunable.stop = true;
            waterRestRunable = new ProgressRunable(WaterRestMessage);
            new Thread(waterRestRunable).start();
            if(waterTempRunable != null)waterTempRunable.stop = true;
            waterTempRunable = new ProgressRunable(WaterTempMessage);
            new Thread(waterTempRunable).start();
            if(waterTdsRunable != null)waterTdsRunable.stop = true;
            waterTdsRunable = new ProgressRunable(WaterTdsMessage);
            new Thread(waterTdsRunable).start();
            // Held so CheckBLEConnectionThread and the record handlers can end the transfer by
            // dismissing it and setting it to null.
            tipDialog =  new CustomProgressDialog(getActivity(), false);
            tipDialog.setTitle("请等待...");
            tipDialog.setMessage("同步饮水记录中...");
            try {
                // Pauses the calling thread for 10 ms between the combined request and the record
                // request.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            localLogging(getActivity(),"点击按钮发送 26指令...");
            // Argument 1 is passed the same way in the follow-up requests the record handler
            // sends.
            app.bleHelper.getCupDrinkRecord(1);            
            localLogging(getActivity(),"26指令发送结束...");
        }
    }

    private WheelPickerDialog showDialog(WheelPickerDialog dialog, ArrayList<String[]> data, 
            ArrayList<String> current, boolean reset) {
        // A dialog is built when none exists or a rebuild is forced; its positive button writes
        // the chosen value plus the unit into the now field, the text the manual sync tap parses.
        if(reset || dialog == null) {
            dialog = new WheelPickerDialog(mFragmentView, data);
            dialog.setOnPositiveListener(new WheelPickerDialog.OnPositiveClickListener(){
                @Override
                public void onClick(View v,String[] rs) {
                    mDrinkNowView.setText(new StringBuilder().append(rs[0]).append(unit).toString());
                }
                
            });
            dialog.setTextSize(22);
        }
        // If showing or updating the wheel throws, one retry is made with a freshly built dialog;
        // a failure on that retry is only printed. The caller keeps whichever dialog is returned.
        try{
            dialog.show();
            dialog.updateWheel(current);
        }catch(Exception e){
            if(!reset) {
                dialog = showDialog(dialog, data, current, true);
            } else {
                e.printStackTrace();
            }
        }
        return dialog;
    }
    
    public void localLogging(Context context, String data){
    }
    
    private void updateLastDrinkTime() {
        // Manual mode shows the plan's per-drink amount as the next amount, the time of the last
        // entry in mList, or "--:--" when it is empty, and dashes for the sensor fields.
        if(cupMode == 0) {
            mDrinkNowView.setText(new StringBuilder().append(everyDrink).append(unit).toString());
            if(mList.size() > 0){
                DrinkVO drinkVO = mList.get(mList.size()-1);
                mLastDrinkTextView.setText(CommonUtil.getTimeWithoutSec(drinkVO.getDrinktime()));
            } else {
                mLastDrinkTextView.setText("--:--");
            }
            mWaterRestPerTextView.setText("0");
            mTempTextView.setText("--");
            mWaterRestTextView.setText("--");
            mTDSTextView.setText("--");
        } else {
            // Remote mode shows the stored total only if its time is today. Both times are
            // yyyy-MM-dd HH:mm:ss strings with separators removed, giving yyyyMMddHHmmss numbers
            // whose order matches time order; getToday's millis reach format as a Long, which
            // DateFormat accepts.
            if(Integer.parseInt(ResHelper.getInstance(getActivity()).getDrinkTotal()) > 0) {      //当天摄水量大于0
                long lDrinkTime = Long.parseLong(ResHelper.getInstance(getActivity()).getDrinkTotalTime().replace("-", "").replace(":", "").replace(" ", ""));
                long todayStart = Long.parseLong(format.format(getToday()).replace("-", "").replace(":", "").replace(" ", ""));
                if(lDrinkTime >= todayStart){     //当前记录时间在今天开始之后
                    mDrinkNowView.setText(new StringBuilder().append(ResHelper.getInstance(getActivity()).getDrinkTotal()).append("ml").toString());
                    mLastDrinkTextView.setText(CommonUtil.getTimeWithoutSec(ResHelper.getInstance(getActivity()).getDrinkTotalTime()));
                    mFragmentView.findViewById(R.id.record_layout).setVisibility(View.VISIBLE);
                } else {
                    mFragmentView.findViewById(R.id.record_layout).setVisibility(View.GONE);
                }
            } else {    //摄水量为0；
                mFragmentView.findViewById(R.id.record_layout).setVisibility(View.GONE);
            }
            // The stored sensor values must parse as ints, or parseInt throws.
            int num = Integer.parseInt(ResHelper.getInstance(getActivity()).getRestWater());
            changeWaterRestWave(num);
            num = Integer.parseInt(ResHelper.getInstance(getActivity()).getWaterTemp());
            changeTempRingLayout(num);
            mTDSTextView.setText(ResHelper.getInstance(getActivity()).getTDS());
            ((TextView)mFragmentView.findViewById (R.id.TextView03)).setText("PPM");
        }
    }
    
    private void updatePower(){
        // The bar width is the stored percent of the measured full width: 45 percent of 300 px
        // gives 135 px.
        int num = Integer.parseInt(ResHelper.getInstance(getActivity()).getPower());
        mPowerTextView.setText(new StringBuilder().append(num).append("%").toString());
        ImageView imageView = (ImageView) mFragmentView.findViewById(R.id.imageView_power_bar);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = Math.round((num/100f)*powerWidth);
        imageView.setLayoutParams(layoutParams);
    }
    
    private void updateDrinkRecordProgress(){
        nowDrink = 0;
        // Sums every entry in mList, including hat records that carry 0 ml.
        for (DrinkVO item : mList){
            nowDrink += item.getDrinkwater();
        }
        // Without a positive target the denominator becomes 1500, so 900 ml reads as 60 percent.
        int maxDrink = matchDrink>0 ? matchDrink : 1500;
        // The integer percent may pass 100: 1800 of 1500 gives 120. Only the bar is capped at 100;
        // the text still shows 120%.
        int progress = nowDrink*100/maxDrink;
        Log.e("DrinkFragment", "sync percent " + progress);
        int barPercent = progress;
        if(barPercent >= 100){
            barPercent = 100;
        }
        TextView progressView = (TextView) mFragmentView.findViewById(R.id.progress_textview);
        // The button height is 0 before layout, which the layout listener in onViewCreated covers
        // by rerunning this. The bar is that share of the button: 60 percent of 100 px gives 60
        // px.
        int textSyncButtonHeight =  mFragmentView.findViewById(R.id.TextView_Sync).getHeight();
        Log.e("DrinkFragment", "sync button height "+textSyncButtonHeight);

        ViewGroup.LayoutParams lp = progressView.getLayoutParams();
        lp.height = (int)(textSyncButtonHeight*(barPercent/100.0));
        progressView.setLayoutParams(lp);
        
        String percent = new StringBuilder().append(progress).append("%").toString();
        TextView tvPercent = (TextView) mFragmentView.findViewById(R.id.textViewPercent);
        tvPercent.setText(percent);
        View tvNow = mFragmentView.findViewById(R.id.textViewNow);
        ((TextView) mFragmentView.findViewById(R.id.textViewMax)).setText(new StringBuilder().append(mFragmentView.getContext().getString(R.string.label_beyond)).append(maxDrink).append(unit).toString());
        ((TextView) tvNow).setText(new StringBuilder().append(nowDrink).append(unit).toString());
        ((TextView) mFragmentView.findViewById(R.id.viewMatchMark)).setText(new StringBuilder().append(mFragmentView.getContext().getString(R.string.label_Standard)).append(matchDrink).append(unit).toString());
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Only positive timestamps are written, so a value never set in this session does not
        // overwrite a stored one.
        HashMap<String, Object> hashMap = new HashMap<>();
        if(lastRdDrinkTimestamp > 0) {
            hashMap.put("last_sync_drinktime", lastRdDrinkTimestamp);
        }
        if(lastRdTDSTimestamp > 0) {
            hashMap.put("last_sync_tds", lastRdTDSTimestamp);
        }
        ResHelper.getInstance(getActivity()).setPreference(hashMap);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterBTReceiver();
        // The watcher loop ends only once tipDialog is null and the transfer flag is not 1.
        tipDialog = null; // no reply ends this sync now, so its transfer watcher stops here
    }
    
    /**
     * Local midnight of the current day in epoch millis, using Calendar's default time zone.
     */
    public static long getToday() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }
    /**
     *
     * 功能描述：摄水量变化、饮水杯的水量显示和水温显示的进度更新。
     *
     */
    class ProgressRunable implements Runnable {
        /**
         * stop and timeout are touched from several threads: tap and reply handlers set stop, and
         * run sets timeout to 0 at the end, which the tap guards test.
         */
        public boolean stop = false;
        public float imgAlpha = 1f;
        /**
         * Each step sleeps 100 ms, so 100 steps pulse for about 10 s and the 300 TDS steps for
         * about 30 s.
         */
        public int timeout = 100;
        private int what;
        public ProgressRunable(int what) {
            this.what = what;
            if(this.what == WaterTdsMessage) {   //TDS检测时间，30s
                timeout = 300;
            }
        }

        @Override
        public void run() {
            double inc = 0.1;
            // timeout-- is tested before stop, so the loop runs timeout+1 steps and leaves timeout
            // at -2 when it expires; a stop leaves it at 0 or above unless it lands on the final
            // step.
            while(timeout-- >= 0 && !stop) {
                // Alpha moves by 0.1 per step; when it leaves the range 0 to 1 the step is
                // reversed and one step undone, so it sweeps from 1 down to 0 and back about every
                // 2 s. arg1 carries it as truncated tenths.
                if((imgAlpha>1f)||(imgAlpha<0f)) {
                    inc = -inc;
                    imgAlpha += inc;
                }
                Message message = Message.obtain();
                message.what = what;
                message.arg1 = (int)(imgAlpha*10);
                mUIHandler.sendMessage(message);
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                imgAlpha += inc;
            }
            // A final message restores full opacity; on the TDS ring a negative arg2 marks that
            // the pulse expired without being stopped.
            imgAlpha = 1f;
            Message message = Message.obtain();
            message.what = what;
            message.arg1 = (int)(imgAlpha*10);
            if(what == WaterTdsMessage && timeout < 0) {
                message.arg2 = timeout;
            }
            mUIHandler.sendMessage(message);
            // Resetting timeout to 0 lets the tap guard for this ring accept the next request.
            timeout = 0;
        }

    }

    @SuppressLint("HandlerLeak") 
    private Handler mUIHandler = new Handler(){
        public void handleMessage(Message msg) {
            // Turns arg1 tenths back into an alpha, so 7 becomes 0.7.
            float alpha = msg.arg1/10f;
            switch (msg.what) {
            case WaterRestMessage:
                mFragmentView.findViewById(R.id.ImageView_waterrest_ring).setAlpha(alpha);
                mFragmentView.findViewById(R.id.ImageView_waterrest_ring).invalidate();
                break;
            case WaterTempMessage:
                mFragmentView.findViewById(R.id.ImageView_temp_ring).setAlpha(alpha);
                mFragmentView.findViewById(R.id.ImageView_temp_ring).invalidate();
                break;
            case WaterTdsMessage:
                // On expiry, if the TDS text still equals the literal compared here, the reading
                // is shown as 0 PPM.
                if(msg.arg2 < 0 && "检测中".equals(mTDSTextView.getText())) {
                    mTDSTextView.setText("0");
                    ((TextView)mFragmentView.findViewById(R.id.TextView03)).setText("PPM");
                }
                mFragmentView.findViewById(R.id.ImageView_tds_ring).setAlpha(alpha);
                mFragmentView.findViewById(R.id.ImageView_tds_ring).invalidate();
                break;
            default:
                break;
            }        
        }
    };

    @SuppressLint("HandlerLeak") 
    private Handler checkBLEUIHandler = new Handler(){
        public void handleMessage(Message msg) {
            if(tipDialog != null) {
                tipDialog.dismiss();
                tipDialog = null; // the transfer watcher stops with the dialog
            }
        }
    };


    /**
     * Polls every 200 ms while a dialog is held or a transfer is flagged busy; on a lost link it
     * clears the flag and messages checkBLEUIHandler on every pass until the dialog is null.
     */
    class CheckBLEConnectionThread implements Runnable {
        @Override
        public void run() {
            while (tipDialog != null || ResHelper.drinkRecordTransferCompleted == 1){
                if(ResHelper.blueConnectedStatus != 1) {     //未连上蓝牙
                    ResHelper.drinkRecordTransferCompleted = 0;
                    checkBLEUIHandler.sendEmptyMessage(0);                   
                }
                SystemClock.sleep(200);
            }
        }
    }

    /**
     * Every branch reads the status extra first, where 0 means success and anything else shows a
     * toast or ends the transfer; payloads come as a byte array in the data extra.
     */
    private BroadcastReceiver BleBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The daily total is decoded but only printed to standard output; no view or
            // preference changes.
            if(action.equals("cupdrinktotalindayReturnTag")) {
                int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
                if (status != 0) {
                	CommonUtil.displayToast(getActivity().getApplicationContext(), "获取当天累计摄水量应答失败");
                } else {
                    byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
                    int num = bytesToInt(data, 0);
                    System.out.println(num);
                }
            } else if(action.equals("cupAllReturnTag")) {
            	//当程序在同步所有指令的时候收到的所有的数据
                int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
                if (status != 0) {
                	CommonUtil.displayToast(getActivity().getApplicationContext(), "同步数据失败");
                } else {
                    // 18-byte layout: temperature in bytes 0-1, power in 2-3 capped at 100, TDS in
                    // 4-5 capped at 999, remaining water in 6-7, and in 8-11 the latest drink as
                    // days back, hour, minute and amount in 4 ml units; bytes 12-17 are not read.
                    byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
                    if(data.length != 18){
                        CommonUtil.displayToast(getActivity().getApplicationContext(), "同步饮水数据，返回格式错误");
                        return;
                    }
                    // Each value is saved under the preference key that updateLastDrinkTime or
                    // updatePower reads, then shown, and its ring's pulse stopped.
                    int num = bytesToShort(data, 0);
                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("water_temp_tag", num+"");
                    ResHelper.getInstance(DrinkFragment.this.getActivity()).setPreference(hashMap);
                    changeTempRingLayout(num);
                    if(waterTempRunable != null)waterTempRunable.stop = true;

                    num = bytesToShort(data, 2);
                    if(num> 100){num=100;}
                    hashMap = new HashMap<String, Object>();
                    hashMap.put("power_tag", num+"");
                    ResHelper.getInstance(DrinkFragment.this.getActivity()).setPreference(hashMap);

                    mPowerTextView.setText(new StringBuilder().append(num).append("%").toString());
                    updatePower();

                    num = bytesToShort(data, 4);
                    if(num> 999){num=999;}
                    if(num<0){num=0;}
                    hashMap = new HashMap<String, Object>();
                    hashMap.put("tds_tag", num+"");
                    ResHelper.getInstance(DrinkFragment.this.getActivity()).setPreference(hashMap);
                    mTDSTextView.setText(new StringBuilder().append(num).toString());
                    ((TextView)mFragmentView.findViewById (R.id.TextView03)).setText("PPM");
                    lastSyncTDSEnd = true;
                    if(waterTdsRunable != null)waterTdsRunable.stop = true;

                    num = bytesToShort(data, 6);
                    hashMap = new HashMap<String, Object>();
                    hashMap.put("rest_water_tag", num+"");
                    ResHelper.getInstance(DrinkFragment.this.getActivity()).setPreference(hashMap);
                    changeWaterRestWave(num);
                    if(waterRestRunable != null)waterRestRunable.stop = true;

                    // An all-0xFF drink field means no drink. Otherwise day 0, hour 9, minute 30
                    // and amount byte 50 give 200 ml at 09:30 today; seconds and millis stay those
                    // of the current time.
                    if (bytesToInt(data, 8) != -1) {
                        int day = data[8] & 0xff;
                        int hour = data[9] & 0xff;
                        int min = data[10] & 0xff;
                        num = 4*(data[11] & 0xff);
                        if(num > 0){
                            Calendar cal = Calendar.getInstance();
                            cal.add(Calendar.DATE, -day);
                            cal.set(Calendar.HOUR_OF_DAY, hour);
                            cal.set(Calendar.MINUTE, min);

                            hashMap = new HashMap<String, Object>();
                            long drinkTime = cal.getTime().getTime();
                            // Only a drink from today becomes the daily total; an older one hides
                            // the record panel and leaves the stored total as it was.
                            if(drinkTime >= getToday()){	//表示当天摄水量
                                hashMap.put("drink_total_tag", num+"");
                                hashMap.put("drink_total_time_tag", format.format(cal.getTime()));
                                ResHelper.getInstance(DrinkFragment.this.getActivity()).setPreference(hashMap);
                                mDrinkNowView.setText(new StringBuilder().append(num).append("ml").toString());
                                mLastDrinkTextView.setText(CommonUtil.getTimeWithoutSec(format.format(cal.getTime())));
                                mFragmentView.findViewById(R.id.record_layout).setVisibility(View.VISIBLE);
                            } else {
                                mFragmentView.findViewById(R.id.record_layout).setVisibility(View.GONE);
                            }
                        }
                    }
                }
            } else if(action.equals("cupdrinktotalReturnTag")) {
                int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
                if (status != 0) {
                	CommonUtil.displayToast(getActivity().getApplicationContext(), "获取当前摄水量应答失败");
                } else {
                    byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
                    // Same 4-byte drink layout at offset 0, but stored and shown without the today
                    // check, and the record panel's visibility is left unchanged.
                    if (bytesToInt(data, 0) != -1) {
                        int day = data[0] & 0xff;
                        int hour = data[1] & 0xff;
                        int min = data[2] & 0xff;
                        int num = (data[3] & 0xff)*4;

                        Calendar cal = Calendar.getInstance();
                        cal.add(Calendar.DATE, -day);
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, min);
                        HashMap<String, Object> hashMap = new HashMap<String, Object>();
                        hashMap.put("drink_total_tag", num+"");
                        hashMap.put("drink_total_time_tag", format.format(cal.getTime()));
                        ResHelper.getInstance(DrinkFragment.this.getActivity()).setPreference(hashMap);
                        mDrinkNowView.setText(new StringBuilder().append(num).append("ml").toString());
                        mLastDrinkTextView.setText(CommonUtil.getTimeWithoutSec(format.format(cal.getTime())));
                    }
                }
            } else if(action.equals("cupwatertempReturnTag")) {
                int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
                if (status != 0) {
                    CommonUtil.displayToast(getActivity().getApplicationContext(), "获取当前水温失败");
                } else {
                    byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");

                    // Temperature, remaining water and power replies each carry one 4-byte
                    // big-endian int.
                    int num = bytesToInt(data, 0);
                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("water_temp_tag", num+"");
                    ResHelper.getInstance(DrinkFragment.this.getActivity()).setPreference(hashMap);
                    changeTempRingLayout(num);
                    if(waterTempRunable != null)waterTempRunable.stop = true;
                }

            } else if(action.equals("cupwaterrestReturnTag")) {
                int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
                if (status != 0) {
                    CommonUtil.displayToast(getActivity().getApplicationContext(), "获取当前剩余水量失败");
                } else {
                    byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
                    int num = bytesToInt(data, 0);
                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("rest_water_tag", num+"");
                    ResHelper.getInstance(DrinkFragment.this.getActivity()).setPreference(hashMap);
                    changeWaterRestWave(num);
                    if(waterRestRunable != null)waterRestRunable.stop = true;
                }
            } else if (action.equals("cupwaterqualityReturnTag")) {
                int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
                if (status != 0) {
                	CommonUtil.displayToast(getActivity().getApplicationContext(), "获取当前水质失败");
                } else {
                    byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
                    // Bytes 0 and 1 hold the device's hour and minute, used only for logging;
                    // bytes 2-3 hold the TDS value, clamped to 0..999.
                    int num = bytesToShort(data, 2);

                    int hour = data[0] & 0xff;
                    int min = data[1] & 0xff;

                   HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    if(num> 999){num=999;}
                    if(num<=0){num=0;}
                    hashMap.put("tds_tag", num+"");
                    ResHelper.getInstance(DrinkFragment.this.getActivity()).setPreference(hashMap);
                    mTDSTextView.setText(new StringBuilder().append(num).toString());
                    // This branch shrinks the TDS text to 10 sp; the other TDS updates leave the
                    // size as it is.
                    mTDSTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    ((TextView)mFragmentView.findViewById (R.id.TextView03)).setText("PPM");
                    if(waterTdsRunable != null)waterTdsRunable.stop = true;

                    Calendar cal = Calendar.getInstance();
                    Log.e("DrinkFragment", "tds time: " + format.format(cal.getTime()));

                    localLogging(getActivity(), "TDS检测时刻=>时["+hour+"] 分["+min+"] TDS值["+num+"]");
                    // A positive reading is also stored as a cup 4 row with 0 ml, timed at the
                    // phone's current time rather than the device's hour and minute, and is not
                    // added to mList.
                    if(num > 0){
                        long nowMillis = System.currentTimeMillis();
                        DrinkVO drinkTime = new DrinkVO();
                        drinkTime.setDrinkid(String.valueOf(nowMillis));
                        drinkTime.setDrinkwater(0);
                        drinkTime.setState(0);
                        drinkTime.setDrinktime(format.format(cal.getTime()));
                        drinkTime.setTemp(0f);
                        drinkTime.setTds(num);
                        drinkTime.setCup(4); //hat get tds test value
                        drinkTime.setPlanid(planid);
                        mFacade.insert(drinkTime);
                    }
                    lastSyncTDSEnd = true;
                }
            } else if (action.equals("cuppowerReturnTag")) {
                int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
                if (status != 0) {
                    CommonUtil.displayToast(getActivity().getApplicationContext(), "获取水杯电量失败");
                } else {
                    byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
                    int num = bytesToInt(data, 0);
                    if(num> 100){num=100;}

                    HashMap<String, Object> hashMap = new HashMap<String, Object>();
                    hashMap.put("power_tag", num+"");
                    ResHelper.getInstance(DrinkFragment.this.getActivity()).setPreference(hashMap);

                    mPowerTextView.setText(new StringBuilder().append(num).append("%").toString());
                    updatePower();
                }
            } else if (action.equals("drinkrecordReturnTag")) {

                int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
                if (status != 0) {
                    if(tipDialog != null) {
                        tipDialog.dismiss();
                        tipDialog = null; // the transfer watcher stops with the dialog
                    }
                } else {
                    byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
                    // A packet ends with a record count and an end flag; the records before them
                    // are 4 bytes each in the same days-back, hour, minute and 4 ml units layout.
                    int count = data[data.length-2] & 0xff;
                    int end = data[data.length-1] & 0xff;
                    // Until the flag is 0xFF the next packet is requested after 120 ms, so one
                    // sync tap drains the cup's records packet by packet; 0xFF ends the transfer.
                    if(end != 0xff){
                        try {
                            SystemClock.sleep(200-80);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        localLogging(getActivity(), "==接收到饮水记录， 发送26指令获取下一饮水记录...");
                        app.bleHelper.getCupDrinkRecord(1);
                        localLogging(getActivity(), "==发送26指令结束");
                    }else{
                        if(tipDialog != null) {
                            tipDialog.dismiss();
                            tipDialog = null; // the transfer watcher stops with the dialog
                        }
                        ResHelper.drinkRecordTransferCompleted = 0;
                        Log.e("DrinkFragment", "读取饮水记录停止");
                    }
                    // A count of 255 means the packet carries no records.
                    if (count != 255) {
                        localLogging(getActivity(), "开始读取饮水记录...");
                        localLogging(getActivity(), "本次获取了" + count+" 条记录");
                        for (int i = 0;i < count;i++) {
                            int j = i*4;
                            // Stops at the end of the array if the count claims more records than
                            // the packet holds.
                            if (j + 4 > data.length) {
                                break;
                            }
                            int day = data[j+0] & 0xff;
                            int hour = data[j+1] & 0xff;
                            int min = data[j+2] & 0xff;
                            int num = data[j+3] & 0xff;
                            num *= 4;
                            int time = bytesToInt(data, j);
                            // All-0xFF entries and zero amounts are skipped, and entries whose
                            // computed time lies in the future are only logged.
                            if (time != -1 && (num > 0)) {
                                Calendar cal = Calendar.getInstance();
                                cal.add(Calendar.DATE, -day);
                                cal.set(Calendar.HOUR_OF_DAY, hour);
                                cal.set(Calendar.MINUTE, min);
                                Date now = new Date();
                                if(now.before(cal.getTime())) {
                                    localLogging(getActivity(), "出现了未来时间的饮水记录["+ cal.getTime() +"]");
                                }else{
                                    localLogging(getActivity(), "造成饮水记录遗漏的原因调查=>>天["+day+"] 小时 ["+hour+"] 分 ["+min+"]");
                                    Log.e("DrinkFragment", "drink time: ["+minuteSDF.format(cal.getTime())+"]"+"num["+num+"]");
                                    localLogging(getActivity(), "["+i+"] 饮水记录时间:["+minuteSDF.format(cal.getTime())+"]"+"水量:["+num+"]");

                                    // A record counts as already stored when a cup 1 row from the
                                    // same minute has the same amount, such as any 09:30:xx row of
                                    // 200 ml; such records are skipped, so a repeated sync adds no
                                    // duplicate rows.
                                    String dateKey = minuteSDF.format(cal.getTime());
                                    if(mFacade != null) {
                                        ArrayList<DrinkVO> l = mFacade.getAllByCondition(null, "drinktime like ? and  cup = 1 and drinkwater = "+num, new String[]{"%" + dateKey + "%"},null,"drinktime asc");
                                        localLogging(getActivity(), "本地已存在["+l.size()+"]条记录");
                                        if(l != null && l.size()>0) {
                                            int index = 0;
                                            for(DrinkVO vo0 : l) {
                                                index++;
                                                Log.e(""+index, "drinktime["+vo0.getDrinktime()+"drinkwater["+vo0.getDrinkwater()+"]");
                                                localLogging(getActivity(), "饮水记录时间["+vo0.getDrinktime()+"饮水量["+vo0.getDrinkwater()+"]");
                                            }
                                            continue;
                                        }
                                    }
                                    long nowMillis = System.currentTimeMillis();
                                    DrinkVO drinkTime = new DrinkVO();
                                    // The loop index is appended to the millis so records from one
                                    // packet get distinct ids, for example the millis followed by
                                    // "3" for the fourth.
                                    drinkTime.setDrinkid(String.valueOf(nowMillis) + i);
                                    drinkTime.setDrinkwater(num);
                                    drinkTime.setState(0);
                                    drinkTime.setDrinktime(format.format(cal.getTime()));
                                    drinkTime.setTemp(0f);
                                    drinkTime.setTds(0f);
                                    drinkTime.setCup(1); //cup sync drink
                                    drinkTime.setPlanid(planid);
                                    // Only records from 0 days back join mList, which holds
                                    // today's rows; older ones are only stored.
                                    if(day == 0) {
                                        mList.add(drinkTime);
                                    }
                                    localLogging(getActivity(), "插入到本地的饮水记录 => getDrinkid["+drinkTime.getDrinkid()+"] getDrinkwater["+drinkTime.getDrinkwater()
                                            +"] getState["+drinkTime.getState()+"] getDrinktime["+drinkTime.getDrinktime()+"] getTemp[" 
                                            + drinkTime.getTemp()+"] getTds["+drinkTime.getTds()+"] getCup["+drinkTime.getCup()
                                            +"] getPlanid["+drinkTime.getPlanid()+"]");
                                    mFacade.insert(drinkTime);
                                    updateDrinkRecordProgress();
                                }
                            }
                        }
                        localLogging(getActivity(), "=>本轮饮水记录已读取...");

                        // Cleared after every packet that had records, so the sync tap's busy
                        // check passes again even while the request chain continues.
                        ResHelper.drinkRecordTransferCompleted = 0;
                    }
                }
            } else if (action.equals("cuphat_getdrinkRecordReturnTag")) {
                int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
                // A failed reply still moves on to the TDS record request and clears the busy
                // flag; the dialog is dismissed but keeps its reference.
                if (status != 0){
                    if(tipDialog != null) {
                        tipDialog.dismiss();
                    }
                	CommonUtil.displayToast(getActivity().getApplicationContext(), "同步饮水记录失败");
                    Log.e("DrinkFragment", "上次同步TDS记录时间："+ lastRdTDSTimestamp + " " + format.format(new Date(lastRdTDSTimestamp*1000l)));

                    app.bleHelper.HAT_getTDSTimeRecord(lastRdTDSTimestamp);
                    ResHelper.drinkRecordTransferCompleted = 0;

                } else {
                    byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
                    // Each reply carries one record as Unix seconds; -1 marks the end of the
                    // stream.
                    int num = bytesToInt(data, 0);
                    if (num != -1) {
                        long nowMillis = System.currentTimeMillis();
                        DrinkVO drinkTime = new DrinkVO();
                        drinkTime.setDrinkid(String.valueOf(nowMillis) + num);
                        drinkTime.setDrinkwater(0);
                        drinkTime.setState(0);
                        drinkTime.setDrinktime(format.format(new Date(num*1000l)));
                        drinkTime.setTemp(0f);
                        drinkTime.setTds(0f);
                        drinkTime.setCup(2); //hat sync drink
                        drinkTime.setPlanid(planid);
                        // Joins mList only if newer than the last synced time; hat rows carry 0
                        // ml, so the progress sum stays the same.
                        if(num > lastRdDrinkTimestamp) {
                            mList.add(drinkTime);
                        }

                        // Inserted only when no cup 2 row has the exact same time string; only an
                        // insert advances lastRdDrinkTimestamp, so a duplicate leaves it
                        // unchanged.
                        ArrayList<DrinkVO> datas = mFacade.getAllByCondition(null, "drinktime = ? and cup = 2", new String[]{drinkTime.getDrinktime()},null,"drinktime asc");
                        if(datas == null || datas.size() == 0) {
                            mFacade.insert(drinkTime);
                            lastRdDrinkTimestamp = num;
                        }

                    } else {
                        // End of stream: the TDS records after the last synced TDS time are
                        // requested, the drink timestamp is saved, and the progress redrawn.
                        if(tipDialog != null) {
                            tipDialog.dismiss();
                        }
                        Log.e("DrinkFragment", "上次同步TDS记录时间："+ lastRdTDSTimestamp + " " + format.format(new Date(lastRdTDSTimestamp*1000l)));
                        //同步完了
                        app.bleHelper.HAT_getTDSTimeRecord(lastRdTDSTimestamp);

                        HashMap<String, Object> hashMap = new HashMap<String, Object>();
                        hashMap.put("last_sync_drinktime", lastRdDrinkTimestamp);
                        ResHelper.getInstance(DrinkFragment.this.getActivity()).setPreference(hashMap);

                        updateDrinkRecordProgress();

                    }
                }
            } else if (action.equals("cuphat_gettdsRecordReturnTag")) {
                int status = intent.getExtras().getInt("BleHelperService.onBleReceiver.status");
                if (status != 0){
                    if(tipDialog != null) {
                        tipDialog.dismiss();
                    }
                	CommonUtil.displayToast(getActivity().getApplicationContext(), "获取TDS值记录失败");
                } else {
                    // Each TDS record is 8 bytes, Unix seconds followed by the TDS value as a
                    // 4-byte int; shorter payloads and -1 timestamps are ignored.
                    byte[] data = intent.getExtras().getByteArray("BleHelperService.onBleReceiver.data");
                    int timestamp = bytesToInt(data, 0);
                    if (timestamp != -1 && data.length >=8) {
                        int num = bytesToInt(data, 4);

                        long nowMillis = System.currentTimeMillis();
                        DrinkVO drinkTime = new DrinkVO();
                        drinkTime.setDrinkid(String.valueOf(nowMillis) + timestamp);
                        drinkTime.setDrinkwater(0);
                        drinkTime.setState(0);
                        drinkTime.setDrinktime(format.format(new Date(timestamp*1000l)));
                        drinkTime.setTemp(0f);
                        drinkTime.setTds(num);
                        drinkTime.setCup(3); //get hat tds record
                        drinkTime.setPlanid(planid);

                        // Stored as cup 3 only when no cup 3 row has the same time string; only an
                        // insert advances lastRdTDSTimestamp, which onPause saves.
                        ArrayList<DrinkVO> datas = mFacade.getAllByCondition(null, "drinktime = ? and cup = 3", new String[]{drinkTime.getDrinktime()},null,"drinktime asc");
                        if(datas == null || datas.size() == 0) {
                            mFacade.insert(drinkTime);
                            lastRdTDSTimestamp = timestamp;
                        }
                    }
                }
            }
        }
    };
}
