/*
 * Builds server endpoint URLs by appending fixed paths to one base address, and computes daily
 * drinking plans (PlanVO) from a UserVO's birthday, sex, job, health mark, height and weight. Each
 * endpoint getter returns SERVER plus one path constant. The plan calculators load string arrays
 * from the app resources through the Context and compare user fields with entries at fixed
 * indexes, so those resource arrays must keep the order the code expects. calcAge and
 * calcTotalByAge feed the category plans, and Old_calcPlan picks one category plan by age, job and
 * mark. calcPlan instead starts from calcBasePlan's weight-and-factor total and adjusts it by mark
 * and job.
 */
package com.gardanex.watermaster.helper;

import android.content.Context;

import com.gardanex.watermaster.R;
import com.gardanex.watermaster.model.PlanVO;
import com.gardanex.watermaster.model.UserVO;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * App通用信息&服务接口定义
 */
public class AppCommHelper
{
    /**
     * Divisor for the per-drink amount in most category plans; with integer division, a total of
     * 1900 gives 237 per drink.
     */
    private static final int CUPS = 8;

    /**
     * Read once during class initialization, so setting the system property after this class has
     * loaded does not change SERVER or any URL built from it.
     */
    private final static String SERVER_IP = System.getProperty("watermaster.server.ip", "203.0.113.10");//服务器地址，可由系统属性设置

    private final static String SERVER_PREFIX = "http://";
    private final static String SERVER_PORT = ":8081";
    private final static String SERVER_APP = "/watermaster";

    /**
     * Built once from scheme, host, port and app path; SERVER has no trailing slash, so each path
     * constant below starts with "/" and a getter returns a full URL such as SERVER followed by
     * "/login".
     */
    public final static String SERVER = SERVER_PREFIX + SERVER_IP + SERVER_PORT + SERVER_APP;

    private final static String SERVICE_SENDMSGCODE = "/sendmsg";//短信接口
    private final static String SERVICE_CHECK_VERSION = "/apkupdate";//检测apk版本接口
    private final static String SERVICE_LOGIN = "/login";//登录接口
    private final static String SERVICE_LOGOUT = "/frontlogout";//登出接口
    private final static String SERVICE_REGIST = "/regist";//注册接口
    private final static String SERVICE_MODIFYPWD = "/modifypwd";//修改密码接口
    private final static String SERVICE_FINDPWD = "/findpwd";//找回密码接口
    private final static String SERVICE_RESETPWD = "/resetpwd";//重置密码接口
    private final static String SERVICE_RANKINFO = "/rankinfo";//排名信息接口
    private final static String SERVICE_RANKUSER = "/rankuser";//用户排名接口
    private final static String SERVICE_DOWNLOADUSER = "/downloaduser";//下载用户信息接口
    private final static String SERVICE_UPLOADUSER = "/uploaduser";//上传用户信息接口
    private final static String SERVICE_UPLOADHEAD = "/uploadhead";//上传用户头像接口
    private final static String SERVICE_ADVICE = "/advice";//意见反馈接口
    private final static String SERVICE_CMT = "/pubcmt";//评论接口
    private final static String SERVICE_DOWNLOADPLAN2 = "/downloadplan2";//下载用户个人目标接口
    private final static String SERVICE_UPLOADPLAN2 = "/uploadplan2";//上传用户个人目标接口
    private final static String SERVICE_DOWNLOADDRINK = "/downloaddrink";//下载用户饮水数据接口
    private final static String SERVICE_UPLOADDRINK = "/uploaddrink";//上传用户饮水接口
    private final static String SERVICE_ARTICLELIST = "/articlelist";//文章列表接口
    private final static String SERVICE_ARTICLETYPELIST = "/articletypelist";//文章类别列表接口
    private final static String SERVICE_CMTLIST = "/cmtlist";//评论列表接口

    /**
     * 短信接口
     *
     * @return API接口地址
     */
    public static String getSendMsgCode()
    {
        return SERVER + SERVICE_SENDMSGCODE;
    }

    /**
     * 检测apk版本接口
     *
     * @return API接口地址
     */
    public static String getUrlVersionCode()
    {
        return SERVER + SERVICE_CHECK_VERSION;
    }

