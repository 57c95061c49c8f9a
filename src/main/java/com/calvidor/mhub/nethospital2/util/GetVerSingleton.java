package com.calvidor.mhub.nethospital2.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.List;

/**
 * 
 * @brief For app version info.
 * 
 */
@SuppressLint("InlinedApi")
public class GetVerSingleton
{
    /**
     * Opened by whichever method runs first: getVersionName opens it with MODE_PRIVATE, the
     * instance methods with MODE_MULTI_PROCESS, so the mode depends on call order.
     */
    private static SharedPreferences versionManager = null;
    
    public String getUnInstallVersion(Context context,String ApppackageName)
    {
        if (null == versionManager)
            versionManager = context.getSharedPreferences("VersionManager",Context.MODE_MULTI_PROCESS);
        String unInstallVersion = versionManager.getString("unInstallVersion", "1.0.0.0");
        return unInstallVersion;
    }
    
    public void saveCurrentVersion(Context context,String ApppackageName)
    {
        if (null == versionManager)
            versionManager = context.getSharedPreferences("VersionManager",Context.MODE_MULTI_PROCESS);
        String currentVersion = getPageckageVersion(context,ApppackageName);
        versionManager.edit().putString("unInstallVersion", currentVersion).commit(); 
    }

    public String getCurrentVersion(Context context)
    {
        return getVersionName(context);
    }
    
    private GetVerSingleton()
    {
    }

    /**
     * The holder class is initialized on the first getInstance call, and class initialization runs
     * once, so exactly one instance is ever built.
     */
    private static class SingletonHolder
    {
        private static final GetVerSingleton INSTANCE = new GetVerSingleton();
    }
    
    public static GetVerSingleton getInstance()
    {
        return SingletonHolder.INSTANCE;
    }
    
    
    /**
     * 获取安装前的版本号（其实就是升级前的）
     * 
     * @param context
     */
    private static String getPageckageVersion(Context context,String ApppackageName)
    {
        String unInstallVersion = "1.0.0.0";
        PackageManager pm = context.getPackageManager();
        // Scans every installed package in order and stops at the first exact name match.
        List<PackageInfo> packageInfos = pm.getInstalledPackages(0);  
        for (int i = 0; i < packageInfos.size(); i++)  
        {    
            PackageInfo packageInfo = packageInfos.get(i);   
            String tempPackageName = packageInfo.packageName;
            if (tempPackageName.equals(ApppackageName)) 
            {
                unInstallVersion = packageInfo.versionName;
                Log.i("versionName", "获取安装前（升级前）的版本号："+unInstallVersion);  
                break;
            }
        }
        return unInstallVersion;
    }
    
    public static String getVersionName(Context context)
    {
        if (null == versionManager)
            versionManager = context.getSharedPreferences("VersionManager",Context.MODE_PRIVATE);

        String versionName = getPackageInfo(context).versionName;
        // Each call also rewrites currentVersion, so reading the version records it as well.
        versionManager.edit().putString("currentVersion", versionName).commit();
        return versionName;
    }

    public static int getVersionCode(Context context)
    {
        return getPackageInfo(context).versionCode;
    }

    /**
     * Looks up this app's own package; any exception is printed and null is returned.
     */
    private static PackageInfo getPackageInfo(Context context)
    {
        PackageInfo pi = null;

        try
        {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return pi;
    }
}
