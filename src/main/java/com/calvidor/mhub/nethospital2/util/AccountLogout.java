package com.calvidor.mhub.nethospital2.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 
 * @brief 主要用于标识帐号的退出状态，退出为：true，未退出为：false。
 * 
 */
public class AccountLogout {
    // 配置文件
    private static final String XML_NAME = "AccountLogout";

    private SharedPreferences mPreferences;// 存储类

    /**
     * Constructor of AccountLogout.
     * 
     * @param context
     *            The context of the caller.
     * 
     */
    public AccountLogout(Context context) {
        mPreferences = context.getSharedPreferences(XML_NAME, Context.MODE_MULTI_PROCESS);
    }

    /**
     * To get the state is the account has been Logout or Closed (注销,销毁)
     * 
     * @return Is true if the account has been Logout or Closed(注销，销毁) ,otherwise return false.
     */
    public boolean getBoolean() {// 获取状态
        // An unset key reads as false, so an account that was never written counts as not logged
        // out.
        return mPreferences.getBoolean("Logout", false);
    }

    /**
     * Set the properties of logout or Closed(注销，销毁)
     * 
     * @param isLogout
     *            The log - off status(注销状态)
     */
    public void setBoolean(boolean isLogout) {// 存储状态
        // commit() writes to storage before returning, so the flag is stored once this call ends.
        mPreferences.edit().putBoolean("Logout", isLogout).commit();
    }
}