    /**
     * 登录接口
     *
     * @return API接口地址
     */
    public static String getUrlLogin()
    {
        return SERVER + SERVICE_LOGIN;
    }

    /**
     * 登出接口
     *
     * @return API接口地址
     */
    public static String getUrlLogout()
    {
        return SERVER + SERVICE_LOGOUT;
    }

    /**
     * 注册接口
     *
     * @return API接口地址
     */
    public static String getUrlRegist()
    {
        return SERVER + SERVICE_REGIST;
    }

    /**
     * 修改密码接口
     *
     * @return API接口地址
     */
    public static String getUrlChangPwd()
    {
        return SERVER + SERVICE_MODIFYPWD;
    }

    /**
     * 找回密码接口
     *
     * @return API接口地址
     */
    public static String getUrlFindPwd()
    {
        return SERVER + SERVICE_FINDPWD;
    }

    /**
     * 重置密码接口
     *
     * @return API接口地址
     */
    public static String getUrlResetPwd()
    {
        return SERVER + SERVICE_RESETPWD;
    }

    /**
     * 排名信息接口
     *
     * @return API接口地址
     */
    public static String getUrlRankInfo()
    {
        return SERVER + SERVICE_RANKINFO;
    }

    /**
     * 用户排名接口
     *
     * @return API接口地址
     */
    public static String getUrlRankUser()
    {
        return SERVER + SERVICE_RANKUSER;
    }

    /**
     * 下载用户信息接口
     *
     * @return API接口地址
     */
    public static String getUrlDownlowaduser()
    {
        return SERVER + SERVICE_DOWNLOADUSER;
    }

    /**
     * 上传用户信息接口
     *
     * @return API接口地址
     */
    public static String getUrlUploaduser()
    {
        return SERVER + SERVICE_UPLOADUSER;
    }

    /**
     * 上传用户头像接口
     *
     * @return API接口地址
     */
    public static String getUrlUploadhead()
    {
        return SERVER + SERVICE_UPLOADHEAD;
    }

    /**
     * 意见反馈接口
     *
     * @return API接口地址
     */
    public static String getUrlAdvice()
    {
        return SERVER + SERVICE_ADVICE;
    }

    /**
     * 评论接口
     *
     * @return API接口地址
     */
    public static String getUrlCmt()
    {
        return SERVER + SERVICE_CMT;
    }

    /**
     * 下载用户个人目标接口
     *
     * @return API接口地址
     */
    public static String getUrlDownlowadplan2()
    {
        return SERVER + SERVICE_DOWNLOADPLAN2;
    }

    /**
     * 上传用户个人目标接口
     *
     * @return API接口地址
     */
    public static String getUrlUploadplan2()
    {
        return SERVER + SERVICE_UPLOADPLAN2;
    }

    /**
     * 下载用户饮水接口
     *
     * @return API接口地址
     */
    public static String getUrlDownloaddrink()
    {
        return SERVER + SERVICE_DOWNLOADDRINK;
    }

    /**
     * 上传用户饮水接口
     *
     * @return API接口地址
     */
    public static String getUrlUploaddrink()
    {
        return SERVER + SERVICE_UPLOADDRINK;
    }

    /**
     * 文章列表接口
     *
     * @return API接口地址
     */
    public static String getUrlArticleList()
    {
        return SERVER + SERVICE_ARTICLELIST;
    }

    /**
     * 文章类别列表接口
     *
     * @return API接口地址
     */
    public static String getUrlArticleTypeList()
    {
        return SERVER + SERVICE_ARTICLETYPELIST;
    }

    /**
     * 评论列表接口
     *
     * @return API接口地址
     */
    public static String getUrlCmtList()
    {
        return SERVER + SERVICE_CMTLIST;
    }

