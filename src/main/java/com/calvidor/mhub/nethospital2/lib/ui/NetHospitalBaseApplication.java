/*
 * Base application that keeps the current activity and a set of live activities behind a fair
 * read-write lock. It also installs a process-wide handler that logs uncaught exceptions through
 * an overridable hook and then exits. exit runs onBeforeExit, finishes every tracked activity and
 * kills the process. Subclasses must supply a system name and may override the create, exit and
 * exception hooks.
 */
package com.calvidor.mhub.nethospital2.lib.ui;

import android.app.Activity;
import android.app.Application;

import com.calvidor.mhub.nethospital2.lib.log.LogConsts;
import com.calvidor.mhub.nethospital2.lib.log.Logcat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class NetHospitalBaseApplication extends Application {
    private final String TAG = LogConsts.TAG_PREFIX + "NetHospitalBaseApplication";

    private Lock mRLock;
    private Lock mWLock;
    private Activity mCurrentActivity = null;
    private Set<Activity> mActivitySet = new HashSet<Activity>();

    /**
     * 获取所属系统的名称。
     *
     * @return 所属系统的名称。
     */
    public abstract String getSystemName();

    protected void uncaughtException(Thread t, Throwable e) {
        Logcat.e(TAG, "Thread name is : " + t.getName(), e);
    }

    protected <T> void onBeforeExit(T arg){}

    protected void onBeforeCreate(){}

    @Override
    public void onCreate() {
        // onBeforeCreate runs before the locks exist, so an override must not call the
        // activity-tracking methods, which would fail on the still-null locks.
        this.onBeforeCreate();
        super.onCreate();

        // Fair mode hands the lock to waiting threads in arrival order; reads of the current
        // activity can overlap, while writes are exclusive.
        ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
        mRLock = rwLock.readLock();
        mWLock = rwLock.writeLock();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    // 异常消息处理的执行放在try catch中，防止出现异常时，异常消息处理又执行异常。
                    NetHospitalBaseApplication.this.uncaughtException(t, e);
                } catch (Exception ex) {
                    Logcat.e(TAG, "Failed to execute 'uncaughtException'.", ex);
                }
                // exit runs even when the hook failed, so every uncaught exception reaching this
                // handler ends the process.
                NetHospitalBaseApplication.this.exit(null);
            }
        });
    }

    /**
     * 获得当前Activity
     *
     * @return 当前Activity
     */
    public Activity getCurrentActivity() {
        mRLock.lock();
        try {
            return mCurrentActivity;
        } finally {
            mRLock.unlock();
        }
    }

    /**
     * 设置当前Activity
     *
     * @param activity 当前Activity
     */
    public void setCurrentActivity(Activity activity) {
        mWLock.lock();
        try {
            mCurrentActivity = activity;
        } finally {
            mWLock.unlock();
        }
    }

    /**
     * 向Activity集合中加入一个Activity
     *
     * @param activity Activity对象
     */
    public void addActivity(Activity activity) {
        if (activity != null) {
            mWLock.lock();
            try {
                mActivitySet.add(activity);
            } finally {
                mWLock.unlock();
            }
        }
    }

    /**
     * 从Activity集合中删除一个Activity
     *
     * @param activity Activity对象
     * @return true：删除成功；false：删除失败。
     */
    public boolean removeActivity(Activity activity) {
        if (activity == null) {
            return false;
        } else {
            mWLock.lock();
            try {
                return mActivitySet.remove(activity);
            } finally {
                mWLock.unlock();
            }
        }
    }

    public void finishAllActivities(){
        mWLock.lock();
        try {
            // Iterates over a copy because removeActivity changes the set; calling it while
            // already holding the write lock works because the lock is reentrant for the same
            // thread.
            List<Activity> activityList = new ArrayList<Activity>(mActivitySet);
            for(Activity activity:activityList){
                removeActivity(activity);
                activity.finish();
            }
        } finally {
            mWLock.unlock();
        }
    }

    public void finishAllNonCurrentActivities(){
        mWLock.lock();
        try {
            List<Activity> activityList = new ArrayList<Activity>(mActivitySet);
            // The current activity is left in the set and stays open.
            activityList.remove(mCurrentActivity);
            for(Activity activity:activityList){
                removeActivity(activity);
                activity.finish();
            }
        } finally {
            mWLock.unlock();
        }
    }
    public final<T> void exit(T arg) {
        // The hook runs before any activity is finished.
        onBeforeExit(arg);
        try {
            finishAllActivities();
        } catch (Exception e) {
            Logcat.e(TAG, "Failed to finish all activitys.", e);
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
