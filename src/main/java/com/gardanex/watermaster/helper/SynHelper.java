/*
 * Keeps plans, the user profile and drink records in step between the local store and the server
 * by chaining network calls through one Handler. Each step sends its request through AppConnHelper
 * with result code 20 and a tag string. doResult reads that tag from the reply and starts the next
 * step: uploadPlan, downloadPlan, downloadUser, downloadDrink, uploadDrink, then onFinish. When
 * the server reports code 20006, login is sent with code 5 and the same tag, and continueSyn
 * re-runs the interrupted step. The lists being uploaded, the pending server profile and the
 * dialog choice live in fields that the result handler reads later, so only one chain should run
 * at a time.
 */
package com.gardanex.watermaster.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardanex.watermaster.LoginActivity;
import com.gardanex.watermaster.R;
import com.gardanex.watermaster.UserCardSelectActivity;
import com.gardanex.watermaster.dialog.PopupWindowDialog;
import com.gardanex.watermaster.facade.DrinkFacade;
import com.gardanex.watermaster.facade.PlanFacade;
import com.gardanex.watermaster.facade.UserFacade;
import com.gardanex.watermaster.model.DrinkVO;
import com.gardanex.watermaster.model.PlanImageVO;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.ResultVO;
import com.gardanex.watermaster.model.UserVO;
import com.gardanex.watermaster.util.CommonUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

/**
 * 数据同步辅助类 <br>
 * 将本地或服务器最新的数据同步到另一方 <br>
 * 流程：uploadPlan->downloadPlan->downloadUser->downloadDrink
 * ->uploadDrink <br>
 */
public class SynHelper {
    /**
     * Each tag travels with its request and comes back as the message's "data" string. doResult
     * and continueSyn compare it against these constants to pick the next step, so the strings
     * must stay distinct.
     */
    private static final String UPPLAN = "upplan";// 上传计划
    private static final String DOWNPLAN = "downplan";// 下载计划
    private static final String UPDATA = "updata";// 上传用户信息
    private static final String DOWNDATA = "downdata";// 下载用户信息
    private static final String UPDRINK = "updrink";// 上传喝水记录
    private static final String DOWNDRINK = "downdrink";// 下载喝水记录
    private AppConnHelper connHelper;// 网络链接辅助工具类
    private OnSynFinishListener listener;// 同步完成回调接口
    private static SynHelper instance;// 类实例
    private Context context;// 上下文对象
    private PopupWindowDialog dialog;
    /**
     * Holds a server profile while the user chooses on UserCardSelectActivity. updateUser(false)
     * saves and clears it, and uploadUser clears it.
     */
    private UserVO myData;
    /**
     * Set by the two options in showDialog and read when the positive button is clicked: true
     * keeps the server profile, false uploads the local one.
     */
    private boolean server = false;// 是否选择服务器方数据
    /**
     * Set to true when a profile conflict is handed to the user. That stops the chain from going
     * on to downloadDrink after a user download.
     */
    private boolean isDiff = false;
    private boolean switchInfo = false;//是否由用户选择同步策略
    /**
     * Replaced only when uploadplan2 returns true. The UPPLAN result then marks exactly these
     * plans as synced.
     */
    private ArrayList<PlanVO> upPlans = new ArrayList<PlanVO>();// 上传中的计划列表
    /**
     * Replaced only when uploaddrink returns true. The UPDRINK result then checks each of these
     * records before marking it synced.
     */
    private ArrayList<DrinkVO> upDrinks = new ArrayList<DrinkVO>();// 上传中的喝水记录列表

    /**
     * Handler：读取异步任务回传的结果信息并执行对应的操作
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // A null result means the request produced no reply. The chain stops here, with a
            // toast and onFailed instead of a next step.
            if (msg.obj != null) {// 存在返回结果
                doResult(msg);
            } else {// 返回结果为空
                CommonUtil.displayToast(context, R.string.error0);
                if (listener != null)
                    listener.onFailed(instance);
            }
        }

    };

    /**
     * The connection helper is fetched once with the first context and reused for every step.
     */
    private SynHelper(Context context) {
        this.context = context;
        connHelper = AppConnHelper.getInstance(context);
    }