    /**
     * 其他职业
     * 职业：其他职业
     * 体量计算：按照上述8杯，转化成毫升便是
     */
    public static PlanVO calcOtherPlan(UserVO user, Context context)
    {
        // Later code reads plans[5] and reasons up to index 15, so these resource arrays need at
        // least 6 and 16 entries.
        String[] plans = context.getResources().getStringArray(R.array.array_plan_items);//5
        String[] reasons = context.getResources().getStringArray(R.array.array_plan_tips);//15

        PlanVO item = new PlanVO();
        item.setTitle(plans[5]);
        item.setImage(5);
        // Every age branch below replaces this reason, so reasons[15] is only a starting value
        // here.
        item.setReason(reasons[15]);
        item.setTimes("9:30,10:30,11:30,13:00,14:00,15:00,16:00,17:00");

        // The age comes from the birth year alone (see calcAge) and decides both the base total
        // and the branch below.
        int age = calcAge(user, context);

        int total = calcTotalByAge(user, context, age);

        // Children keep the base total; for a boy aged 10 that is 1050, split into 131 per drink.
        if (age < 14) {//0~13岁
            item.setTotal(String.valueOf(total));
            item.setEvery(String.valueOf(total / CUPS));
            item.setReason(reasons[0]);
        } else if (age < 60) {//14~59岁
            String[] jobs = context.getResources().getStringArray(R.array.array_userinfo_items_job);
            String job = user.getPost();
            // Job entry 0 doubles the base; a man of 30 goes from 1600 to 3200, which is 400 per
            // drink.
            if (job.equals(jobs[0])) {//其他职业
                total = total * 2;
                item.setTotal(String.valueOf(total));
                item.setEvery(String.valueOf(total / CUPS));
                item.setReason(reasons[2]);
            } else if (job.equals(jobs[2])) {//孕妇
                total = total + 500;
                item.setTotal(String.valueOf(total));
                item.setEvery(String.valueOf(total / CUPS));
                item.setReason(reasons[12]);
            } else {//其他
                total = 1500;
                item.setTotal(String.valueOf(total));
                item.setEvery(String.valueOf(total / CUPS));
                item.setReason(reasons[15]);
            }
        } else {//60岁及以上
            // Ages 60 and up divide by 10 instead of CUPS, matching the ten times set on the next
            // lines; 1500 gives 150 per drink.
            item.setTotal(String.valueOf(total));
            item.setEvery(String.valueOf(total / 10));
            item.setTimes("07:00,08:00,09:00,10:00,12:00,14:00,16:00,18:00,19:00,21:30");
            item.setReason(reasons[1]);
        }

        // The id is the current time in milliseconds as a decimal string, so two plans built in
        // the same millisecond share an id.
        String planid = String.valueOf(System.currentTimeMillis());
        item.setPlanid(planid);
        return item;
    }

    /**
     * 有病在身（病患者）
     * 职业：其他职业
     * 便秘、腹泻、发烧、糖尿病、低血压
     */
    public static PlanVO calcIllPlan(UserVO user, Context context)
    {
        String[] plans = context.getResources().getStringArray(R.array.array_plan_items);//4
        String[] reasons = context.getResources().getStringArray(R.array.array_plan_tips);//15
        // The comment lists entries 0 to 4; the pregnancy and sub-health plans also read entries 5
        // to 7 of this array, so its order must stay fixed.
        String[] items = context.getResources().getStringArray(R.array.array_userinfo_items_disease);//0便秘，1腹泻，2发烧，3糖尿病，4低血压

        PlanVO item = new PlanVO();
        item.setTitle(plans[4]);
        item.setImage(4);
        item.setReason(reasons[15]);
        item.setTimes("9:30,10:30,11:30,13:00,14:00,15:00,16:00,17:00");

        int age = calcAge(user, context);

        int total = calcTotalByAge(user, context, age);

        // The checks are independent substring tests, so several conditions in one mark add up,
        // and each match overwrites the reason. The last matching check in this order
        // (constipation) decides the final reason. Example: a man of 30 whose mark contains
        // entries 4 and 3 gets 1600+500+300 = 2400, 300 per drink, with reasons[6].
        String mark = user.getMark();
        if (mark.contains(items[4])) {//低血压
            total = total + 500;
            item.setReason(reasons[7]);
        }
        if (mark.contains(items[3])) {//糖尿病
            total = total + 300;
            item.setReason(reasons[6]);
        }
        if (mark.contains(items[2])) {//发烧
            total = total + 500;
            item.setReason(reasons[5]);
        }
        if (mark.contains(items[1])) {//腹泻
            total = total + 500;
            item.setTimes("9:30,10:30,11:30,13:00,14:00,15:00,16:00,17:00");
            item.setReason(reasons[4]);
        }
        if (mark.contains(items[0])) {//便秘
            // Constipation lowers the total; a woman of 30 with only this mark gets 1400-200 =
            // 1200, 150 per drink.
            total = total - 200;
            item.setTimes("9:30,10:30,11:30,13:00,14:00,15:00,16:00,17:00");
            item.setReason(reasons[3]);
        }
        // The per-drink value is computed after all adjustments, so it always reflects the final
        // total.
        item.setEvery(String.valueOf(total / CUPS));
        item.setTotal(String.valueOf(total));

        String planid = String.valueOf(System.currentTimeMillis());
        item.setPlanid(planid);
        return item;
    }

