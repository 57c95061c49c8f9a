/*
 * Stores one "message read" flag per hospital and patient pair in a shared preferences file. Keys
 * look like "3_17_msgread" for hospital 3 and patient 17. A null context leaves the preferences
 * null. After that both setters do nothing and isMsgReaded reports true.
 */
package com.calvidor.mhub.nethospital2.util;

import android.content.Context;
import android.content.SharedPreferences;

public class FriendsMsg
{
    private static final String KEY = "msgread";
    private static final String XML_NAME = "friendsmsg";
    private Context context = null;

    private SharedPreferences sharedPreferences;

    public FriendsMsg(Context pContext)
    {
        if (pContext != null)
        {
            context = pContext;
            sharedPreferences = context.getSharedPreferences(XML_NAME, Context.MODE_MULTI_PROCESS);
        }
    }

    private String getKey(int hospitalID, int patientID)
    {
        return String.valueOf(hospitalID) + "_" + String.valueOf(patientID) + "_" + KEY;
    }

    public void setMsgUnRead(int hospitalID, int patientID)
    {
        if (sharedPreferences != null)
            sharedPreferences.edit().putBoolean(getKey(hospitalID, patientID), false).commit();
    }

    public void setMsgReaded(int hospitalID, int patientID)
    {
        if (sharedPreferences != null)
            sharedPreferences.edit().putBoolean(getKey(hospitalID, patientID), true).commit();
    }

    public boolean isMsgReaded(int hospitalID, int patientID)
    {
        // Keys that were never written count as read, so only an explicit setMsgUnRead makes this
        // false.
        boolean bRead = true;
        if (sharedPreferences != null)
            bRead = sharedPreferences.getBoolean(getKey(hospitalID, patientID), true);
        return bRead;
    }
}
