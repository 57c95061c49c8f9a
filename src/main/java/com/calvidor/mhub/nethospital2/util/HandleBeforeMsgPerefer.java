/*
 * Persists three values in the private "sp_maxdate" preferences: the time string of the most
 * recently received message and two flags, executed and auto-login. Both flags start false, and
 * this class can only set them to true. Every setter commits synchronously, so a getter called
 * afterwards sees the new value.
 */
package com.calvidor.mhub.nethospital2.util;

import android.content.Context;
import android.content.SharedPreferences;

public class HandleBeforeMsgPerefer
{
    protected static final String TAG = "HandleBeforeMsgPerefer";
    private static final String SP_NAME = "sp_maxdate";//存储文件名
    private static final String COLUMN_MAXDATE = "MaxDate";
    private static final String COLUMN_ISEXECUTE = "IsExecute";
    private static final String COLUMN_ISAUTOLOGIN = "IsAutoLogin";
    
    private SharedPreferences mPreferences;
    
    public HandleBeforeMsgPerefer(Context context)
    {
        mPreferences = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }
    
    /**
     * 设置最近一次接收消息的时间
     * @param maxDate
     */
    public void setMaxDate(String maxDate)
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(COLUMN_MAXDATE, maxDate);
        editor.commit();
    }
    
    /**
     * 获取最近一次接收消息的时间
     * @return
     */
    public String getMaxDate()
    {
        // Returns an empty string until setMaxDate has been called.
        return mPreferences.getString(COLUMN_MAXDATE, "");
    }
    
    public void setExecuted()
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(COLUMN_ISEXECUTE, true);
        editor.commit();
    }
    
    public boolean getIsExecute()
    {
        return mPreferences.getBoolean(COLUMN_ISEXECUTE, false);
    }
    
    public boolean getIsAutoLogin()
    {
        return mPreferences.getBoolean(COLUMN_ISAUTOLOGIN, false);
    }
    
    public void setAutoLogin()
    {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(COLUMN_ISAUTOLOGIN, true);
        editor.commit();
    }
}