    /**
     * 孕妇
     * 职业：其他职业
     */
    public static PlanVO calcPregnantPlan(UserVO user, Context context)
    {
        String[] plans = context.getResources().getStringArray(R.array.array_plan_items);//3
        String[] reasons = context.getResources().getStringArray(R.array.array_plan_tips);//15
        String[] items = context.getResources().getStringArray(R.array.array_userinfo_items_disease);

        PlanVO item = new PlanVO();
        item.setTitle(plans[3]);
        item.setImage(3);
        item.setReason(reasons[15]);
        item.setTimes("9:30,10:30,11:30,13:00,14:00,15:00,16:00,17:00");//个人定制

        int age = calcAge(user, context);

        int total = calcTotalByAge(user, context, age);

        String mark = user.getMark();

        // An exact match, not a substring test; only the reason changes, and the total stays the
        // age and sex base, e.g. 1400 and 175 per drink for a woman of 28.
        if (mark.equals(items[5]) || mark.equals(items[6])) {
            item.setReason(reasons[8]);
        }

        item.setEvery(String.valueOf(total / CUPS));
        item.setTotal(String.valueOf(total));

        String planid = String.valueOf(System.currentTimeMillis());
        item.setPlanid(planid);
        return item;
    }

    /**
     * 亚健康
     * 职业：其他职业 除了正常天数
     */
    public static PlanVO calcHalfHealthPlan(UserVO user, Context context)
    {
        String[] plans = context.getResources().getStringArray(R.array.array_plan_items);//2
        String[] reasons = context.getResources().getStringArray(R.array.array_plan_tips);//15
        String[] items = context.getResources().getStringArray(R.array.array_userinfo_items_disease);

        PlanVO item = new PlanVO();
        item.setTitle(plans[2]);
        item.setImage(2);
        item.setReason(reasons[15]);
        item.setTimes("9:30,10:30,11:30,13:00,14:00,15:00,16:00,17:00");
        int age = calcAge(user, context);

        int total = calcTotalByAge(user, context, age);

        String mark = user.getMark();

        String[] jobs = context.getResources().getStringArray(R.array.array_userinfo_items_job);
        String job = user.getPost();
        // The mark test comes first, so a user whose mark equals entry 7 keeps the base total even
        // when the job is entry 1. Otherwise job entry 1 adds 100; a man of 30 gets 1700, 212 per
        // drink.
        if (mark.equals(items[7])) {
            item.setReason(reasons[10]);
        } else if (job.equals(jobs[1])) {//职业：亚健康
            total = total + 100;
            item.setReason(reasons[11]);
        }

        item.setEvery(String.valueOf(total / CUPS));
        item.setTotal(String.valueOf(total));

        String planid = String.valueOf(System.currentTimeMillis());
        item.setPlanid(planid);
        return item;
    }

    /**
     * 肥胖
     * 职业：其他职业 除了正常天数
     */
    public static PlanVO calcFatPlan(UserVO user, Context context)
    {
        String[] plans = context.getResources().getStringArray(R.array.array_plan_items);//0
        String[] reasons = context.getResources().getStringArray(R.array.array_plan_tips);//15

        PlanVO item = new PlanVO();
        item.setTitle(plans[0]);
        item.setImage(0);
        item.setReason(reasons[15]);
        item.setTimes("9:30,10:30,11:30,13:00,14:00,15:00,16:00,17:00");
        int age = calcAge(user, context);
        int total = calcTotalByAge(user, context, age);

        //Integer.valueOf需捕获异常
        int height = Integer.valueOf(user.getHeight());
        int weight = Integer.valueOf(user.getWeight());

        //体重指数BMI
        if (weight / (height / 100.0 * height / 100.0) > 30) {//肥胖体量
            total = total + 400;
            item.setTimes("07:30,09:30,11:30,12:30,13:30,14:30,15:30,17:30,19:30,21:30");
        }

        // Divides by the number of comma-separated times rather than CUPS, so an obese man of 30
        // gets 2000 over 10 slots = 200, and a non-obese one 1600 over 8 = 200.
        item.setEvery(String.valueOf(total / item.getTimes().split(",").length));
        item.setTotal(String.valueOf(total));

        String planid = String.valueOf(System.currentTimeMillis());
        item.setPlanid(planid);
        return item;
    }