    /**
     * 取得当前实例
     * 
     * @param context
     * @return 当前实例
     */
    public static SynHelper getInstance(Context context) {
        // Lazily created on first call. Later calls return the same object and ignore their
        // context argument, so the first context is the one used for every toast, facade and
        // activity start.
        if (instance == null)
            instance = new SynHelper(context);
        return instance;
    }

    /**
     * 开始同步
     */
    public void startSyn() {
        uploadPlan();
    }

    /**
     * 直接更新用户信息 <br>
     * @param server true：上传本地用户信息；false：保存已下载的用户信息
     */
    public void updateUser(boolean server) {
        // Called after the user resolves a profile conflict outside an Activity. If nothing is
        // pending (myData null), false does nothing.
        if (!server) {//保存已下载的用户信息到本地
            if (myData != null) {
                UserFacade facade = new UserFacade(context);
                facade.saveOrUpdate(myData);
                myData = null;
            }
        } else {
            uploadUser();
        }
    }

    /**
     * 修改用户信息 <br>
     * 判断用户对应计划是否存在 <br>
     * 存在：更新 不存在：获取最新计划
     * 
     * @param tempData 用户信息
     */
    private void insertUser(UserVO tempData) {
        // A downloaded profile may point to a plan that is not stored locally. In that case it is
        // re-pointed to the latest local plan, which is created if needed, before saving.
        if (new PlanFacade(context).getById(tempData.getPlanid()) == null) {
            String planid = new PlanFacade(context).getOrInitLastestPlan()
                    .getPlanid();
            tempData.setPlanid(planid);
        }
        UserFacade facade = new UserFacade(context);
        facade.saveOrUpdate(tempData);
    }

    /**
     * @return the listener
     */
    public OnSynFinishListener getListener() {
        return listener;
    }

    /**
     * @param listener the listener to set
     */
    public void setListener(OnSynFinishListener listener) {
        this.listener = listener;
    }

    /**
     * 重新登录 <br>
     * @param next 参数：下一步动作类型
     */
    private void login(String next) {
        String userid = ResHelper.getInstance(context).getUserid();
        String password = ResHelper.getInstance(context).getPassword();
        // Code 5 routes the login reply to continueSyn. The tag in next tells it which step to
        // repeat.
        connHelper.login(userid, password, mHandler, 5, null, false, null, next);
        System.out.println("login ...");
    }

