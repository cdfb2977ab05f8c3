/*
 * Keeps the app's open Activities in one list so that they can all be finished together,
 * optionally ending the process as well. Screens call addActivity on the lazily created single
 * instance, and exit walks the same list. A static helper reports the short class name of the top
 * activity in the most recent task, which SynHelper uses to avoid opening a screen twice.
 */
package com.gardanex.watermaster.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * 
 * 系统运行时资源辅助类，存放系统中Activity并维护其生命周期
 * 
 *
 */
public class SysApplication extends Application {

    /*系统运行时活动界面列表*/
    private List<Activity> activities;
    /*类唯一实例*/
    private static SysApplication instance;

    /**
     * 构造器，私有化构造防止被实例化
     */
    private SysApplication() {
        activities = new LinkedList<Activity>();
    }

    /**
     * 取得SysApplication类实例
     * 
     * @return SysApplication类实例
     */
    public static SysApplication getInstance() {
        // Creates the instance through the private constructor on first call. Every caller then
        // shares that one list.
        if (instance == null) {
            instance = new SysApplication();
        }
        return instance;
    }

    /**
     * 在创建一个活动界面时将其放入列表中
     * 
     * @param activity 当前活动界面
     */
    public void addActivity(Activity activity) {
        // Activities already destroyed are dropped before each add, so closed screens are not
        // kept; exit finishes every one still in the list.
        for (Iterator<Activity> it = activities.iterator(); it.hasNext();) {
            if (it.next().isDestroyed())
                it.remove();
        }
        activities.add(activity);
    }

    /**
     * 系统终止，释放所有活动界面
     * @param full 仅关闭所有活动界面(false)还是同时结束进程(true)
     */
    public void exit(boolean full,Context context) {
        try {
            // Entries are finished in the order they were added. A null entry is skipped.
            for (Activity activity : activities) {
                if(activity!=null)
                    activity.finish();
            }
            if(full)
                System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block ends the process even if finishing an Activity threw, whenever
            // full is true.
            if(full)
                System.exit(0);
        }
    }

    /**
     * 取得当前栈顶活动界面的短类名
     */
    @SuppressWarnings("deprecation")
    public static String getTopActivityShortName(Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Asks for one task only. Entry 0 is the most recent task, and its topActivity is the
        // screen in front.
        List<RunningTaskInfo> list = manager.getRunningTasks(1);
        RunningTaskInfo info = list.get(0);
        ComponentName cn = info.topActivity;
        // The short name is relative to the app package, for example ".UserCardSelectActivity",
        // which is the form SynHelper compares against.
        return cn.getShortClassName();
    }
}