    /**
     * 职业：美女
     */
    public static PlanVO calcBeautyPlan(UserVO user, Context context)
    {
        String[] plans = context.getResources().getStringArray(R.array.array_plan_items);//1
        String[] reasons = context.getResources().getStringArray(R.array.array_plan_tips);//15

        PlanVO item = new PlanVO();
        item.setTitle(plans[1]);
        item.setImage(1);
        item.setReason(reasons[15]);
        item.setTimes("9:30,10:30,11:30,13:00,14:00,15:00,16:00,17:00");

        int age = calcAge(user, context);

        int total = calcTotalByAge(user, context, age);

        //美女
        String[] jobs = context.getResources().getStringArray(R.array.array_userinfo_items_job);
        String job = user.getPost();
        // Job entry 3 adds 500; a woman of 30 gets 1900, 237 per drink. Other jobs keep the base
        // total, and only users aged 25 to 40 inclusive get reasons[14].
        if (job.equals(jobs[3])) {//美女
            total = total + 500;
            item.setReason(reasons[13]);
        } else {//其他职业，年龄在25~40岁的，标记为美女，喝水方式按照美女
            if (age >= 25 && age <= 40) {
                item.setReason(reasons[14]);
            }
        }
        item.setEvery(String.valueOf(total / CUPS));
        item.setTotal(String.valueOf(total));

        String planid = String.valueOf(System.currentTimeMillis());
        item.setPlanid(planid);
        return item;
    }

    /**
     * Current year minus the first "-" separated field of the birthday; month and day are not
     * used, and a birth year later than the current year gives a negative age. The Context
     * parameter is not read.
     */
    private static int calcAge(UserVO user, Context context)
    {
        //获取当前年份
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        cal.setTime(new Date());
        int year = cal.get(Calendar.YEAR);
        //获取生日年份
        int byear = Integer.valueOf((user.getBirthday().split("-"))[0]);

        //获取年龄
        int age = year - byear;

        return age;
    }

    /**
     * Maps the age to a base daily total in fixed bands. Sex matters only from 4 to 59, where a
     * value equal to the MAN string gets the higher figure and any other value gets the lower one.
     * Negative ages fall into the first band and get 700.
     */
    private static int calcTotalByAge(UserVO user, Context context, int age)
    {
        int total = 0;
        String sex = user.getSex();
        //0岁
        if (age < 1) {
            total = 700;
        }//1~3岁
        else if (age < 4) {
            total = 800;
        }//4~8岁
        else if (age < 9) {
            if (sex.equals(context.getString(R.string.MAN))) {
                total = 950;
            } else {
                total = 800;
            }
        }//9~13岁
        else if (age < 14) {
            if (sex.equals(context.getString(R.string.MAN))) {
                total = 1050;
            } else {
                total = 1000;
            }
        }//14~18岁
        else if (age < 19) {
            if (sex.equals(context.getString(R.string.MAN))) {
                total = 1300;
            } else {
                total = 1200;
            }
        }//19~59岁
        else if (age < 60) {
            if (sex.equals(context.getString(R.string.MAN))) {
                total = 1600;
            } else {
                total = 1400;
            }
        }//60岁以上
        else {
            total = 1500;
        }

        return total;
    }