    /**
     * 上传用户信息 <br>
     * 获取本地用户信息JSONObject并使用异步任务访问网络
     */
    private void uploadUser() {
        try {
            // Clears any pending server profile, since uploading the local one decides the
            // conflict in favour of local data.
            myData = null;
            UserFacade facade = new UserFacade(context);
            UserVO item = facade.getMyInfo();
            JsonObject jo = CommonUtil.bean2JsonObject(item);
            // On success the UPDATA reply continues the chain at downloadDrink. A reflection
            // failure in bean2JsonObject skips the request, and the chain stops silently.
            connHelper.uploaduser(jo.toString(), mHandler, 20, null, false,
                    null, UPDATA);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        System.out.println("uploadUser ...");
    }

    /**
     * 下载用户信息 <br>
     * 获取本地用户ID并使用异步任务访问网络
     */
    public void downloadUser() {
        String uid = ResHelper.getInstance(context).getUserid();
        connHelper.downlowaduser(uid, mHandler, 20, null, false, null,
                DOWNDATA);
        System.out.println("downloadUser ...");

    }

    /**
     * 上传计划 <br>
     * 获取本地用户计划列表JSONArray并使用异步任务访问网络
     */
    public void uploadPlan() {
        try {
            PlanFacade facade = new PlanFacade(context);
            // Only plans with state 0 (changed locally) are sent. Each one is set to state 1 once
            // the server accepts the batch.
            ArrayList<PlanVO> items = facade.getAllByCondition(null,
                    "state = ?",
                    new String[] {"0" }, null, null);// 获取更改过的计划列表
            JsonArray ja = new JsonArray();
            for (PlanVO item : items) {
                JsonObject jo = CommonUtil.bean2JsonObject(item);
                ja.add(jo);
            }
            // If uploadplan2 returns false, upPlans keeps its previous contents. No reply is
            // expected in that case.
            if (connHelper.uploadplan2(ja.toString(), mHandler, 20, null, false,
                    null, UPPLAN))
                upPlans = items;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        System.out.println("uploadPlan ...");
    }

    /**
     * 下载计划 <br>
     * 获取本地计划ID列表字符串并使用异步任务访问网络
     */
    public void downloadPlan() {
        PlanFacade facade = new PlanFacade(context);
        // Only the planid column is read, since only the ids are sent. The server uses them to
        // decide which plans to return.
        ArrayList<PlanVO> items = facade.getAllByCondition(
                new String[] {"planid" }, null, null, null, null);// 获取已拥有计划列表
        // 取得计划id列表
        String ids = "";
        for (PlanVO item : items) {
            // Builds a semicolon-separated list. For plans a and b the loop gives ";a;b" and the
            // strip below gives "a;b". With no plans the result is "".
            ids += ";" + item.getPlanid();
        }
        if (ids.startsWith(";")) {
            ids = ids.substring(1);
        }
        connHelper.downlowadplan2(ids, mHandler, 20, null, false, null,
                DOWNPLAN);
        System.out.println("downloadPlan ...");

    }

    /**
     * 上传喝水记录 <br>
     * 与UploadPlan类似，此处不再赘述
     */
    public void uploadDrink() {
        try {
            DrinkFacade facade = new DrinkFacade(context);
            // Same state-0 selection as uploadPlan. Its UPDRINK reply ends the chain with
            // onFinish.
            ArrayList<DrinkVO> items = facade.getAllByCondition(null,
                    "state = ?",
                    new String[] {"0" }, null, null);// 获取更改过的喝水记录列表
            JsonArray ja = new JsonArray();
            for (DrinkVO item : items) {
                JsonObject jo = CommonUtil.bean2JsonObject(item);
                ja.add(jo);
            }
            if (connHelper.uploaddrink(ja.toString(), mHandler, 20, null, false,
                    null, UPDRINK))
                upDrinks = items;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        System.out.println("uploadDrink ...");
    }

    /**
     * 下载喝水记录 <br>
     * 与DownloadPlan类似，此处不再赘述
     */
    public void downloadDrink() {
        DrinkFacade facade = new DrinkFacade(context);
        // Sends the ids of local drink records in the same "id1;id2" form as downloadPlan.
        ArrayList<DrinkVO> items = facade.getAllByCondition(
                new String[] {"drinkid" }, null, null, null, null);// 获取已拥有喝水记录列表
        // 取得喝水记录id列表
        String ids = "";
        for (DrinkVO item : items) {
            ids += ";" + item.getDrinkid();
        }
        if (ids.startsWith(";")) {
            ids = ids.substring(1);
        }
        connHelper.downloaddrink(ids, mHandler, 20, null, false, null,
                DOWNDRINK);
        System.out.println("downloadDrink ...");
    }

    /**
     * 继续同步过程（重新登录后，参数记录了之前执行的操作）
     * 
     * @param next 参数：下一步执行的操作
     */
    private void continueSyn(String next) {
        // The tag comes back unchanged from login. An unknown tag matches no branch, and the chain
        // ends without a callback.
        if (next.equals(UPDATA))
            uploadUser();
        else if (next.equals(DOWNDATA))
            downloadUser();
        else if (next.equals(UPPLAN))
            uploadPlan();
        else if (next.equals(DOWNPLAN))
            downloadPlan();
        else if (next.equals(UPDRINK))
            uploadDrink();
        else if (next.equals(DOWNDRINK))
            downloadDrink();
    }

    /**
     * 处理结果数据
     * 
     * @param msg Handler返回消息
     */
    private void doResult(Message msg) {
        // The tag string put into the request is read back here. It decides the next step for both
        // code 5 and code 20.
        String data = msg.getData().getString("data");// 获取参数接收下一步操作
        // checkResult separates data replies from error replies. Error replies go to the else
        // branch below, which handles re-login and failure.
        if (JsonHandler.checkResult((String) msg.obj)) {// 判断是否为结果数据
            switch (msg.what) {
                case 5:
                    continueSyn(data);
                    break;
                case 20:
                    // A local profile upload resumes the chain at downloadDrink. This applies to
                    // both the conflict paths and updateUser(true).
                    if (data.equals(UPDATA)) {// 上传用户信息成功
                        downloadDrink();
                    } else if (data.equals(DOWNDATA)) {
                        JsonHandler handler = new JsonHandler((String) msg.obj);
                        final UserVO item = handler.parseUser();// 获取用户信息
                        isDiff = false;
                        if (item != null) {
                            // 用户信息在本地的存储
                            UserFacade facade = new UserFacade(context);
                            UserVO user = facade.getMyInfo();
                            if (user == null) {// 本地不存在
                                insertUser(item);
                            } else {// 本地存在
                                // checkUserInfo gets the server profile first and the local one
                                // second. It returns only 1 (same) or 0 (different or not
                                // comparable), so the two nested tests below together mean
                                // "different".
                                int checkRs= checkUserInfo(item, user);//标记item与user是否相等
                                if (checkRs!=1) {
                                    if (checkRs == 0) {// 本地与服务器信息不一致
                                        if (!switchInfo) {
                                            long localInfo = user
                                                    .getLastmodify();
                                            long serverInfo = item
                                                    .getLastmodify();
                                            // The newer lastmodify wins. With local 100 and server
                                            // 200 the server copy is saved; with local 300 the
                                            // local copy is uploaded. Equal timestamps leave both
                                            // sides as they are.
                                            if (localInfo < serverInfo) {// 比本地版本高
                                                insertUser(item);
                                            } else if (localInfo > serverInfo) {
                                                uploadUser();
                                            }
                                        } else {
                                            // With an Activity context a two-option dialog is
                                            // shown over its window. The positive button reads the
                                            // server field at click time, not when the dialog is
                                            // built.
                                            if (context instanceof Activity) {// 用户交互
                                                isDiff = true;
                                                View parentView = ((Activity) context)
                                                        .getWindow()
                                                        .getDecorView();

                                                View.OnClickListener listener = new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        if (server)
                                                            insertUser(item);
                                                        else
                                                            uploadUser();
                                                    }
                                                };

                                                dialog = showDialog(dialog,
                                                        parentView, listener,
                                                        context.getString(
                                                                R.string.label_select_plan));
                                            } else {
                                                isDiff = true;
                                                // The short class name is relative to the app
                                                // package, hence the leading dot. The card screen is
                                                // not started again if it is already on top; myData
                                                // is stashed for that screen's later call to
                                                // updateUser.
                                                if (!SysApplication.getTopActivityShortName(context).equals(".UserCardSelectActivity")) {
                                                    myData = item;
                                                    Intent intent = new Intent(context, UserCardSelectActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                    context.startActivity(intent);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // The chain stops here while a conflict waits for the user. It also stops
                        // while the card selection screen is on top.
                        if(!isDiff)
                            if(!SysApplication.getTopActivityShortName(context).equals(".UserCardSelectActivity"))
                                downloadDrink();
                    } else if (data.equals(UPPLAN)) {
                        PlanFacade facade = new PlanFacade(context);
                        // Upload succeeded: each plan sent in that request is marked synced, so it
                        // is not sent next time; a plan saved meanwhile waits for the next upload.
                        ArrayList<PlanVO> items = upPlans;// 已上传的计划列表
                        for (PlanVO item : items) {// 改为未更改状态
                            item.setState(1);
                            facade.update(item);
                        }
                        // The same chain continues by downloading plans, whether or not any plans
                        // were uploaded.
                        downloadPlan();
                    } else if (data.equals(DOWNPLAN)) {
                        ArrayList<PlanVO> list = new JsonHandler(
                                (String) msg.obj).parsePlanList();
                        PlanFacade facade = new PlanFacade(context);
                        // Every downloaded plan is stored with state 1, so it is not uploaded back
                        // on the next run.
                        for (PlanVO item : list) {// 覆盖之前数据
                            item.setState(1);
                            facade.insert(item);
                        }
                        // Plans are stored before the user is downloaded, so insertUser can find
                        // the profile's plan id locally.
                        downloadUser();
                    } else if (data.equals(UPDRINK)) {
                        DrinkFacade facade = new DrinkFacade(context);
                        ArrayList<DrinkVO> items = upDrinks;// 已上传的喝水记录列表
                        for (DrinkVO item : items) {// 改为未更改状态
                            // Example: a record uploaded with lastmodify 100 but edited locally to
                            // 150 during the request fails this check. It stays state 0 for the
                            // next upload.
                            DrinkVO dbitem = facade.getById(item.getDrinkid());
                            // 上传期间又修改过的记录留待下次上传
                            if (dbitem == null || dbitem.getLastmodify() != item.getLastmodify())
                                continue;
                            item.setState(1);
                            facade.update(item);
                        }
                        // onFinish is only reached through the final drink upload reply. Every
                        // earlier step either chains on or reports failure.
                        if (listener != null)
                            listener.onFinish(instance);
                    } else if (data.equals(DOWNDRINK)) {
                        ArrayList<DrinkVO> list = new JsonHandler(
                                (String) msg.obj).parseDrinkList();
                        DrinkFacade facade = new DrinkFacade(context);
                        for (DrinkVO item : list) {
                            // Example: a local unsent record with lastmodify 200 is kept against a
                            // server copy of 150 or 200, but overwritten by 250. Records not found
                            // locally are always saved.
                            DrinkVO dbitem = facade.getById(item.getDrinkid());
                            // 本地记录未上传且不比服务器旧时保留本地记录
                            if (dbitem != null
                                    && dbitem.getState() == 0
                                    && item.getLastmodify() <= dbitem
                                            .getLastmodify())
                                continue;
                            item.setState(1);
                            facade.saveOrUpdate(item);
                        }
                        // Downloaded records are merged first, so the upload that follows sends
                        // only the local state-0 records that were kept.
                        uploadDrink();
                    }
                    break;
            }
        } else {// 处理为错误信息
            ResultVO result = JsonHandler.parseResult((String) msg.obj);
            // For code 20006 the same step is retried after login instead of failing.
            if (result.getCode().equals("20006")) {// 判断是否登录超时
                login(data);//重新登录
            } else {// 其他异常
                // onFailed is reported for a failed login and for any other failed step, so the
                // caller hears that the chain has ended.
                if (listener != null)
                    listener.onFailed(instance);
                // Code 20005 also opens the login screen, after onFailed has been sent. The
                // NEW_TASK flag allows the start from a non-Activity context.
                if (result.getCode().equals("20005")) {// 跳转至初始登陆页面
                    Intent intent = new Intent(context, LoginActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        }
    }

    /**
     * 取得弹出对话框（选择服务器或本地数据）
     */
    private PopupWindowDialog showDialog(PopupWindowDialog dialog,
            View parentView, View.OnClickListener listener, String title) {
        // Builds a horizontal row holding two inflated plan-list items, the server option then the
        // local option. They share one weight-1 layout so each takes half the width.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.weight = 1;
        layout.setLayoutParams(rlp);
        final View view = LayoutInflater.from(context).inflate(R.layout.item_plan_list,
                null);
        ((TextView) view
                .findViewById(R.id.textViewValue)).setText(R.string.label_server);
        ImageView iv = (ImageView) view
                .findViewById(R.id.imageViewKey);
        iv.setImageResource(PlanImageVO.icos[0]);
        view.setLayoutParams(llp);
        layout.addView(view);
        final View view2 = LayoutInflater.from(context).inflate(R.layout.item_plan_list,
                null);
        ((TextView) view2
                .findViewById(R.id.textViewValue)).setText(R.string.label_localhost);
        ImageView iv2 = (ImageView) view2
                .findViewById(R.id.imageViewKey);
        iv2.setImageResource(PlanImageVO.icos[1]);
        view2.setLayoutParams(llp);
        layout.addView(view2);
        
        // The check mark starts on whichever side the server field currently selects, so the last
        // choice is shown again.
        if (server) {
            view.findViewById(R.id.imageViewSelected)
                    .setVisibility(View.VISIBLE);
            view2.findViewById(R.id.imageViewSelected).setVisibility(
                    View.GONE);
        } else {
            view.findViewById(R.id.imageViewSelected).setVisibility(
                    View.GONE);
            view2.findViewById(R.id.imageViewSelected).setVisibility(
                    View.VISIBLE);
        }
        // Tapping an option only moves the check mark and sets server. The decision is applied by
        // the dialog's positive button.
        view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                view.findViewById(R.id.imageViewSelected)
                        .setVisibility(View.VISIBLE);
                view2.findViewById(R.id.imageViewSelected).setVisibility(
                        View.GONE);
                server = true;
            }
        });
        view2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                view.findViewById(R.id.imageViewSelected).setVisibility(
                        View.GONE);
                view2.findViewById(R.id.imageViewSelected).setVisibility(
                        View.VISIBLE);
                server = false;
            }
        });
        // The row built above is applied only when a new dialog is created. A dialog kept from an
        // earlier call is shown with its original view and listener.
        return showDialog(dialog, parentView, layout, false, listener,
                title);
    }
    
    private PopupWindowDialog showDialog(PopupWindowDialog dialog,
            View parentView, View view, boolean reset, View.OnClickListener listener,
            String title) {
        // A new PopupWindowDialog is built only on reset or on the first call. Otherwise the given
        // dialog is shown again unchanged.
        if (reset || dialog == null) {
            dialog = new PopupWindowDialog(parentView, title);
            dialog.setOnPositiveClick(listener);
            dialog.setView(view);
        }
        try {
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            // If showing fails, it retries once with a freshly built dialog. The retry passes
            // reset=true, so it cannot recurse further, and its dialog is the one returned.
            if (!reset) {
                dialog = showDialog(dialog, parentView, view, true, listener, title);
            }
        }
        return dialog;
    }
    
    /**
     * 比较服务器与本地用户信息
     * 
     * @return 1：一致；0：不一致
     */
    private int checkUserInfo(final UserVO user, UserVO userLocal) {
        // Starts as "different" so that any exception during comparison, such as a null field on
        // the local profile, also gives 0.
        int same = 0;
        try {
            // All eight profile fields must be equal for a 1. Each equals call is made on the
            // local value, so a null local field throws and a null server field compares unequal.
            if(userLocal
                    .getUsername()
                    .equals(user
                            .getUsername())
                    &&userLocal
                            .getSex()
                            .equals(user
                                    .getSex())
                    &&userLocal
                            .getBirthday()
                            .equals(user
                                    .getBirthday())
                    &&userLocal
                            .getPost()
                            .equals(user
                                    .getPost())
                    &&userLocal
                            .getHeight()
                            .equals(user
                                    .getHeight())
                    &&userLocal
                            .getWeight()
                            .equals(user
                                    .getWeight())
                    &&userLocal
                            .getMark()
                            .equals(user
                                    .getMark())
                    &&userLocal
                            .getPlanid()
                            .equals(user
                                    .getPlanid())){
                same = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return same;
    }
    
    /**
     * 同步完成接口 <br>
     * 上传（↑）或下载（↓）完成后回调
     */
    public interface OnSynFinishListener {
        /**
         * 同步完成回调
         * 
         * @param instance
         */
        void onFinish(SynHelper instance);

        /**
         * 同步失败回调
         */
        void onFailed(SynHelper synHelper);
    }
}