    //原有计算逻辑
    public static PlanVO Old_calcPlan(UserVO user, Context context)
    {
        //获取当前年份
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        cal.setTime(new Date());
        int year = cal.get(Calendar.YEAR);
        //获取生日年份
        int byear = Integer.valueOf((user.getBirthday().split("-"))[0]);

        //获取年龄
        int age = year - byear;

        // Stays null only if no branch assigns it; every branch below does, so a plan is always
        // returned unless a lookup or parse throws.
        PlanVO item = null;

        //一、14岁以下儿童
        if (age < 14) {//0~13岁
            item = calcOtherPlan(user, context);
        }
        //二、14～59岁
        else if (age < 60) {
            String[] jobs = context.getResources().getStringArray(R.array.array_userinfo_items_job);
            String job = user.getPost();
            // For job entry 0 the mark is never examined; calcOtherPlan then doubles the base
            // total.
            if (job.equals(jobs[0])) {//其他职业
                item = calcOtherPlan(user, context);
            } else {//排除其他职业
                String[] items = context.getResources().getStringArray(R.array.array_userinfo_items_disease);
                String mark = user.getMark();
                // An empty mark or one equal to the NULL resource string counts as no condition.
                // The BMI test runs before any job test, so obesity takes precedence over the job.
                if (mark.equals("") || mark.equals(context.getString(R.string.NULL))) {//正常
                    //BMI大于30，是肥胖。
                    //公式：BMI = 体重（kg）╱身高（m）＾2
                    //Integer.valueOf需捕获异常
                    int height = Integer.valueOf(user.getHeight());
                    int weight = Integer.valueOf(user.getWeight());
                    if (weight / (height / 100.0 * height / 100.0) > 30) {//肥胖体量
                        item = calcFatPlan(user, context);
                    } else if (job.equals(jobs[1])) {//职业：亚健康
                        item = calcHalfHealthPlan(user, context);
                    } else if (job.equals(jobs[2])) {//职业：孕妇
                        // Job entry 2 goes to calcOtherPlan, which adds 500 for this same job
                        // entry.
                        item = calcOtherPlan(user, context);
                    } else if (job.equals(jobs[3])) {//美女
                        item = calcBeautyPlan(user, context);
                    } else {//其他职业，年龄在25~40岁的，标记为美女，喝水方式按照美女
                        // Users aged 25 to 40 inclusive with an unlisted job get the beauty plan;
                        // others get calcOtherPlan's flat 1500.
                        if (age >= 25 && age <= 40) {
                            item = calcBeautyPlan(user, context);
                        } else {
                            item = calcOtherPlan(user, context);
                        }
                    }
                } else {//其他类型
                    // Exact matches pick the pregnancy or sub-health plan; any other non-empty
                    // mark goes to calcIllPlan, which uses substring tests instead.
                    if (mark.equals(items[5]) || mark.equals(items[6])) {//怀孕
                        item = calcPregnantPlan(user, context);
                    } else if (mark.equals(items[7])) {//亚健康
                        item = calcHalfHealthPlan(user, context);
                    } else {//各种病
                        item = calcIllPlan(user, context);
                    }
                }
            }
        }//三、60岁以上
        else {//60岁及以上
            item = calcOtherPlan(user, context);
        }

        return item;
    }

    //计算基础饮水量：按年龄、性别、季节因子和体重推算
    public static PlanVO calcBasePlan(UserVO user, Context context)
    {
        //获取当前年份
        Calendar cal = Calendar.getInstance(Locale.CHINA);
        cal.setTime(new Date());
        int year = cal.get(Calendar.YEAR);
        //获取生日年份
        int byear = Integer.valueOf((user.getBirthday().split("-"))[0]);

        //获取年龄
        int age = year - byear;
        // Ages 1 to 6 get their own factor; age 0 and negative ages skip those tests and reach age
        // < 10, so they get 1.8.
        double ageFactory = 1.0;
        //年龄因子
        if (age == 1) {
            ageFactory = 3.0;
        } else if (age == 2) {
            ageFactory = 2.5;
        } else if (age == 3) {
            ageFactory = 2.3;
        } else if (age == 4) {
            ageFactory = 2.2;
        } else if (age == 5) {
            ageFactory = 2.0;
        } else if (age == 6) {
            ageFactory = 1.9;
        } else if (age < 10) {
            ageFactory = 1.8;
        } else if (age < 14) {
            ageFactory = 1.5;
        } else if (age < 18) {
            ageFactory = 1.2;
        } else if (age < 25) {
            ageFactory = 1.1;
        } else if (age < 35) {
            ageFactory = 1.0;
        } else if (age < 60) {
            ageFactory = 0.95;
        } else {
            ageFactory = 0.9;
        }

        //性别因子
        double sexFactory = 1.0;
        // Compared with a literal rather than a resource string; any other sex value keeps the
        // factor at 1.0.
        if (user.getSex().equals("女")) {//默认男
            sexFactory = 0.8;
        }

        //季节因子
        double climateFactory = 1.0;
        // Calendar.MONTH is zero-based, so 1 is added to get 1 to 12; months 11, 12 and 1 fall to
        // the winter factor 0.9.
        int month = cal.get(Calendar.MONTH) + 1;
        if (month >= 2 && month <= 4) {
            climateFactory = 1.0;//春季
        } else if (month >= 5 && month <= 7) {
            climateFactory = 1.3;//夏季
        } else if (month >= 8 && month <= 10) {
            climateFactory = 1.2;//秋季
        } else {
            climateFactory = 0.9;//冬季
        }

        // A "kg" suffix is stripped before parsing, and the weight is scaled against 70. Example:
        // a man of 35 weighing "70kg" in June gives 2000 × 1 × 0.95 × 1.0 × 1.3 = 2470.
        double total = 2000 * (Double.parseDouble(user.getWeight().replace("kg", "").trim()) / 70) * ageFactory * sexFactory * climateFactory;

        PlanVO item = new PlanVO();
        item.setTitle("");
        item.setImage(0);
        item.setReason("");
        item.setTimes("");
        // The cast drops the fraction. Times and every stay empty here; calcPlan fills them only
        // when asked.
        item.setTotal((int) total + "");
        item.setEvery("");

        String planid = String.valueOf(System.currentTimeMillis());
        item.setPlanid(planid);
        return item;
    }

    //needChanged是否需要推算
    public static PlanVO calcPlan(UserVO user, Context context, boolean needChanged)
    {
        PlanVO item = calcBasePlan(user, context);
        // Reads back the integer total that calcBasePlan stored as a string.
        int total = Integer.parseInt(item.getTotal());
        String[] items = context.getResources().getStringArray(R.array.array_userinfo_items_disease);
        String mark = user.getMark();
        // Mark segments are separated by "、" and each segment must equal an entry exactly;
        // segments matching none of entries 0 to 4 leave the total unchanged. Example: a woman
        // whose mark is entry 0 and entry 3 joined by "、" gets +300 +500.
        String[] marks = mark.split("、");
        for (String m : marks) {
            //根据疾病调配平衡参数
            if (m.equals(items[0])) {//便秘，女性+0.3L，男性不变
                if (user.getSex().equals("女")) {
                    total += 300;
                }
            } else if (m.equals(items[1])) {//腹泻，女性+0.5L，男性不变
                if (user.getSex().equals("女")) {
                    total += 500;
                }
            } else if (m.equals(items[2])) {//发烧，减0.2L
                total -= 200;
            } else if (m.equals(items[3])) {//糖尿病，+0.5L
                total += 500;
            } else if (m.equals(items[4])) {//低血压，+0.5L
                total += 500;
            }
        }
        // Written before the job step, so with needChanged false the result still carries the
        // disease-adjusted total, with empty times and every.
        item.setTotal(total + "");
        //根据职业，重新计算最佳喝水杯数和时间
        String[] jobs = context.getResources().getStringArray(R.array.array_userinfo_items_job);
        // Job entry 0 keeps 70 percent spread over 8 slots; 2470 becomes 1729 in total and 216 per
        // drink (1729 / 8 = 216.125, truncated).
        if (user.getPost().equals(jobs[0])) {//总量按七成，分8次喝
            if (needChanged) {
                item.setTimes("9:30,10:30,11:30,13:00,14:00,15:00,16:00,17:00");
                item.setTotal((int) (total * 0.7) + "");
                item.setEvery((int) (total * 0.7 / 8.0) + "");
            }
        } else {//其他情况，分12次喝
            // Any other job keeps the total and splits it over 12 slots; 2470 / 12.0 is about
            // 205.8, stored as 205.
            if (needChanged) {
                item.setTimes("08:30,09:30,10:30,11:30,13:00,14:00,15:00,16:00,17:00,20:00,21:00,22:00");
                item.setEvery((int) (total / 12.0) + "");
            }
        }

        return item;
    }

}
